/*
 * Lists yaks within 10 km of the location passed in the starting intent and created in the last 14
 * days. The New tab of a segmented radio group shows them newest first, and the Hot tab by net
 * likes. getPosts and getPostsHot query Parse in the background and pass the results to
 * updatedData, which refills the YakAdapter, while isNew remembers which query to repeat. A
 * "yakUpdated" local broadcast, registered from onCreate to onDestroy, reloads the list, and it is
 * sent after addImageYak or addVideoYak saves a yak. addYak opens AddYakActivity, first showing a
 * prompt until the user has accepted it once.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PeekYaksActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Centre of every query and position of every new yak; read from the intent extra in onCreate
     * and must be non-null for them.
     */
    Location location;

    SegmentedRadioGroup segmentText ;

    private ListView mainListView ;
    private YakAdapter listAdapter ;




    /**
     * Starting tab from the intent: 1 selects New, and any other value (0 when missing) leaves the
     * Hot query.
     */
    int type;

    int INTENT_REQUEST_GET_IMAGES = 1;
    int INTENT_REQUEST_GET_Videos = 2;
    /**
     * True while the New tab is selected; decides which query a reload repeats.
     */
    boolean isNew=false ;
    /**
     * True between onResume and onPause, so a broadcast received in the background does not start
     * the posting flow.
     */
    boolean isResume ;

    /**
     * Reloads with the current tab's query on each "yakUpdated" broadcast. A message of exactly
     * "PostYak" also opens the posting flow while the activity is in front, after setting
     * "itsShareYak". The message sent by sendMessage is different, so it only reloads.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + message);
            if(isNew)
            {
                getPosts();
            }
            else
            {
                getPostsHot();
            }

            if (message.compareTo("PostYak") == 0) {
                if(isResume) {
                    SharedPreferences preferences = getBaseContext().getSharedPreferences("MyPreferences", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("itsShareYak", true);
                    editor.commit();
                    addYak();
                }

            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        isResume = true ;
    }

    @Override
    public void onPause() {
        super.onPause();

        isResume = false ;
    }

    public void addYak()
    {
        // "firstPost" is set once the user accepts the prompt below; until then every call shows
        // the prompt instead of opening the editor.
        boolean isNotFirst =getBaseContext().getSharedPreferences("MyPreferences",
                MODE_PRIVATE).getBoolean("firstPost",false);

        if(isNotFirst) {

            Intent myIntent = new Intent(PeekYaksActivity.this, AddYakActivity.class);
            // AddYakActivity receives the same location that this list is centred on.
            myIntent.putExtra("location", location);
            startActivity(myIntent);

        }
        else{

            new AlertDialog.Builder(this)
                    .setTitle(R.string.PostAlert)
                    .setMessage(R.string.PostAlertDetail)
                    .setPositiveButton(R.string.PostAlertButton1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {


                            SharedPreferences preferences = getBaseContext().getSharedPreferences("MyPreferences", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("firstPost", true);
                            editor.commit();

                            Intent myIntent = new Intent(PeekYaksActivity.this, AddYakActivity.class);
                            myIntent.putExtra("location", location);
                            startActivity(myIntent);


                        }
                    })
                    .setNegativeButton(R.string.PostAlertButton2, new DialogInterface.OnClickListener() {
                        // Declining stores nothing, so the prompt appears again on the next call.
                        public void onClick(DialogInterface dialog, int which) {


                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

    }

    /**
     * True when any running task's base activity belongs to this app's package, compared without
     * regard to case.
     */
    public boolean isRunning(Context ctx)
    {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName())) {
                return true;
            }
        }

        return false;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home button, drawn with the previous icon, acts as back in onOptionsItemSelected.
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.previous);
        ActionBar actionBar = getActionBar();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The title is coloured by wrapping it in an HTML font tag with the colour from
        // tabTitleColor.
        actionBar.setTitle(Html.fromHtml("<font color='"+getString(R.string.tabTitleColor)+"'>" +
                getString(R.string.title_activity_peek_yaks) +
                "</font>"));

        // Registered before the first load, so a save that finishes at any later time still
        // triggers a reload; removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("yakUpdated"));


        setContentView(R.layout.activity_peek_yaks);

        Intent intent = getIntent();

        location = intent.getParcelableExtra("location");
        type = intent.getIntExtra("type", 0);


        mainListView = (ListView) findViewById( R.id.peekListView );

        ArrayList<ParseObject> peeks = new ArrayList<ParseObject>();
        listAdapter = new YakAdapter(this, peeks);
        mainListView.setAdapter( listAdapter );



        segmentText = (SegmentedRadioGroup) findViewById(R.id.segment_text);


        // Checking button_one here shows the New tab and sets isNew before the first query is
        // chosen below.
        if(type==1)
        {
            segmentText.check(R.id.button_one);
            isNew=true ;
        }
        // Listened to only from here: check() above also reports the Hot tab it unchecks, and
        // that load could land after the New tab's.
        segmentText.setOnCheckedChangeListener(this);



        if(isNew)
        {
            getPosts();
        }
        else{
            getPostsHot();
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Only button_one and button_three change the list; any other id is ignored.
        if (group == segmentText) {
            if (checkedId == R.id.button_one) {
                getPosts() ;
                isNew=true ;
            } else if (checkedId == R.id.button_three) {

                getPostsHot() ;
                isNew=false ;
            }
        }
    }


    public void getPosts()
    {
        // Asks for yaks within 10 km of location, created after the cutoff, ordered newest first.
        ParseGeoPoint geop =    new ParseGeoPoint(location.getLatitude(), location.getLongitude());

        ParseQuery<ParseObject> query = ParseQuery.getQuery("yak");
        query.whereWithinKilometers("location", geop, 10.0);
        query.addDescendingOrder("createdAt");

// TO get yaks since 2 weeks
        Date d = new Date();

        // 1209600000 ms is 14 × 86,400,000 ms, the length of fourteen days.
        Date dateBefore = new Date(d.getTime() - 1209600000L);  //  one weeks = 604800000L * 2
        query.whereGreaterThan("createdAt", dateBefore);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                // On error only a log line is written, and the list keeps its previous contents.
                if (e == null) {
                    Log.d("score", "Updating Objects");
                    ArrayList<ParseObject> objectsList = new ArrayList<ParseObject>();
                    objectsList.addAll(parseObjects);

                    updatedData(objectsList);

                } else {
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });

    }
    public void getPostsHot()
    {
        ParseGeoPoint geoPoint = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
        ParseQuery<ParseObject> query = ParseQuery.getQuery("yak");
        query.whereWithinKilometers("location", geoPoint, 10.0);
        // Same radius and 14-day cutoff as getPosts; only the order differs, with the highest
        // "netlikes" first.
        query.addDescendingOrder("netlikes");

        // TO get yaks since 2 weeks
        Date d = new Date();

        Date dateBefore = new Date(d.getTime() - 1209600000L);  //  one weeks = 604800000L * 2
        query.whereGreaterThan("createdAt", dateBefore);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    Log.d("score", "Updating Objects");
                    ArrayList<ParseObject> objectsList = new ArrayList<ParseObject>();
                    objectsList.addAll(parseObjects);

                    updatedData(objectsList);

                } else {
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Clears the adapter and appends each yak at the end so the query's order is kept; null leaves
     * it empty.
     */
    public void updatedData(List<ParseObject> itemsArrayList)
    {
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
        getMenuInflater().inflate(R.menu.menu_peek_yaks, menu);


        SharedPreferences preferences = getBaseContext().getSharedPreferences("MyPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // mySavedPeek works once: when it is set, it is cleared and the add button is hidden in
        // the menu being built now.
        if( preferences.getBoolean("mySavedPeek",false) )
        {
            editor.putBoolean("mySavedPeek", false );
            editor.commit() ;

            MenuItem item = menu.findItem(R.id.addYakButton);
            item.setVisible(false) ;

        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            // The home icon behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            // No return here: after addYak, control falls through to default and the superclass
            // result is returned.
            case R.id.addYakButton:
                addYak();

            default:

                break;
        }

        return super.onOptionsItemSelected(item);
    }
    private void getImages( ) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

    }


    /**
     * The canvas is as tall as c. It is as wide as both bitmaps when c is wider, and otherwise
     * twice s's width. All of c is scaled into the rectangle from (s.width/2, s.height/2) to
     * (c.width, c.height). For c 200×100 and s 100×50, the canvas is 300×100 and c fills
     * (50,25)-(200,100), a 150×75 area.
     */
    public Bitmap combineImages(Bitmap c, Bitmap s) {
        Bitmap cs = null;

        int width, height = 0;

        if (c.getWidth() > s.getWidth()) {
            width = c.getWidth() + s.getWidth();
            height = c.getHeight();
        } else {
            width = s.getWidth() + s.getWidth();
            height = c.getHeight();
        }

        cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // s at the top left of the new bitmap, then c over it
        Canvas comboImage = new Canvas(cs);
        comboImage.drawBitmap(s, 0f, 0f, null);

        Rect rect1 = new Rect();
        rect1.set(0,0,c.getWidth(),c.getHeight( ));
       Rect rect2 = new Rect();
        rect2.set(s.getWidth()/2,s.getHeight()/2,c.getWidth(),c.getHeight());

        comboImage.drawBitmap(c, rect1 , rect2, null);

        return cs;

    }
    /**
     * Resolves a content URI through the MediaStore DATA column of its first row. It falls back to
     * the URI's own path when the resolver returns no cursor or the column is absent, and closes
     * the cursor in both non-null branches.
     */
    public String getRealPathFromUri(Uri contentURI) {
        String result;
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            result = contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            if (idx == -1)
            {
                result = contentURI.getPath();
                cursor.close();

            }
            else
            {
                result = cursor.getString(idx);
                cursor.close();
            }

        }
        return result;
    }



    /**
     * Copies the stream into a byte array 1024 bytes at a time until read returns -1; the stream
     * is left open for the caller to close.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Saves an image yak with type 1, empty text, empty likes and dislikes, the current user and
     * location. It then credits that user with PostYakPoints points.
     */
    public void addImageYak(ParseFile file){

        ArrayList<String> like = new ArrayList<String>();

        ParseObject object = ParseObject.create("yak");

        object.put("yakText", "");
        object.put("yakImage", file);
        object.put("type",1);
        object.put("likes",like);
        object.put("dislikes",like);
        object.put("userId", DataManager.getInstance(this).getUserObject());

        ParseGeoPoint point = new ParseGeoPoint(location.getLatitude(), location.getLongitude());


        object.put("location",point);



        // The save runs in the background; this method continues without waiting for it, and the
        // lists reload ("yakUpdated") once the yak is saved, so that they show it.
        object.saveInBackground(reloadWhenSaved);
        // fetch() blocks until the user object is refreshed, so the points below start from the
        // stored value. If it fails, the stack trace is printed and the local value is used.
        try {
            DataManager.getInstance(this).getUserObject().fetch();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int userscore = DataManager.getInstance(this).getUserObject().getInt("points"); ;
        // PostYakPoints must hold integer text, or parseInt throws; with 40 points and a resource
        // of "5", the user is saved with 45.
        DataManager.getInstance(this).getUserObject().put("points",userscore+Integer.parseInt(getString(R.string.PostYakPoints)));
        DataManager.getInstance(this).getUserObject().saveInBackground();


    }
    /**
     * Same steps as addImageYak, but with type 0, file stored as yakImage and file2 as yakVideo.
     */
    public void addVideoYak(ParseFile file,ParseFile file2){



        ArrayList<String> like = new ArrayList<String>();

        ParseObject object = ParseObject.create("yak");

        object.put("yakText", "");
        object.put("yakImage", file);
        object.put("yakVideo", file2);
        object.put("type",0);
        object.put("likes",like);
        object.put("dislikes",like);
        object.put("userId", DataManager.getInstance(this).getUserObject());

        ParseGeoPoint point = new ParseGeoPoint(location.getLatitude(), location.getLongitude());


        object.put("location",point);



        object.saveInBackground(reloadWhenSaved);

        try {
            DataManager.getInstance(this).getUserObject().fetch();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int userscore = DataManager.getInstance(this).getUserObject().getInt("points"); ;
        DataManager.getInstance(this).getUserObject().put("points",userscore+Integer.parseInt(getString(R.string.PostYakPoints)));
        DataManager.getInstance(this).getUserObject().saveInBackground();


    }


    /**
     * Broadcasts in every case, even when e reports a failed save, so the list reloads either way.
     */
    private final SaveCallback reloadWhenSaved = new SaveCallback() {
        @Override
        public void done(ParseException e) {
            sendMessage();
        }
    };

    /**
     * Sends "yakUpdated" locally. This activity's own receiver reloads the list, and because the
     * message extra is not "PostYak", no posting flow starts.
     */
    private void sendMessage() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("yakUpdated");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);




    }

}
