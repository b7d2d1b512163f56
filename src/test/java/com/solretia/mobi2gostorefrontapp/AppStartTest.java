package com.solretia.mobi2gostorefrontapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.solretia.mobi2gostorefrontapp.activity.TSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app as its launcher starts it; `mvn test -Dtest=AppStartTest` is the README's start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppRun {

    @Test
    public void launcherShowsTheFourTabs() {
        TSActivity activity = launch();

        String[] titles = tabTitles(activity);
        System.out.println("TSActivity tabs: " + String.join(", ", titles));
        assertArrayEquals(new String[]{"Ordering", "Locations", "Social", "Rewards"}, titles);
        assertTrue(activity.getFragmentManager().getFragments().size() >= 4);
    }
}
