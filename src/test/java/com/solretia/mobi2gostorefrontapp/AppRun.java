package com.solretia.mobi2gostorefrontapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.solretia.mobi2gostorefrontapp.activity.TSActivity;
import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyServerFactory;
import com.solretia.mobi2gostorefrontapp.util.ConnectionStateManager;
import com.solretia.mobi2gostorefrontapp.util.Constants;
import com.solretia.mobi2gostorefrontapp.util.NetworkChangeReceiver;
import com.solretia.mobi2gostorefrontapp.util.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standins.StandInServers;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its launcher does, each test from a fresh state: the app's singletons and
 * static listeners live on between tests in one Robolectric sandbox.
 */
public abstract class AppRun {

    private static StandInServers.Locations locations;
    private final String liveServer = Constants.LIVE_SERVER;
    protected ActivityController<TSActivity> controller;

    @Before
    public void resetApp() throws Exception {
        setStatic(SettingsManager.class, "isInstantiated", false);
        setStatic(LoyaltyServerFactory.class, "isInstantiated", false);
        setStatic(ConnectionStateManager.class, "wifiDialogShowing", false);
        setStatic(ConnectionStateManager.class, "alertDialog", null);
        ((List<?>) getStatic(ConnectionStateManager.class, "listeners")).clear();
        ((List<?>) getStatic(NetworkChangeReceiver.class, "listeners")).clear();
        if (locations == null) {
            locations = new StandInServers.Locations(Paths.get("stubs/servers/locations"));
            locations.start(0);
        }
        // the storefront's host, which serves the locations API
        Constants.LIVE_SERVER = locations.url();
    }

    @After
    public void restoreSettings() {
        Constants.LIVE_SERVER = liveServer;
    }

    protected TSActivity launch() {
        controller = Robolectric.buildActivity(TSActivity.class).setup();
        idle();
        return controller.get();
    }

    protected static String[] tabTitles(TSActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = String.valueOf(tabs.getTabAt(i).getText());
        }
        return titles;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Runs the main thread until the condition holds, as the app's network replies come in.
     */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            idle();
        }
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
