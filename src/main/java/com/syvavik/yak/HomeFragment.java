/*
 * Runs a location-based feed screen: it reads the device location from MyApplication, asks Parse
 * cloud functions for a radius and a list of posts, and shows the posts in a ListView through
 * HomeYakAdapter, either in the order the server returns or sorted by net likes. Every load first
 * checks that a location provider is enabled and a network is connected, and opens ErrorActivity
 * when either is missing. While no location is known, a load polls once a second through a Timer,
 * counting attempts in locNullCounter. onCreateView wires up the list, the segmented control,
 * pull-to-refresh and a local broadcast receiver, and then starts with getRange unless the stored
 * filterApplied flag is set. Reloads go through loadCurrentMode, so the isNew flag decides which
 * ordering they use.
 */
package com.syvavik.yak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.CountCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own segment listener, which onCreateView registers on segmentText. The host
 * activity must implement OnFragmentInteractionListener, and onAttach enforces this.
 */
public class HomeFragment extends Fragment implements RadioGroup.OnCheckedChangeListener{

    /**
     * true selects LoadParseData and false selects LoadParseDataHot. The broadcast receiver, the
     * getRange callback, the first load and pull-to-refresh all load through loadCurrentMode, so
     * it must always match the checked segment.
     */
    boolean isNew=true;
    /**
     * Counts consecutive loads that found no location. getRange and LoadParseData stop
     * rescheduling once it reaches 100, and LoadParseDataHot stops once it reaches 20. Any
     * successful location read resets it to 0. All three loaders use this one field, so their
     * polls add to the same count.
     */
    int locNullCounter=0;
    /**
     * Opens AddYakActivity and passes the location stored in MyApplication as the "location"
     * extra. The "firstPost" preference gates this step. Until that preference is true, a warning
     * dialog appears first. Only its positive button sets the flag and opens the screen. The
     * negative button leaves the flag false, so the dialog returns on the next tap.
     */
    public void addYak(){
        // Does nothing while the fragment is detached, because every step below needs the
        // activity.
        if(getActivity()!=null){
            SharedPreferences prefs = getActivity().getBaseContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            // A missing key reads as false, so a fresh install always sees the dialog before its
            // first post.
            boolean isNotFirst = prefs.getBoolean("firstPost", false);

            if(isNotFirst){
                //Open new activity
                Intent myIntent = new Intent(getActivity(), AddYakActivity.class);
                MyApplication appState=((MyApplication)getActivity().getApplication());
                Location loc=appState.getMyLocation();
                myIntent.putExtra("location", loc);
                getActivity().startActivity(myIntent);
            }
            else{
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.PostAlert)
                        .setMessage(R.string.PostAlertDetail)
                        .setPositiveButton(R.string.PostAlertButton1, new DialogInterface.OnClickListener() {
                            // Runs on the dialog's positive button. The flag is written before the
                            // activity starts, so later taps go straight to AddYakActivity.
                            public void onClick(DialogInterface dialog, int which) {
                                //Remember that the first post alert was accepted
                                SharedPreferences prefs = getActivity().getBaseContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("firstPost",true);
                                // commit() writes synchronously, so the flag is saved before
                                // AddYakActivity opens.
                                editor.commit();
                                //Open new activity
                                Intent myIntent = new Intent(getActivity(), AddYakActivity.class);
                                MyApplication appState=((MyApplication)getActivity().getApplication());
                                Location loc=appState.getMyLocation();
                                myIntent.putExtra("location", loc);
                                getActivity().startActivity(myIntent);
                            }
                        })
                        .setNegativeButton(R.string.PostAlertButton2, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }
    /**
     * The segmented control holding button_one and button_three. onCheckedChanged compares the
     * incoming group against this reference, so it must be assigned before the listener is
     * attached, as onCreateView does.
     */
    SegmentedRadioGroup segmentText;

    /**
     * Reloads the feed in the current mode whenever a local broadcast with action "yakUpdated"
     * arrives. The "message" extra is only logged. onCreateView registers this receiver and
     * onDestroyView unregisters it, so it runs only between those two calls.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + message);
            // load and update data on screen
            loadCurrentMode();
        }
    };

    int increaseInDistance=0;

    /**
     * Triggered automatically by SegmentedRadioGroup
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
         // Ignores check changes from any other RadioGroup. button_one loads the feed in server
         // order, and button_three loads it sorted by likes. Any other id changes neither the list
         // nor isNew.
         if(group==segmentText){
            if(checkedId== R.id.button_one){
                try {
                    LoadParseData();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // isNew is updated after the load has been started. Because the load finishes in a
                // background callback, later reloads from refresh, broadcasts or getRange follow
                // the newly chosen mode.
                isNew=true;
            }
            else if(checkedId==R.id.button_three){
                try {
                    LoadParseDataHot();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                isNew=false;
            }
        }
    }

    TextView searchingLocation;
    private OnFragmentInteractionListener mListener;
    /**
     * True when the GPS provider or the network location provider is enabled. This says nothing
     * about whether a location fix exists yet. Returns false when the fragment is detached.
     */
    private boolean isGPSAvailable(){
        boolean flg=false;
        if(getActivity()!=null){
            LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                flg=true;
            }
        }
        return flg;
    }

    /**
     * True only for an active network that reports both connected and available. A missing
     * NetworkInfo or a detached fragment gives false.
     */
    private boolean isNetworkAvailable() {
        boolean flg=false;
        if(getActivity()!=null){
            ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
                flg=true;
            }
        }

        return flg;
    }

