/*
 * Turns a server JSON array of stores into TSLocation objects and finds the map marker nearest to
 * a point by great-circle distance. The parser drops entries missing any needed field, and drops
 * duplicates by coordinates. The distance search uses rad to convert degrees to radians.
 */
package com.solretia.mobi2gostorefrontapp.util;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapUtils {

    private static String TAG = MapUtils.class.getSimpleName();

    /**
     * Returns null rather than a partial list if the text is not a JSON array, or if any present
     * field has the wrong type, since one catch wraps the whole loop. An empty array yields an
     * empty list.
     */
    public static List<TSLocation> networkResponseToList(String response){
        List<TSLocation> locationsToReturn = new ArrayList<>();
        JSONArray jArray;
        try{
            jArray = new JSONArray(response);
            Log.d(TAG, "LOCATIOn array.length() " + jArray.length());
            for(int i=0; i<jArray.length(); i++) {
                JSONObject jobj = jArray.getJSONObject(i);
                // isNull is true for both a missing key and a JSON null, so an entry lacking a
                // name or any of the six address fields is skipped without error.
                if(!jobj.isNull("address")) {
                    JSONObject address = jobj.getJSONObject("address");
                    if (!address.isNull("latitude")) {
                        double lat = address.getDouble("latitude");
                        if (!address.isNull("longitude")) {
                            double lon = address.getDouble("longitude");
                            if (!jobj.isNull("name")) {
                                String name = jobj.getString("name");
                                if (!address.isNull("region_id")) {
                                    int location_id = address.getInt("region_id");
                                    if (!address.isNull("street_number")) {
                                        String street_number = address.getString("street_number");
                                        if (!address.isNull("street_name")) {
                                            String street_name = address.getString("street_name");
                                            if (!address.isNull("suburb")) {
                                                String suburb = address.getString("suburb");
                                                TSLocation newLocation = new TSLocation(lat, lon, name, location_id,
                                                        street_number, street_name, suburb);
                                                Log.d(TAG, "LOCATIOn contains " + newLocation.getStore_name() + " " +
                                                        newLocation.getLatitude() + " " + newLocation.getLongitude() + " " +
                                                        locationsToReturn.contains(newLocation));
                                                // TSLocation.equals compares coordinates only, so a
                                                // second store at the same latitude and longitude is
                                                // dropped and the first kept, even if its name
                                                // differs. Each check scans the list, so the cost
                                                // grows with the square of the entry count.
                                                if (!locationsToReturn.contains(newLocation)) {
                                                    Log.d(TAG, "LOCATIOn adding " + newLocation.getStore_name() + " " +
                                                            newLocation.getLatitude() + " " + newLocation.getLongitude());
                                                    locationsToReturn.add(newLocation);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Log.d(TAG,"LOCATIOn list count " + locationsToReturn.size());
        }catch(Exception e){
            e.printStackTrace();
            locationsToReturn = null;
        }

        return locationsToReturn;
    }

    public static Marker findClosestMarker(LatLng location, Marker[] markers)  {
        double lat = location.latitude;
        double lng = location.longitude;
        // Distances come out in kilometres because this is the mean earth radius in km.
        double R = 6371;   //radius of earth in km
        double distances[] = new double[markers.length];
        int closest = -1;
        for( int i=0;i<markers.length; i++ )  {
            double mlat = markers[i].getPosition().latitude;
            double mlng = markers[i].getPosition().longitude;
            double dLat = rad(mlat - lat);
            double dLong = rad(mlng - lng);
            // Haversine formula: a is the squared half-chord between the points and c is the angle
            // between them in radians. For two points one degree of latitude apart, dLat is
            // 0.01745, a is about 0.0000762, c is 0.01745 and d is about 111.2 km.
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(rad(lat)) * Math.cos(rad(mlat)) *  Math.sin(dLong / 2) * Math.sin(dLong / 2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            double d = R * c;
            distances[i] = d;
            // The -1 check makes the first marker the starting closest; strict less-than keeps the
            // earlier marker on a tie.
            if ( closest == -1 || d < distances[closest] ) {
                closest = i;
            }
        }
        // An empty marker array leaves closest at -1, so this indexing throws
        // ArrayIndexOutOfBoundsException; callers need to pass at least one marker.
        return markers[closest];
    }

    public static double rad(double x) {
        // Converts degrees to radians; for example, 180 gives pi and 90 gives about 1.5708.
        return x * Math.PI / 180;
    }
}
