/*
 * Posts a reply to one existing yak and notifies the people involved, using Parse for storage and
 * push and Mixpanel for tracking. onCreate loads the yak named by the intent and opens the
 * keyboard. Tapping post checks network, user, location and a send flag, then saves the comment,
 * bumps the reply count and awards points to both users. It also stores notification rows and
 * sends pushes to the yak owner and earlier commenters who were not notified before. The yak's
 * notifiedUserIds array, shared across all replies, is what prevents repeat notifications.
 */
package com.syvavik.yak;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply screen; all posting work happens in onOptionsItemSelected, with onCreate only preparing
 * the yak and keyboard.
 */
public class PostComment extends FragmentActivity {
    /**
     * User id strings of earlier commenters, passed in by the caller; pruned and de-duplicated
     * while posting.
     */
    ArrayList comments;
    /**
     * Installation queries for commenters who get a push, OR-ed together into one push at the end
     * of posting.
     */
    ArrayList pushQueries;
    /**
     * The yak row being replied to; stays null when the id is missing or the lookup fails, which
     * makes both onCreate and post go back.
     */
    ParseObject object;
    /**
     * Set true just before the first post; no shown code sets it back to false, so later taps on
     * post skip the posting branch.
     */
    boolean isSending;
    /**
     * Copied unchanged onto the new comment; both default to 0 when the intent lacks them.
     */
    Integer mTag,nTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_comment);
        isSending = false;
        pushQueries = new ArrayList();
        getActionBar().setHomeButtonEnabled(true);

        ActionBar ab = getActionBar();
        ab.setTitle(Html.fromHtml("<font color='" + getString(R.string.tabTitleColor) + "'>" + getString(R.string.title_activity_post_comment) + "</font>"));
        getActionBar().setIcon(R.drawable.previous);

        Intent intent = getIntent();
        // With no id nothing is loaded, object stays null, and a later post tap just goes back.
        String objectId = intent.getStringExtra("object");
        mTag=intent.getIntExtra("mTag",0);
        nTag=intent.getIntExtra("nTag",0);

        if (objectId != null) {
            comments = (ArrayList)intent.getSerializableExtra("comments");
            ParseQuery<ParseObject> query = ParseQuery.getQuery("yak");

            try {
               // ParseQuery.get runs on the calling thread; a failure is only printed, leaving
               // object null for the check below.
               object = query.get(objectId);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Leaves the screen at once when the yak could not be loaded.
            if(object == null){
                onBackPressed();
            }else {

                EditText textMessage = (EditText) findViewById(R.id.editText);
                textMessage.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the keyboard open so the user can type straight away after focus lands on
                // the field.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                imm.showSoftInput(textMessage, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_post_comment, menu);
        return true;
    }

    /**
     * Needs an active network that is both connected and available; no active network counts as
     * offline.
     */
    private boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return  activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
    }

    /**
     * Either GPS or network location being enabled passes; no location is actually read here.
     */
    private boolean isGPSAvailable(){
        LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        return (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            EditText textMessage = (EditText) findViewById(R.id.editText);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard tied to the edit field's window before going back.
            imm.hideSoftInputFromWindow(textMessage.getWindowToken(), 0);
            onBackPressed();
            return true;
        } else if (id == R.id.post) {
            EditText textMessage = (EditText) findViewById(R.id.editText);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textMessage.getWindowToken(), 0);

            // Checks run in order: network, signed-in user, location, send flag, loaded yak; the
            // first failure returns without posting.
            if(!isNetworkAvailable()){
                Toast toast = Toast.makeText(this, getText(R.string.errorInternet), Toast.LENGTH_SHORT);
                toast.show();
                return true;
            }else  if(DataManager.getInstance(this).getUserObject() == null){

                Toast toast = Toast.makeText(this, getText(R.string.errorInternet), Toast.LENGTH_SHORT);
                toast.show();
                return true;
            }else{

                if(!isGPSAvailable()){

                    Toast toast = Toast.makeText(this, getText(R.string.errorGPS), Toast.LENGTH_SHORT);
                    toast.show();
                    return true;

                }else if (!isSending) {

                   if(object == null){
                       onBackPressed();
                       return true;
                   }

                    try {
                        JSONObject props = new JSONObject();
                        // Tracking failures are only logged; posting continues either way.
                        props.put("userId", DataManager.getInstance(this).getUserObject().getObjectId());
                        MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, getString(R.string.MixPanelToken));
                        mixpanel.track("comment", props);
                    } catch (JSONException e) {
                        Log.e("MYAPP", "Unable to add properties to JSONObject", e);
                    }

                    isSending = true;
                    try {
                        // Refreshes the yak so the reply count and notifiedUserIds reflect the
                        // server; a failure is printed and the cached values are used.
                        object.refresh();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    EditText editText = (EditText) findViewById(R.id.editText);
                    String yakText = editText.getText().toString();
                    Log.d("yakText", yakText);
                    ArrayList peeps = new ArrayList();
                    ParseObject comment = ParseObject.create("comment");
                    comment.put("commentText", yakText);
                    comment.put("likes", peeps);
                    comment.put("dislikes", peeps);
                    comment.put("mTag",mTag);
                    comment.put("nTag",nTag);
                    comment.put("userId", DataManager.getInstance(this).getUserObject());
                    comment.put("yakId", object);
                    comment.saveInBackground();
                    // Reply count comes from the refreshed yak, so 4 replies becomes 5.
                    int rep = object.getInt("replies");
                    object.put("replies", rep + 1);
                    object.saveInBackground();

                    //score
                    final ParseObject yakOwner = (ParseObject) object.get("userId");
                    // Point amounts are string resources parsed as ints; a non-numeric value
                    // throws NumberFormatException here.
                    final int commentedPoints = Integer.parseInt(getString(R.string.CommentedPoints));
                    final int commentingPoints = Integer.parseInt(getString(R.string.CommentingPoints));

                    // Both users are fetched in the background, and their points change only once
                    // the fetch has brought the current value.
                    yakOwner.fetchInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject fetched, ParseException e) {
                    if (e == null) {
                        // Runs in the callback, after the fetch, so the increment applies to the
                        // owner's latest points.
                        int ownerScore = yakOwner.getInt("points");
                        yakOwner.put("points", ownerScore + commentedPoints);
                        yakOwner.saveInBackground();
                    } else {
                        e.printStackTrace();
                    }
                        }
                    });

                    //fetch current user and get score and update
                    final ParseObject user = DataManager.getInstance(this).getUserObject();
                    user.fetchInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject fetched, ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                        return;
                    }
                    // Same pattern for the poster: add commentingPoints only after the fetch
                    // succeeds.
                    int userscore = user.getInt("points");
                    user.put("points", userscore + commentingPoints);
                    user.saveInBackground();
                        }
                    });
                    //send notification to owner of yak if not notified before

                    ArrayList notified;

                    // notified is a separate copy, taken before this post adds any ids to the
                    // yak's array.
                    List temp = object.getList("notifiedUserIds");
                    if(temp != null){
                        notified = new ArrayList(object.getList("notifiedUserIds"));
                    }else{
                        notified = new ArrayList();
                    }

                    // Skips the owner notification when the owner is the one replying.
                    if(yakOwner.getObjectId().compareTo(DataManager.getInstance(this).getUserObject().getObjectId()) != 0) {

                        if (!notified.contains(yakOwner.getObjectId())) {

                            // Recording the owner here stops future replies from notifying them
                            // again.
                            object.add("notifiedUserIds", yakOwner.getObjectId());
                            ParseQuery pushQuery2 = ParseInstallation.getQuery();
                            pushQuery2.whereEqualTo("userId", yakOwner.getObjectId());
                            ParsePush push2 = new ParsePush();
                            push2.setQuery(pushQuery2); // Set our Installation query
                            push2.setMessage(getString(R.string.pushComment));
                            push2.sendInBackground();

                            String text = object.getString("yakText");
                            // Texts longer than 10 characters become their first 7 plus "...", so
                            // a 12-character text ends up 10 long; exactly 10 stays whole.
                            if(text.length()> 10){
                                text = object.getString("yakText").substring(0,7);
                                text = text + "...";
                            }

                            String commentText = comment.getString("commentText");
                            if(commentText.length()> 10){
                                commentText = comment.getString("commentText").substring(0,7);
                                commentText = commentText + "...";
                            }

                            // Notification type 3 marks a reply to the recipient's own yak; type 4
                            // below marks a reply on a yak they commented on.
                            ParseObject notice = ParseObject.create("notifications");
                            notice.put("userId",yakOwner);
                            notice.put("commentText",commentText);
                            notice.put("commentId",comment);
                            notice.put("text",text);
                            notice.put("yakId",object);
                            notice.put("type",3);
                            notice.saveInBackground();
                        }

                    }

                    // Broadcasts the update and closes the screen; finish does not return from
                    // this method, so the commenter notifications below still run.
                    sendMessage();
                    finish();

                    //other commenters - drop the current user and the yak owner
                    for (int i = 0; i < comments.size(); i++) {
                        ParseObject user1 = (ParseObject) object.get("userId");
                        String s = (String) comments.get(i);
                        if (s.equals(DataManager.getInstance(this).getUserObject().getObjectId())) {
                            comments.remove(i--);
                        } else if (s.compareTo(user1.getObjectId()) == 0) {
                            comments.remove(i--);
                        }
                    }

                    // remove duplicate user ids
                    HashSet<String> hashSet = new HashSet<String>();
                    hashSet.addAll(comments);
                    comments.clear();
                    comments.addAll(hashSet);

                    for (int i = 0; i < comments.size(); i++) {

                        ParseQuery pushQuery = ParseInstallation.getQuery();
                        pushQuery.whereEqualTo("userId", comments.get(i));

                        // Read from the yak each pass, so ids added on earlier passes are visible
                        // when checking this one.
                        List list = object.getList("notifiedUserIds");

                        if (list != null) {

                            if (!list.contains(comments.get(i))) {

                                // The current user was already removed above, so this repeats that
                                // filter.
                                if (!comments.get(i).equals(DataManager.getInstance(this).getUserObject().getObjectId())) {
                                    pushQueries.add(pushQuery);
                                    object.add("notifiedUserIds", comments.get(i));
                                    //store a notification for this commenter

                                    ParseObject commenter = ParseObject.createWithoutData("user", (String) comments.get(i));
                                    String text = object.getString("yakText");
                                    if(text.length()> 10){
                                        text = object.getString("yakText").substring(0,7);
                                        text = text + "...";
                                    }

                                    String commentText = comment.getString("commentText");
                                    if(commentText.length()> 10){
                                        commentText = comment.getString("commentText").substring(0,7);
                                        commentText = commentText + "...";
                                    }

                                    ParseObject notice = ParseObject.create("notifications");
                                    notice.put("userId",commenter);
                                    notice.put("commentText",commentText);
                                    notice.put("commentId",comment);
                                    notice.put("text",text);
                                    notice.put("yakId",object);
                                    notice.put("type", 4);
                                    notice.saveInBackground();
                                }
                            }
                        } else {
                            // The yak has no notifiedUserIds yet, so every remaining commenter is
                            // notified.
                            if (!comments.get(i).equals(DataManager.getInstance(this).getUserObject().getObjectId())) {
                                pushQueries.add(pushQuery);
                                object.add("notifiedUserIds", comments.get(i));

                                //store a notification for this commenter

                                ParseObject commenter = ParseObject.createWithoutData("user", (String) comments.get(i));
                                String text = object.getString("yakText");
                                if(text.length()> 10){
                                    text = object.getString("yakText").substring(0,7);
                                    text = text + "...";
                                }

                                String commentText = comment.getString("commentText");

                                if(commentText.length()> 10){
                                    commentText = comment.getString("commentText").substring(0,7);
                                    commentText = commentText + "...";
                                }

                                ParseObject notice = ParseObject.create("notifications");
                                notice.put("userId",commenter);
                                notice.put("commentText",commentText);
                                notice.put("commentId",comment);
                                notice.put("text",text);
                                notice.put("yakId",object);
                                notice.put("type",4);
                                notice.saveInBackground();

                            }
                        }
                    }

                    // Saves the notifiedUserIds additions made in this pass so later replies skip
                    // these users.
                    object.saveInBackground();
                    if (pushQueries.size() > 0) {
                        // ParseQuery.or merges the per-commenter queries, so one push reaches
                        // every matching installation.
                        ParseQuery query = ParseQuery.or(pushQueries);
                        ParsePush push = new ParsePush();
                        push.setQuery(query); // Set our Installation query
                        push.setMessage(getString(R.string.someone_else_replied_to_the_telegram));
                        push.sendInBackground();
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a local "commentUpdated" broadcast with a fixed message extra so receivers in this app
     * can refresh.
     */
    private void sendMessage() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("commentUpdated");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