    /**
     * Asks the "getRange" cloud function for a feed radius, stores it as "range", reloads the
     * current mode and then sends usage counts to Mixpanel and Intercom. Location providers are
     * checked before the network; ErrorActivity gets isInternet false for the first and true for
     * the second. If the call fails, the current mode loads with the stored range.
     */
    public void getRange(){
        // The provider check comes first, so a device with location off and no network goes to
        // ErrorActivity with isInternet false.
        if(!isGPSAvailable()){

            if(getActivity()!=null){
                Intent myIntent = new Intent(getActivity(), ErrorActivity.class);
                myIntent.putExtra("isInternet", false);
                getActivity().startActivity(myIntent);
            }
        }
        else if(!(isNetworkAvailable())){
            if(getActivity()!=null){
                Intent myIntent = new Intent(getActivity(), ErrorActivity.class);
                myIntent.putExtra("isInternet", true);
                getActivity().startActivity(myIntent);
            }
        }
        else {

            Location loc;
            MyApplication appState = ((MyApplication) getActivity().getApplication());
            loc = appState.getMyLocation();

            // With no location yet, the method shows the searching label and schedules itself to
            // run again one second later. A location that appears within about 100 polls therefore
            // still triggers the range request. For example, on the 100th empty poll the counter
            // becomes 100, the check fails, and polling stops with the label still visible.
            if (loc == null) {
                locNullCounter++;
                if(getActivity()!=null){
                // This path can be reached from a Timer thread, so the view change is posted to
                // the UI thread.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                            searchingLocation.setVisibility(View.VISIBLE);
                    }
                });}
                if(!isGPSAvailable()){
                    Intent myIntent = new Intent(getActivity(), ErrorActivity.class);
                    myIntent.putExtra("isInternet", false);
                    getActivity().startActivity(myIntent);
                }
                else if(locNullCounter<100){
                    // retry once a second until a location is known
                    Timer timer = new Timer();
                    // Each retry creates a new Timer, and that Timer's thread runs getRange again
                    // off the UI thread.
                    timer.schedule(new TimerTask() {

                                       @Override
                                       public void run() {
                                           getRange();
                                       }
                                   }, 1000);
                }
            }
            else{
                // A known location resets the poll count, so a later gap in location gets the full
                // number of retries.
                locNullCounter=0;
                ParseGeoPoint geop = new ParseGeoPoint(loc.getLatitude(), loc.getLongitude());
                final SharedPreferences.Editor editor;
                SharedPreferences prefs = getActivity().getBaseContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                editor = prefs.edit();
                // The range stored before this call, or 20 when none is stored. It is kept so the
                // new value can be compared with it to detect an increase.
                final int oldRange = prefs.getInt("range", 20);

                HashMap<String, Object> params = new HashMap<String, Object>();
                // The cloud function receives only the user's object id and the location as a
                // ParseGeoPoint. The current range is not sent.
                params.put("userId", DataManager.getInstance(getActivity()).getUserObject().getObjectId());
                params.put("location", geop);


                // On success, the returned range is saved and committed before loadCurrentMode
                // runs, so the loaders read the new value from preferences as maxDistance.
                ParseCloud.callFunctionInBackground("getRange", params, new FunctionCallback<Integer>() {
                    public void done(Integer dbRange, ParseException e) {
                        if (e == null) {
                            final int newRange = dbRange;
                                // Store new range
                                editor.putInt("range", newRange);
                                editor.commit();
                            // The user may have left the screen while the call ran.
                            if(getActivity()==null){
                                return;
                            }

                            loadCurrentMode();
                                //Mixpanel
                                MixpanelAPI mixpanel = MixpanelAPI.getInstance(getActivity(), getString(R.string.MixPanelToken));

                                // Each Mixpanel event carries the user id and the range the server
                                // returned.
                                JSONObject props=new JSONObject();

                                try {
                                    props.put("userId", DataManager.getInstance(getActivity()).getUserObject().getObjectId());
                                } catch (JSONException e6) {
                                    e6.printStackTrace();
                                }
                                try {
                                    props.put("SystemGivenRange", dbRange);
                                } catch (JSONException e6) {
                                    e6.printStackTrace();
                                }
                                // The event fires only on a strict increase. For example, going
                                // from an old range of 20 to a returned 30 is tracked, while 20 to
                                // 20 or 20 to 10 sends nothing.
                                if(newRange>oldRange){
                                    mixpanel.track("SystemIncreasedTheRange", props);
                                }
                                //Intercom
                                ParseQuery<ParseObject> yakQuery = ParseQuery.getQuery("yak");
                                ParseQuery<ParseObject> commentQuery = ParseQuery.getQuery("comment");
                                ParseQuery<ParseObject> diradminQuery = ParseQuery.getQuery("directMessages");
                                ParseQuery<ParseObject> directmessageQuery = ParseQuery.getQuery("messages");
                                yakQuery.whereEqualTo("userId",  DataManager.getInstance(getActivity()).getUserObject());
                                commentQuery.whereEqualTo("userId",  DataManager.getInstance(getActivity()).getUserObject());
                                diradminQuery.whereEqualTo("userInitiatedId", DataManager.getInstance(getActivity()).getUserObject());
                                directmessageQuery.whereEqualTo("userSentId", DataManager.getInstance(getActivity()).getUserObject());
                                yakQuery.countInBackground(new CountCallback() {
                                    @Override
                                    public void done(int i, ParseException e) {
                                        if(e!=null){
                                            return;
                                        }
                                        Map<String, Object> metadata = new HashMap<>();

                                        // The post count is sent under "TelegramCount". Every one
                                        // of the four updates also repeats the user's current
                                        // points as "yips".
                                        metadata.put("TelegramCount", i);
                                        if((DataManager.getInstance(getActivity()).getUserObject())!=null){
                                            int currentPoints=(DataManager.getInstance(getActivity()).getUserObject()).getInt("points");
                                            metadata.put("yips", (currentPoints));}
                                        Intercom.client().updateUser(metadata);
                                    }
                                });
                                commentQuery.countInBackground(new CountCallback() {
                                    @Override
                                    public void done(int i, ParseException e) {
                                        if(e!=null){
                                            return;
                                        }
                                        Map<String, Object> metadata = new HashMap<>();
                                        metadata.put("commentCount", i);
                                        if((DataManager.getInstance(getActivity()).getUserObject())!=null){
                                            int currentPoints=(DataManager.getInstance(getActivity()).getUserObject()).getInt("points");
                                            metadata.put("yips", (currentPoints));}
                                        Intercom.client().updateUser(metadata);
                                    }
                                });
                                diradminQuery.countInBackground(new CountCallback() {
                                    @Override
                                    public void done(int i, ParseException e) {
                                        if(e!=null){
                                            return;
                                        }
                                        Map<String, Object> metadata = new HashMap<>();
                                        metadata.put("directMessageCount", i);
                                        if((DataManager.getInstance(getActivity()).getUserObject())!=null){
                                            int currentPoints=(DataManager.getInstance(getActivity()).getUserObject()).getInt("points");
                                            metadata.put("yips", (currentPoints));}
                                        Intercom.client().updateUser(metadata);
                                    }
                                });
                                directmessageQuery.countInBackground(new CountCallback() {
                                    @Override
                                    public void done(int i, ParseException e) {
                                        if(e!=null){
                                            return;
                                        }
                                        Map<String, Object> metadata = new HashMap<>();
                                        metadata.put("messagesCount", i);
                                        if((DataManager.getInstance(getActivity()).getUserObject())!=null){
                                            int currentPoints=(DataManager.getInstance(getActivity()).getUserObject()).getInt("points");
                                            metadata.put("yips", (currentPoints));}
                                        Intercom.client().updateUser(metadata);
                                    }
                                });
                        }
                        else{
                            // When the cloud call fails, the feed still loads using the range
                            // already in preferences, or 20 if none was ever stored.
                            loadCurrentMode();
                        }

                    }
                });
            }

        }

    }

    /**
     * Loads whichever mode isNew selects.
     */
    private void loadCurrentMode(){
        if(isNew){
            try {
                LoadParseData();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else{
            try {
                LoadParseDataHot();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the feed through the "getHomeFeed" cloud function and shows it in the order
     * returned. The request carries the user object id, the location and the stored "range"
     * preference as maxDistance, so the default of 20 applies until getRange has stored a radius.
     * It runs the same provider and network checks as getRange, and with no location it polls once
     * a second for up to 100 attempts.
     */
    public void LoadParseData() throws ParseException {
        if(!isGPSAvailable()){

            if(getActivity()!=null){
                Intent myIntent = new Intent(getActivity(), ErrorActivity.class);
                myIntent.putExtra("isInternet", false);
                getActivity().startActivity(myIntent);

            }
        }
        else if(!(isNetworkAvailable())){
            if(getActivity()!=null){
                Intent myIntent = new Intent(getActivity(), ErrorActivity.class);
                myIntent.putExtra("isInternet", true);
                getActivity().startActivity(myIntent);

            }
        }
        else {

            Location loc;
            MyApplication appState = ((MyApplication) getActivity().getApplication());
            loc = appState.getMyLocation();

            if (loc == null) {
                locNullCounter++;
                if(getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            searchingLocation.setVisibility(View.VISIBLE);
                        }
                    });}

                if(!isGPSAvailable()){
                    Intent myIntent = new Intent(getActivity(), ErrorActivity.class);
                    myIntent.putExtra("isInternet", false);
                    getActivity().startActivity(myIntent);
                }
                else if(locNullCounter<100){
                    // retry once a second until a location is known
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {

                                       @Override
                                       public void run() {
                                           try {
                                               LoadParseData();
                                           } catch (ParseException e) {
                                               e.printStackTrace();
                                           }
                                       }
                                   }, 1000);
                }
            } else {
                // A found location resets the poll count and hides the searching label, which the
                // empty-location branch had shown.
                locNullCounter=0;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        searchingLocation.setVisibility(View.GONE);
                    }
                });
                // Before the feed request, Intercom receives the user's latitude, longitude,
                // language setting and current points.
                final Map<String, Object> metadata = new HashMap<>();
                metadata.put("latitude", (loc.getLatitude()));

                metadata.put("longitude", (loc.getLongitude()));
                metadata.put("language", (DataManager.getInstance(getActivity()).getUserObject().getString("language")));

                if((DataManager.getInstance(getActivity()).getUserObject())!=null){
                    int currentPoints=(DataManager.getInstance(getActivity()).getUserObject()).getInt("points");
                    metadata.put("yips", (currentPoints));}
                Intercom.client().updateUser(metadata);

                //get user location for range
                ParseGeoPoint geop = new ParseGeoPoint(loc.getLatitude(), loc.getLongitude());
                SharedPreferences prefs = getActivity().getBaseContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                // The radius comes only from preferences. 20 is used when getRange has never
                // stored one.
                int range = prefs.getInt("range", 20);

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", DataManager.getInstance(getActivity()).getUserObject().getObjectId());
                params.put("location", geop);
                params.put("maxDistance", range);
                // The raw ArrayList result is passed to updatedData as a list of ParseObjects. A
                // failed call or a null list leaves the current rows unchanged.
                ParseCloud.callFunctionInBackground("getHomeFeed", params, new FunctionCallback<ArrayList>() {
                    public void done(ArrayList itemsArrayList, ParseException e) {
                        if (e == null && itemsArrayList != null) {
                            updatedData(itemsArrayList);


                        }

                    }
                });

            }
        }

    }
    /**
     * Replaces the adapter contents with the given list and keeps its order. A null or empty list
     * leaves the screen with no rows. notifyDataSetChanged is called once, after all the inserts.
     */
    public void updatedData(List<ParseObject> itemsArrayList){
        listAdapter.clear();
        if ((itemsArrayList)!= null) {
            for (ParseObject arrayItem : itemsArrayList) {
                // Inserting at getCount() appends, so item i of the list becomes row i.
                listAdapter.insert(arrayItem, listAdapter.getCount());
            }
        }
        listAdapter.notifyDataSetChanged();
    }
    /**
     * Loads the same "getHomeFeed" result as LoadParseData but sorts it by net likes. It does
     * nothing when no user object is loaded. A network failure opens ErrorActivity with
     * isInternet true.
     */
    public void LoadParseDataHot() throws ParseException {
        // Unlike LoadParseData, the whole load is skipped while no user object is loaded. Polling
        // for a location also stops after 20 attempts instead of 100.
        if((DataManager.getInstance(getActivity()).getUserObject())!=null){
            if(!isGPSAvailable()){

                if(getActivity()!=null){
                    Intent myIntent = new Intent(getActivity(), ErrorActivity.class);
                    myIntent.putExtra("isInternet", false);
                    getActivity().startActivity(myIntent);

                }
            }
            else if(!(isNetworkAvailable())){
                if(getActivity()!=null){
                    Intent myIntent = new Intent(getActivity(), ErrorActivity.class);
                    myIntent.putExtra("isInternet", true);
                    getActivity().startActivity(myIntent);
                }
            }
            else {

                Location loc;
                MyApplication appState = ((MyApplication) getActivity().getApplication());
                loc = appState.getMyLocation();

                if (loc == null) {
                    locNullCounter++;
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            searchingLocation.setVisibility(View.VISIBLE);
                        }
                    });

                    // For example, starting from 0, the 20th empty poll makes the counter 20 and
                    // no further retry is scheduled. The label stays visible until a later load
                    // finds a location.
                    if(locNullCounter<20){
                        // retry once a second until a location is known
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {

                                           @Override
                                           public void run() {
                                               try {
                                                   LoadParseDataHot();
                                               } catch (ParseException e) {
                                                   e.printStackTrace();
                                               }
                                           }
                                       }, 1000);
                    }
                } else {
                    locNullCounter = 0;
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            searchingLocation.setVisibility(View.GONE);
                        }
                    });

                    //get user location for range
                    ParseGeoPoint geop = new ParseGeoPoint(loc.getLatitude(), loc.getLongitude());
                    SharedPreferences prefs = getActivity().getBaseContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    int range = prefs.getInt("range", 20);

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("userId", DataManager.getInstance(getActivity()).getUserObject().getObjectId());
                    params.put("location", geop);
                    params.put("maxDistance", range);
                    ParseCloud.callFunctionInBackground("getHomeFeed", params, new FunctionCallback<ArrayList>() {
                        public void done(ArrayList itemsArrayList, ParseException e) {
                            if (e == null && itemsArrayList != null) {
                                //sort

                                Collections.sort(itemsArrayList, new Comparator<ParseObject>() {
                                    public int compare(
                                            ParseObject lhs,
                                            ParseObject rhs) {
                                        if (lhs != null && rhs!= null) {
                                            //sort array by likes, most liked first
                                            int rhsLikes = rhs.getInt("netlikes");
                                            int lhsLikes = lhs.getInt("netlikes");
                                            int likeSort = rhsLikes - lhsLikes;
                                            return likeSort;
                                        } else
                                            return 0;
                                    }
                                });

                               // The sorted list replaces the adapter contents the same way the
                               // unsorted list does in the other mode.
                               updatedData(itemsArrayList);


                            }

                        }
                    });

                }
            }
        }

    }

    /**
     * onCreateView creates the adapter before it starts the first load, because updatedData writes
     * into it.
     */
    private ListView mainListView;
    private HomeYakAdapter listAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The receiver is registered before the layout is inflated, and onDestroyView removes it,
        // so each created view has exactly one matching unregister.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("yakUpdated"));
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        mainListView=(ListView) rootView.findViewById(R.id.listView);
        searchingLocation=(TextView) rootView.findViewById(R.id.searchingLocation);

        final ImageButton addyakButton=(ImageButton) rootView.findViewById(R.id.addYakButtonCircle);
        addyakButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                addYak();

                                            }
                                        }
        );
        mainListView.setOnScrollListener((new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mainListView.getChildAt(0);
            }
        }));
        // The adapter starts empty and is filled by updatedData when a load returns.
        ArrayList<ParseObject> yaksArray=new ArrayList<ParseObject>();
        listAdapter=new HomeYakAdapter(getActivity(),yaksArray);
        mainListView.setAdapter(listAdapter);

            SharedPreferences prefs = getActivity().getBaseContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            // With no "filterApplied" flag stored, the screen first asks the server for a range
            // through getRange. Otherwise it loads directly with the stored range.
            boolean filterApplied = prefs.getBoolean("filterApplied", false);

            if(!filterApplied){

                getRange();
            }
            else {
                loadCurrentMode();
            }




        //Segment code here
        segmentText=(SegmentedRadioGroup) rootView.findViewById(R.id.segment_text);
        // The listener is attached after the first load has started, so that load follows the
        // initial isNew value of true. Only later check changes switch modes.
        segmentText.setOnCheckedChangeListener(this);


        // Retrieve your SwipeRefreshLayout
        final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.pullToRefresh);

        // Configure SwipeRefreshLayout
        pullToRefresh.setColorScheme(
                R.color.appThemeColor,
                R.color.tab_highlight,
                R.color.titleTextColor,
                R.color.appThemeColor);

        // Set up a listener for the refresh
        pullToRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        ((MainActivity)getActivity()).setBadge();

                        // The refresh first calls setBadge on the host, which requires the host to
                        // be a MainActivity, and then reloads the current mode.
                        loadCurrentMode();
                        // stop the refresh indicator after 3 seconds
                        Timer timer = new Timer();
                        // The spinner is stopped by a 3 second timer rather than by the load
                        // finishing, so it can stop before or after the data arrives. The change
                        // is posted to the UI thread and skipped once the fragment is detached.
                        timer.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                if(getActivity()!=null){
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            pullToRefresh.setRefreshing(false);

                                        }
                                    });}

                            }
                        }, 3000);

                    }
                });

        return rootView;
    }

    /**
     * Forwards a Uri to the host activity's listener when one is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rejects any host that does not implement OnFragmentInteractionListener by throwing a new
        // ClassCastException with a message naming the activity.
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
        // Pairs with the registration in onCreateView, so "yakUpdated" broadcasts stop triggering
        // reloads once the views are gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }


    /**
     * Callback the host activity must implement; onAttach casts the host to it, and
     * onButtonPressed calls it.
     */
    public interface OnFragmentInteractionListener {

        public void onFragmentInteraction(Uri uri);
    }
}
