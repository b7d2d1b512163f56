package com.solretia.mobi2gostorefrontapp.loyalty.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solretia.mobi2gostorefrontapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the loyalty scheme's registration web page. The page reports back through the "Android"
 * JavaScript interface, as the store page does to TSStoreFragment.
 */
public class TSLoyaltyRegisterFragmentWebView extends Fragment {

    public interface LoyaltyRegisterEvents {
        /**
         * credentials[0] is the email and credentials[1] the password that the page registered.
         */
        void onRegistrationWebViewSuccess(String[] credentials);

        void onEnd();
    }

    private WebView webview;

    private List<LoyaltyRegisterEvents> listeners = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tsloyalty_register_webview, container, false);

        webview = rootView.findViewById(R.id.registerWebView);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(new RegistrationPageListener(), "Android");
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(getResources().getString(R.string.loyalty_register_website));

        return rootView;
    }

    public void addListener(LoyaltyRegisterEvents listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The page calls these from its own thread, so the listeners are told on the UI thread.
     */
    public class RegistrationPageListener {

        RegistrationPageListener() {
        }

        @JavascriptInterface
        public void onRegistrationSuccess(final String email, final String password) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (LoyaltyRegisterEvents listener : listeners) {
                        listener.onRegistrationWebViewSuccess(new String[]{email, password});
                    }
                }
            });
        }

        @JavascriptInterface
        public void onEnd() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (LoyaltyRegisterEvents listener : listeners) {
                        listener.onEnd();
                    }
                }
            });
        }
    }
}
