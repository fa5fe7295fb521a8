/*
 * Renders PeekObject rows, each with an optional section header and a title, and opens
 * PeekYaksActivity for the tapped row. A click first requires a connected network and an enabled
 * location provider, and shows a short toast otherwise. The adapter remembers the position of the
 * row whose header equals the nearpeeks string. Clicks at or after that position set the
 * mySavedPeek flag in shared preferences, and then the row's location and type are passed as
 * extras.
 */
package com.syvavik.yak;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class PeekAdapter extends ArrayAdapter<PeekObject> {
	/**
	 * Position of the nearpeeks header, updated only when that row is drawn. It starts at 0, so
	 * until then every click counts as at or after it. For example, once the header on row 4 has
	 * been drawn, clicks on rows 0 to 3 leave mySavedPeek unchanged.
	 */
	private int startmyLocation = 0;
	  private final Context context;
	  private final ArrayList<PeekObject> values;

	  public PeekAdapter(Context context, ArrayList<PeekObject> values) {
	    super(context, R.layout.yak_adapter, values);
	    this.context = context;
	    this.values = values;
	  }

	  @Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is not reused.
		final View rowView = inflater.inflate(R.layout.peek_adapter, parent, false);
	    TextView rowText = (TextView) rowView.findViewById(R.id.rowTextView);
	    TextView sectionText = (TextView) rowView.findViewById(R.id.sectionTextView);
	    
	    if(values.get(position).typeTitle == "") {
	        sectionText.setVisibility((View.GONE));
	    } else {
	        sectionText.setText(values.get(position).typeTitle);
	        // A compareTo result of 0 means the header text exactly matches the nearpeeks string.
	        if(values.get(position).typeTitle.compareTo(context.getString(R.string.nearpeeks)) == 0) {
	        	startmyLocation = position;
	        }
	        
	    }
	    
	    rowText.setText(values.get(position).title);
	    
		View.OnClickListener listener = new View.OnClickListener()
	    {

		    @Override
		    public void onClick(View v)
		    {
		    	// The network is checked before location, so with both off only the internet error
		    	// shows.
		    	if(!isNetworkAvailable()) {
					Toast toast = Toast.makeText(context, context.getText(R.string.errorInternet), Toast.LENGTH_SHORT);
				    toast.show();
				} else if (!isGPSAvailable()) {
					Toast toast = Toast.makeText(context, context.getText(R.string.errorGPS), Toast.LENGTH_SHORT);
				    toast.show();
				} else {
		    	
		    	if(position >= startmyLocation) {
		    		SharedPreferences settings = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		    		SharedPreferences.Editor editor = settings.edit();
		    		editor.putBoolean("mySavedPeek", true);
		    		// commit writes synchronously, so the flag is stored before the next activity
		    		// starts.
		    		editor.commit();
		    	}
		    	
		        Intent myIntent = new Intent(getContext(), PeekYaksActivity.class);
		        myIntent.putExtra("location",values.get(position).location);
		        myIntent.putExtra("type",values.get(position).type);
		        
		        getContext().startActivity(myIntent);
		        
				}
		    }
		};
		
		rowView.setOnClickListener(listener);
	    

	    return rowView;
	  }
	  
	 
	
	/**
	 * True only when an active network exists and is both connected and available.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
	}
	
	/**
	 * Either the GPS or the network location provider is enough for this to return true.
	 */
	private boolean isGPSAvailable() {
	    final LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );

	    if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
	        return true;
	    }
	    
	    return false;
	}
	
	

}
