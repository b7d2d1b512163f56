/*
 * Stores the rewards account id, the serialized LoyaltyUserDetails and an app view counter in
 * private shared preferences, through one lazily created instance. Login state is not a separate
 * flag but the presence of the account id key, so setAccountId logs in and unsetIsRewardsLoggedIn
 * logs out.
 */
package com.solretia.mobi2gostorefrontapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyUserDetails;

/**
 * Keeps rewards account data in the "com.solretia.preferences" file. All writes go through one
 * shared editor and are committed at once.
 */
public class SettingsManager {
    private static SettingsManager instance;
    private static boolean isInstantiated = false;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    private String ACCOUNT_NUM = "acn";
    private String REWARDS_LOGGED_FLAG = "rwlf";
    private String REWARDS_ACCOUNT_ID_FLAG = "raif";
    private String REWARDS_ACCOUNT_OBJECT = "rao";

    public static SettingsManager getInstance(Context context)
    {
        // Only the first call uses its context; later calls return the same instance.
        if(!isInstantiated){
            instance = new SettingsManager(context);
            isInstantiated = true;
        }
        return instance;
    }

    private SettingsManager(Context context) {
        sharedPref = context.getSharedPreferences("com.solretia.preferences", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
    }

    public boolean getIsRewardsLoggedIn() {
        return sharedPref.contains(REWARDS_ACCOUNT_ID_FLAG);
    }

    /**
     * Removes the id and the stored details together, so no details remain after logout; does
     * nothing if no id is stored.
     */
    public void unsetIsRewardsLoggedIn() {
        if(getIsRewardsLoggedIn()) {
            editor.remove(REWARDS_ACCOUNT_ID_FLAG);
            editor.remove(REWARDS_ACCOUNT_OBJECT);
            editor.commit();
        }
    }

    public String getAccountId() {
        // The "-1" default stands for no account; getIsRewardsLoggedIn is the direct test for
        // that.
        return sharedPref.getString( REWARDS_ACCOUNT_ID_FLAG, "-1");
    }

    public void setAccountId(String accountId){
        editor.putString(REWARDS_ACCOUNT_ID_FLAG, accountId);
        editor.commit();
    }

    public void storeLoyaltyUserDetails(LoyaltyUserDetails loyaltyUserDetails) {
        // The id is committed first, and the JSON follows in a second commit.
        setAccountId(loyaltyUserDetails.getAccountId());
        editor.putString(REWARDS_ACCOUNT_OBJECT, loyaltyUserDetails.toJson());
        editor.commit();
    }

    public String getLoyaltyUserDetails() {
        return sharedPref.getString(REWARDS_ACCOUNT_OBJECT, "-1");
    }

    /**
     * Returns -1 when nothing has been counted yet, so the first increment stores 0 and the second
     * stores 1.
     */
    public int getAppViewCount(){ return sharedPref.getInt(Constants.SHARED_PREF_LOGIN_COUNT, -1); }
    public void incrementAppViewCount(){
        editor.putInt(Constants.SHARED_PREF_LOGIN_COUNT, getAppViewCount() + 1);
        editor.commit();
    }


}
