/*
 * Shows one post loaded from the Parse "yak" class: its video, image or text body, its age, its
 * net score, vote buttons, a comment list and a map backdrop placed near the post's location
 * rather than on it. onCreate checks connectivity and location providers, loads the post
 * synchronously from the "objectId" extra and wires the views. onResume aims the map, and
 * onCreateOptionsMenu picks between the flag and delete items and calls getComments, which fills
 * the list through updatedData. Each commenter on a post gets an (mTag, nTag) number pair;
 * getComments, postComment and getUserTag share mList, nList, mTagUser and nTagUser to keep those
 * pairs distinct within the post. A local "commentUpdated" broadcast, sent by sendMessage and
 * handled by mMessageReceiver, makes the screen reload its comments.
 */
package com.syvavik.yak;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the loaded post in object and the last fetched comments in comments; methods that read
 * object rely on onCreate having loaded it, and only some of them check for null first.
 */
public class CommentsActivity extends FragmentActivity{
    /**
     * The post on screen; it stays null when onCreate leaves early because the network or location
     * provider is missing or the load fails.
     */
    ParseObject object;
    EditText commentText;
    Button sendButton;
    /**
     * Set while a comment send or a postComment query is in flight, so a second tap cannot start
     * another one; the callbacks clear it.
     */
    boolean isSending = false;
    /**
     * Comments from the latest query, oldest first; deletePost deletes them along with the post,
     * and getUserTag and postComment read their authors.
     */
    List<ParseObject> comments;
	private GoogleMap googleMap;
	private SupportMapFragment fragment;
    /**
     * Id of the comment a notification points at; updatedData scrolls to it. It is null when the
     * screen was not opened from a notification, and then no comment matches.
     */
    String commentId;
    /**
     * mList and nList are parallel: index i of both lists holds one tag pair already used on this
     * post. Both are rebuilt on each comment query and checked before a new pair is drawn.
     */
    List<Integer> mList;
    List<Integer> nList;
    boolean isNotification;
    int typeNotification;
	/**
	 * The current user's tag pair on this post; 0 in both means no pair has been found yet, which
	 * makes postComment call getUserTag.
	 */
	Integer mTagUser = 0;
	Integer nTagUser = 0;

    /**
     * The map fragment is created in onCreate, so the map is read here; fragment is null if
     * onCreate returned early, and googleMap is null-checked because getMap may not have a map
     * yet.
     */
    @Override
	protected void onResume() {
	    super.onResume();
	    
	    if ( fragment != null )
	    {
	    	Log.d("Map", "I am Resumed!!!!!!!!!!!!!!!!!!!!!!!");
	    	googleMap = fragment.getMap();
	    	if ( googleMap != null )
	    	{
		        // Enabling MyLocation in Google Map
		        googleMap.setMyLocationEnabled(true);
		        // The location dot is shown, but its button and every gesture are off, so the map
		        // acts as a fixed backdrop.
		        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		        googleMap.getUiSettings().setAllGesturesEnabled(false);
		        
		        
		        // The camera is not placed on the post itself; it is moved by a random offset
		        // north and east, so the map shows the area around the post rather than its exact
		        // point.
		        ParseGeoPoint geo = object.getParseGeoPoint("location");
		        double lat = geo.getLatitude();
		        double lon = geo.getLongitude();
		        
		    // Earth's radius, sphere
		     float R=6378137;

		    //offsets in meters
		     Random r = new Random();
		     // nextInt(4000) yields 0 to 3999, so after subtracting 2000 each offset lies between
		     // -2000 and 1999 metres.
		     int randomNorth= r.nextInt(4000);
		     int randomEast = r.nextInt(4000);
		     
		    int dn = randomNorth-2000;
		    int de = randomEast-2000;
		    
		   // Coordinate offsets in radians
		    float dLat = dn/R;
		    // Metres divided by the radius give radians; 1000 m north is about 0.000157 rad, or
		    // about 0.009 degrees. East offsets are also divided by cos(latitude), because a
		    // degree of longitude shrinks away from the equator, so at 60 degrees the same metres
		    // give twice the degrees.
		    double dLon = de/(R*Math.cos(Math.PI*lat/180));
		    
		   // OffsetPosition, decimal degrees
		    double lat1 = lat + dLat * 180/Math.PI;
		   double lon2 = lon + dLon * 180/Math.PI;
		        
				final LatLng ln = new LatLng(lat1, lon2);
		        // The move is instant and only the zoom to level 15 is animated.
		        googleMap.moveCamera(CameraUpdateFactory.newLatLng(ln));
		        googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
		        
		    	// Removes any markers or shapes already on the map.
		    	googleMap.clear();
	    	}
	    }
	}

