/*
 * Shows the notification toggles and saves them when the user asks. onCreate builds seven labels,
 * and their count fixes the number of rows that the settings adapter maps to keys by position.
 * Choosing the save item saves the shared user object in the background, sends two of the flags to
 * Intercom as user attributes, and closes the screen. Going back closes it without saving.
 */
package com.syvavik.yak;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NotificationsSettingsActivity extends Activity {
	ListView listView ;
	ArrayList<String> settingsList;
	NotificationSettingsAdapter adapter;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_settings);
        
        DataManager.getInstance(this).setUserObject(null);
        
        // Build the settings list, then attach the adapter to the ListView.
        String[] settings = new String[] {getString(R.string.firstUpVote), 
        		getString(R.string.fifthUpVote), 
        		getString(R.string.replyToTelegram),
        		getString(R.string.replyToTheTelegramIReplied),
        		getString(R.string.authorizedPrivateMessage),
        		getString(R.string.NoDailyPushYiha),
        		getString(R.string.NoYihaIllustre),
	    };
        
        // The label order must match the position-to-key mapping in NotificationSettingsAdapter,
        // which handles positions 0 to 6.
        settingsList = new ArrayList<String>(Arrays.asList(settings));
        
        
        listView = (ListView) findViewById(R.id.settingsListView);
        adapter = new NotificationSettingsAdapter(this, settingsList);
        listView.setAdapter(adapter);
        
        
    }
    
    /**
     * Closes the screen without saving the user object.
     */
    public void onBackPressed() {
    	finish();
    	
    } 
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notifications_settings, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.savenoti:               
                
                
            	// Saved in the background, so the screen closes without waiting for the result.
            	DataManager.getInstance(this).getUserObject().saveInBackground();
            	
            	// Only NoDailyPushYiha and NoYihaIllustre go to Intercom; the other five toggles
            	// are kept only on the user object.
            	Map<String,Object> userMap = new HashMap<String,Object>();
            	userMap.put("NoDailyPushYiha", DataManager.getInstance(this).getUserObject().getBoolean("NoDailyPushYiha"));
            	userMap.put("NoYihaIllustre", DataManager.getInstance(this).getUserObject().getBoolean("NoYihaIllustre"));
            	Intercom.client().updateUser(userMap);
            	this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
