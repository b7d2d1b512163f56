/*
 * Serves as a base for Robolectric tests that start TSActivity against local HTTP servers. Before
 * each test, resetApp uses reflection to clear the app's static flags and listener lists. It
 * starts the Locations, OneTap and clicRewards servers on the first run and points Constants at
 * them; restoreSettings puts LIVE_SERVER back afterwards. The helpers drive the UI the way a user
 * would, run the main looper with idle, and poll with waitFor for replies that arrive from
 * background threads.
 */
package com.solretia.mobi2gostorefrontapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.solretia.mobi2gostorefrontapp.activity.TSActivity;
import com.solretia.mobi2gostorefrontapp.loyalty.fragment.TSLoyaltyProfileFragment;
import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyServerFactory;
import com.solretia.mobi2gostorefrontapp.util.ConnectionStateManager;
import com.solretia.mobi2gostorefrontapp.util.Constants;
import com.solretia.mobi2gostorefrontapp.util.NetworkChangeReceiver;
import com.solretia.mobi2gostorefrontapp.util.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

    /**
     * These are static so the servers outlive each test instance, since JUnit creates a new
     * instance for every test method.
     */
    protected static StandInServers.Locations locations;
    protected static StandInServers.OneTap oneTap;
    protected static StandInServers.ClicRewards clicRewards;
    /**
     * This is read when the instance is built, before resetApp changes LIVE_SERVER, so
     * restoreSettings can put the earlier value back.
     */
    private final String liveServer = Constants.LIVE_SERVER;
    protected ActivityController<TSActivity> controller;

    @Before
    public void resetApp() throws Exception {
        // Every field here is looked up by name through reflection. Renaming any of them in the
        // app makes every test fail in resetApp with NoSuchFieldException.
        setStatic(SettingsManager.class, "isInstantiated", false);
        setStatic(LoyaltyServerFactory.class, "isInstantiated", false);
        setStatic(ConnectionStateManager.class, "wifiDialogShowing", false);
        setStatic(ConnectionStateManager.class, "alertDialog", null);
        ((List<?>) getStatic(ConnectionStateManager.class, "listeners")).clear();
        ((List<?>) getStatic(NetworkChangeReceiver.class, "listeners")).clear();
        // The servers start only when locations is still null, so later tests reuse them. start(0)
        // lets the system choose a free port, and url() reports the port actually used.
        if (locations == null) {
            locations = new StandInServers.Locations(Paths.get("stubs/servers/locations"));
            locations.start(0);
            oneTap = new StandInServers.OneTap();
            oneTap.start(0);
            // This server is built with the app's own loyalty_key string resource.
            clicRewards = new StandInServers.ClicRewards(
                    RuntimeEnvironment.getApplication().getString(R.string.loyalty_key));
            clicRewards.start(0);
        }
        // the storefront's host, which serves the locations API, and the loyalty back ends
        Constants.LIVE_SERVER = locations.url();
        // The OneTap host and port are set separately. The port is the text after the last colon
        // of url(), so a url ending in ":54321" gives "54321".
        Constants.ONE_TAP_HOST = "127.0.0.1";
        Constants.ONE_TAP_PORT = oneTap.url().substring(oneTap.url().lastIndexOf(':') + 1);
        // The service path is added to the base url because CLIC_REWARDS_SERVICE holds the full
        // endpoint address.
        Constants.CLIC_REWARDS_SERVICE = clicRewards.url() + "/EZDiner_WebService179Up/EZDiner.asmx";
    }

    @After
    public void restoreSettings() {
        // Only LIVE_SERVER is put back. The other Constants, including the closed-port address one
        // ClicRewardsTest sets, are rewritten by the next resetApp.
        Constants.LIVE_SERVER = liveServer;
    }

    protected TSActivity launch() {
        // setup() takes the activity through create, start and resume and makes it visible. idle
        // then runs the work those steps posted.
        controller = Robolectric.buildActivity(TSActivity.class).setup();
        idle();
        return controller.get();
    }

    protected static String[] tabTitles(TSActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++) {
            // String.valueOf turns a tab with no text into "null" instead of throwing.
            titles[i] = String.valueOf(tabs.getTabAt(i).getText());
        }
        return titles;
    }

    /**
     * Opens the Rewards tab and signs in with the form, as a customer would.
     */
    protected static void signIn(TSActivity activity, String account, String email, String password) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        // Page 3 is the fourth tab, Rewards in AppStartTest's titles. Idling lets the page change
        // finish before the form fields are looked up.
        idle();
        ((EditText) activity.findViewById(R.id.editTextAccountNum)).setText(account);
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        // The click does not wait for the server, so callers follow it with waitFor.
        activity.findViewById(R.id.buttonSignIn).performClick();
    }

    protected static void signOut(TSActivity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_sign_out, 0);
        // Idling runs what the sign-out menu action posted before the caller checks the screen.
        idle();
    }

    /**
     * Pull to refresh on the profile, with the balance shown cleared first.
     */
    protected static void refreshBalance(TSActivity activity) {
        ((TextView) activity.findViewById(R.id.textViewBalance)).setText("");
        ((TSLoyaltyProfileFragment) activity.getFragmentManager().findFragmentById(R.id.container)).onRefresh();
    }

    protected static String text(TSActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // This returns null when no view has that id, which lets snackbar report null until a
        // snackbar is shown.
        return view == null ? null : view.getText().toString();
    }

    protected static String error(TSActivity activity, int id) {
        // An EditText with no error gives the string "null".
        return String.valueOf(((EditText) activity.findViewById(id)).getError());
    }

    protected static String snackbar(TSActivity activity) {
        return text(activity, android.support.design.R.id.snackbar_text);
    }

    protected static String greeting(TSActivity activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    protected static void idle() {
        // idleFor moves the main looper's clock forward one second and runs every message due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Runs the main thread until the condition holds, as the app's network replies come in.
     */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // This is a 10 second limit in wall-clock time. Replies come from real server threads, so
        // the looper's own clock cannot time them.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The 20 ms sleep gives background threads time to deliver, and idle then runs the
            // results they posted to the main thread.
            Thread.sleep(20);
            idle();
        }
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible is needed because the fields are private. Passing null to get and set
        // works because the fields are static.
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
