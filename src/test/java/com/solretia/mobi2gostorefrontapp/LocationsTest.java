/*
 * Tests the Locations tab and the map screen. It loads stores from the local locations server,
 * checks the markers, the camera that fits them and the info bubble, then follows the permission
 * grant and a first device fix, a reload after reconnecting, the empty and single-store cases, the
 * second map fragment and the map activity. The last two tests call MapUtils directly, on
 * store-list JSON and on finding the closest marker.
 */
package com.solretia.mobi2gostorefrontapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solretia.mobi2gostorefrontapp.activity.TSActivity;
import com.solretia.mobi2gostorefrontapp.activity.TSMapActivity;
import com.solretia.mobi2gostorefrontapp.adapter.TSPagerAdapter;
import com.solretia.mobi2gostorefrontapp.fragment.TSLocationFragmentV2;
import com.solretia.mobi2gostorefrontapp.util.Constants;
import com.solretia.mobi2gostorefrontapp.util.MapUtils;
import com.solretia.mobi2gostorefrontapp.util.TSLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standins.StandInServers;

/**
 * The store locations tab against the locations stand-in, and the map screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest extends AppRun {

    /**
     * The map arrives through a callback, so it is caught in a one-element array that the lambda
     * can assign to. idle runs the callback; if it has not arrived by then, this returns null.
     */
    static GoogleMap map(TSActivity activity) {
        TSPagerAdapter adapter = (TSPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        final GoogleMap[] map = new GoogleMap[1];
        adapter.getLocationFragment().getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        return map[0];
    }

    @Test
    public void locationsTabShowsTheHeadOfficesStoresAndFitsThem() throws Exception {
        TSActivity activity = launch();
        GoogleMap map = map(activity);
        waitFor("the stores' markers", () -> map.getCameraUpdate() != null);

        List<Marker> markers = map.getMarkers();
        // The default head office has three stores, and the markers keep the order the server
        // lists them in.
        assertEquals(3, markers.size());
        assertEquals("Queen Street", markers.get(0).getTitle());
        assertEquals("120 Queen Street, Auckland Central", markers.get(0).getSnippet());

        CameraUpdate camera = map.getCameraUpdate();
        // The first camera update fits every store, with 80 pixels of padding, inside its bounds.
        assertEquals(80, camera.padding);
        for (Marker marker : markers) {
            assertTrue(camera.bounds.contains(marker.getPosition()));
        }

        View bubble = map.getInfoWindowAdapter().getInfoContents(markers.get(1));
        // getInfoWindow returning null keeps the default bubble frame, while getInfoContents
        // supplies the custom title and address inside it.
        assertNull(map.getInfoWindowAdapter().getInfoWindow(markers.get(1)));
        assertEquals("Ponsonby", ((TextView) bubble.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("45 Ponsonby Road, Ponsonby",
                ((TextView) bubble.findViewById(R.id.textViewSnippet)).getText().toString());

        // The coarse location permission is asked for at launch, before any location is used.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void firstDeviceLocationShowsTheUserAndTheClosestStoreOnce() throws Exception {
        TSActivity activity = launch();
        GoogleMap map = map(activity);
        waitFor("the stores' markers", () -> map.getCameraUpdate() != null);
        CameraUpdate storesView = map.getCameraUpdate();

        // the user grants the permission at the prompt, and Android answers the activity that asked
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        // The permission is granted in the shadow application, and then the test calls
        // onRequestPermissionsResult itself with the prompt's request code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(prompt.requestedPermissions);
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The user is placed near Ponsonby, about 0.003° of latitude and 0.005° of longitude away,
        // against 0.012° and 0.023° for Queen Street.
        Location user = new Location(LocationManager.NETWORK_PROVIDER);
        user.setLatitude(-36.8600);
        user.setLongitude(174.7400);
        user.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(user);
        idle();

        CameraUpdate userView = map.getCameraUpdate();
        assertTrue(userView != storesView);
        // The user view uses 300 pixels of padding, not the 80 of the fit-all view, and its bounds
        // hold the user and only the closest store.
        assertEquals(300, userView.padding);
        assertTrue(userView.bounds.contains(new LatLng(-36.8600, 174.7400)));
        assertTrue(userView.bounds.contains(new LatLng(-36.8569, 174.7446)));   // Ponsonby, the closest
        assertTrue(!userView.bounds.contains(new LatLng(-36.8485, 174.7633)));  // Queen Street

        // A second fix at another latitude leaves the very same camera update in place, so only
        // the first fix moves the camera.
        user.setLatitude(-36.87);
        shadowOf(locationManager).simulateLocation(user);
        idle();
        assertSame(userView, map.getCameraUpdate());
    }

    @Test
    public void networkComingBackReloadsTheMarkers() throws Exception {
        TSActivity activity = launch();
        GoogleMap map = map(activity);
        waitFor("the stores' markers", () -> map.getMarkers().size() == 3);
        activity.onReconnected();
        // Six markers are expected, three from launch and three from the reload.
        waitFor("the reloaded markers", () -> map.getMarkers().size() == 6);
    }

    @Test
    public void noStoreMovesNoCameraAndOneStoreIsZoomedTo() throws Exception {
        // An empty directory gives a server with no store files, so the app gets no stores. There
        // is no condition to wait on, so the test sleeps 500 ms to let the reply land.
        Path data = Files.createTempDirectory("locations");
        StandInServers.Locations server = new StandInServers.Locations(data);
        server.start(0);
        try {
            Constants.LIVE_SERVER = server.url();
            TSActivity activity = launch();
            GoogleMap map = map(activity);
            Thread.sleep(500);
            idle();
            assertEquals(0, map.getMarkers().size());
            assertNull(map.getCameraUpdate());

            // The file for head office 182 is served as 180.json. After the reload a single store
            // appears, which shows that name is the one the app asks for.
            Files.copy(Paths.get("stubs/servers/locations/182.json"), data.resolve("180.json"));
            activity.onReconnected();
            waitFor("the one store", () -> map.getCameraUpdate() != null);
            // With one store the camera centres on its marker at zoom 15 instead of fitting
            // bounds.
            assertEquals(15f, map.getCameraUpdate().zoom, 0f);
            assertEquals(map.getMarkers().get(0).getPosition(), map.getCameraUpdate().target);
        } finally {
            server.stop();
        }
    }

    @Test
    public void mapVariantShowsTheStoresOnTheMapInItsOwnLayout() throws Exception {
        TSActivity activity = launch();
        // The second fragment is added over the activity's content and holds its map as a child
        // MapFragment with the id map.
        TSLocationFragmentV2 variant = new TSLocationFragmentV2();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, variant).commit();
        idle();
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) variant.getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        waitFor("the stores' markers", () -> map[0].getMarkers().size() == 3);
    }

    @Test
    public void mapScreenOpensWithTheMapAndItsMenu() {
        TSMapActivity mapActivity = Robolectric.buildActivity(TSMapActivity.class).setup().get();
        assertTrue(mapActivity.getFragmentManager().findFragmentById(R.id.map) instanceof MapFragment);
        // A PopupMenu provides an empty Menu to inflate into, and true means the activity's menu
        // would be shown.
        assertTrue(mapActivity.onCreateOptionsMenu(new PopupMenu(mapActivity, null).getMenu()));
    }

    @Test
    public void storeListKeepsCompleteEntriesOnceEach() {
        // Of the four entries only "A" is kept. "Same place" matches A's position and address, "No
        // suburb" has a null suburb, and "No address" has no address.
        List<TSLocation> stores = MapUtils.networkResponseToList("["
                + "{\"name\":\"A\",\"address\":{\"latitude\":1,\"longitude\":2,\"region_id\":3,"
                + "\"street_number\":\"4\",\"street_name\":\"Main St\",\"suburb\":\"Town\"}},"
                + "{\"name\":\"Same place\",\"address\":{\"latitude\":1,\"longitude\":2,\"region_id\":3,"
                + "\"street_number\":\"4\",\"street_name\":\"Main St\",\"suburb\":\"Town\"}},"
                + "{\"name\":\"No suburb\",\"address\":{\"latitude\":5,\"longitude\":6,\"region_id\":3,"
                + "\"street_number\":\"4\",\"street_name\":\"Main St\",\"suburb\":null}},"
                + "{\"name\":\"No address\"}]");
        assertEquals(1, stores.size());
        assertEquals("A", stores.get(0).getStore_name());
        assertEquals("Main St", stores.get(0).getStreet_name());
        // This object differs from A in name and region id, yet the set holds one element, so
        // equals and hashCode ignore both of those fields.
        TSLocation samePlace = new TSLocation(1, 2, "Same place", 9, "4", "Main St", "Town");
        assertEquals(1, new HashSet<>(Arrays.asList(stores.get(0), samePlace)).size());

        // JSON that is not an array gives null, while an empty array gives an empty list.
        assertNull(MapUtils.networkResponseToList("{\"error\":\"not found\"}"));
        assertEquals(0, MapUtils.networkResponseToList("[]").size());
    }

    @Test
    public void closestStoreIsByGreatCircleDistance() {
        // From -179.9, 179.5 is 0.6° away across the date line and 177 is 3.1°, while plain
        // subtraction would give 359.4 and 356.9. tie is exactly as close as near, and near wins
        // because it comes first in the array.
        Marker near = new Marker(new MarkerOptions().position(new LatLng(0, 179.5)));
        Marker far = new Marker(new MarkerOptions().position(new LatLng(0, 177)));
        Marker tie = new Marker(new MarkerOptions().position(new LatLng(0, 179.5)));
        // across the date line, -179.9 is closest to 179.5
        assertSame(near, MapUtils.findClosestMarker(new LatLng(0, -179.9), new Marker[]{far, near, tie}));
    }
}
