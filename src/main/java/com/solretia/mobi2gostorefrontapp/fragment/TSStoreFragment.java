/*
 * Shows the store web page inside a WebView and keeps the host TSActivity's loading view and
 * splash in step with page and network state. The page address is built in onCreate from the live
 * server base and the activity's head office. onResume loads the page when connected and not yet
 * marked loaded. Every page start posts a 15-second check that raises the not-connected dialog if
 * pageSuccessfullyLoaded is still false, and every page finish posts removeSplash five seconds
 * later, which sets that flag from the connection state. The fragment listens to
 * ConnectionStateManager from onCreate to onDestroy, and its retry callback reloads the page.
 */
package com.solretia.mobi2gostorefrontapp.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solretia.mobi2gostorefrontapp.R;
import com.solretia.mobi2gostorefrontapp.activity.TSActivity;
import com.solretia.mobi2gostorefrontapp.util.ConnectionStateManager;
import com.solretia.mobi2gostorefrontapp.util.Constants;

public class TSStoreFragment extends TSFragment implements TSWebFragment,
        ConnectionStateManager.ConnectionStateEvents {

    private String TAG = TSStoreFragment.class.getSimpleName();

    private WebView webview;

    private String storeFrontURL = null;
    /**
     * Milliseconds the page-start check waits before testing pageSuccessfullyLoaded; 15 * 1000
     * gives 15 seconds.
     */
    private int PAGE_TIME_OUT = 15 * 1000;
    /**
     * Set true only by removeSplash when connected; while false, onResume reloads the page and the
     * page-start check shows the not-connected dialog.
     */
    private boolean pageSuccessfullyLoaded;
    /**
     * Created in onCreate on the main thread, so the delayed runnables posted to it run on the
     * main thread.
     */
    private Handler handler;
    /**
     * Kept from onCreate so callbacks can reach the loading view and splash; every cast here
     * assumes the host is a TSActivity.
     */
    private Activity parentActivity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The head office path segment comes from the host activity and platform=android&native=1
        // is appended; shouldOverrideUrlLoading treats any URL starting with this whole string as
        // a store page.
        storeFrontURL = Constants.LIVE_SERVER + "/store/page/"
                + ((TSActivity) getActivity()).getHeadOffice() + "/mobile?platform=android&native=1";

        handler = new Handler();

        parentActivity = getActivity();

        pageSuccessfullyLoaded = false;
        // Registration here pairs with removal in onDestroy, so retry events reach the fragment
        // for its whole life.
        ConnectionStateManager.addListener(this);

        Log.d(TAG, "onCreate " + storeFrontURL);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ConnectionStateManager.removeListener(this);
    }

    @Override
    public void reload() {
        Log.d(TAG, "reload " + storeFrontURL);
        // parentActivity is null until onCreate has run, so an earlier reload does nothing;
        // webview also exists only after onCreateView.
        if (parentActivity != null) {
            ((TSActivity)parentActivity).showStoreLoadingView();
            webview.loadUrl(storeFrontURL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tsstore, container,
                false);

        setUpView(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When connected, the page loads again only if removeSplash has not marked it loaded; when
        // offline, the dialog and splash are shown and the flag is cleared so a later resume
        // reloads.
        if (ConnectionStateManager.isConnected(getActivity())) {
            if (!pageSuccessfullyLoaded) {
                Log.i(TAG, "onResume in pageSuccessfullyLoaded");
                ((TSActivity) parentActivity).showStoreLoadingView();
                webview.loadUrl(storeFrontURL);
            }
        } else {
            ConnectionStateManager.doWifiNotConnectedDialog(getActivity());
            ((TSActivity) parentActivity).showSplash();
            pageSuccessfullyLoaded = false;
        }
    }

    @Override
    public void setUpView(View rootView) {

        // The cookie for the store URL is read only to be logged.
        String cookie = CookieManager.getInstance().getCookie(storeFrontURL);
        Log.i(TAG, "cookie " + cookie);
        webview = rootView.findViewById(R.id.storeWebView);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Page scripts reach WebPageEventListener as the global object named Android, for example
        // Android.onStoreLoaded().
        webview.addJavascriptInterface(new WebPageEventListener(), "Android");
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient() {
            // Each page start, including reloads, shows the loading view and posts its own timeout
            // check, which reads the flag as it stands when the check runs.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ((TSActivity) parentActivity).showStoreLoadingView();
                // If the page has not loaded after the timeout, show the connection dialog
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TSActivity.TAG, "checking for pageSuccessfullyLoaded " + pageSuccessfullyLoaded);
                        if (!pageSuccessfullyLoaded) {
                            Log.i(TSActivity.TAG, "reload");
                             ConnectionStateManager.doWifiNotConnectedDialog(getActivity());
                            ((TSActivity) parentActivity).showStoreLoadingView();
                        }

                    }
                };
                handler.postDelayed(run, PAGE_TIME_OUT);
            }

            // Fixed credentials are sent only when the challenging host equals the storefront
            // URL's host; a challenge from any other host is cancelled.
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // the store's login is given to the store's own host only
                if (host.equals(Uri.parse(storeFrontURL).getHost())) {
                    handler.proceed("guest", "HTTP_AUTH_PASSWORD");
                } else {
                    handler.cancel();
                }
            }

            // Removal of the splash is delayed five seconds after each finished load, and
            // removeSplash then decides from connectivity whether the page counts as loaded.
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TSActivity.TAG, "onPageFinished " + url);
                /* Once page is done loading, leave the splash up for 5 seconds
                 * before removing it.
                 */
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeSplash();
                    }
                }, 5000);

            }

            // Any reported load error brings the splash back without changing
            // pageSuccessfullyLoaded.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {

                Log.e(TAG, "TSSToreFragment " + description + " error code " + errorCode);
                ((TSActivity) parentActivity).showSplash();
                super.onReceivedError(view, errorCode, description, failingUrl);

            }

            // Returns true in every case, so the WebView does not follow these navigations itself;
            // URLs outside the store prefix go to another app through ACTION_VIEW, and the loading
            // view is hidden either way.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.i(TAG, "shouldOverrideUrlLoading url " + url);
                if (!url.startsWith(storeFrontURL)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        // no installed app opens this link, so it is left alone
                        Log.i(TAG, "no app opens " + url);
                    }
                }
                ((TSActivity)getActivity()).hideStoreLoadingView();
                return true;
            }
        });

        Log.i(TAG, "setwebclient");


    }

    public WebView getWebView() {
        return webview;
    }

    /**
     * Runs five seconds after each page finish. When connected, it hides the loading view and the
     * dialog and marks the page loaded, so onResume will not reload it. When offline, it keeps the
     * loading view, shows the dialog and clears the flag.
     */
    public void removeSplash() {
        Log.i(TAG, "removeSplash");
        if (ConnectionStateManager.isConnected(getActivity())) {
            Log.i(TAG, "removeSplash is connected");
            ((TSActivity) parentActivity).hideStoreLoadingView();
            ConnectionStateManager.hideWifiNotConnectedDialog();
            pageSuccessfullyLoaded = true;
        } else {
            Log.i(TAG, "removeSplash not connected");
            ((TSActivity)parentActivity).showStoreLoadingView();
            ConnectionStateManager.doWifiNotConnectedDialog(getActivity());
            pageSuccessfullyLoaded = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_tsstore, menu);
    }


    /**
     * Retry from the connection dialog shows the loading view and loads the store URL again,
     * whatever the flag says.
     */
    @Override
    public void onConnectionDialogRetry() {
        ((TSActivity)parentActivity).showStoreLoadingView();
        webview.loadUrl(storeFrontURL);
    }

    public class WebPageEventListener {

        WebPageEventListener() {
        }

        @JavascriptInterface
        public void test() {
            Log.i("WebPageEventListener", "test");
        }
        /**
         * Page script calls this when the store has rendered, which hides the loading view at once
         * instead of waiting for removeSplash.
         */
        @JavascriptInterface
        public void onStoreLoaded() {
            Log.i("WebPageEventListener", "onStoreLoaded");
            ((TSActivity) getActivity()).hideStoreLoadingView();
            pageSuccessfullyLoaded = false;
        }
    }

}
