/*
 * Supplies the fragments for the main screen's tabs: store at 0, locations at 1, then social, the
 * extra tab or rewards, depending on the flags fixed in the constructor. Every fragment is created
 * once in the constructor and returned by reference, so later lookups reach the same instances the
 * pager shows. Each time the pager asks getItem for a fragment it does not already hold, the
 * registered PagerEvents listeners hear the position first. The adapter also pushes loyalty IDs
 * into the store WebView as JavaScript and reloads the web fragments on request.
 */
package com.solretia.mobi2gostorefrontapp.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.Log;

import com.solretia.mobi2gostorefrontapp.activity.TSActivity;
import com.solretia.mobi2gostorefrontapp.fragment.TSLocationFragment;
import com.solretia.mobi2gostorefrontapp.fragment.TSLoyaltyFragment;
import com.solretia.mobi2gostorefrontapp.fragment.TSSocialFragment;
import com.solretia.mobi2gostorefrontapp.fragment.TSStoreFragment;
import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyServerFactory;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TSPagerAdapter extends FragmentPagerAdapter {
	private String TAG = TSPagerAdapter.class.getSimpleName();
	/**
	 * Listeners hear about each getItem call, before the fragment is returned.
	 */
	private List<PagerEvents> listeners = new ArrayList<PagerEvents>();
	private TSStoreFragment storeFragment;
	private TSLoyaltyFragment loyaltyFragment;

	private TSLocationFragment locationFragment;
	private TSSocialFragment socialFragment;
	private TSStoreFragment extraTabFragment;

	private TSActivity.ExtraTab extraTab;
	private boolean toDisplaySocialTab=false;
	private boolean toDisplayExtraTab;
	private boolean toDisplayLoyaltyTab;
	/**
	 * A value above zero adds the rewards tab in getCount.
	 */
	private int loyaltySchemeID;


	public interface PagerEvents {
		public void onViewChanged(int position);
	}

	public TSPagerAdapter(Context c,FragmentManager fm, boolean toDisplaySocialTab,TSActivity.ExtraTab extraTab) {
		super(fm);

		// Read once here, so a later change to the scheme does not change the page count of this
		// adapter.
		loyaltySchemeID = LoyaltyServerFactory.getInstance(c).getLoyaltySchemeId();
		Log.d(TAG, "loyaltySchemeID " + loyaltySchemeID);
		storeFragment = new TSStoreFragment();
		locationFragment = TSLocationFragment.newInstance();
		loyaltyFragment = new TSLoyaltyFragment();
		// The loyalty fragment hears which position is being built.
		addListener(loyaltyFragment);

		this.toDisplaySocialTab=toDisplaySocialTab;
		if(toDisplaySocialTab) {
			socialFragment = new TSSocialFragment();
		}
		if(extraTab!=null) {
			this.extraTab=extraTab;
			toDisplayExtraTab=true;
			// The extra tab gets a store fragment only when an extraTab is passed; its URL reaches
			// the fragment through the "url" argument.
			extraTabFragment = new TSStoreFragment();
			Bundle bundle = new Bundle();
			bundle.putString("url",extraTab.url);
			extraTabFragment.setArguments(bundle);
		}

	}


	@Override
	public Fragment getItem(int i) {
		Fragment fragment = null;

		// Runs for every requested position, including ones whose case leaves the fragment null.
		for(PagerEvents listener : listeners) {
			listener.onViewChanged(i);
		}

		switch(i) {

			case 0:
				fragment = getStoreFragment();
				break;
			case 1:
				fragment = getLocationFragment();
				break;
			case 2:
				// Position 2 is Social when enabled, otherwise the extra tab's fragment, or Rewards when
				// there is no extra tab either.
				fragment = toDisplaySocialTab? getSocialFragment():extraTab!=null? extraTabFragment:loyaltyFragment;
				break;
			case 3:
				fragment = loyaltyFragment;
				break;
			case 4:
				fragment = extraTabFragment;
				break;

		}


		return fragment;
	}

	@Override
	public int getCount() {
		// The extra tab never adds to the count. For example, social on with scheme 2 gives 4
		// pages: Ordering, Locations, Social, Rewards. Social off with scheme 5 gives 3 pages, and
		// page 2 is the extra tab when one exists, otherwise Rewards.
		int count = 2;      // Ordering & Locations

		if(toDisplaySocialTab)count++;
		if(loyaltySchemeID>0)count++;

		return count;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// A position outside 0 to 4 gets the title "Error".
		String name="Error";
		switch(position) {

			case 0:
				name="Ordering";
				break;

			case 1:
				name="Locations";
				break;

			case 2:
				name=toDisplaySocialTab?"Social":extraTab!=null?extraTab.name:"Rewards";
				break;

			case 3:
				name="Rewards";
				break;
			case 4:
				name=extraTab.name;
				break;

		}
		return name;
	}

	public TSStoreFragment getStoreFragment() {
		return storeFragment;
	}

	public TSLocationFragment getLocationFragment() {
		return locationFragment;
	}
	public TSSocialFragment getSocialFragment() {
		// Returns null when the social tab is off, which TSActivity checks before using it.
		return (toDisplaySocialTab)?socialFragment:null;
	}

	public void setStoreLoyaltyId(String loyaltyId) {

		// Quote the ID as a JavaScript string literal so it cannot break out of the call
		String quotedId = loyaltyId == null ? "\"null\"" : JSONObject.quote(loyaltyId);
		String data = "SolreTia.Customer.updateWhenLoggedIn({loyalty_id: "+quotedId+"});";

		Log.d(TAG,"setStoreLoyaltyId " +data);
		// evaluateJavascript exists from KitKat on; older versions run the same script as a
		// javascript: URL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getStoreFragment().getWebView().evaluateJavascript(data, null);
		} else {
			getStoreFragment().getWebView().loadUrl("javascript:"+data);
		}

	}


	public void reloadWebData() {
		storeFragment.reload();
		locationFragment.reload();
		// socialFragment is null when the social tab is off. The extra tab's fragment is not
		// reloaded here.
		if(socialFragment!=null) {
			socialFragment.reload();
		}
	}
	public void addListener(PagerEvents listener) {
		// The contains check keeps each listener in the list only once, so it is notified once per
		// getItem.
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(PagerEvents listener) {
		if(listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

}
