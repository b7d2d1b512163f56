/*
 * Exposes one app-specific permission name, for map data, as a string constant.
 */
package com.solretia.mobi2gostorefrontapp;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.solretia.eighthundreddegreesme.permission.MAPS_RECEIVE";
    }
}
