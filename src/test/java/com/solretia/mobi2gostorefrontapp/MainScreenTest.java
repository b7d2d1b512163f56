/*
 * Drives the main screen, TSActivity, under Robolectric and checks its visible behaviour. It
 * covers the cover image over the store WebView until the page calls back, link and HTTP-auth
 * handling in the store's WebViewClient, and Back walking the current tab's WebView history. It
 * also covers the offline dialog on resume and after a load timeout, reloads on a connectivity
 * broadcast, the three-tab layout, and the loyalty id pushed into the store page. Helpers build
 * the expected store URL, fake connectivity through the ConnectivityManager shadow and send Back
 * the way the window does. Every test starts from launch() and the controller inherited from
 * AppRun, and setOnline must run before the lifecycle step or broadcast it is meant to steer.
 */
package com.solretia.mobi2gostorefrontapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.solretia.mobi2gostorefrontapp.activity.TSActivity;
import com.solretia.mobi2gostorefrontapp.adapter.TSPagerAdapter;
import com.solretia.mobi2gostorefrontapp.fragment.TSLoyaltyFragment;
import com.solretia.mobi2gostorefrontapp.fragment.TSStoreFragment;
import com.solretia.mobi2gostorefrontapp.util.Constants;
import com.solretia.mobi2gostorefrontapp.util.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The main screen, the ordering page, no connection and the social page.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppRun {

    /**
     * Expected store URL built on Constants.LIVE_SERVER; several tests compare it with the
     * WebView's last loaded URL, so a change to the app's store path or query must be mirrored
     * here.
     */
    private static String storeUrl() {
        return Constants.LIVE_SERVER + "/store/page/180/mobile?platform=android&native=1";
    }

    private static WebView storeWebView(TSActivity activity) {
        return activity.findViewById(R.id.storeWebView);
    }

    /**
     * Gives one consistent picture to code that asks for the active network or for the network of
     * a given type: Wi-Fi reports the same NetworkInfo, mobile reports none, and the active
     * network is that Wi-Fi info when online or null when offline.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments are detailed state, type Wi-Fi, subtype 0, availability and coarse state; both
        // states follow the flag, so the info's connected state agrees with it.
        NetworkInfo info = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, online,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Offline means no active network at all, not a disconnected one.
        shadowOf(cm).setActiveNetworkInfo(online ? info : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    /**
     * Back as the window hands the activity a key that no view took.
     */
    private static void pressBack(TSActivity activity) {
        // With the activity as receiver, KeyEvent.dispatch calls its onKeyDown and onKeyUp. The
        // decor view's dispatcher state lets the down event start tracking, so the up event counts
        // as a completed Back press and reaches onBackPressed.
        KeyEvent.DispatcherState state = activity.getWindow().getDecorView().getKeyDispatcherState();
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
    }

    @Test
    public void mainScreenCoversTheStoreUntilItLoadsAndCountsEachStart() throws Exception {
        TSActivity activity = launch();
        View cover = activity.findViewById(R.id.imageView1);
        View spinner = activity.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // SettingsManager's count carries over to the second launch below: it reads 0 here and 1
        // after one more start.
        assertEquals(0, SettingsManager.getInstance(activity).getAppViewCount());

        // the page's own call, from the page's thread
        Object page = shadowOf(storeWebView(activity)).getJavascriptInterface("Android");
        // The object registered as "Android" has no type named here, so onStoreLoaded is looked up
        // by name and invoked by reflection.
        page.getClass().getMethod("onStoreLoaded").invoke(page);
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());

        // The second activity is not kept; the count is read through the first activity's context.
        launch();
        assertEquals(1, SettingsManager.getInstance(activity).getAppViewCount());
    }

    @Test
    public void orderingPageLoadsTheStoreAndSendsLinksOffItToTheBrowser() {
        TSActivity activity = launch();
        WebView webView = storeWebView(activity);
        assertEquals(storeUrl(), shadowOf(webView).getLastLoadedUrl());
        // Drops starts recorded during launch, so getNextStartedActivity below sees only what the
        // link handling starts.
        shadowOf(activity).clearNextStartedActivities();

        // A URL off the store is consumed (true) and opened as an ACTION_VIEW intent that carries
        // the same URL.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/terms"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/terms", browser.getDataString());

        // A URL on the store page itself, here with a fragment, starts nothing; its return value
        // is not checked.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, storeUrl() + "#menu");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a link that no installed app opens is left alone
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // for an intent that nothing resolves. The client must still return true without that
        // exception escaping.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "no-such-app:open"));

        // the store's own host is answered, any other host is not
        final String[] answer = new String[2];
        // Records the client's answer: proceed stores the credentials, while cancel writes a
        // marker into the first slot only, so answer[1] stays null after a cancel.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer[0] = username;
                answer[1] = password;
            }

            @Override
            public void cancel() {
                answer[0] = "cancelled";
            }
        };
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, "elsewhere.example", "store");
        assertEquals("cancelled", answer[0]);
        assertNull(answer[1]);
        // The host comes from the store URL, so this follows Constants.LIVE_SERVER. Only a
        // non-null password is checked, not the credential values.
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler,
                Uri.parse(storeUrl()).getHost(), "store");
        assertNotNull(answer[1]);
    }

    @Test
    public void backStepsThroughThePageShownOnlyThenLeaves() {
        TSActivity activity = launch();
        WebView store = storeWebView(activity);
        WebView social = activity.findViewById(R.id.socialWebView);
        // The social tab's WebView loads the facebookURL string at launch.
        assertEquals(activity.getString(R.string.facebookURL), shadowOf(social).getLastLoadedUrl());

        // Both WebViews report history, so only the pager's current item decides which one goes
        // back.
        shadowOf(store).setCanGoBack(true);
        shadowOf(social).setCanGoBack(true);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // Item 2 is the social page in this layout: Back steps back in the social WebView and
        // leaves the store alone.
        pressBack(activity);
        assertEquals(1, shadowOf(social).getGoBackInvocations());
        assertEquals(0, shadowOf(store).getGoBackInvocations());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        pressBack(activity);
        assertEquals(1, shadowOf(store).getGoBackInvocations());

        shadowOf(store).setCanGoBack(false);
        // With no history in the current tab's WebView, Back falls through to finishing the
        // activity.
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineResumeShowsTheDialogOnceAndRetryReloadsTheStore() {
        TSActivity activity = launch();
        setOnline(false);
        // The network is down before this resume, so the dialog must come from the resume path.
        controller.pause().resume();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Connection Detected",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("wifi settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        controller.pause().resume();
        idle();
        // A second resume while the dialog is up must not show another; getShownDialogs counts
        // every dialog shown in this test.
        assertTrue(ShadowDialog.getShownDialogs().size() == 1);

        WebView webView = storeWebView(activity);
        shadowOf(webView).getLastLoadedUrl();
        setOnline(true);
        // The WebView is moved off the store first, so the assertion below only passes if the
        // negative button's click reloads the store URL and shows the spinner again.
        webView.loadUrl("about:blank");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(storeUrl(), shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void storeNotLoadedByItsTimeoutShowsTheDialogAndALoadedPageHidesIt() {
        TSActivity activity = launch();
        WebView webView = storeWebView(activity);
        // Starting the store load by hand starts its timeout. There is no dialog after 14 s and
        // there is one after a further 2 s, so the limit lies above 14 s and at most 16 s.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, storeUrl(), null);
        ShadowLooper.idleMainLooper(14, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        TSPagerAdapter adapter = (TSPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        TSStoreFragment store = adapter.getStoreFragment();
        // Calling the store fragment's removeSplash directly plays the part of the page finishing;
        // it must dismiss the timeout dialog and hide the cover.
        store.removeSplash();
        assertTrue(!dialog.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.imageView1).getVisibility());
    }

    @Test
    public void networkComingBackReloadsStoreLocationsAndSocial() {
        TSActivity activity = launch();
        WebView store = storeWebView(activity);
        WebView social = activity.findViewById(R.id.socialWebView);
        // Both WebViews are moved off their pages, so the assertions below prove the broadcast
        // reloaded them.
        store.loadUrl("about:blank");
        social.loadUrl("about:blank");

        setOnline(true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(storeUrl(), shadowOf(store).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.facebookURL), shadowOf(social).getLastLoadedUrl());

        // a closed main screen hears no more of the network
        controller.pause().stop().destroy();
        // The broadcast goes out through the application because the activity is destroyed; the
        // store staying on about:blank shows no reload ran.
        store.loadUrl("about:blank");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("about:blank", shadowOf(store).getLastLoadedUrl());
    }

    @Test
    public void withoutTheSocialPageRewardsIsTheThirdTabAndBackLeavesIt() throws Exception {
        TSActivity activity = launch();
        // The false third argument gives the layout without the social page: 3 pages, with Rewards
        // and a TSLoyaltyFragment at index 2.
        TSPagerAdapter adapter = new TSPagerAdapter(activity, activity.getFragmentManager(), false, null);
        assertEquals(3, adapter.getCount());
        assertEquals("Rewards", adapter.getPageTitle(2));
        assertTrue(adapter.getItem(2) instanceof TSLoyaltyFragment);

        // The adapter is swapped into the activity's private pagerAdapter field by reflection
        // while the ViewPager keeps its own. Renaming that field makes this test fail with
        // NoSuchFieldException.
        Field pagerAdapter = TSActivity.class.getDeclaredField("pagerAdapter");
        pagerAdapter.setAccessible(true);
        pagerAdapter.set(activity, adapter);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rewardsAccountIdReachesTheStorePage() {
        TSActivity activity = launch();
        // The id holds a double quote, which must reach the script escaped: input 10"01 becomes
        // the literal "10\"01", so the id cannot end the JavaScript string early.
        activity.onNotifyLoyaltyAccountId("10\"01");
        assertEquals("SolreTia.Customer.updateWhenLoggedIn({loyalty_id: \"10\\\"01\"});",
                shadowOf(storeWebView(activity)).getLastEvaluatedJavascript());
    }
}
