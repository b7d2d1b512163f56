package com.solretia.mobi2gostorefrontapp.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solretia.mobi2gostorefrontapp.R;
import com.solretia.mobi2gostorefrontapp.activity.TSActivity;
import com.solretia.mobi2gostorefrontapp.server.ServerConnection;
import com.solretia.mobi2gostorefrontapp.util.Constants;
import com.solretia.mobi2gostorefrontapp.util.MapUtils;
import com.solretia.mobi2gostorefrontapp.util.TSLocation;

import java.util.List;

/**
 * Map fragment that shows the head office's store locations as markers. It reuses the MapFragment
 * view and asks for coarse location permission.
 */
public class TSLocationFragment extends MapFragment implements OnMapReadyCallback {

    private String TAG = this.getClass().getSimpleName();
    private String LOCATION_URL = Constants.LIVE_SERVER + "/api/1/headoffice/";
    private String locationURL;
    private GoogleMap googleMap;
    private Marker[] markers;
    private boolean animateToClosestMarker;
    private final int REQUEST_LOCATION_PERMISSION = 637;

    public static TSLocationFragment newInstance() {
        return new TSLocationFragment();
    }

    /**
     * The host activity must be a TSActivity, because the locations URL is built from its head
     * office.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The URL is set here, before onViewCreated asks for the map, so it is ready when
        // onMapReady starts the fetch.
        super.onCreate(savedInstanceState);

        // get the url for the locations Api
        locationURL = LOCATION_URL + ((TSActivity) getActivity()).getHeadOffice() + "/locations?fields=address";

        // have to wait for location change so set animations to true
        animateToClosestMarker = true;
    }

    /**
     * Asking for the map again makes onMapReady run again, which fetches the locations and adds
     * their markers again.
     */
    public void reload() {
        // refresh the view
        this.getMapAsync(this);
    }

    /**
     * The transparent layer matches the map's width and height, so it covers the whole map.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // We use the existing MapFragment view because it has a MapView
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Create a layout to lay over the map
        FrameLayout frameLayout = new FrameLayout(getActivity());

        // set the background color to transparent
        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // add the transparent layout on top of the map view, filling it
        ((ViewGroup) rootView).addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // returning the map view with the added layout
        return rootView;
    }

    /**
     * The map is requested only after the view exists, so onMapReady always has a laid-out map to
     * work with.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // load fresh markers and data for the locations to view
        getMapAsync(this);
    }

    /*
     * Creates the markers to display on the map
     * */
    private void loadStoreMapMarkers(String endpointUrl, final GoogleMap googleMap) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, endpointUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // Errors from parsing or from moving the camera are logged and not
                        // rethrown. A bad response can leave the map with only some markers added
                        // and no camera move.
                        try {
                            // convert the response to a list of TSLocation
                            List<TSLocation> tsLocations = MapUtils.networkResponseToList(response);

                            // create an array of markers to pass back
                            markers = new Marker[tsLocations.size()];

                            LatLngBounds.Builder builder = new LatLngBounds.Builder();

                            // add each location as a marker to the map
                            for (int i = 0; i < tsLocations.size(); i++) {
                                TSLocation tsl = tsLocations.get(i);

                                // debug
                                Log.d(TAG, "markers " + tsl.toString());

                                Marker storeMarker = googleMap.addMarker(new MarkerOptions()
                                        .position(tsl.getLatLng())
                                        .title(tsl.getStore_name())
                                        .snippet(tsl.getStreet_number() + " " + tsl.getStreet_name() + ", " + tsl.getSuburb()));
                                // markers[i] matches tsLocations index i. The array is replaced on
                                // every successful response.
                                markers[i] = storeMarker;
                                builder.include(storeMarker.getPosition());
                            }
                            Log.d(TAG,"tsLocations.size() " + tsLocations.size());

                            CameraUpdate cu;

                            // One location gives bounds with no span, so the map centres on that
                            // point at zoom 15 instead. With an empty list the builder has no
                            // points and build() throws IllegalStateException, which the catch
                            // above logs.
                            if (tsLocations.size() == 1) {

                                cu = CameraUpdateFactory.newLatLngZoom(tsLocations.get(0).getLatLng(),15);

                            } else {
                                // pad out the view a bit
                                int padding = 80; // offset from edges of the map in pixels

                                // now we know the bounds we can move to show them
                                cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                            }

                            // do zoom and move
                            googleMap.animateCamera(cu);

                        }catch(Exception e){
                            Log.d(TAG,"MAP an error occured " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                },new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, and no markers are added.
                Log.d(TAG,"MAP an error occured " + error.getMessage());
            }
        });

        // every load goes on the app's one Volley queue
        ServerConnection.getInstance().addToRequestQueue(stringRequest, TAG);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // The map is kept so other callbacks in this fragment can move its camera.
        this.googleMap = googleMap;

        // The permission check runs before the markers are loaded. It does not block them.
        checkForLocationPermission();

        // mark the points on the map and animate the camera
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker arg0) {
                // Returning null keeps the default window frame, so only getInfoContents supplies
                // the body.
                return null;
            }

            // Defines the contents and style of the custom info window
            @Override
            public View getInfoContents(Marker marker) {
                // Getting view from the layout file infobubble
                View myContentView = LayoutInflater.from(
                        getActivity()).inflate(R.layout.infobubble, null);
                // Getting the title text view
                TextView tvTitle = myContentView.findViewById(
                        R.id.textViewTitle);
                // Setting the title
                tvTitle.setText(marker.getTitle());

                // Getting the snippet text view
                TextView tvSnippet = myContentView.findViewById(R.id.textViewSnippet);
                // Setting the snippet
                tvSnippet.setText(marker.getSnippet());

                // Returning the view containing InfoWindow contents
                return myContentView;
            }
        });

        // A tap on an info window has no effect.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
            }
        });

        googleMap.setOnMyLocationChangeListener(myLocationChangeListener);

        // must be added after the maps has loaded
        loadStoreMapMarkers(locationURL, googleMap);
    }

    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {

        @Override
        public void onMyLocationChange(Location location) {

            // its the first time this has been called lets move the camera towards the closest marker
            if(null != markers && null != googleMap && animateToClosestMarker) {

                // create a latlng from the at location
                LatLng loc =  new LatLng(location.getLatitude(), location.getLongitude());

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(loc);
                builder.include(MapUtils.findClosestMarker(loc, markers).getPosition());

    			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 300);
    			googleMap.animateCamera(cu);
    			
    			animateToClosestMarker = false;
             }
        }
    };

    private void checkForLocationPermission() {

        // A request is made only when coarse location is not granted and no rationale is due.
        // Otherwise the method returns without asking.
        if ( ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
        {
            if ( !ActivityCompat.shouldShowRequestPermissionRationale( getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION ) )
            {
                // The request code 637 must match the case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions( getActivity(), new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION_PERMISSION );
            }
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch ( requestCode )
        {
            case REQUEST_LOCATION_PERMISSION:
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED)
                {
                    googleMap.setOnMyLocationChangeListener(myLocationChangeListener);
                }
                break;
        }
    }
}
