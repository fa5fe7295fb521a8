/*
 * Shows a list of peeks, built from two Parse queries and from peeks saved on the device, as
 * PeekObject rows in a PeekAdapter. LoadParseData runs the "featured" query and starts "peeksNear"
 * from its callback. It then reads the saved names and locations from SharedPreferences and hands
 * the combined list to updatedData, which refills the adapter and sets isDataLoaded. isDataLoaded
 * is cleared each time the view is created, so the next onResume loads once. A "PeekSaved" local
 * broadcast, listened to between onCreateView and onDestroyView, forces a reload, and saveArray
 * and loadArray keep string arrays in preferences under one key scheme.
 */
package com.syvavik.yak;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeekFragment extends Fragment {

    private ListView mainListView ;
    private PeekAdapter listAdapter ;

    /**
     * False from onCreateView until updatedData has filled the adapter; onResume starts a load
     * only while it is false.
     */
    boolean isDataLoaded ;
    private OnFragmentInteractionListener mListener;

    /**
     * Saved peek names and their "latitude,longitude" strings, matched by index; LoadParseData
     * replaces both lists on each load.
     */
    ArrayList<String> peeks ;
    ArrayList<String> peeksLocations ;


    @Override
    public void onResume() {
        super.onResume();

        // Skips the reload when an earlier load already filled the list for this view, for example
        // on returning from another screen.
        if(!isDataLoaded)
        {
            LoadParseData();
        }

    }
    public PeekFragment() {
        // Required empty public constructor
    }

    /**
     * Reloads the whole list on each "PeekSaved" broadcast; the message extra is only logged.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + message);
            LoadParseData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reset with each new view, because the new adapter below starts empty and the next
        // onResume must fill it.
        isDataLoaded=false ;
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("PeekSaved"));

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_peek, container, false);

        mainListView = (ListView) rootView.findViewById( R.id.peekListView );
        // This local list, not the peeks field, is the adapter's starting data; it stays empty
        // until updatedData inserts rows.
        ArrayList<PeekObject> peeks = new ArrayList<PeekObject>();
        listAdapter = new PeekAdapter(getActivity(), peeks);
        mainListView.setAdapter( listAdapter );



        return rootView;
    }

    /**
     * Builds the whole list in this order: featured (type 1), nearby (type 2), then saved peeks
     * (type 2), and replaces the adapter contents with it. The queries run in the background, one
     * after the other.
     */
    public void LoadParseData() {

        // With no host activity, preferences and string resources can't be reached, so nothing is
        // loaded.
        if(getActivity()!=null)
        {



        // A failure on "featured" skips the "peeksNear" query too. A failure on "peeksNear" leaves
        // near null and its section out.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("featured");
        query.findInBackground(new FindCallback<ParseObject>() {
        public void done(final List<ParseObject> featured, ParseException e) {
        if (e != null) {
            e.printStackTrace();
            return;
        }
        ParseQuery.getQuery("peeksNear").findInBackground(new FindCallback<ParseObject>() {
        public void done(List<ParseObject> near, ParseException e) {
        if (e != null) {
            e.printStackTrace();
        }
        // The fragment may have been detached while the queries ran.
        if (getActivity() == null) {
            return;
        }

        // Rows are appended in section order. The first row of each section carries the header
        // text in typeTitle, and the rest carry an empty string.
        ArrayList<PeekObject> list = new ArrayList<PeekObject>();

        if(featured!=null)
        {
            for (ParseObject obj : featured) {
                // The first featured entry (indexOf 0) gets the featured header; every featured
                // row has type 1.
                if(featured.indexOf(obj)==0)
                {
                    // Each object needs a "location" geo point; only its latitude and longitude
                    // are copied into a Location with no provider.
                    Location targetLocation = new Location("");//provider name is unecessary
                    targetLocation.setLatitude(obj.getParseGeoPoint("location").getLatitude());
                    targetLocation.setLongitude(obj.getParseGeoPoint("location").getLongitude());
                    PeekObject peekObject = new PeekObject(1, targetLocation, obj.getString("name"), getActivity().getString(R.string.featured));
                    list.add(peekObject);
                }
                else {
                    Location targetLocation = new Location("");//provider name is unecessary
                    targetLocation.setLatitude(obj.getParseGeoPoint("location").getLatitude());
                    targetLocation.setLongitude(obj.getParseGeoPoint("location").getLongitude());
                    PeekObject peekObject = new PeekObject(1, targetLocation, obj.getString("name"), "");
                    list.add(peekObject);
                }


            }
            // Near rows follow the featured ones, with type 2 and the nearpeeks header on the
            // first.
            if (near != null)
            for (ParseObject obj : near) {
                if(near.indexOf(obj)==0)
                {
                    Location targetLocation = new Location("");//provider name is unecessary
                    targetLocation.setLatitude(obj.getParseGeoPoint("location").getLatitude());
                    targetLocation.setLongitude(obj.getParseGeoPoint("location").getLongitude());
                    PeekObject peekObject = new PeekObject(2, targetLocation, obj.getString("name"), getString(R.string.nearpeeks));
                    list.add(peekObject);
                }
                else {
                    Location targetLocation = new Location("");//provider name is unecessary
                    targetLocation.setLatitude(obj.getParseGeoPoint("location").getLatitude());
                    targetLocation.setLongitude(obj.getParseGeoPoint("location").getLongitude());
                    PeekObject peekObject = new PeekObject(2, targetLocation, obj.getString("name"), "");
                    list.add(peekObject);
                }

        }

            
            // New lists on each load, so entries read by an earlier load are not appended again.
            PeekFragment.this.peeks = new ArrayList<String>() ;
            PeekFragment.this.peeksLocations = new ArrayList<String>() ;

            // loadArray returns an empty array when nothing was saved, which leaves this section
            // out.
            Collections.addAll(peeks, loadArray("peeks", getActivity().getApplicationContext()));
            Collections.addAll(peeksLocations, loadArray("peeksLocations", getActivity().getApplicationContext()));


            // Locations are stored as "latitude,longitude"
            for (int i = 0; i < peeks.size(); i++) {
                String peek = peeks.get(i);
                // Only the first saved peek gets the mypeekstitle header.
                if(i==0)
                {
                    // peeksLocations needs at least as many entries as peeks. Entry i such as
                    // "12.5,-3.25" splits into latitude 12.5 and longitude -3.25.
                    String lc = peeksLocations.get(i);
                    String[] latlong =  lc.split(",");
                    double latitude = Double.parseDouble(latlong[0]);
                    double longitude = Double.parseDouble(latlong[1]);
                    Location lt = new Location("");
                    lt.setLatitude(latitude);
                    lt.setLongitude(longitude);

                    PeekObject peekObject = new PeekObject(2, lt, peek, getString(R.string.mypeekstitle));
                    list.add(peekObject);
                }
                else
                {
                    String lc = peeksLocations.get(i);
                    String[] latlong =  lc.split(",");
                    double latitude = Double.parseDouble(latlong[0]);
                    double longitude = Double.parseDouble(latlong[1]);
                    Location lt = new Location("");
                    lt.setLatitude(latitude);
                    lt.setLongitude(longitude);

                    PeekObject peekObject = new PeekObject(2, lt, peek, "");
                    list.add(peekObject);

                }

            }



        // Replaces the adapter contents with all sections at once.
        updatedData(list);

        }
        }
        });
        }
        });
        }
    }


    /**
     * Clears the adapter, appends each item at the current count so the list order is kept, then
     * notifies the view. A null list leaves the adapter empty but still counts as loaded.
     */
    public void updatedData(List<PeekObject> itemsArrayList)
    {
        listAdapter.clear();



        if (itemsArrayList != null)
        {
            for (PeekObject object : itemsArrayList)
            {
                listAdapter.insert(object, listAdapter.getCount());
            }
        }

        listAdapter.notifyDataSetChanged();
        isDataLoaded =true ;
    }

    /**
     * Forwards uri to the host activity stored in onAttach; does nothing while no listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails the attach with a ClassCastException that names the host when it does not
        // implement OnFragmentInteractionListener.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each view registers the receiver once
        // and drops it when destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Writes the length under arrayName + "_size" and element i under arrayName + "_" + i in the
     * private "preferencename" file. For {"a","b"} and "peeks", that is peeks_size=2, peeks_0="a"
     * and peeks_1="b". Returns commit's success flag and needs an attached activity.
     */
    public boolean saveArray(String[] sArray, String arrayName, Context mContext) {
        SharedPreferences prefs =getActivity().getApplicationContext().getSharedPreferences("preferencename", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName + "_size", sArray.length);
        for(int i=0;i<sArray.length;i++)
            editor.putString(arrayName + "_" + i, sArray[i]);
        return editor.commit();
    }

    /**
     * Reads back what saveArray wrote. The size defaults to 0, which gives an empty array when
     * nothing was saved, and any missing element key yields null. Needs an attached activity.
     */
    public String[] loadArray(String arrayName, Context mContext) {
        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("preferencename", Context.MODE_PRIVATE);
        int size = prefs.getInt(arrayName + "_size", 0);
        String array[] = new String[size];
        for(int i=0;i<size;i++)
            array[i] = prefs.getString(arrayName + "_" + i, null);
        return array;
    }


}
