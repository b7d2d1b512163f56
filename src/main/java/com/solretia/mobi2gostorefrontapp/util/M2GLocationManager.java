/*
 * Keeps one shared instance that implements the Google API client connection and failure
 * callbacks. It exposes the last stored location and a way to disconnect the client.
 */
package com.solretia.mobi2gostorefrontapp.util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Provides a means for retrieving user location in one location
 */
public class M2GLocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static M2GLocationManager instance;
    private static boolean isInstantiated = false;
    private GoogleApiClient mGoogleApiClient;
    private Location currentLocation;

    public static M2GLocationManager GetInstance(Context context)
    {
        // Only the first call builds the instance, so any context passed later is ignored. The
        // unsynchronized check assumes calls come from a single thread, such as the main thread.
        if(!isInstantiated){
            instance = new M2GLocationManager(context);
            isInstantiated = true;
        }
        return instance;
    }

    private M2GLocationManager(Context context) {

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    public void end() {
        // no client is built here yet, so there may be none to disconnect
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Returns the stored field as it is, without querying any provider, so the result can be null.
     */
    public Location getLastKnownLocation() { return currentLocation; }
}
