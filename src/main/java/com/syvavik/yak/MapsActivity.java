/*
 * Finds or adds the map fragment in onCreate and positions the camera in onResume, each time the
 * screen comes back; the home icon goes back.
 */
package com.syvavik.yak;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * A map with its camera on the "location" extra.
 */
public class MapsActivity extends FragmentActivity {
    private SupportMapFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.previous);
        setContentView(R.layout.activity_maps);
        fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapBg);
        // Created and added only when mapBg holds no map fragment yet, so a recreated activity
        // reuses the one the manager restored.
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.mapBg, fragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getMap can return null when the map is not available, and the camera then stays where it
        // was.
        GoogleMap googleMap = fragment.getMap();
        Location location = getIntent().getParcelableExtra("location");
        if (googleMap != null && location != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
            // The move to the point is instant; only the zoom to level 15 is animated.
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
