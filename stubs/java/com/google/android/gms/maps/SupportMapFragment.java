// Stand-in for Google Maps for Android (see README): not the real package.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the Google Maps support fragment: a plain view in place of the map, and a
 * GoogleMap that keeps and shows the camera it is given.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        map = new GoogleMap(view);
        return view;
    }

    /** The map, once the fragment's view exists; null before. */
    public GoogleMap getMap() {
        return map;
    }
}
