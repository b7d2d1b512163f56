package com.solretia.mobi2gostorefrontapp.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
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
 * Variant that hosts a separate MapFragment from its own layout, instead of being the map fragment
 * itself.
 */
public class TSLocationFragmentV2 extends Fragment implements OnMapReadyCallback {

    private GoogleMap mMap;
    private String TAG = this.getClass().getSimpleName();
    private String LOCATION_URL = Constants.LIVE_SERVER + "/api/1/headoffice/";
    private Marker[] markers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tslocation_v2, container, false);
    }

    /**
     * The map fragment declared in this fragment's layout is looked up in its child fragment manager
     * under R.id.map.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Obtain the MapFragment and get notified when the map is ready to be used.
        MapFragment mapFragment = (MapFragment)getChildFragmentManager().findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);
    }

    /**
     * The URL is rebuilt on each ready callback, and the host activity must be a TSActivity.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // get the url for the locations Api
        String locationURL = LOCATION_URL + ((TSActivity) getActivity()).getHeadOffice() + "/locations?fields=address";

        loadStoreMapMarkers(locationURL, googleMap);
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
                        // Errors from parsing or from the camera are logged and not rethrown, so a
                        // bad response can leave only some markers added.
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
                                // markers[i] matches tsLocations index i.
                                markers[i] = storeMarker;
                                builder.include(storeMarker.getPosition());
                            }
                            Log.d(TAG,"tsLocations.size() " + tsLocations.size());

                            CameraUpdate cu;

                            // One location gives bounds with no span, so the map zooms to 15 on
                            // that point. With an empty list, build() throws
                            // IllegalStateException, which the catch logs.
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
                // Network failures are only logged, and the map stays without markers.
                Log.d(TAG,"MAP an error occured " + error.getMessage());
            }
        });

        // every load goes on the app's one Volley queue
        ServerConnection.getInstance().addToRequestQueue(stringRequest, TAG);
    }
}
