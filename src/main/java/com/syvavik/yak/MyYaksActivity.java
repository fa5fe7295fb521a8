/*
 * Lists posts in one of three modes, chosen by the "type" extra. "new" shows the user's own posts
 * newest first, "hot" shows them by "netlikes", and any other value shows up to 150 nearby posts
 * by "netlikes". onCreate reads the type and registers for "yakUpdated"; onCreateOptionsMenu
 * creates the adapter, sets the title and runs the first query. Each query callback hands its
 * result to updatedData. A "yakUpdated" broadcast reruns the current mode's query and, for a
 * "PostYak" message while resumed, starts the add-post flow through addYak.
 */
package com.syvavik.yak;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class MyYaksActivity extends FragmentActivity {
    private YakAdapter listAdapter;
    private ListView mainListView ;
    /**
     * The receiver and onCreateOptionsMenu call equals on this value, so the starting intent has
     * to carry a "type" extra.
     */
    String type;
    /**
     * True between onResume and onPause. It gates the "PostYak" action so the add screen opens
     * only while this activity is in front.
     */
    boolean isResume;
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            // compareTo is called on this value below, so each "yakUpdated" broadcast sent here
            // has to carry a "message" extra.
            Log.d("receiver", "Got message: " + message);
            if(type.equals("new")) {
            getMyYaks();
            }else if(type.equals("hot")) {
                getMyYaksHot();
            }else{getTopYaks();}
            // The list has already been refreshed at this point. Only a "PostYak" message while
            // resumed stores "itsShareYak" as true and then calls addYak.
            if(message.compareTo("PostYak")==0&&isResume){
                SharedPreferences settings = getBaseContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();editor.putBoolean("itsShareYak",true);editor.commit();
                addYak();
            }
        }
    };
    @Override
    public void onResume(){
        super.onResume();
        isResume=true;
    }
    @Override
    public void onPause(){
        super.onPause();
        isResume=false;
    }
    public void addYak(){
        SharedPreferences prefs = getBaseContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // "firstPost" defaults to false, so the first call shows the dialog. Its positive button
        // stores true and opens AddYakActivity. The negative button stores nothing, so the dialog
        // appears again on the next call.
        boolean isNotFirst=prefs.getBoolean("firstPost", false);
        if(isNotFirst){

            Intent myIntent = new Intent(this, AddYakActivity.class);
            MyApplication myApplication = ((MyApplication) getApplication());
            Location myLocation = myApplication.getMyLocation();
            // Passes the location currently held by MyApplication as the "location" extra for the
            // add screen.
            myIntent.putExtra("location", myLocation);
            startActivity(myIntent);
        }else{
            new AlertDialog.Builder(this)
                    .setTitle(R.string.PostAlert)
                    .setMessage(R.string.PostAlertDetail)
                    .setPositiveButton(R.string.PostAlertButton1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences settings = getBaseContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();editor.putBoolean("firstPost",true);editor.commit();
                            Intent myIntent = new Intent(MyYaksActivity.this, AddYakActivity.class);
                            MyApplication myApplication = ((MyApplication) getApplication());
                            Location myLocation = myApplication.getMyLocation();
                            myIntent.putExtra("location", myLocation);
                            startActivity(myIntent);
                        }})
                    .setNegativeButton(R.string.PostAlertButton2, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();}}
    /**
     * Returns true as soon as any task reported by getRunningTasks has a base activity from this
     * package. Passing Integer.MAX_VALUE asks for as many tasks as the system will report.
     */
    public boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setHomeButtonEnabled(true);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setIcon(R.drawable.previous);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("yakUpdated"));
        setContentView(R.layout.activity_my_yaks);
        Intent myIntent = getIntent();
        // The mode string read here is compared later by onCreateOptionsMenu and by the broadcast
        // receiver.
        type= myIntent.getStringExtra("type");

    }
    public void getMyYaks(){
        if(DataManager.getInstance(this).getUserObject()!=null){
            ParseQuery<ParseObject> query = ParseQuery.getQuery("yak");
            query.whereEqualTo("userId", DataManager.getInstance(this).getUserObject());
            // Descending "createdAt" puts the newest post first.
            query.addDescendingOrder("createdAt");
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> yaks, ParseException e) {
                    if (e == null) {
                        Log.d("score", "Updating Objects");
                        ArrayList<ParseObject> itemsArrayList = new ArrayList<ParseObject>();
                        itemsArrayList.addAll(yaks);
                        updatedData(itemsArrayList);
                    } else {
                        Log.d("score", "Error: " + e.getMessage());
                    }
                }
            });}
    }
    public void getMyYaksHot(){
        if(DataManager.getInstance(this).getUserObject()!=null){
            ParseQuery<ParseObject> query = ParseQuery.getQuery("yak");
            query.whereEqualTo("userId", DataManager.getInstance(this).getUserObject());
            // Descending "netlikes" puts the highest score first, still limited to the current
            // user's posts.
            query.addDescendingOrder("netlikes");
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> yaks, ParseException e) {
                    if (e == null) {
                        Log.d("score", "Updating Objects");
                        ArrayList<ParseObject> itemsArrayList = new ArrayList<ParseObject>();
                        itemsArrayList.addAll(yaks);
                        updatedData(itemsArrayList);
                    } else {
                        Log.d("score", "Error: " + e.getMessage());
                    }
                }
            });}
    }
    public void getTopYaks() {
        MyApplication myApplication = ((MyApplication) getApplication());
        Location myLocation = myApplication.getMyLocation();
        // Without a known location, no query runs and the list keeps its current contents.
        if (myLocation != null) {
            ParseGeoPoint geop = new ParseGeoPoint(myLocation.getLatitude(), myLocation.getLongitude());
            SharedPreferences settings = getBaseContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            // The radius in kilometres comes from the "range" preference, defaulting to 20. For
            // example, a range of 5 returns at most 150 posts within 5 km of the current point,
            // highest "netlikes" first.
            int range = settings.getInt("range", 20);
            ParseQuery<ParseObject> query = ParseQuery.getQuery("yak");
            query.addDescendingOrder("netlikes");
            query.setLimit(150);
            query.whereWithinKilometers("location", geop, range);
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> yaks, ParseException e) {
                    if (e == null) {
                        Log.d("score", "Updating Objects");
                        ArrayList<ParseObject> itemsArrayList = new ArrayList<ParseObject>();
                        itemsArrayList.addAll(yaks);
                        updatedData(itemsArrayList);
                    } else {
                        Log.d("score", "Error: " + e.getMessage());
                    }
                }
            });
        }

    }
    /**
     * Clears the adapter, then appends the query result in order; a null list just empties it.
     * Before onCreateOptionsMenu has created the adapter, calls change nothing.
     */
    public void updatedData(List<ParseObject> itemsArrayList) {
        if(listAdapter!=null){
            listAdapter.clear();
            if(itemsArrayList != null){for(ParseObject obj:itemsArrayList){listAdapter.insert(obj, listAdapter.getCount());}}
            listAdapter.notifyDataSetChanged();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_yaks, menu);
        // The adapter is created here. A "yakUpdated" broadcast that arrives before the menu
        // exists therefore refreshes nothing.
        mainListView = (ListView) findViewById( R.id.myYakList );
        ArrayList<ParseObject> yakArrayList = new ArrayList<ParseObject>();

        // create and set our custom adapter
        listAdapter = new YakAdapter(this, yakArrayList);
        mainListView.setAdapter(listAdapter);
        ActionBar bar = getActionBar();
        String actionBarTitle;
        // The mode picks both the query and the title: "new" and "hot" share the my-yaks title,
        // and any other value uses the top title.
        if(type.equals("new")) {
            getMyYaks();
            actionBarTitle=getString(R.string.title_activity_my_yaks);
            bar.setTitle(Html.fromHtml("<font color='" + getString(R.string.tabTitleColor) + "'>"
                    + actionBarTitle + "</font>"));
        }else if(type.equals("hot")) {
            getMyYaksHot();
            actionBarTitle=getString(R.string.title_activity_my_yaks);
            bar.setTitle(Html.fromHtml("<font color='" + getString(R.string.tabTitleColor) + "'>"
                    + actionBarTitle + "</font>"));
        }else {
            getTopYaks();
            actionBarTitle=getString(R.string.title_top);
            bar.setTitle(Html.fromHtml("<font color='" + getString(R.string.tabTitleColor) + "'>"
                    + actionBarTitle + "</font>"));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            default:return super.onOptionsItemSelected(item);
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver stops being called once the
        // activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }


}
