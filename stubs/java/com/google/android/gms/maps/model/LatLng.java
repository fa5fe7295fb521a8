// Stand-in for Google Maps for Android (see README): not the real package.
package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps latitude and longitude pair.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
