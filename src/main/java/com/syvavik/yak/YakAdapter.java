/*
 * Shows a list of posts as rows, each with either its text or a scaled image, the post's age, its
 * reply count, its score and two vote buttons. getView builds every row from the shared values
 * list and uses calculateTime for the age. Each vote button checks network and location, then
 * updates the row and the post locally, tracks the event with Mixpanel and calls a Parse cloud
 * function. A successful call puts the post back into the list and redraws, and a failed call
 * sends a local "yakUpdated" broadcast.
 */
package com.syvavik.yak;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.FunctionCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class YakAdapter extends ArrayAdapter<ParseObject> {
	/**
	 * Supplies the connectivity, location and layout-inflater services and the string resources;
	 * getView also uses getContext(), which returns this same context handed to super.
	 */
	private final Context context;
	/**
	 * This is the same list object passed to super, so ArrayAdapter's clear and addAll and the
	 * remove/add in the vote callbacks all act on it; every position in getView indexes into it.
	 */
	private ArrayList<ParseObject> values;
	
	public YakAdapter(Context context, ArrayList<ParseObject> values) {
		super(context, R.layout.yak_adapter, values);
		this.context = context;
		this.values = values;
	}
	
	/**
	 * The rows are copied into the list that ArrayAdapter and values share, so the count and the
	 * rows read by getView, calculateTime and the vote callbacks agree.
	 */
	public void replace(ArrayList<ParseObject> yaks){
		// The copy must come first because yaks may be this very list, and clear would empty it
		// before addAll could read it.
		ArrayList<ParseObject> rows = new ArrayList<ParseObject>(yaks);
		clear();
		addAll(rows);
	}
	
	/**
	 * Returns true only when an active network exists and reports itself both connected and
	 * available; a null active network gives false.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
	}
	
	/**
	 * Either provider is enough, so a device with only network location enabled passes; the vote
	 * buttons show the errorGPS toast only when both providers are off.
	 */
	private boolean isGPSAvailable() {
	   LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
	   return manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
	}

	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final Context cn = this.getContext();
		
		// 1. Create inflater 
		LayoutInflater inflater = (LayoutInflater) context
		      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 2. Get rowView from inflater
		View rowView = inflater.inflate(R.layout.yak_adapter, parent, false);
		// 3. Get the text view from the rowView
		TextView textView = (TextView) rowView.findViewById(R.id.rowTextView);
		// Clicking the row or its text opens CommentsActivity with the objectId of whatever entry
		// sits at the captured position at click time.
		OnClickListener listener = new OnClickListener() {
			
			public void onClick(View argv) {
				Intent myIntent = new Intent(getContext(), CommentsActivity.class);
				myIntent.putExtra("objectId",  values.get(position).getObjectId());
				getContext().startActivity(myIntent);
			}
		};
		rowView.setOnClickListener(listener);
		textView.setOnClickListener(listener);
		
		TextView scoreView = (TextView) rowView.findViewById(R.id.scoreTextView);

		
		final ParseObject obj = values.get(position);
		// A null entry yields an empty row.
		if(obj != null) {
			textView.setText(obj.getString("yakText"));
			// Type 2 keeps the text and hides the image; any other type hides the text and loads
			// yakImage instead.
			if(obj.getInt("type") != 2){
				textView.setVisibility(View.GONE);
				final ParseImageView imageView = (ParseImageView) rowView.findViewById(R.id.imageView);
				ParseFile picture = (ParseFile) obj.get("yakImage");
				
				// The file is fetched in the background and the image set when it arrives. If the
				// fetch fails, data is null and the image view is given a null bitmap.
				picture.getDataInBackground(new GetDataCallback() {
				public void done(byte[] data, ParseException e1) {
				if (e1 != null) {
					e1.printStackTrace();
				}
				try{
					Bitmap bmp = null;
					if(data != null){
						bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
						int width = bmp.getWidth();
						int height = bmp.getHeight();
						
						float maxWidth = 300.0f;
						float maxHeight = 400.0f;
						
						// The image is fit into the 300x400 box: a 600x400 image has ratio 1.5 and
						// becomes 300x200; a 400x800 image has ratio 0.5 and becomes 200x400.
						float ratioBitmap = (float) width / (float) height;
						float ratioMax = maxWidth / maxHeight;
						
						int finalWidth = (int) maxWidth;
		    		    int finalHeight = (int) maxHeight;
		    		    // An image taller than the box keeps the height of 400, any other the width
		    		    // of 300.
		    		    if (ratioMax > ratioBitmap) {
		    		        finalWidth = (int) (maxHeight * ratioBitmap);
		    		    } else {
		    		        finalHeight = (int) (maxWidth / ratioBitmap);
		    		    }
		    		    bmp = Bitmap.createScaledBitmap(bmp, finalWidth, finalHeight,true);
					}
					
					imageView.setImageBitmap(bmp);
				} catch(Exception e){
					e.printStackTrace();
				}
				}
				});
			} else{
				ParseImageView imageView = (ParseImageView) rowView.findViewById(R.id.imageView);
				imageView.setVisibility(View.GONE);
			}
			
			TextView hoursText = (TextView) rowView.findViewById(R.id.time);
			// calculateTime returns seconds, so dividing by 3600 gives hours and by 60 gives
			// minutes.
			long secondsBetweenDates = calculateTime(position), secondsInAnHour = 3600, secondsInAMinute= 60,
					daysInAWeek = 7, minutesBetweenDates = secondsBetweenDates / secondsInAMinute;
			long timeBetweenDates = secondsBetweenDates / secondsInAnHour;
			hoursText.setText(String.valueOf(timeBetweenDates) + getContext().getString(R.string.hours));
			// Example: a post 259200 s old is 72 h, which is over 24, so it shows 3 days, and 3 is
			// not over 7. A post 30 days old is 720 h, which gives 30 days and then 4 weeks by
			// integer division.
			if(timeBetweenDates > 24){
				timeBetweenDates = timeBetweenDates / 24;
				hoursText.setText(String.valueOf(timeBetweenDates) + getContext().getString(R.string.days));
				if(timeBetweenDates > daysInAWeek){
					timeBetweenDates = timeBetweenDates / daysInAWeek;
					hoursText.setText(String.valueOf(timeBetweenDates) + getContext().getString(R.string.weeks));
				}
			}
			// This is reached only when the hour count is 0, since the day branch needs at least
			// 25 hours and leaves at least 1. For example, 1500 s gives 0 h and shows 25 min.
			if(timeBetweenDates < 1){
				timeBetweenDates = minutesBetweenDates;
				hoursText.setText(String.valueOf(timeBetweenDates) + getContext().getString(R.string.min));
			}
			
			TextView repliesText = (TextView) rowView.findViewById(R.id.replies);
			// Zero replies shows a single space rather than a count; one reply uses the singular
			// string and any other count the plural.
			if(obj.getInt("replies") == 0){
				repliesText.setText(" ");
			} else if(obj.getInt("replies") == 1){
				repliesText.setText(obj.getInt("replies") + context.getString(R.string.reply));
			} else{
				repliesText.setText(obj.getInt("replies") + context.getString(R.string.replies));
			}
			scoreView.setText(String.valueOf(obj.getInt("netlikes")));
			// A user whose id is already in likes or dislikes sees the vote they cast, and both
			// buttons get empty listeners, so this row offers no second vote. If the id is in both
			// lists, the dislike look wins.
			if(obj.getList("likes").contains(DataManager.getInstance(cn).getUserObject().getObjectId()) || obj.getList("dislikes").contains(DataManager.getInstance(cn).getUserObject().getObjectId())){
				
				final ImageButton ib1 = (ImageButton) rowView.findViewById(R.id.upButton);
				final ImageButton ib2 = (ImageButton) rowView.findViewById(R.id.downButton);
				Resources res = cn.getResources();
				Drawable drawable1 = res.getDrawable(R.drawable.upgreen);
				Drawable drawable2 = res.getDrawable(R.drawable.downgrey);
				if(obj.getList("dislikes").contains(DataManager.getInstance(cn).getUserObject().getObjectId())){
					drawable1 = res.getDrawable(R.drawable.upgrey);
					drawable2 = res.getDrawable(R.drawable.downdarkgrey);
				}
				ib1.setImageDrawable(drawable1);
				ib2.setImageDrawable(drawable2);
				ib1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View view) {
					}
				});
				ib2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View view) {
					}
				});
			} else{
				// Otherwise both buttons get live listeners; the tag stored under
				// R.string.ButtonId holds the post's objectId.
				final ImageButton ib = (ImageButton) rowView.findViewById(R.id.upButton);
				ib.setTag(R.string.ButtonId, obj.getObjectId());
				ib.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						// check network and location availability
						if(isNetworkAvailable() == false){
							Toast toast = Toast.makeText(context, context.getText(R.string.errorInternet), Toast.LENGTH_SHORT);
					 	    toast.show();
						} else if(isGPSAvailable() == false){
							Toast toast = Toast.makeText(context, context.getText(R.string.errorGPS), Toast.LENGTH_SHORT);
					 	    toast.show();
						} else{
							// Disabling the button before the slow work stops a quick second tap
							// from sending a second upvote.
							ib.setEnabled(false);
							try {
							    JSONObject props = new JSONObject();
							    props.put("userId", DataManager.getInstance(cn).getUserObject().getObjectId());
							    MixpanelAPI mixpanel = MixpanelAPI.getInstance(cn, cn.getString(R.string.MixPanelToken));
							    mixpanel.track("upvote", props);
							} catch (JSONException e) {
							    Log.e("MYAPP", "Unable to add properties to JSONObject", e);
							}
							TextView scoreView = (TextView) rowView.findViewById(R.id.scoreTextView);
							// The score is read before netlikes is written below, so it shows the
							// old value plus one; for example, 12 shows 13.
							scoreView.setText(String.valueOf(obj.getInt("netlikes") + 1));
							final ImageButton ib1 = (ImageButton) rowView.findViewById(R.id.upButton);
							final ImageButton ib2 = (ImageButton) rowView.findViewById(R.id.downButton);
							Resources res = cn.getResources();
							Drawable drawable1 = res.getDrawable(R.drawable.upgreen);
							Drawable drawable2 = res.getDrawable(R.drawable.downgrey);
							ib1.setImageDrawable(drawable1);
							ib2.setImageDrawable(drawable2);
							// Swapping in empty listeners locks both buttons in the voted state
							// for this row view, even before the cloud call returns.
							ib1.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(final View view) {
								}
							});
							ib2.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(final View view) {
								}
							});
							
							String userId = DataManager.getInstance(cn).getUserObject().getObjectId();
							String userPostedId = ((ParseObject) obj.get("userId")).getObjectId();
							String yakId = obj.getObjectId();
							
							// The post is changed locally before the cloud call. When the call
							// succeeds and the list redraws, getView finds userId in likes and
							// draws the voted state with the raised count.
							int netlikes = obj.getInt("netlikes");
							netlikes++;
							obj.put("netlikes", netlikes);
							obj.add("likes", userId);
							
							HashMap<String, Object> params = new HashMap<String, Object > ();
							params.put("userId", userId);
							params.put("userPostedId", userPostedId);
							params.put("yakId", yakId);
							// The upVote cloud function gets the voter's id, the poster's id and
							// the post's id. On success the entry at position is set back to obj
							// and the adapter redraws; on failure sendMessage broadcasts
							// yakUpdated.
							ParseCloud.callFunctionInBackground("upVote", params, new FunctionCallback<Object>() {
								@Override
								public void done(Object json, ParseException e) {
									if(e == null){
										values.remove(position);
										values.add(position, obj);
										notifyDataSetChanged();	
										
									} else{
										sendMessage();
									}
								}
							});		
						}
					}
				});
				
				// The down button mirrors the up button: the same checks, a downvote event, the
				// score minus one, grey-up and dark-down icons, the id added to dislikes and the
				// downVote cloud function.
				final ImageButton ib1 = (ImageButton) rowView.findViewById(R.id.downButton);
				ib1.setTag(R.string.ButtonId, obj.getObjectId());
				ib1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						// check network and location availability
						if(isNetworkAvailable() == false){
							Toast toast = Toast.makeText(context, context.getText(R.string.errorInternet), Toast.LENGTH_SHORT);
					 	    toast.show();
						} else if(isGPSAvailable() == false){
							Toast toast = Toast.makeText(context, context.getText(R.string.errorGPS), Toast.LENGTH_SHORT);
					 	    toast.show();
						} else{
							ib1.setEnabled(false);
							try {
							    JSONObject props = new JSONObject();
							    props.put("userId", DataManager.getInstance(cn).getUserObject().getObjectId());
							    MixpanelAPI mixpanel = MixpanelAPI.getInstance(cn, cn.getString(R.string.MixPanelToken));
							    mixpanel.track("downvote", props);
							} catch (JSONException e) {
							    Log.e("MYAPP", "Unable to add properties to JSONObject", e);
							}
							TextView scoreView = (TextView) rowView.findViewById(R.id.scoreTextView);
							// For example, a score of 12 shows 11, because netlikes is read before
							// the decrement below.
							scoreView.setText(String.valueOf(obj.getInt("netlikes") - 1));
							final ImageButton upButton = (ImageButton) rowView.findViewById(R.id.upButton);
							final ImageButton ib2 = (ImageButton) rowView.findViewById(R.id.downButton);
							Resources res = cn.getResources();
							Drawable drawable1 = res.getDrawable(R.drawable.upgrey);
							Drawable drawable2 = res.getDrawable(R.drawable.downdarkgrey);
							upButton.setImageDrawable(drawable1);
							ib2.setImageDrawable(drawable2);
							upButton.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(final View view) {
								}
							});
							ib2.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(final View view) {
								}
							});
							String userId = DataManager.getInstance(cn).getUserObject().getObjectId();
							String userPostedId = ((ParseObject) obj.get("userId")).getObjectId();
							String yakId = obj.getObjectId();
							
							int netlikes = obj.getInt("netlikes");
							netlikes--;
							obj.put("netlikes", netlikes);
							obj.add("dislikes", userId);
							
							HashMap<String, Object> params = new HashMap<String, Object > ();
							params.put("userId", userId);
							params.put("userPostedId", userPostedId);
							params.put("yakId", yakId);
							// Success and failure are handled the same way as for the upvote.
							ParseCloud.callFunctionInBackground("downVote", params, new FunctionCallback<Object>() {
								@Override
								public void done(Object jsonObject, ParseException e) {
									if(e == null){
										values.remove(position);
										values.add(position, obj);
										notifyDataSetChanged();	
										
									} else{
										sendMessage();
									}
								}
							});
						}
					}
				});
			}
			
		}
		
		return rowView;
	}
	
	/**
	 * Sends the yakUpdated action through LocalBroadcastManager, so only receivers registered
	 * inside this app for that action get it; it is called when a vote's cloud call fails.
	 */
	private void sendMessage() {
		  Log.d("sender", "Broadcasting message");
		  Intent intent = new Intent("yakUpdated");
		  // You can also include some extra data.
		  intent.putExtra("message", "This is my message!");
		  LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}
	
	/**
	 * Sends the same yakUpdated action as sendMessage, which receivers can tell apart only by the
	 * message extra.
	 */
	private void sendMessageToOpenPostYak() {
		  Log.d("sender", "Broadcasting message");
		  Intent intent = new Intent("yakUpdated");
		  // You can also include some extra data.
		  intent.putExtra("message", "PostYfak");
		  LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}
	
	@SuppressLint("SimpleDateFormat")
	public long calculateTime(int position){
		  Date currentDate = new Date();
		  Date itemDate = values.get(position).getCreatedAt();
		  SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		  Log.d("timer", format.format(currentDate));
		  Log.d("timer", format.format(itemDate));
		  long diff = currentDate.getTime() - itemDate.getTime();
		  return diff / 1000;
	  }
	
	
	
}
