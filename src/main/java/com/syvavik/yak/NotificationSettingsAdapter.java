/*
 * Renders the seven notification toggles and writes each toggle change into the shared user object
 * held by DataManager. The list position alone picks the label resource and the user-object key,
 * and the string list passed in only sets how many rows exist. Each switch shows the inverse of
 * its stored boolean, so a stored true draws the switch off, and the change listener stores
 * !isChecked to keep that inversion. Changes stay on the in-memory user object here, and the save
 * action of NotificationsSettingsActivity persists them.
 */
package com.syvavik.yak;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class NotificationSettingsAdapter extends ArrayAdapter<String> {
	  private final Context context;
	  /**
	   * Reassigned by replace, but row content comes from the position, not from this list.
	   */
	  private ArrayList<String> values;
	  
	  /**
	   * Only swaps this field; the ArrayAdapter keeps the list given to its constructor, so the
	   * row count shown by the ListView does not change.
	   */
	  public void replace(ArrayList<String> values) {
	        this.values = values;
	    }
	  
	  public NotificationSettingsAdapter(Context context, ArrayList<String> values) {
	    super(context, R.layout.me_adapter, values);
	    this.context = context;
	    this.values = values;
	  }

	  @Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
	    final LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // A fresh row is inflated on every call and convertView is not reused, so each call also
	    // creates a new switch with a new listener.
	    View rowView = inflater.inflate(R.layout.notification_settings_adapter, parent, false);
	    	    
	    TextView rowText = (TextView) rowView.findViewById(R.id.rowTextView);
	    TextView sectionText = (TextView) rowView.findViewById(R.id.sectionTextView);
	    final Switch switchButton = (Switch) rowView.findViewById(R.id.switchButton);
	    
	        
	    // Only the first row carries the section header; every other row hides it.
	    if(position == 0) {
	        sectionText.setText(getContext().getString(R.string.notificationSetting));
	        rowText.setText(getContext().getString(R.string.firstUpVote));
	        // The display is inverted: stored true gives an unchecked switch and stored false a
	        // checked one. The same mapping repeats for positions 1 to 6, each with its own key.
	        boolean setting = DataManager.getInstance(context).getUserObject().getBoolean("firstUpVote");
	        if(setting) {
	        	switchButton.setChecked(false);
	        } else {
	        	switchButton.setChecked(true);
	        }
	        	
	    } else {
	    	sectionText.setVisibility((View.GONE));
	    }
	    
	    if(position == 1) {
	    	rowText.setText(getContext().getString(R.string.fifthUpVote));
	    	boolean setting = DataManager.getInstance(context).getUserObject().getBoolean("fifthUpVote");
	    	if(setting) {
	        	switchButton.setChecked(false);
	        } else {
	        	switchButton.setChecked(true);
	        }
	    } else if (position == 2) {
	    	rowText.setText(getContext().getString(R.string.replyToTelegram));
	    	boolean setting = DataManager.getInstance(context).getUserObject().getBoolean("replyToTelegram");
	    	if(setting) {
	        	switchButton.setChecked(false);
	        } else {
	        	switchButton.setChecked(true);
	        }
	    } else if (position == 3) {
	    	rowText.setText(getContext().getString(R.string.replyToTheTelegramIReplied));
	    	boolean setting = DataManager.getInstance(context).getUserObject().getBoolean("replyToTheTelegramIReplied");
	    	if(setting) {
	        	switchButton.setChecked(false);
	        } else {
	        	switchButton.setChecked(true);
	        }
	    } else if (position == 4) {
	    	rowText.setText(getContext().getString(R.string.authorizedPrivateMessage));
	    	boolean setting = DataManager.getInstance(context).getUserObject().getBoolean("authorizedPrivateMessage");
	    	if(setting) {
	        	switchButton.setChecked(false);
	        } else {
	        	switchButton.setChecked(true);
	        }
	    } else if (position == 5) {
	    	rowText.setText(getContext().getString(R.string.NoDailyPushYiha));
	    	boolean setting = DataManager.getInstance(context).getUserObject().getBoolean("NoDailyPushYiha");
	    	if(setting) {
	        	switchButton.setChecked(false);
	        } else {
	        	switchButton.setChecked(true);
	        }
	    } else if (position == 6) {
	    	rowText.setText(getContext().getString(R.string.NoYihaIllustre));
	    	boolean setting = DataManager.getInstance(context).getUserObject().getBoolean("NoYihaIllustre");
	    	if(setting) {
	        	switchButton.setChecked(false);
	        } else {
	        	switchButton.setChecked(true);
	        }
	    } 
	    
	    // The listener is attached after setChecked, so setting the initial state above does not
	    // fire it and does not write back to the user object.
	    switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	        	// Store the inverted switch state on the user object
	        	if(position == 0) {
	    	    	// Each key here must match the key read in getView for the same position, or a
	    	    	// toggle would write one setting while displaying another.
	    	    	DataManager.getInstance(context).getUserObject().put("firstUpVote", !isChecked);
	    	    } else if(position == 1) {
	    	    	DataManager.getInstance(context).getUserObject().put("fifthUpVote", !isChecked);
	    	    }  else if(position == 2) {
	    	    	DataManager.getInstance(context).getUserObject().put("replyToTelegram", !isChecked);
	    	    }  else if(position == 3) {
	    	    	DataManager.getInstance(context).getUserObject().put("replyToTheTelegramIReplied", !isChecked);
	    	    }  else if(position == 4) {
	    	    	DataManager.getInstance(context).getUserObject().put("authorizedPrivateMessage", !isChecked);
	    	    }  else if(position == 5) {
	    	    	DataManager.getInstance(context).getUserObject().put("NoDailyPushYiha", !isChecked);
	    	    }  else if(position == 6) {
	    	    	DataManager.getInstance(context).getUserObject().put("NoYihaIllustre", !isChecked);
	    	    } 
	        	        	
	        }
	      });
	    

	    return rowView;
	  }
	  
	    /**
	     * Sends a local broadcast with the action login and no extras.
	     */
	    private void sendMessage() {
	        Log.d("sender", "Broadcasting message");
	        Intent intent = new Intent("login");
	       
	        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	    }
	
	 /**
	  * Attaches a new BadgeView to the given view that shows DataManager's notifications count.
	  * The badge is shown only when the count is above zero, so 0 or below hides it.
	  */
	 public void setBadge(View view) {
		 
		 	BadgeView badge = new BadgeView(context, view);
			badge.setText(String.valueOf(DataManager.getInstance(getContext()).notifications));	
			if(DataManager.getInstance(getContext()).notifications > 0) {
				badge.show();
			} else {
				badge.hide();
			}
			
	    }
	    

}
