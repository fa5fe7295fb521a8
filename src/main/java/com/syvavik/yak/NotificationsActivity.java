/*
 * Lists the signed-in user's records from the Parse notifications class, newest first, and offers
 * three bulk actions on them. A notification counts as read when its dateOpened is set.
 * Delete-read removes those, mark-all-read stamps the rest with the current time and saves them,
 * and delete-all removes everything from the last fetch. Every action, the yakUpdated local
 * broadcast, onResume and menu creation all lead to getNotifications, which queries in the
 * background, stores the result in dataList and refills the adapter. The adapter is created in
 * onCreateOptionsMenu, and getNotifications does nothing until it exists.
 */
package com.syvavik.yak;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.NotificationManager;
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
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationsActivity extends FragmentActivity {

	private TextView emptyNotification;
	private NotificationAdapter listAdapter; 
	/**
	 * Last result of the notifications query; it stays null until the first query succeeds, and
	 * until then the three buttons do nothing.
	 */
	List<ParseObject> dataList;
	private ListView mainListView;
	String type;
	boolean isResume;
	private LinearLayout buttonMenu;
	private Button deleteAll;
	private Button deleteAllRead;
	private Button markAllRead;;
	
	/**
	 * Refreshes the list whenever a yakUpdated local broadcast arrives; the message extra is only
	 * logged.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  
		@Override
		public void onReceive(Context context, Intent intent) {
			
		    String message = intent.getStringExtra("message");
		    Log.d("receiver", "Got message: " + message);		    
		    getNotifications();
		    
		  }
		};
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// If the options menu has not yet created listAdapter, this call returns without querying.
		getNotifications();
		NotificationManager notificationManager = 
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears all status bar notifications posted by this app while the list is in front.
		notificationManager.cancelAll();
		isResume = true;
		
	}
	
	public void onPause() {
		super.onPause();
		isResume = false;
	}
	
	/**
	 * Returns true when any running task's base activity belongs to this app's package, comparing
	 * names case-insensitively, and false when none does.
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
		
		// Registered in onCreate and removed in onDestroy, so refreshes also arrive while the
		// activity is paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("yakUpdated"));
		
		setContentView(R.layout.activity_notifications);
		buttonMenu = (LinearLayout) findViewById(R.id.buttonMenu);
		
		deleteAll = (Button) findViewById(R.id.deleteAll);
		deleteAllRead = (Button) findViewById(R.id.deleteAllRead);
		markAllRead = (Button) findViewById(R.id.markAllRead);
		
		// Deletes only the notifications that have a dateOpened value. For example, if 5 were
		// fetched and 2 were opened, those 2 are deleted.
		deleteAllRead.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
		
            	if(dataList != null){
            	
            		ArrayList<ParseObject> myList = new ArrayList<ParseObject>();
            		
        			for(ParseObject object:dataList) {        				
        				Date matchedAt = object.getDate("dateOpened");
        				if(matchedAt != null) {
        					myList.add(object);
        				}
        				
        			}        			
        			
        			
            		ParseObject.deleteAllInBackground(myList, new DeleteCallback() {
                        public void done(ParseException e) {
        					// Refetches whether or not the delete failed, because the exception is
        					// not checked.
        					getNotifications();
        				}
        			
            		});
            	}
            	
            }
        });

		deleteAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	if(dataList != null){
            		// Deletes exactly the objects from the last fetch; anything added on the
            		// server after that fetch stays.
            		ParseObject.deleteAllInBackground(dataList, new DeleteCallback() {
                        public void done(ParseException e) {
        					getNotifications();
        				}
        			
            		});
            	}
            	
            }
        });
		
		markAllRead.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	           
            	if(dataList != null){
            		ArrayList<ParseObject> myList = new ArrayList<ParseObject>();
            		
        			for(ParseObject object:dataList) {        				
        				Date matchedAt = object.getDate("dateOpened");
        				// Only unread items are stamped and saved, so existing dateOpened values
        				// keep their original time.
        				if(matchedAt == null) {
        					object.put("dateOpened", new Date());
            				
            				myList.add(object);
        				}
        				
        			}        			
        			
            		ParseObject.saveAllInBackground(myList, new SaveCallback() {
                        public void done(ParseException e) {
        					getNotifications();
        				}
        			
            		});
            	}
            	
            }
        });
	}
	
	
	/**
	 * Needs both the adapter and a user object; if either is missing, nothing is queried and the
	 * list keeps its current contents.
	 */
	public void getNotifications() {
		
		
		if(listAdapter != null) {
		if(DataManager.getInstance(this).getUserObject() != null) {
		
			ParseQuery<ParseObject> query = ParseQuery.getQuery("notifications");
			// Matches notifications whose userId field equals the current user object.
			query.whereEqualTo("userId", DataManager.getInstance(this).getUserObject());
			query.addDescendingOrder("createdAt");
			query.findInBackground(new FindCallback<ParseObject>() {
			    public void done(List<ParseObject> objects, ParseException e) {
			        if (e == null) {
			        	dataList = objects;
			        	 		        			        	
			        	Log.d("score", "Updating Objects");
			        	
			        	// An empty result shows the empty message and hides the bulk action
			        	// buttons; any other result does the reverse.
			        	if(objects.size() == 0) {				        		
							emptyNotification.setVisibility(View.VISIBLE);
							buttonMenu.setVisibility(View.GONE);
						} else {
							buttonMenu.setVisibility(View.VISIBLE);
							emptyNotification.setVisibility((View.GONE));
						}
			        	
			        	ArrayList<ParseObject> itemsArrayList = new ArrayList<ParseObject>();
			        	itemsArrayList.addAll(objects);
						updatedData(itemsArrayList);
			        	
			        	

			        } else {
			            // On failure the error is only logged, and dataList and the list view keep
			            // their previous contents.
			            Log.d("score", "Error: " + e.getMessage());
			        }
			    }
			});			
		}
	}
		
		
	}

	/**
	 * Clears the adapter, then appends each object at the end so the query's newest-first order is
	 * kept. A null list leaves the adapter empty, and notifyDataSetChanged then redraws the
	 * ListView.
	 */
	public void updatedData(List<ParseObject> itemsArrayList) {
		
		listAdapter.clear();
		if (itemsArrayList != null) {
        for (ParseObject object : itemsArrayList) {
        	
        	listAdapter.insert(object, listAdapter.getCount());     	
        	
           
        	}
		}
		listAdapter.notifyDataSetChanged();
		
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_notifications, menu);
		
		// The list view, empty message and adapter are set up here rather than in onCreate, so
		// getNotifications only takes effect once the menu has been created.
		mainListView = (ListView) findViewById(R.id.notificationListView);
		emptyNotification = (TextView) findViewById(R.id.emptyNotification);
		
		ArrayList<ParseObject> itemsArrayList = new ArrayList<ParseObject>();
		
		listAdapter = new NotificationAdapter(this, itemsArrayList);
		mainListView.setAdapter(listAdapter);
		ActionBar actionBar = getActionBar();
		
		getNotifications();
		
		// The title is wrapped in an HTML font tag so it takes its colour from the tabTitleColor
		// string.
		actionBar.setTitle(Html.fromHtml("<font color='"+ getString(R.string.tabTitleColor)+ "'>" + getString(R.string.notifications) + "</font>"));
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// The home icon acts as the back button.
			case android.R.id.home:
				// app icon in action bar clicked; go back
				this.onBackPressed();
				return true;			
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public void onDestroy(){
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	
}
