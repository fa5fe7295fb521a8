// Stand-in for Google Maps for Android (see README): not the real package.
package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps UI settings: it only keeps the flags it is given.
 */
public final class UiSettings {
    boolean myLocationButtonEnabled = true;
    boolean allGesturesEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
