/*
 * Hands out a shared preferences file separate from the one SettingsManager uses, through a lazily
 * created instance that holds no state of its own.
 */
package com.solretia.mobi2gostorefrontapp.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SolreTiaPreferenceManager {

    private static SolreTiaPreferenceManager instance;
    private static boolean isInstantiated = false;

    public static SolreTiaPreferenceManager getInstance(Context context)
    {
        if(!isInstantiated){
            instance = new SolreTiaPreferenceManager(context);
            isInstantiated = true;
        }
        return instance;
    }

    private SolreTiaPreferenceManager(Context context) {

    }

    public SharedPreferences getPreferences(Context context) {
        // The concatenated name has two dots before SHARED_PREF; changing it would open a
        // different file and leave the saved values behind.
        return context.getSharedPreferences("com.solretia.mobi2gostorefrontapp." + "." + "SHARED_PREF", Context.MODE_PRIVATE);

    }
}
