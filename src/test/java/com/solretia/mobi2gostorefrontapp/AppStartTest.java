/*
 * Contains one test that launches the app, checks the tab titles and the main view of each tab,
 * waits for the map's markers, then prints the loaded addresses, the store markers and the Rewards
 * labels.
 */
package com.solretia.mobi2gostorefrontapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.solretia.mobi2gostorefrontapp.activity.TSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app as its launcher starts it, with the stand-in servers running and the app pointed at
 * them; `mvn -B test -Dtest=AppStartTest` is the README's start, and prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppRun {

    @Test
    public void launcherShowsTheFourTabs() throws Exception {
        TSActivity activity = launch();

        String[] titles = tabTitles(activity);
        // The order of the titles is the pager's page order; AppRun.signIn relies on Rewards being
        // at index 3.
        assertArrayEquals(new String[]{"Ordering", "Locations", "Social", "Rewards"}, titles);
        assertNotNull(activity.findViewById(R.id.storeWebView));
        assertNotNull(activity.findViewById(R.id.socialWebView));
        assertNotNull(activity.findViewById(R.id.buttonSignIn));
        GoogleMap map = LocationsTest.map(activity);
        // A camera update is the sign that the store markers have been placed, so the marker list
        // printed below is complete.
        waitFor("the stores' markers", () -> map.getCameraUpdate() != null);

        System.out.println("TSActivity, head office " + activity.getHeadOffice() + ", loyalty scheme "
                + activity.getString(R.string.loyalty_scheme));
        System.out.println("  tabs: " + String.join(", ", titles));
        // getLastLoadedUrl reports the address the WebView was last asked to load, as
        // Robolectric's shadow records it.
        System.out.println("  Ordering: " + shadowOf((WebView) activity.findViewById(R.id.storeWebView)).getLastLoadedUrl());
        for (Marker marker : map.getMarkers()) {
            System.out.println("  Locations: " + marker.getTitle() + " (" + marker.getSnippet() + ")");
        }
        System.out.println("  Social: " + shadowOf((WebView) activity.findViewById(R.id.socialWebView)).getLastLoadedUrl());
        // text returns null for a missing id, so a missing label prints as "null" instead of
        // failing.
        System.out.println("  Rewards: sign-in, " + text(activity, R.id.buttonSignIn) + " / " + text(activity, R.id.textViewRegister));
    }
}
