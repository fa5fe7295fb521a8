/*
 * Lets the user type a yak and post it from the action bar. The location is fixed once in
 * onCreate. Posting checks the network, then the location providers together with that location,
 * then the trimmed text, and stops at the first failure with a toast. On success addTextYak starts
 * a background save and the activity finishes at once, so the save's callback and the points
 * update run after the screen is gone.
 */
package com.syvavik.yak;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.ArrayList;

/**
 * Posts a text yak (type 2) at the "location" extra, or at the device's location when the extra is
 * null, and gives the user PostYakPoints.
 */
public class AddYakActivity extends FragmentActivity {
    /**
     * Null when neither the intent extra nor the application has a fix; posting then shows the GPS
     * error.
     */
    Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.previous);
        // The title is wrapped in an HTML font tag so its colour comes from the tabTitleColor
        // string resource.
        getActionBar().setTitle(Html.fromHtml("<font color='" + getString(R.string.tabTitleColor) + "'>" + getString(R.string.post) + "</font>"));
        setContentView(R.layout.activity_post_comment);
        ((EditText) findViewById(R.id.editText)).setHint(R.string.yakHint);
        location = getIntent().getParcelableExtra("location");
        if (location == null) {
            // The application's newest fix may still be null here; that case is caught when
            // posting, not now.
            location = ((MyApplication) getApplication()).getMyLocation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_post_comment, menu);
        return true;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Connected and available must both hold; having no active network at all counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
    }

    private boolean isGPSAvailable() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either provider being enabled is enough, so a device with only network location can
        // still post.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.post) {
            // Trimmed first, so a text of only spaces counts as empty.
            String yakText = ((EditText) findViewById(R.id.editText)).getText().toString().trim();
            // The checks run in this order, so with no network the user sees only the internet
            // error even if the text is empty too.
            if (!isNetworkAvailable()) {
                Toast.makeText(this, getText(R.string.errorInternet), Toast.LENGTH_SHORT).show();
            } else if (!isGPSAvailable() || location == null) {
                Toast.makeText(this, getText(R.string.errorGPS), Toast.LENGTH_SHORT).show();
            } else if (yakText.length() == 0) {
                Toast.makeText(this, getText(R.string.emptyYak), Toast.LENGTH_SHORT).show();
            } else {
                addTextYak(yakText);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the yak as PeekYaksActivity.addImageYak saves its own, and adds PostYakPoints to the
     * user's points. "yakUpdated" goes out once the yak is saved, so the lists find it.
     */
    public void addTextYak(String yakText) {
        ParseObject user = DataManager.getInstance(this).getUserObject();
        ParseObject object = ParseObject.create("yak");
        object.put("yakText", yakText);
        object.put("type", 2);
        object.put("likes", new ArrayList<String>());
        object.put("dislikes", new ArrayList<String>());
        // A new yak starts with empty like and dislike lists and with zero net likes and replies.
        object.put("netlikes", 0);
        object.put("replies", 0);
        object.put("userId", user);
        object.put("location", new ParseGeoPoint(location.getLatitude(), location.getLongitude()));
        // The callback may run after finish(), so it holds the application context rather than
        // this activity.
        final Context context = getApplicationContext();
        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                Intent intent = new Intent("yakUpdated");
                intent.putExtra("message", "This is my message!");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
        try {
            // Refetching makes the increment start from the stored points; if the fetch fails, the
            // stack trace is printed and the local value is used.
            user.fetch();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The bonus is parsed from a string resource; with 10 points and a bonus of 5, the user is
        // saved with 15.
        user.put("points", user.getInt("points") + Integer.parseInt(getString(R.string.PostYakPoints)));
        user.saveInBackground();
    }
}
