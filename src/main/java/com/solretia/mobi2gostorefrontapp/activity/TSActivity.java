/*
 * Main screen: a ViewPager of fragments from TSPagerAdapter, with a TabLayout that takes its tab
 * titles from the adapter. onCreate reads the head office and social URLs from string resources,
 * registers a connectivity receiver and a static listener, turns on cookies and counts an app
 * view; onDestroy undoes the registration. A back key press first walks back the store or social
 * WebView history. When the network comes back, the adapter reloads its web pages. Loyalty account
 * IDs from the loyalty fragment go through the adapter into the store page, and cookie syncing
 * runs only between onResume and onPause.
 */
package com.solretia.mobi2gostorefrontapp.activity;

import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.solretia.mobi2gostorefrontapp.R;
import com.solretia.mobi2gostorefrontapp.adapter.TSPagerAdapter;
import com.solretia.mobi2gostorefrontapp.fragment.TSLoyaltyFragment;
import com.solretia.mobi2gostorefrontapp.util.NetworkChangeReceiver;
import com.solretia.mobi2gostorefrontapp.util.SettingsManager;

/**
 * Acts as tab listener, loyalty event receiver and network-state listener at once, and each
 * callback hands off to the ViewPager or the adapter.
 */
public class TSActivity extends AppCompatActivity implements ActionBar.TabListener, TSLoyaltyFragment.LoyaltyEvents, NetworkChangeReceiver.NetworkStateEvents {
    public static final String TAG = TSActivity.class.getSimpleName();


    private ActionBar actionBar;
    private ViewPager viewPager;
    private TSPagerAdapter pagerAdapter;
    private Toolbar toolbar;
    private ProgressBar progress;
    /**
     * The launch image that covers the content while the store page loads; it is shown and hidden
     * together with the progress bar.
     */
    public ImageView ssView;


    private LocationManager locationManager;
    /**
     * Refreshed from the pager on each key press rather than tracked through page changes.
     */
    private int currentPage = 0;
    /**
     * This default is replaced in onCreate by the headoffice string resource.
     */
    private String headOffice = "180";
    private int[] tabIcons = { R.mipmap.order, R.mipmap.location, R.mipmap.social, R.mipmap.rewards };

    private String facebookURL;
    private String twitterURL;
    private CoordinatorLayout coordinatorLayout;

    public class ExtraTab {
        public String name;
        public String url;
    }

