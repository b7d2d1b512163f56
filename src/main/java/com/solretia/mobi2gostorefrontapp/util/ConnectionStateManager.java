/*
 * Answers connectivity questions from the system ConnectivityManager, shows one blocking
 * no-connection dialog, and turns Volley errors into ConnectionError values carrying a message and
 * a Constants error code. All state is static: the listener list, the last created dialog and the
 * flag that keeps a second dialog from stacking over the first. Listeners registered through
 * addListener are told when the user presses retry in that dialog, so a screen can reissue its
 * request. The other button opens the system wifi settings for a result instead.
 */
package com.solretia.mobi2gostorefrontapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.solretia.mobi2gostorefrontapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ConnectionStateManager {
    private static String TAG = ConnectionStateManager.class.getSimpleName();
    /**
     * Shared by every caller in the process; addListener keeps it free of duplicates, and each
     * entry stays reachable until removeListener is called.
     */
    private static List<ConnectionStateEvents> listeners = new ArrayList<ConnectionStateEvents>();
    /**
     * alertDialog holds only the most recently created dialog. wifiDialogShowing is set after show
     * and cleared by either button or by hideWifiNotConnectedDialog.
     */
    private static AlertDialog alertDialog; private static boolean wifiDialogShowing = false;

    /**
     * Returns the active network info, or null if there is none.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reads only the currently active network. It is null when the device has none, which
        // every check below tests before use.
        return cm.getActiveNetworkInfo();
    }

    /**
     * Check if there is any connectivity at all
     */
    public static boolean isConnected(Context context){
        NetworkInfo info = getNetworkInfo(context);
        // A network can be present yet not connected, such as while it is still connecting, so
        // both conditions are needed.
        return (info != null && info.isConnected());
    }

    /**
     * Check if there is any connectivity to a Wifi network
     */
    public static boolean isConnectedWifi(Context context){
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }


    /**
     * Check if there is any connectivity to a mobile network
     */
    public static boolean isConnectedMobile(Context context){
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }


    /**
     * Check if there is fast connectivity
     */
    public static boolean isConnectedFast(Context context){
        NetworkInfo info = getNetworkInfo(context);
        // Combines the connection test with the speed table below, passing the network type and
        // its mobile subtype.
        return (info != null && info.isConnected() && isConnectionFast(info.getType(),info.getSubtype()));
    }

    /**
     * Check if the connection is fast
     */
    public static boolean isConnectionFast(int type, int subType){
        // Wifi counts as fast whatever its subtype, and mobile depends on the radio technology.
        // Any other type, such as ethernet or bluetooth, counts as slow.
        if(type== ConnectivityManager.TYPE_WIFI){
            return true;
        }else if(type== ConnectivityManager.TYPE_MOBILE){
            // Each case returns directly, so nothing falls through. For example, an EDGE subtype
            // returns false and LTE returns true. Subtypes not listed here land in default and
            // count as slow.
            switch(subType){
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false; // ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true; // ~ 400-1000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true; // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false; // ~ 100 kbps
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true; // ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true; // ~ 700-1700 kbps
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true; // ~ 1-23 Mbps
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true; // ~ 400-7000 kbps
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true; // ~ 1-2 Mbps
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true; // ~ 5 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true; // ~ 10-20 Mbps
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false; // ~25 kbps
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true; // ~ 10+ Mbps
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    return false;
            }
        }else{
            return false;
        }
    }

    /**
     * This function will show the wifi connection failed dialog and redirect users to wifi settings
     * @param context  current activity context
     */
    public static void doWifiNotConnectedDialog(final Context context){
        // While a dialog is showing, further calls do nothing. The context must be an Activity,
        // since the settings button casts it to start the settings screen for a result with
        // request code 0.
        if (!wifiDialogShowing) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            // set title
            alertDialogBuilder.setTitle("No Connection Detected");

            // set dialog message
            alertDialogBuilder
                    .setMessage("An internet connection is required")
                    .setCancelable(false)
                    .setPositiveButton("wifi settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((Activity)context).startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
                            // Clears the flag so a later call can show a new dialog; the dialog
                            // itself closes on the button press.
                            wifiDialogShowing = false;
                        }
                    })
                    .setNegativeButton("retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Listeners must not add or remove themselves from inside this
                            // callback, since the for-each over the ArrayList would then throw
                            // ConcurrentModificationException.
                            for (ConnectionStateEvents listener : listeners) {
                                listener.onConnectionDialogRetry();
                            }
                            wifiDialogShowing = false;
                        }
                    });

            // create alert dialog
            alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
            wifiDialogShowing = true;
        }
    }

    public static void hideWifiNotConnectedDialog(){
        // Acts only on the last dialog created; before any dialog exists this does nothing and the
        // flag is left as it is.
        if(alertDialog!=null){
            alertDialog.dismiss();
            wifiDialogShowing = false;
        }
    }

    /**
     * Get the ConnectionError
     */
    public static ConnectionError retrieveError(Context context, VolleyError error) {

        // If the server sent a body, it is read as JSON with an "error" string, lowercased and
        // tagged SOLRETIA_ERROR. A body that is not such JSON falls through to the unknown error.
        if (error.networkResponse != null) {
            JSONObject response = null;
            try {
                // The body is decoded as UTF-8. For example, a body of {"error":"Bad Request"}
                // gives the message "bad request" with code SOLRETIA_ERROR.
                response = new JSONObject(new String(error.networkResponse.data, "utf-8"));
                return new ConnectionError( response.getString("error").toLowerCase(), Constants.SOLRETIA_ERROR);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without a response body, the error class decides the message, which is read from
            // string resources. NoConnectionError is tested before NetworkError because Volley
            // defines it as a subclass; if the two were swapped, a lost connection would be
            // reported as a network error.
            if (error instanceof TimeoutError) {
                return new ConnectionError(context.getResources().getString(R.string.error_timeout), Constants.TIMEOUT_ERROR);
            } else if (error instanceof NoConnectionError) {
                return new ConnectionError(context.getResources().getString(R.string.error_no_connection), Constants.CONNECTION_ERROR);
            } else if (error instanceof AuthFailureError) {
                return new ConnectionError(context.getResources().getString(R.string.error_authentication), Constants.AUTHENTICATION_ERROR);
            } else if (error instanceof ServerError) {
                return new ConnectionError(context.getResources().getString(R.string.error_no_server), Constants.SERVER_ERROR);
            } else if (error instanceof NetworkError) {
                return new ConnectionError(context.getResources().getString(R.string.error_no_network), Constants.NETWORK_ERROR);
            } else if (error instanceof ParseError) {
                // A parse failure gets the same message and code as the unknown fallback below.
                return new ConnectionError(context.getResources().getString(R.string.error_unknown), Constants.UNKNOWN_ERROR);
            }
        }
        // Fallback for unparsable server bodies and for any other error type.
        return new ConnectionError(context.getResources().getString(R.string.error_unknown), Constants.UNKNOWN_ERROR);
    }

    /**
     * Add listener to connection state dialog
     */
    public static void addListener(ConnectionStateEvents listener) {
        // The contains check stops a listener from being registered twice, so it is notified once
        // per retry; equality follows the listener's own equals.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener from the connection state dialog
     */
    public static void removeListener(ConnectionStateEvents listener) {
        // Removing a listener that was never registered does nothing.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Listener used to trigger events
     */
    public interface ConnectionStateEvents {
        /**
         * Called on each registered listener every time the user presses retry, after the dialog
         * has been cancelled.
         */
        void onConnectionDialogRetry();
    }

}
