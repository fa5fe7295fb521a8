/*
 * Shows the posts the current user has commented on, in a list backed by YakAdapter. onCreate
 * registers for local "yakUpdated" broadcasts. onCreateOptionsMenu creates the adapter and runs
 * the first getComments, so the list can be filled only once the menu exists. getComments queries
 * "comment" objects by user, collects their "yakId" pointers, drops repeated ids, fetches the
 * pointed-to objects and hands them to updatedData. updatedData replaces the adapter's contents.
 */
package com.syvavik.yak;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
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
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MyRepliesActivity extends FragmentActivity {
    private YakAdapter listAdapter;
    private ListView mainListView ;
    /**
     * Set when the home button is pressed. The query callback checks it on each comment.
     */
    private boolean isBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isBack=false;
        getActionBar().setHomeButtonEnabled(true);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setIcon(R.drawable.previous);
        ActionBar bar = getActionBar();
        String actionBarTitle=getString(R.string.title_activity_my_replies);
        // The title is wrapped in a font tag whose color comes from the tabTitleColor string
        // resource, then rendered through Html.fromHtml.
        bar.setTitle(Html.fromHtml("<font color='" + getString(R.string.tabTitleColor) + "'>"
                + actionBarTitle + "</font>"));
        // Registered in onCreate and removed in onDestroy, so broadcasts reach this screen for its
        // whole life, including while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("yakUpdated"));
        setContentView(R.layout.activity_my_yaks);
    }
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any "yakUpdated" broadcast reruns the whole query; the intent's contents are
            // ignored.
            getComments();
        }
    };
    public void getComments(){
        // Without a user object, nothing is queried and the list keeps its current contents.
        if(DataManager.getInstance(this).getUserObject()!=null){
            ParseQuery<ParseObject> query = ParseQuery.getQuery("comment");
            query.whereEqualTo("userId", DataManager.getInstance(this).getUserObject());
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> comments, ParseException e) {
                    if (e == null) {
                        Log.d("score", "Updating Objects");
                        ArrayList<ParseObject> itemsArrayList = new ArrayList<ParseObject>();
                        for(ParseObject obj:comments){
                            // Once home was pressed the whole callback returns and the list stays
                            // as it was. A comment without "yakId" is skipped.
                            if(isBack){
                                return;
                            }
                            ParseObject yak=(ParseObject)obj.get("yakId");
                            if(yak!=null){itemsArrayList.add(yak);}}
                        // Remove duplicate posts. Each comment's pointer is an object of its own, so
                        // two pointers to one yak are told apart only by their ids.
                        HashSet hs = new HashSet();
                        ArrayList<ParseObject> unique = new ArrayList<ParseObject>();
                        for(ParseObject yak:itemsArrayList){if(hs.add(yak.getObjectId())){unique.add(yak);}}
                        itemsArrayList.clear();
                        itemsArrayList.addAll(unique);
                        // Pointers may hold only an object id. This fills in their fields before
                        // the adapter shows them. On an error the list stays as it was.
                        ParseObject.fetchAllIfNeededInBackground(itemsArrayList, new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> yaks, ParseException e) {
                                if (e == null) {
                                    updatedData(yaks);
                                } else {
                                    Log.d("score", "Error: " + e.getMessage());
                                }
                            }
                        });
                    } else {
                        Log.d("score", "Error: " + e.getMessage());
                    }
                }
            });}
    }
    /**
     * Clears the adapter, then inserts each object at getCount(), so rows keep the input order; a
     * null list leaves the adapter empty. Calls made before onCreateOptionsMenu has created the
     * adapter change nothing.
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
        // The list view and adapter are set up here rather than in onCreate. Until the menu is
        // created, updatedData has no adapter to fill.
        mainListView = (ListView) findViewById( R.id.myYakList );
        ArrayList<ParseObject> yakArrayList = new ArrayList<ParseObject>();

        // create and set our custom adapter
        listAdapter = new YakAdapter(this, yakArrayList);
        mainListView.setAdapter(listAdapter);
        getComments();
        return true;
    }
    /**
     * Because super is not called, no state is saved for recreation, including the views' state
     * such as the list position.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Intentionally does not call super
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // Set before onBackPressed so that a query result still in flight finds it set and
                // returns without filling the list.
                isBack=true;
                onBackPressed();
                return true;

            default:return super.onOptionsItemSelected(item);
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }
    @Override
   public void onResume(){
        super.onResume();
    }
    @Override
    public void onPause(){
        super.onPause();
    }


}