    /**
     * Stays null unless addExtraTabUrl is called. The adapter receives this value only once, in
     * onCreate, so a later call replaces this field but not the adapter's copy.
     */
    private ExtraTab extraTab=null;
    private NetworkChangeReceiver networkChangeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tsactivity_main);
        // Initilization
        setHeadOffice(getString(R.string.headoffice));
        setFacebookURL(getString(R.string.facebookURL));
        setTwitterURL(getString(R.string.twitterURL));


        //  Register broadcaster to listen for connectivity changes
        networkChangeReceiver = new NetworkChangeReceiver ();
        // The static listener list and the receiver are both undone in onDestroy, so they must
        // stay paired with it.
        NetworkChangeReceiver.addListener(this);
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


        coordinatorLayout=findViewById(R.id.coordinatorLayout2);

        // createInstance has to run before the CookieSyncManager.getInstance calls in onResume and
        // onPause, which need an existing instance.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);

        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        ssView = findViewById(R.id.imageView1);
        ssView.setImageResource(R.drawable.launch);

        progress = findViewById(R.id.progressBar);

        boolean toDisplaySocialTab=false;
        // Only a non-empty facebookURL resource turns the social tab on; the twitter URL plays no
        // part in that choice.
        facebookURL=getResources().getString(R.string.facebookURL);
        if(facebookURL!=null && facebookURL.length()>0) {
            toDisplaySocialTab=true;
        }

        // Initialize the ViewPager and set an adapter
        pagerAdapter = new TSPagerAdapter(this,getFragmentManager(),toDisplaySocialTab,extraTab);
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // getCount returns at most four pages. A limit of three on each side therefore keeps every
        // page alive, and the WebViews keep their loaded state across tab switches.
        viewPager.setOffscreenPageLimit(3);
        viewPager.scrollBy(0, 0);

        // Use TabLayout to show indicators
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        // Runs on every onCreate, so a recreated activity counts as another view.
        SettingsManager.getInstance(this).incrementAppViewCount();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)	{

        boolean result=false;
        WebView webview=null;
        // Returns true only when the back key was used up by WebView history. For example, on page
        // 0 with history, back loads the previous store page instead of leaving the activity.
        currentPage = viewPager.getCurrentItem();
        // Only page 0 (store) and page 2 (social, when shown) hold a WebView. Every other page gets
        // the default key handling.
        if(currentPage==0) {

            webview = pagerAdapter.getStoreFragment().getWebView();
        }else if(currentPage==2 && pagerAdapter.getSocialFragment()!=null) {
            webview = pagerAdapter.getSocialFragment().getWebView();

        }else {
            return super.onKeyDown(keyCode,event);
        }

        // Other keys, or a back press with no WebView history, get the default handling, which for
        // back finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK  && webview!=null && webview.canGoBack()) {

            webview.goBack();
            result=true;
        }else {
            result=super.onKeyDown(keyCode,event);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The location tab asked through this activity, and as a platform fragment it gets no answer
        // from the support library, so it is handed on here.
        pagerAdapter.getLocationFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void showStoreLoadingView() {
        // Shows the spinner and the launch image together; hideStoreLoadingView removes both.
        progress.setVisibility(View.VISIBLE);
        ssView.setVisibility(View.VISIBLE);
    }
    public void hideStoreLoadingView() {
        progress.setVisibility(View.GONE);
        ssView.setVisibility(View.GONE);
    }
    public void showSplash() {
        // Unlike showStoreLoadingView, this shows only the image, without the progress bar.
        ssView.setVisibility(View.VISIBLE);
    }



    protected void setHeadOffice(String headOffice) {
        this.headOffice = headOffice;
    }
    public String getHeadOffice() {
        return this.headOffice;
    }


    public void addExtraTabUrl(String name,String url) {
         extraTab = new ExtraTab();
         extraTab.name=name;
         extraTab.url=url;
    }
    public ExtraTab getExtraTab() {
        return this.extraTab;
    }


    protected void setFacebookURL(String facebookURL) {
        this.facebookURL = facebookURL;
    }
    public String getFacebookURL() {
        return this.facebookURL;
    }

    protected void setTwitterURL(String twitterURL) {
        this.twitterURL = twitterURL;
    }
    public String getTwitterURL() {
        return this.twitterURL;
    }





    @Override
    public void onResume() {
        super.onResume();
        // Cookie syncing runs only while the activity is in the foreground; onPause stops it.
        CookieSyncManager.getInstance().startSync();
        Log.i(TAG, "start sync");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG,"stop sync");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * The receiver and the listener registered in onCreate go with this activity.
     */
    @Override
    protected void onDestroy() {
        // Removing the static listener stops reconnect callbacks from reaching an activity that
        // has been destroyed.
        unregisterReceiver(networkChangeReceiver);
        NetworkChangeReceiver.removeListener(this);
        super.onDestroy();
    }

    public void onWebPageFinished() {
        Log.i(TAG,"onWebPageFinished ");
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // on tab selected
        // show respected fragment view
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    public void doSnackBarMessage(String msg) {
        // Looks the coordinator layout up again by id rather than using the coordinatorLayout
        // field.
        Snackbar.make(findViewById(R.id.coordinatorLayout2), msg, Snackbar.LENGTH_LONG)
                .show();
    }

    public void doSwipeDownToRefreshMessage() {
        // The indefinite message stays until the user taps the action. The empty click handler is
        // enough, since tapping a Snackbar action dismisses it.
        Snackbar
                .make(findViewById(R.id.mainView), "Swipe down to refresh", Snackbar.LENGTH_INDEFINITE)
                .setAction("GOT IT!", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                })
                .show();


    }

    /*
       Passes the loyalty ID back to the web app
     */
    @Override
    public void onNotifyLoyaltyAccountId(String loyaltyAccountId) {
        // The adapter runs this ID as JavaScript inside the store fragment's WebView.
        pagerAdapter.setStoreLoyaltyId(loyaltyAccountId);
    }

    @Override
    public void onReconnected() {
        // Reloads the store, location and, when present, social pages, so pages that failed while
        // offline load again.
        pagerAdapter.reloadWebData();

    }

    @Override
    public void onDisconnected() {

    }
}
