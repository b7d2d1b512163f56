/*
 * Receives connectivity broadcasts and tells every registered listener whether the device has a
 * wifi or mobile network available. The listener list is static, so listeners registered through
 * addListener hear from any instance of this receiver that the system creates.
 */
package com.solretia.mobi2gostorefrontapp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static List<NetworkStateEvents> listeners = new ArrayList<NetworkStateEvents>();

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Devices without a wifi or mobile radio return null for that type
        if ((wifi == null || !wifi.isAvailable()) && (mobile == null || !mobile.isAvailable())) {
            // Reported as disconnected only when neither wifi nor mobile is available.
            // Availability means a network could be used, not that it is connected, and every
            // broadcast notifies the listeners again even if nothing changed.
            for (NetworkStateEvents listener : listeners) {
                listener.onDisconnected();
            }
        }else{
            // Listeners must not add or remove themselves from these callbacks, since the for-each
            // over the ArrayList would then throw ConcurrentModificationException.
            for (NetworkStateEvents listener : listeners) {
                listener.onReconnected();
            }
            Log.d("Network Available ", "Flag No 1");
        }
    }

    /**
     * Add a network state listener
     */
    public static void addListener(NetworkStateEvents listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a network state listener
     */
    public static void removeListener(NetworkStateEvents listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public interface NetworkStateEvents {
        void onDisconnected();
        void onReconnected();
    }
}
