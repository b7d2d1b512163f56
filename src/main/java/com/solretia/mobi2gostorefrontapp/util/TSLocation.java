/*
 * Models a store location as a LatLng plus a name, a region id and street address parts, as built
 * by MapUtils from server JSON. Identity is the coordinates alone: equals and hashCode ignore the
 * name and address, which is what lets MapUtils drop duplicate stores.
 */
package com.solretia.mobi2gostorefrontapp.util;

import com.google.android.gms.maps.model.LatLng;

/**Class model for the locations
 */
public class TSLocation{
    private LatLng latlon;
    private String store_name;
    private int location_id;
    private String street_number;
    private String street_name;
    private String suburb;

    public TSLocation(double latitude, double longitude, String store_name, int location_id,
                      String street_number, String street_name, String suburb) {
        // LatLng clamps latitude to -90..90 and wraps longitude into -180..180, so a longitude of
        // 190 reads back as -170.
        latlon = new LatLng(latitude, longitude);
        setStore_name(store_name);
        setLocation_id(location_id);
        setStreet_number(street_number);
        setStreet_name(street_name);
        setSuburb(suburb);
    }

    public double getLatitude() {
        return latlon.latitude;
    }

    public double getLongitude() {
        return latlon.longitude;
    }

    public String getStore_name() {
        return store_name;
    }

    public void setStore_name(String store_name) {
        this.store_name = store_name;
    }

    public int getLocation_id() {
        return location_id;
    }

    public void setLocation_id(int location_id) {
        this.location_id = location_id;
    }

    public String getStreet_number() {
        return street_number;
    }

    public void setStreet_number(String street_number) {
        this.street_number = street_number;
    }

    public String getStreet_name() {
        return street_name;
    }

    public void setStreet_name(String street_name) {
        this.street_name = street_name;
    }

    public String getSuburb() {
        return suburb;
    }

    public void setSuburb(String suburb) {
        this.suburb = suburb;
    }

    public LatLng getLatLng() {
        return latlon;
    }

    @Override
    public boolean equals(Object toCompare) {
        boolean retVal = false;
        if(toCompare instanceof TSLocation){
            TSLocation compareLoc = (TSLocation) toCompare;
            // Uses exact double comparison, so 10.0 and 10.0000001 count as different locations.
            if(compareLoc.getLatitude() == this.getLatitude() && compareLoc.getLongitude() == this.getLongitude())
                retVal = true;
        }
        return retVal;
    }

    @Override
    public int hashCode(){
        // Uses the coordinates, as equals does, so equal locations hash alike.
        return latlon.hashCode();
    }

    @Override
    public String toString(){
        // For example, a store named Central at -33.87, 151.21 prints as "Central -33.87:151.21".
        return getStore_name() + " " + getLatitude() + ":" + getLongitude();
    }
}