	/**
	 * True only when an active network exists and reports itself both connected and available;
	 * with no active network, getActiveNetworkInfo returns null and the result is false.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
	}
	
	/**
	 * Accepts either the GPS or the network location provider, so it returns true even with GPS
	 * itself switched off.
	 */
	private boolean isGPSAvailable()
	{
		LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return  (service.isProviderEnabled(LocationManager.GPS_PROVIDER) || service.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keeps the keyboard hidden when the screen opens, even though commentText is an input
        // field.
        getWindow().setSoftInputMode(
        	      WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        mTagUser = 0;
        nTagUser = 0;
		isSending = false;
        
		hideSoftKeyboard();
		
		// The home button acts as back, because onOptionsItemSelected handles android.R.id.home
		// with onBackPressed; its icon is replaced with R.drawable.previous.
		getActionBar().setHomeButtonEnabled(true);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	ActionBar actionBar = getActionBar();
	    // The title is coloured by wrapping the string resource in a font tag and passing it
	    // through Html.fromHtml.
	    actionBar.setTitle(Html.fromHtml("<font color='" + getString(R.string.tabTitleColor) + "'>" + getString(R.string.title_activity_comments) + "</font>"));
	    getActionBar().setIcon(R.drawable.previous);
        setContentView(R.layout.activity_comments);
        
        // When the network or location provider is missing, the screen shows a toast and goes
        // back, and nothing below runs, so object, the list adapter and the map fragment all stay
        // unset.
        if ( !isNetworkAvailable() )
        {
			Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.errorInternet), Toast.LENGTH_SHORT);
    		toast.show();
    		onBackPressed();
        }
        else if ( !isGPSAvailable() )
        {
			Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.errorGPS), Toast.LENGTH_SHORT);
    		toast.show();
    		onBackPressed();
        }
        else
        {

	        
	        Intent intent = getIntent();
	        String objectId = intent.getStringExtra("objectId");
	        // The notification extras are read only when isNotification is true; otherwise
	        // typeNotification stays 0 and commentId stays null.
	        this.isNotification = intent.getBooleanExtra("isNotification", false);
	        
	        if ( this.isNotification )
	        {
	        	this.typeNotification = intent.getIntExtra("typeNotification", 0);
	        	this.commentId = intent.getStringExtra("commentId");
	        }
	        
	    	// Register to receive messages.
	    	// We are registering an observer (mMessageReceiver) to receive Intents
	    	// with actions named "commentUpdated".
	    	LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("commentUpdated"));
	        
	        ParseQuery<ParseObject> query = ParseQuery.getQuery("yak");
	        
	        // The post is loaded with a blocking get on the UI thread. If the load fails, the
	        // screen shows an error, goes back and returns before any view is filled.
	        try {
	        	object = query.get(objectId);
			} catch (ParseException e1) {
				e1.printStackTrace();
		        Toast.makeText(getApplicationContext(), getText(R.string.error_telegram_deleted), Toast.LENGTH_SHORT).show();
		        onBackPressed();
		        return;
			}
	        
	        if (object != null )
	        {
				// The "type" field decides how the body is shown: 0 plays the "yakVideo" file, 1
				// shows the "yakImage" file and 2 shows the "yakText" string. Each branch hides
				// the views the other types use; any other value hides nothing.
				if(object.getInt("type") == 0 ){	
					TextView yakText = (TextView) findViewById(R.id.yakText);
					yakText.setVisibility(View.GONE);
					ParseImageView image = (ParseImageView) findViewById(R.id.yakImage);
					image.setVisibility(View.GONE);
	
		
					ParseFile videoFile = (ParseFile) object.get("yakVideo");  

					final VideoView videoView = (VideoView) findViewById(R.id.videoView);  
					// Create media controller
					MediaController mc = new MediaController(this);
					mc.setAnchorView(videoView);

					// Set MediaController to control VideoView  
					videoView.setMediaController(mc);  
			
					// The video is streamed from the file's URL rather than downloaded first.
					videoView.setVideoURI(Uri.parse(videoFile.getUrl()));

					// Restarting on completion makes the video loop for as long as the screen is
					// open.
					videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer m) {

							videoView.start();
						}
					});

					videoView.start();
	
	        	  
				}
				else if (object.getInt("type") == 1 )
				{
			        VideoView videoView = (VideoView)this.findViewById(R.id.videoView);
			        videoView.setVisibility(View.GONE);
			        
			        TextView yakText = (TextView) findViewById(R.id.yakText);
			        yakText.setVisibility(View.GONE);
			        
					ParseImageView image = (ParseImageView) findViewById(R.id.yakImage);
			
					ParseFile file = (ParseFile) object.get("yakImage");
					byte[] data = null;
					try {
						// getData downloads the image synchronously; on failure data stays null,
						// and the view is then given a null bitmap.
						data = file.getData();
					} catch (ParseException e) {
		
						e.printStackTrace();
					}
					
					try
					{
						Bitmap bmp = null;
						if(data!= null)
						{
							bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
							int originWidth = bmp.getWidth();
							int originHeight = bmp.getHeight();
					        
							// The decoded image is scaled to fit inside a 300 by 400 box with its
							// aspect ratio kept, so one side matches the box and the other side is
							// smaller.
							float newWidth = 300;
							float newHeight = 400;
							
						    // calculate the scale factor
							float ratioBitmap = (float)originWidth/(float)originHeight;
							
							float ratioMax = newWidth/ newHeight; 
							int finalWidth = (int)newWidth;
							int finalHeight = (int)newHeight;
					        // If the image is relatively taller than the box, height is pinned to
					        // 400 and width follows; otherwise width is pinned to 300. Example:
					        // 300x900 has ratio 0.33, below 0.75, which gives 133x400; 600x600 has
					        // ratio 1, which gives 300x300.
					        if (ratioMax > ratioBitmap) {
					            finalWidth = (int) (newHeight * ratioBitmap);
					        } else {
					            finalHeight = (int)(newWidth / ratioBitmap);
					        }
					        
					        bmp = Bitmap.createScaledBitmap(bmp, finalWidth, finalHeight, true);
						}
						// This runs inside the try, so if decoding yields no bitmap the failure is
						// logged and the image view is left as it was.
						image.setImageBitmap(bmp);
					}
					catch(Exception e)
					{
					    e.printStackTrace(); 
					} 
	        	  
				}
				else if (object.getInt("type") == 2 )
				{
			        VideoView videoView = (VideoView)this.findViewById(R.id.videoView);
			        videoView.setVisibility(View.GONE);
			        
			        final ParseImageView image = (ParseImageView) findViewById(R.id.yakImage);
			        image.setVisibility(View.GONE);
			        
			        final TextView yakText = (TextView) findViewById(R.id.yakText);
			        yakText.setText(object.getString("yakText"));
			        // Scrolling lets long text move inside its fixed view, and a tap opens the
			        // full map through showMap.
			        yakText.setMovementMethod(new ScrollingMovementMethod());
			        
			        yakText.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
			
							showMap();
						}
			        	
			        });
				}
	        }
	        
	        TextView hoursText = (TextView) findViewById(R.id.time);

	        // calculateTime returns the post's age in whole seconds.
	        long timeBetweenDates = calculateTime();

	        long seconds = 60;
	        long minutes = 60;
	        long hours = 24;
	        long days = 7;
	        // The age label goes from coarse to fine: hours first, days above 24 hours, weeks
	        // above 7 days, and minutes when under an hour. Example: 90000 s is 25 h, which is
	        // above 24, so it shows 1 day; 1800 s is 0 h, so it shows 30 minutes instead.
	        long minutesBetweenDates = timeBetweenDates/seconds;
	        timeBetweenDates /= seconds * minutes;
	        
	        hoursText.setText( String.valueOf(timeBetweenDates) + getString(R.string.hours ) ); 
	        // The comparisons are strict, so exactly 24 hours still shows as hours and exactly 7
	        // days shows as days.
	        if ( timeBetweenDates > hours )
	        {
	        	timeBetweenDates /= hours;
		        hoursText.setText( String.valueOf(timeBetweenDates) + getString(R.string.days ) ); 

		        if ( timeBetweenDates > days )
		        {
		        	timeBetweenDates /= days;
		        	hoursText.setText( String.valueOf(timeBetweenDates) + getString(R.string.weeks) );
		        }
	        }
	        // A value under 1 means less than an hour has passed, since the day and week branches
	        // only run on larger values, so minutes are shown.
	        if ( timeBetweenDates < 1 )
	        {
	        	timeBetweenDates = minutesBetweenDates;
	        	hoursText.setText( String.valueOf(timeBetweenDates) + getString(R.string.min ) ); 
	        }
	        
	        
	        mainListView = (ListView) findViewById( R.id.listView1 );  
	          
	        ArrayList<ParseObject> ListData = new ArrayList<ParseObject>();  
	        // The adapter starts empty; updatedData fills it once comments arrive.
	        listAdapter = new CommentAdapter(this, ListData, object, ListData);  
	        mainListView.setAdapter( listAdapter );
	        
	        Button btn = (Button) findViewById(R.id.shareButton);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					shareText( object.getString("yakText") );
				}

			});
			
	        FragmentManager fm = getSupportFragmentManager();
	        // An existing map fragment in mapBg is reused, for example one restored by the
	        // fragment manager; otherwise a new one is added. onResume reads the map from it.
	        fragment =   (SupportMapFragment) fm.findFragmentById(R.id.mapBg);

	        if (fragment == null) {
	          fragment =   SupportMapFragment.newInstance();
	          fm.beginTransaction().replace(R.id.mapBg, fragment).commit(); 
	        } 
	        
	        TextView scoreTextView = (TextView) findViewById(R.id.scoreTextView);
			scoreTextView.setText( String.valueOf(object.getInt("netlikes")) );

	        // Vote handlers are attached only when the current user's id is in neither "likes" nor
	        // "dislikes"; otherwise changeButtons shows the vote already cast and ignores further
	        // taps.
	        if ( !object.getList("likes").contains(DataManager.getInstance(this).getUserObject().getObjectId() ) && !object.getList("dislikes").contains(DataManager.getInstance(this).getUserObject().getObjectId()) )
	        {
				ImageButton ib1 = (ImageButton) findViewById(R.id.downButton);
				ib1.setTag(R.string.ButtonId, object.getObjectId());
				
				ib1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

				        // The connection is checked again at tap time, and a failure leaves the
				        // screen instead of voting.
				        if ( !isNetworkAvailable() )
				        {
							Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.errorInternet), Toast.LENGTH_SHORT);
				    		toast.show();
		
				    		onBackPressed();
				        }
				        else if ( !isGPSAvailable() )
				        {
							Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.errorGPS), Toast.LENGTH_SHORT);
				    		toast.show();
		
				    		onBackPressed();
			        	}
				        else
				        {
					        // Score and icons change at once, before the server answers.
					        // changeButtonsTempDown swaps both listeners for no-ops and the down
					        // button is disabled, so one tap sends one vote.
					        changeButtonsTempDown();
		
					        ib1.setEnabled(false);
			
							final ParseObject obj1 = DataManager.getInstance(CommentsActivity.this).getUserObject();
							final HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("userId", obj1.getObjectId());
							// The author id comes from the post's "userId" pointer; the "downVote"
							// cloud function receives the voter, author and post ids.
							params.put("userPostedId", ((ParseObject)CommentsActivity.this.object.get("userId")).getObjectId());
							params.put("yakId", CommentsActivity.this.object.getObjectId());
							
			  			  	ParseCloud.callFunctionInBackground("downVote", params, new FunctionCallback<Object>() {
			  			  	   public void done(Object jsonObject, ParseException e)
			  			  	 {
			  			  	     // Only a failed call sends the "commentUpdated" broadcast, which
			  			  	     // makes this screen reload its comments; the optimistic score on
			  			  	     // screen is left as it is.
			  			  	     if (e != null) {
			  			  	    	 sendMessage();
			  			  	     }
			  			  	 }
			  			  	});
			  			  	
				        }
					}

					
				});
				
				ImageButton ib = (ImageButton) findViewById(R.id.upButton);
				ib.setTag(R.string.ButtonId, object.getObjectId());
		
				ib.setOnClickListener(new View.OnClickListener() {
			
					@Override
					public void onClick(View v) {
				        if ( !isNetworkAvailable() )
				        {
							Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.errorInternet), Toast.LENGTH_SHORT);
				    		toast.show();
		
				    		onBackPressed();
				        }
				        else if ( !isGPSAvailable() )
				        {
							Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.errorGPS), Toast.LENGTH_SHORT);
				    		toast.show();
		
				    		onBackPressed();
			        	}
				        else
				        {
						      	JSONObject json;
								try {
									// The "upvote" analytics event is sent only when a user object
									// exists, and it carries just the user id.
									if ( DataManager.getInstance(CommentsActivity.this).getUserObject() != null )
									{
										json = new JSONObject();
										json.put("userId", DataManager.getInstance(CommentsActivity.this).getUserObject().getObjectId());
									
									    MixpanelAPI mixpanel =
										    MixpanelAPI.getInstance(CommentsActivity.this, getString(R.string.MixPanelToken));
										mixpanel.track("upvote", json);
									}
								} catch (JSONException e) {
									Log.e("MYAPP", "Unable to add properties to JSONObject", e);
								}
								
						        // Here the button is disabled before the score and icons change;
						        // both vote paths end with no-op listeners on both buttons.
						        ib.setEnabled(false);
								changeButtonsTempUp();
					
								final ParseObject obj1 = DataManager.getInstance(CommentsActivity.this).getUserObject();
								final HashMap<String, Object> params = new HashMap<String, Object>();
								params.put("userId", obj1.getObjectId());
								params.put("userPostedId", ((ParseObject)CommentsActivity.this.object.get("userId")).getObjectId());
								params.put("yakId", CommentsActivity.this.object.getObjectId());
				
								ParseCloud.callFunctionInBackground("upVote", params, new FunctionCallback<Object>() {
								  	   public void done(Object jsonObject, ParseException e)
								  	 {
								  	     if (e != null) {
								  	    	sendMessage();
								  	     }
								  	 }
								});
						}					
					}
			
				});


	        }
	        else
	        {
				changeButtons();
	        }
	        

			// The comment input and send button are looked up only on this successful path of
			// onCreate.
			commentText = (EditText) findViewById(R.id.commentText);
			
			sendButton = (Button) findViewById(R.id.send_button);
			hideSoftKeyboard();
			 
			 sendButton.setOnClickListener(new View.OnClickListener() {
		 
				@Override
				public void onClick(View v) {
					hideSoftKeyboard();
			 
					// Empty text or a send already in flight makes the tap do nothing.
					if(commentText.getText().length() > 0 && !isSending){
		
						isSending = true;
						final HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("userId", DataManager.getInstance(CommentsActivity.this).getUserObject().getObjectId());
						params.put("yakId", CommentsActivity.this.object.getObjectId());
						params.put("commentText", commentText.getText().toString());
						ParseCloud.callFunctionInBackground("postComment", params, new FunctionCallback<Object>() {
							public void done(Object messages, ParseException e)
							{
							    // isSending is cleared on success and on failure; only success
							    // empties the field and reloads, so after a failure the typed text
							    // stays for another try.
							    isSending = false;
							    if (e == null)
							    {
									commentText.setText("");
									getComments();
							    } 
							}
						});
						
					}
				}
		   });
		   }
    }

    /**
     * Re-fetches the post in the background, then removes the current user's id from
     * "notifiedUserIds" and saves. The list is saved back even when the id was not in it.
     */
    public void removeNotified()
    {
    	if ( object != null )
    	{
	    	object.fetchInBackground(new GetCallback<ParseObject>() {
	
				@Override
				public void done(ParseObject parseObject, ParseException e) {
			    	 
					// Reads the list from the field object rather than from the callback's
					// parseObject argument.
					List notifiedUserIds = object.getList("notifiedUserIds");
					
					if ( notifiedUserIds != null && DataManager.getInstance(CommentsActivity.this).getUserObject() != null )
					{
						if(notifiedUserIds.contains(DataManager.getInstance(CommentsActivity.this).getUserObject().getObjectId())){
							notifiedUserIds.remove(DataManager.getInstance(CommentsActivity.this).getUserObject().getObjectId());
						}
						
						object.put("notifiedUserIds", notifiedUserIds);
						object.saveInBackground();
					}
				}
	    	});
    	}

    }
    
    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    public void hideSoftKeyboard() {
         if(getCurrentFocus() != null) {
             InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
             inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
         }
     }
    
    /**
     * Shows a vote already cast: green up and grey down by default, switched to grey up and dark
     * grey down when the user's id is in "dislikes". Both buttons get empty listeners, so taps are
     * ignored.
     */
    public void changeButtons()
    {
    	if ( object != null )
    	{
			TextView yakText = (TextView) findViewById(R.id.scoreTextView);
			yakText.setText( String.valueOf(object.getInt("netlikes")) );
		
			ImageButton ib1 = (ImageButton) findViewById(R.id.upButton);
			ImageButton ib2 = (ImageButton) findViewById(R.id.downButton);
			
			Resources res = getResources();
			Drawable up = res.getDrawable(R.drawable.upgreen);
			Drawable down = res.getDrawable(R.drawable.downgrey);
			
			if ( object.getList("dislikes").contains(DataManager.getInstance(this).getUserObject().getObjectId()) )
			{
				up = res.getDrawable(R.drawable.upgrey);
				down = res.getDrawable(R.drawable.downdarkgrey);
			}
			
			
			ib1.setImageDrawable(up);
			ib2.setImageDrawable(down);
			
			ib1.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					
				}
		
				
			});
			
			 ib2.setOnClickListener(new View.OnClickListener() {
		 
				@Override
				public void onClick(View v) {
					
				}
			
			});
    	}

    }
    
    /**
     * Loads every comment of the post, gives each one a tag pair, shows them, and then opens
     * PostComment with the commenters' ids and the current user's tag pair.
     */
    public void postComment()
    {
    	if ( object != null && DataManager.getInstance(this).getUserObject() != null && !isSending )
    	{ 
			isSending = true;

	         // Comments point at the post through "yakId" and come back oldest first; at most 1000
	         // are fetched.
	         ParseQuery<ParseObject> query = ParseQuery.getQuery("comment");
			 query.whereEqualTo("yakId", object);
			 query.addAscendingOrder("createdAt");
			 query.setLimit(1000);

			 query.findInBackground(new FindCallback<ParseObject>() {
				   public void done(List<ParseObject> itemsArrayList, ParseException e) {
			    	// The used-pair lists are rebuilt from scratch on each result, including an
			    	// error result.
			    	mList = new ArrayList<Integer>();
			    	nList = new ArrayList<Integer>();
				    if (e == null) {
			    		for ( ParseObject object: itemsArrayList )
			    		{
			    			if ( object != null )
			    			{
				    			Integer mTag = object.getInt("mTag");
				    			Integer nTag = object.getInt("nTag");
				    			// In this method a comment counts as tagged when either number is
				    			// non-zero. Its pair is recorded, and if it is the current user's
				    			// comment the pair becomes mTagUser/nTagUser; the last such
				    			// comment wins.
				    			if ( mTag != 0 || nTag != 0 )
				    			{
				    				mList.add(mTag);
				    				nList.add(nTag);
			
				    				if ( DataManager.getInstance(CommentsActivity.this).getUserObject().getObjectId().equals(((ParseObject)object.get("userId")).getObjectId()) )
				    				{
				    					mTagUser = mTag;
				    					nTagUser = nTag;
				    				}
				    			}
			    			}
			    		}
			    		
			    		for ( ParseObject object: itemsArrayList )
			    		{
			    			if ( object != null )
			    			{
				    			Integer mTag = object.getInt("mTag");
				    			Integer nTag = object.getInt("nTag");
				    			// A comment missing either number gets a pair: first one the same
				    			// author already has on a comment with both numbers set, otherwise
				    			// a random one.
				    			if ( mTag == 0 || nTag == 0 )
				    			{
				    				int mTagTemp = 0;
				    				int nTagTemp = 0;
				    				// reuse the tag this user already has on another comment
				    				for ( ParseObject object1: itemsArrayList )
						    		{
				    					if ( object1 != null )
				    					{
						    				if ( ((ParseObject)object1.get("userId")).getObjectId().equals(((ParseObject)object.get("userId")).getObjectId())  &&  object1.getInt("mTag") != 0 && object1.getInt("nTag") != 0 )
						    				{
						    					mTagTemp = object1.getInt("mTag");
						    					nTagTemp = object1.getInt("nTag");
						    					break;
						    				}
				    					}
						    		}
				    				// The loop runs while both numbers are zero. mTag is drawn
				    				// from 1 to 20 and nTag from 1 to 9, giving 180 pairs, and a
				    				// draw matching any recorded pair is reset to zero and drawn
				    				// again. Example: with (3,5) recorded, a draw of (3,5) is
				    				// dropped and (3,6) is kept.
				    				while ( mTagTemp == 0 && nTagTemp == 0 )
				    				{
				    					mTagTemp = new Random().nextInt(20) + 1;
				    					nTagTemp = new Random().nextInt(9) + 1;
				    					for ( int i = 0; i<mList.size(); i++ )
				    					{
				    						if ( mTagTemp == mList.get(i) && nTagTemp == nList.get(i) )
				    						{
				    							mTagTemp = 0;
				    							nTagTemp = 0;
				    							break;
				    						}
				    					}
				    				}
				    				// The new pair is saved in the background and added to the
				    				// lists at once, so later comments in the same pass cannot
				    				// draw it.
				    				object.put("mTag",mTagTemp);
				    				object.put("nTag",nTagTemp);
				    				object.saveInBackground();
				    				mList.add(mTagTemp);
						    		nList.add(nTagTemp);
				    			}
			    			}
			    		}
				        Log.d("score", "Updating Objects");
				        
				        ArrayList<ParseObject> list= new ArrayList<ParseObject>();
				        
				        list.addAll(itemsArrayList);
	
				        updatedData(list);
	
						TextView replies = (TextView) findViewById(R.id.replies);
						
						// An empty comment list gives a blank label rather than a count of zero.
						if ( list.size() == 0 )
						{
							replies.setText( " ");
						}
						else if ( list.size() == 1)
						{
						replies.setText(list.size() + getString(R.string.reply));
						}
						else
						{
						replies.setText(list.size() + getString(R.string.replies));
						}
							
						comments = itemsArrayList;
						
				        if ( CommentsActivity.this.object != null )
				        {
				        	 // The intent carries the post id, the author id of every comment in
				        	 // list order, and the user's pair.
				        	 Intent myIntent = new Intent(CommentsActivity.this, PostComment.class);
				        	 myIntent.putExtra("object", CommentsActivity.this.object.getObjectId());
				        	 ArrayList<String> tmp = new ArrayList<String>();
				        	 for (int i=0; i < comments.size(); i++)
				        	 {
					        	 ParseObject user = (ParseObject)comments.get(i).get("userId");
					        	 tmp.add(user.getObjectId());
				        	 }
				        	 
				        	 // A 0/0 pair means the user has no tagged comment yet, so getUserTag
				        	 // settles a pair before it is passed on.
				        	 if ( mTagUser == null && nTagUser == null )
				        	 {
				        		 getUserTag();
				        	 }
				        	 else if ( mTagUser != null && nTagUser != null )
				        	 {
				        		 if ( mTagUser == 0 && nTagUser == 0 )
				        			 getUserTag();
				        	 }
				        	 
				        	 myIntent.putExtra("comments", tmp);
				        	 myIntent.putExtra("mTag", mTagUser);
				        	 myIntent.putExtra("nTag", nTagUser);
				        	 
				             startActivity(myIntent);
				             // isSending is cleared only after the next screen has been started.
				             isSending = false;
				        }
				    } else {
				        Log.d("score", "Error: " + e.getMessage());
				        isSending = false;
				    }
				  }
			  
			});
    	}
    }
    
    /**
     * Both are assigned in onCreate; updatedData assumes they exist.
     */
    private ListView mainListView ;  
    private CommentAdapter listAdapter;  

    /**
     * Does the same load as postComment with stricter tests: a comment is tagged only when both
     * numbers are non-zero, and it gets a pair only when both are zero. The list is then filled
     * together with data from a cloud function.
     */
    public void getComments()
    {
    	if ( DataManager.getInstance(this).getUserObject() != null && object != null )
    	{
	         ParseQuery<ParseObject> query = ParseQuery.getQuery("comment");
			 query.whereEqualTo("yakId", object);
			 query.addAscendingOrder("createdAt");
			 query.setLimit(1000);

			 query.findInBackground(new FindCallback<ParseObject>() {
				   public void done(final List<ParseObject> itemsArrayList, ParseException e) {
			    	mList = new ArrayList<Integer>();
			    	nList = new ArrayList<Integer>();
				    if (e == null) {
			    		for ( ParseObject object: itemsArrayList )
			    		{
			    			if ( object != null )
			    			{
				    			Integer mTag = object.getInt("mTag");
				    			Integer nTag = object.getInt("nTag");
				    			// Both numbers must be non-zero for a pair to be recorded; the
				    			// last of the current user's comments decides mTagUser/nTagUser.
				    			if ( mTag != 0 && nTag != 0 )
				    			{
				    				mList.add(mTag);
				    				nList.add(nTag);
			
				    				if ( DataManager.getInstance(CommentsActivity.this).getUserObject().getObjectId().equals(((ParseObject)object.get("userId")).getObjectId()) )
				    				{
				    					mTagUser = mTag;
				    					nTagUser = nTag;
				    				}
				    			}
			    			}
			    		}
			    		
			    		for ( ParseObject object: itemsArrayList )
			    		{
			    			if ( object != null )
			    			{
				    			Integer mTag = object.getInt("mTag");
				    			Integer nTag = object.getInt("nTag");
				    			// Only comments with both numbers zero get a pair here; a comment
				    			// with just one zero is left as it is.
				    			if ( mTag == 0 && nTag == 0 )
				    			{
				    				int mTagTemp = 0;
				    				int nTagTemp = 0;
				    				// reuse the tag this user already has on another comment
				    				for ( ParseObject object1: itemsArrayList )
						    		{
				    					if ( object1 != null )
				    					{
						    				if ( ((ParseObject)object1.get("userId")).getObjectId().equals(((ParseObject)object.get("userId")).getObjectId())  &&  object1.getInt("mTag") != 0 && object1.getInt("nTag") != 0 )
						    				{
						    					mTagTemp = object1.getInt("mTag");
						    					nTagTemp = object1.getInt("nTag");
						    					break;
						    				}
				    					}
						    		}
				    				// This loop redraws while either number is zero; after a draw
				    				// both numbers are non-zero, so it repeats only when the pair
				    				// was already taken and reset.
				    				while ( mTagTemp == 0 || nTagTemp == 0 )
				    				{
				    					mTagTemp = new Random().nextInt(20) + 1;
				    					nTagTemp = new Random().nextInt(9) + 1;
				    					for ( int i = 0; i<mList.size(); i++ )
				    					{
				    						if ( mTagTemp == mList.get(i) && nTagTemp == nList.get(i) )
				    						{
				    							mTagTemp = 0;
				    							nTagTemp = 0;
				    							break;
				    						}
				    					}
				    				}
				    				object.put("mTag",mTagTemp);
				    				object.put("nTag",nTagTemp);
				    				object.saveInBackground();
				    				mList.add(mTagTemp);
						    		nList.add(nTagTemp);
				    			}
			    			}
			    		}
				        Log.d("score", "Updating Objects");
				        
				        HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("userId", DataManager.getInstance(CommentsActivity.this).getUserObject().getObjectId());
						params.put("yakId", CommentsActivity.this.object.getObjectId());
						// The "getDMListForCommentScreen" result is handed to the adapter with
						// setdmList, and the comment list is filled inside this callback, so it
						// appears only after this second round trip.
						ParseCloud.callFunctionInBackground("getDMListForCommentScreen", params, new FunctionCallback<Object>() {
							  public void done(Object jsonObject, ParseException e)
							  {
								  if ( e == null )
								  {
									  // A null result or a failed call still fills the list, only
									  // without this data and without changing the badge.
									  if ( jsonObject == null)
									  {
										  updatedData(itemsArrayList);
									  }
									  else
									  {
										  List list = (List)jsonObject;
										  final ArrayList<ParseObject> arr = new ArrayList(list);
	
								      	  listAdapter.setdmList(arr);
								    	    
								    	    ArrayList<ParseObject> commentList = new ArrayList<ParseObject>();
								    	    
								    	    commentList.addAll(itemsArrayList);
								    	    
								    	    // The badge stays hidden only if the current user has
								    	    // seen every returned object: "userInitiatedSeen" is
								    	    // checked when the user is "userInitiatedId",
								    	    // otherwise "userTargetSeen". The first unseen object
								    	    // shows the badge, and an empty list hides it.
								    	    boolean seen = true;
								    	    
								    	    for (int i = 0; i < arr.size(); i++)
								    	    {
								    	    	ParseObject object = arr.get(i);
								    	    	
								    	    	if (object.getParseObject("userInitiatedId").getObjectId().equals(DataManager.getInstance(CommentsActivity.this).getUserObject().getObjectId()))
										    	{
								    	    		if (object.getBoolean("userInitiatedSeen") == false)
								    	    		{
								    	    			seen = false;
								    	    			break;
								    	    		}
										    	}
										    	else
										    	{
										    		if (object.getBoolean("userTargetSeen") == false) 
								    	    		{
								    	    			seen = false;
								    	    			break;
								    	    		}
										    	}
								    	    }
								    	    
								    	    final ImageView imageView = (ImageView)findViewById(R.id.noti);
								    	    
								    	    if (seen == false)
								    	    {
								    	    	imageView.setVisibility(View.VISIBLE);
								    	    }
								    	    else
								    	    {
								    	    	imageView.setVisibility(View.GONE);
								    	    }
								    	    
									        updatedData(commentList);
									  }
								  }
								  else
								  {
									  updatedData(itemsArrayList);
								  }
							  }
				        });
				        

				        
						// The reply count is set as soon as the comments arrive, before the cloud
						// call answers.
						TextView replies = (TextView) findViewById(R.id.replies);
						
						if ( itemsArrayList.size() == 0 )
						{
							replies.setText( " ");
						}
						else if ( itemsArrayList.size() == 1)
						{
						replies.setText(itemsArrayList.size() + getString(R.string.reply));
						}
						else
						{
						replies.setText(itemsArrayList.size() + getString(R.string.replies));
						}
							
						comments = itemsArrayList;
				    } else {
				        Log.d("score", "Error: " + e.getMessage());
				    }
				  }
			});
			
			// This runs right after the query starts, not after it ends, so both requests proceed
			// side by side.
			removeNotified();
		}
    }
    
	/**
	 * Shows an up vote before the server confirms: the label shows "netlikes" plus one (4 shows as
	 * 5) while the stored value is unchanged, and both buttons get no-op listeners.
	 */
	public void changeButtonsTempUp()
	{
		if ( object != null )
		{
			TextView yakText = (TextView) findViewById(R.id.scoreTextView);
			yakText.setText( String.valueOf(object.getInt("netlikes")+1) );
		
			ImageButton ib1 = (ImageButton) findViewById(R.id.upButton);
			ImageButton ib2 = (ImageButton) findViewById(R.id.downButton);
			
			Resources res = getResources();
			Drawable up = res.getDrawable(R.drawable.upgreen);
			Drawable down = res.getDrawable(R.drawable.downgrey);
			
			ib1.setImageDrawable(up);
			ib2.setImageDrawable(down);
			
			ib1.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					
				}
		
				
			});
			
			 ib2.setOnClickListener(new View.OnClickListener() {
		 
				@Override
				public void onClick(View v) {
					
				}
			
			});
		}
	}
	
	/**
	 * Mirrors changeButtonsTempUp for a down vote: the label shows "netlikes" minus one (4 shows
	 * as 3) with the grey and dark-grey icons.
	 */
	public void changeButtonsTempDown()
	{
		if ( object != null )
		{
			TextView yakText = (TextView) findViewById(R.id.scoreTextView);
			yakText.setText( String.valueOf(object.getInt("netlikes")-1) );
		
			ImageButton ib1 = (ImageButton) findViewById(R.id.upButton);
			ImageButton ib2 = (ImageButton) findViewById(R.id.downButton);
			
			Resources res = getResources();
			Drawable up = res.getDrawable(R.drawable.upgrey);
			Drawable down = res.getDrawable(R.drawable.downdarkgrey);
			
			ib1.setImageDrawable(up);
			ib2.setImageDrawable(down);
			
			ib1.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					
				}
		
				
			});
			
			 ib2.setOnClickListener(new View.OnClickListener() {
		 
				@Override
				public void onClick(View v) {
					
				}
			
			});
		}
	}
    
		/**
		 * Replaces the adapter's content with the given list and keeps the scroll position, unless
		 * the list holds a comment matching commentId, in which case it jumps there.
		 */
		public void updatedData( List<ParseObject> itemsArrayList )  
	    {  
	        
	    	// The position is read before the clear, so a reload keeps the user's place.
	    	int pos =  mainListView.getFirstVisiblePosition();  
	    	
	    	listAdapter.clear();  

			// A null list just leaves the adapter empty.
			if ( itemsArrayList != null)
			{
		        for ( final ParseObject object: itemsArrayList ) {  
		          		        	
		        	listAdapter.insert(object, listAdapter.getCount());  
		        	
		        		
		        	if ( object.getObjectId().equals(commentId))
		        	{
		        		// indexOf finds the object's own position, such as 6 for the seventh
		        		// comment, since the loop keeps no counter.
		        		pos = itemsArrayList.indexOf(object);
		        	}
		        } 
			}
	        
	        listAdapter.notifyDataSetChanged();  
	        final int finalPos = pos;
	        
	        // The selection is posted with a 100 ms delay so it runs on a later UI pass, after the
	        // list has taken in the new data.
	        mainListView.postDelayed(new Runnable() {
	            public void run() {
	            	mainListView.setSelection(finalPos);
	            }
	        }, 100);
	    }
		
	    /**
	     * It is public and takes a single View, the form a layout onClick attribute calls; it
	     * passes the post id as "yakId".
	     */
	    public void postBoxTapped(View view)
	    {
	    	// opens the direct message list for this yak
	    	Intent myIntent = new Intent(CommentsActivity.this, DMListForYakActivity.class);
		     	myIntent.putExtra("yakId", object.getObjectId());
		      startActivity(myIntent);
	    }
		
		/**
		 * Returns the post's age in whole seconds: the millisecond gap between now and
		 * "createdAt", divided by 1000 and truncated, so 59999 ms gives 59.
		 */
		public long calculateTime()
		{
			final Date date = new Date();
			final Date date2 = object.getCreatedAt();
	
			// The formatter only feeds the two log lines; the result does not depend on it.
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			
			Log.d("timer", format.format(date));
			Log.d("timer", format.format(date2));
			
			final long diff = date.getTime() - date2.getTime();
		   
			return diff / 1000;
		}
		
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.menu_comments, menu);

		   	 // Runs each time the menu is built: with a network and a location provider it sets
		   	 // the menu items and loads comments; otherwise it leaves the screen.
		   	 if ( isNetworkAvailable() && isGPSAvailable() )
		  	 {
		  		 if ( menu == null )
		  		 {
		
		  		 }
		  		 else if ( this.object != null )
		  		 {
				  		 ParseObject obj = (ParseObject) this.object.get("userId");
				  		 try {
							// fetchIfNeeded loads the author's user object on the UI thread when
							// it has no data yet; a failure is only logged.
							obj.fetchIfNeeded();
						} catch (ParseException e) {
							e.printStackTrace();
						}

				  		 if ( obj != null )
				  		 {
					   		// The author sees the delete item and not the flag item; anyone else
					   		// sees the reverse.
					   		if (  obj.getObjectId().equals(DataManager.getInstance(this).getUserObject().getObjectId()) )
							{
					   			MenuItem item = menu.findItem(R.id.flag);
					   			item.setVisible(false);
					   			MenuItem item1 = menu.findItem(R.id.trash);
					   			item1.setVisible(true);
							}
							else
							{
					   			MenuItem item = menu.findItem(R.id.flag);
					   			item.setVisible(true);
					   			MenuItem item1 = menu.findItem(R.id.trash);
					   			item1.setVisible(false);
							}
				  		 }

		  		 }

			     // The comment list is first loaded from here, not from onCreate.
			     getComments();
		  	 }
		  	 else
		  	 {
		  		onBackPressed(); 
			 }
	    	
	    	

	        return true;
	    }
	    
	    public boolean onOptionsItemSelected(MenuItem item) 
	    {
	    	switch (item.getItemId()) 
	    	{
	    	 case android.R.id.home:
	    		 onBackPressed();
	 	    	return true;
	 	    	
	         // Flagging asks for confirmation first; answering no just closes the dialog.
	         case R.id.flag: {new AlertDialog.Builder(this)
	         .setTitle(R.string.flagtitle)
	         .setMessage(R.string.flagtext)
	         .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
	         {
	             @Override
	             public void onClick(DialogInterface dialog, int which) 
	             {
	             	flag();
	             }
	         })
	         .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
	         {
	             @Override
	             public void onClick(DialogInterface dialog, int which) 
	             {
		
	             }
	         })
	         .setIcon(android.R.drawable.ic_dialog_alert)
	          .show();
		 
		 // flag and trash both break to the super call below and return its value; only home
		 // returns true directly.
		 break;
	        	 }
	         case R.id.trash:
			{
				deleteMyPost();
	         }
		break;
			default:
	         break;
	        

	        }
	    	
			return super.onOptionsItemSelected(item);
	    }

	    /**
	     * Asks for confirmation; only OK calls deletePost.
	     */
	    public void deleteMyPost()
		{

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	 
			alertDialogBuilder.setMessage(R.string.alertyakdeleted);
	 
					  alertDialogBuilder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
	 
						public void onClick(DialogInterface arg0, int arg1) {
							
							deletePost();
						}
					  });
	 
					  alertDialogBuilder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
			
						}
					  });
	 
					  AlertDialog alertDialog = alertDialogBuilder.create();
	 
							  alertDialog.show();
			return;
		}
	    
		 /**
		  * Records a report by the current user and deletes the post once more than four reports
		  * are listed.
		  */
		 public void flag()
		 {
			try {
				// refresh loads the latest "report" list synchronously, so reports from other
				// users are counted.
				object.refresh();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			List<String> reports = object.getList("report");
			if ( reports != null)
			{
				// Each user is added at most once; a repeat report only shows a toast.
				if(! reports.contains(DataManager.getInstance(this).getUserObject().getObjectId()))
				{
				
					object.add("report", DataManager.getInstance(CommentsActivity.this).getUserObject().getObjectId());
					object.saveInBackground();
			        Toast.makeText(getApplicationContext(),
			                R.string.yakreported, Toast.LENGTH_LONG).show();
				}
				else
				{
					    		Toast.makeText(getApplicationContext(),
					                R.string.alreadyyakreported, Toast.LENGTH_LONG).show();
				}
				
				// The count is read after the add, so the fifth distinct reporter triggers
				// deletePost: with four others listed, this user's report makes five, which is
				// above four.
				if ( object.getList("report").size() > 4 )
				{
					deletePost();

			        Toast.makeText(getApplicationContext(), R.string.yakdeleted,
			                Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// With no "report" list yet this is the first report, which cannot reach the
				// threshold, so it is only added and saved.
				object.add("report", DataManager.getInstance(CommentsActivity.this).getUserObject().getObjectId());
				object.saveInBackground();
		        Toast.makeText(getApplicationContext(),
		                R.string.yakreported, Toast.LENGTH_LONG).show();
			}
		}
		 
		/**
		 * Deletes the loaded comments one by one and then the post, each with a blocking call on
		 * the UI thread; a failed comment delete is logged and skipped.
		 */
		public void deletePost()
		{
			if ( comments != null )
			for ( ParseObject object: comments )
	   		{
	   			try {
					object.delete();
				} catch (ParseException e) {
					e.printStackTrace();
				}
	   		}

			// Here object is the field again; the loop variable of the same name only shadowed it
			// inside the loop.
			try {
				object.delete();
			} catch (ParseException e) {
				e.printStackTrace();
				// If the post itself cannot be deleted, the screen stays open and no broadcast is
				// sent.
				return;
			}

			// Notifies every registered "commentUpdated" receiver, then closes this screen.
			sendMessage();
			finish();
			return;
		}
		
			/**
			 * Sends a local "commentUpdated" broadcast, which this activity's receiver answers
			 * with getComments; the extra is only logged.
			 */
			private void sendMessage() {
			    Log.d("sender", "Broadcasting message");
			    Intent intent = new Intent("commentUpdated");
			    // You can also include some extra data.
			    intent.putExtra("message", "This is my message!");
			    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			  }
			 
			  /**
			   * Registered in onCreate and removed in onDestroy; every "commentUpdated" broadcast,
			   * whether sent from this screen or elsewhere, reloads the comments.
			   */
			  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
			      @Override
			      public void onReceive(Context context, Intent intent) {
			        // Get extra data included in the Intent
			        String message = intent.getStringExtra("message");
			        Log.d("receiver", "Got message: " + message);
			       
			        getComments();
			      }
			  };
			  
			  /**
			   * Sharing requires a user object; without one nothing happens. With one, a "Share"
			   * event is tracked and a chooser offers plain text made of the given text, a newline
			   * and the contactUs string.
			   */
			  private void shareText(String text)
			  {
					if ( DataManager.getInstance(CommentsActivity.this).getUserObject() != null)
					{

				      	JSONObject json;
						try {
							json = new  JSONObject();
							json.put("userId", DataManager.getInstance(CommentsActivity.this).getUserObject().getObjectId());
						
						    MixpanelAPI mixpanel =
						    		MixpanelAPI.getInstance(CommentsActivity.this, getString(R.string.MixPanelToken));
							mixpanel.track("Share", json);
						} catch (JSONException e1) {
							Log.e("MYAPP", "Unable to add properties to JSONObject", e1);
						}
						
				 		       Intent sendIntent = new Intent();
				 		       sendIntent.setAction(Intent.ACTION_SEND);
				 		       sendIntent.putExtra(Intent.EXTRA_TEXT, text + "\n" + getString(R.string.contactUs));
				 		       sendIntent.setType("text/plain");
				 		      startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.app_name)));
					}
			  }
			  
				/**
				 * Passes the post's exact location, not the offset point used on the backdrop map;
				 * it travels as a Location extra whose provider string is empty.
				 */
				public void showMap()
				{
			        Intent myIntent = new Intent(this, MapsActivity.class);
			        ParseGeoPoint location = object.getParseGeoPoint("location");
			        Location loc = new Location("");
			        loc.setLatitude(location.getLatitude());
			        loc.setLongitude(location.getLongitude());
			        myIntent.putExtra("location", loc);
			        startActivity(myIntent);
				}
				
				/**
				 * Removes the receiver registered in onCreate, so the destroyed activity stops
				 * getting broadcasts.
				 */
				public void onDestroy() { 
					super.onDestroy();
					LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

				}

				public void onPause()
				{
					super.onPause();
				}

				/**
				 * Sets mTagUser/nTagUser to the current user's pair found in the stored comments,
				 * or draws a fresh pair not in mList/nList when the user has none; it does nothing
				 * without comments or a user object.
				 */
				public void getUserTag()
				{
					if ( comments != null  && DataManager.getInstance(this).getUserObject() != null )
			    	{
						mTagUser = 0;
						nTagUser = 0;

			    		for ( ParseObject object: comments )
			    		{
			    			if ( object != null )
			    			{
				    			Integer mTag = object.getInt("mTag");
				    			Integer nTag = object.getInt("nTag");
				    			// Either number being non-zero counts here, the same test
				    			// postComment uses, and the last matching comment wins.
				    			if ( mTag != 0 || nTag != 0 )
				    			{
				    				
				    				if ( DataManager.getInstance(CommentsActivity.this).getUserObject().getObjectId().equals(((ParseObject)object.get("userId")).getObjectId()) )
				    				{
				    					mTagUser = mTag;
				    					nTagUser = nTag;
				    				}
				    			}
			    			}
			    		}
			    		
			    		
			    			// Redraws until both numbers are non-zero and the pair is unused; for
			    			// example, a stored (0,4) still enters the loop and is replaced.
			    			while ( mTagUser == 0 || nTagUser == 0 )
			    			{
		    					mTagUser = new Random().nextInt(20) + 1;
		    					nTagUser = new Random().nextInt(9) + 1;
		    					for ( int i = 0; i<mList.size(); i++ )
		    					{
		    						// The nList check keeps the index valid if the two lists
		    						// differ in length.
		    						if ( mList.size() > i )
		    						{
				    					if ( nList.size() > i )
				    					{

				    						if ( mTagUser == mList.get(i) && nTagUser == nList.get(i) )
				    						{
				    							nTagUser = 0;
				    							mTagUser = 0;
				    							break;
				    						}
				    					}
		    						}
		    						else
		    						{
		    							break;
		    						}

									
		    					}
		    				}
			
	
			    		
			    				
				    	}
					
					return;
				}
}
