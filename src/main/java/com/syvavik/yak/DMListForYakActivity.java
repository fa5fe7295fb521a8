/*
 * Shows the direct messages belonging to one yak, whose id arrives in the launching intent under
 * "yakId". Nothing is set up unless DataManager yields a user object; then the list view gets an
 * adapter over an empty list, and reloadList asks the cloud function "getDMListForYak" for that
 * user's messages on this yak. The reply goes to updatedData, which replaces the adapter's
 * contents. The same reload runs from onResume and whenever a local "dmUpdate" broadcast arrives,
 * through a receiver registered in onCreate and removed in onDestroy.
 */
package com.syvavik.yak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DMListForYakActivity extends FragmentActivity {

    ListView dmListView;
    DMListAdapter listAdapter;
    // the yak whose dms are listed
    ParseObject yakObject;

    /**
     * Runs reloadList on every "dmUpdate" broadcast; it does nothing while yakObject is null.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // a dm changed, reload the list from the cloud
            reloadList();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // catching the new dm get
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("dmUpdate"));


        // grabbing the passed yak
        String yakId = getIntent().getStringExtra("yakId");

        // If the login has a problem, then wa dont show
        if (DataManager.getInstance(DMListForYakActivity.this).getUserObject() != null) {
            // load the passed yak
            yakObject = ParseObject.createWithoutData("yak", yakId);
            // createWithoutData already holds the id, so reloadList can send it before this fetch
            // finishes.
            yakObject.fetchIfNeededInBackground();
            setContentView(R.layout.activity_dmlist_for_yak);

            dmListView = (ListView) findViewById(R.id.listView);

            ArrayList<ParseObject> parseList = new ArrayList<ParseObject>();
            listAdapter = new DMListAdapter(DMListForYakActivity.this, parseList);
            dmListView.setAdapter(listAdapter);
            reloadList();
        }
    }

    public void reloadList() {
        // yakObject stays null when onCreate found no user, which also leaves listAdapter unset;
        // this guard keeps onResume and the receiver from reaching updatedData then.
        if (yakObject != null) {
            if (DataManager.getInstance(DMListForYakActivity.this).getUserObject() != null) {

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", DataManager.getInstance(DMListForYakActivity.this).getUserObject().getObjectId());
                params.put("yakId", yakObject.getObjectId());
                ParseCloud.callFunctionInBackground("getDMListForYak", params, new FunctionCallback<Object>() {
                    public void done(Object jsonObject, ParseException e) {
                        // Failures and a null reply are ignored, so the list already shown stays
                        // as it is.
                        if (e == null) {

                            if (jsonObject != null){
                                List<ParseObject> parseObjectList = (List<ParseObject>) jsonObject;
                                parseObjectList = new ArrayList<>(parseObjectList);

                                updatedData(parseObjectList);
                            }

                        }
                    }
                });

            }
        }
    }

    public void updatedData(List<ParseObject> itemsArrayList) {
        // clearing the dm list
        listAdapter.clear();
        // A null list just leaves the adapter empty.
        if (itemsArrayList != null) {
            for (ParseObject dm : itemsArrayList) {
                // Inserting at getCount appends, so rows keep the order the cloud function
                // returned.
                listAdapter.insert(dm, listAdapter.getCount());
            }
        }

        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

}
