/*
 * Shows one social page in a web view. When the view is built, it reads the host activity's
 * Facebook and Twitter URLs, prefers Facebook, and loads the chosen page with JavaScript on. A
 * page-load client sets a refresh flag false when a page starts and true when it finishes. The
 * options menu is switched off in onCreate.
 */
package com.solretia.mobi2gostorefrontapp.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solretia.mobi2gostorefrontapp.R;
import com.solretia.mobi2gostorefrontapp.activity.TSActivity;

public class TSSocialFragment extends TSFragment implements TSWebFragment {

    private WebView webview;
    private String facebookURL;
    private String twitterURL;
    private String url;
    private Activity tsActivity;
    private Menu menu;
    private MenuItem stopRefreshItem,forwardItem,backItem;
    /**
     * False while a page is loading and true once it has finished; it is also false before the
     * first page starts.
     */
    private boolean refresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the menu off, the framework does not call onCreateOptionsMenu, so menu stays null.
        setHasOptionsMenu(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tssocial, container, false);

        setUpView(rootView);

        return rootView;
    }

    /**
     * Loads again whatever url setUpView picked; before the view is built, webview is null and
     * nothing happens.
     */
    public void reload() {
        if (webview != null)
            webview.loadUrl(url);
    }

    @Override
    public void setUpView(View rootView) {

        webview = rootView.findViewById(R.id.socialWebView);

        tsActivity = this.getActivity();

        // The host activity must be a TSActivity, or this cast throws ClassCastException.
        facebookURL = ((TSActivity) tsActivity).getFacebookURL();
        twitterURL = ((TSActivity) tsActivity).getTwitterURL();

        // A non-empty Facebook URL wins; the Twitter URL is used only when the Facebook one is
        // null or empty.
        if (facebookURL != null && facebookURL.length() != 0) {
            // Load a webpage
            url = facebookURL;
        } else if (twitterURL != null && twitterURL.length() != 0) {
            url = twitterURL;
        }

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.loadUrl(url);
        Log.i("url", url);
        webview.setWebChromeClient(new WebChromeClient());

        webview.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                refresh = false;

                if (menu != null) {
                }
            }

            public void onPageFinished(WebView view, String url) {
                if (menu != null) {
                }
                refresh = true;
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public WebView getWebView() {
        return webview;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tsmain, menu);
        this.menu = menu;
    }

    public void onPrepareOptionsMenu(Menu menu) {
        // No navigation required for facebook or twitter
    }

    /**
     * Enables the forward and back items only when the web view has history in that direction.
     */
    private void updateIcons() {

        if (webview.canGoForward()) {
            forwardItem.setEnabled(true);

        } else {
            forwardItem.setEnabled(false);

        }
        if (webview.canGoBack()) {
            backItem.setEnabled(true);
        } else {

            backItem.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);

    }

}
