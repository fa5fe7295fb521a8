package com.syvavik.yak;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.parse.Parse;

/**
 * Sets up Parse from the settings in the string resources, and keeps the device's newest location
 * from the GPS and network providers.
 */
public class MyApplication extends Application implements LocationListener {
    private Location myLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());

        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                onLocationChanged(manager.getLastKnownLocation(provider));
                manager.requestLocationUpdates(provider, 10000, 10, this);
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission for, or no such, provider: the other one may still give a fix
                e.printStackTrace();
            }
        }
    }

    /**
     * The newest fix either provider has given, or null before any.
     */
    public synchronized Location getMyLocation() {
        return myLocation;
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        if (location != null && (myLocation == null || location.getTime() >= myLocation.getTime())) {
            myLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
