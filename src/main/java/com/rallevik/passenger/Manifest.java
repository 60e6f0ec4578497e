/*
 * Holds the name of the location-service permission as a string constant.
 */
package com.rallevik.passenger;

public final class Manifest {

    public static final class permission {

        public static final java.lang.String BAIDU_LOCATION_SERVICE
                = "android.permission.BAIDU_LOCATION_SERVICE";
    }
}
