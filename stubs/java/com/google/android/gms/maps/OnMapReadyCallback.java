/*
 * Stand-in for Google Maps (a map needs Google Play services on a device): only the members that
 * the app calls, so that its map code runs. It draws no map.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
