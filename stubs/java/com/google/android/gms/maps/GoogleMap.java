// Stand-in for Google Maps for Android (see README): not the real package.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Stand-in for a Google Map. It draws no map: it keeps the camera target and zoom it was given
 * and shows them as text in the fragment's plain view.
 */
public final class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private final TextView view;
    private boolean myLocationEnabled;
    private LatLng target;
    private float zoom = 2;

    GoogleMap(TextView view) {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        if (target != null) {
            view.setText(String.format(Locale.US, "Map %.5f, %.5f zoom %.0f", target.latitude, target.longitude, zoom));
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Removes markers and shapes; the stand-in draws none. */
    public void clear() {
    }
}
