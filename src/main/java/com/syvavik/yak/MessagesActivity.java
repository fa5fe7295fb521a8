/*
 * In onCreate, a blocking query finds the dm for this yak between the two users in either
 * direction, or builds an unsaved one with the viewer as initiator, and the side prefixes follow
 * from it. Each onResume marks the viewer's side seen and saves the dm, which gives a new dm its
 * objectId. Only after that save are messages loaded and the dm's id published to DataManager,
 * until onPause. While the screen is resumed, a "messageReceived" broadcast reloads the list, and
 * sendMessage saves the dm and the new message together before reloading.
 */
package com.syvavik.yak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The conversation between the user and "secondUserId" about one yak: its "directMessages"
 * object, found or created, and that object's "messages", oldest first.
 */
public class MessagesActivity extends FragmentActivity {
    /**
     * Unsaved, with a null objectId, until the first save in onResume; getMessages does nothing
     * before that.
     */
    ParseObject dm;
    ParseObject user;
    // prefixes of this user's and the other user's fields on the dm
    String me, other;
    /**
     * Taken from the intent with 0 as the default, which drawTag shows as the last colour and
     * icon.
     */
    int myMTag, myNTag, secondUserMTag, secondUserNTag;
    private ArrayAdapter<ParseObject> listAdapter;
    private EditText messageText;

    /**
     * Registered only between onResume and onPause.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.previous);
        Intent intent = getIntent();
        getActionBar().setTitle(Html.fromHtml("<font color='" + getString(R.string.tabTitleColor) + "'>" + getString(R.string.privateMessages) + "</font>"));
        setContentView(R.layout.activity_messages);
        myMTag = intent.getIntExtra("myMTag", 0);
        myNTag = intent.getIntExtra("myNTag", 0);
        secondUserMTag = intent.getIntExtra("secondUserMTag", 0);
        secondUserNTag = intent.getIntExtra("secondUserNTag", 0);
        user = DataManager.getInstance(this).getUserObject();
        // Pointers holding only ids, which is enough for query matching and for storing in a new
        // dm.
        ParseObject yak = ParseObject.createWithoutData("yak", intent.getStringExtra("yakId"));
        ParseObject secondUser = ParseObject.createWithoutData("user", intent.getStringExtra("secondUserId"));

        ParseQuery<ParseObject> mine = ParseQuery.getQuery("directMessages");
        mine.whereEqualTo("userInitiatedId", user);
        mine.whereEqualTo("userTargetId", secondUser);
        ParseQuery<ParseObject> theirs = ParseQuery.getQuery("directMessages");
        theirs.whereEqualTo("userInitiatedId", secondUser);
        theirs.whereEqualTo("userTargetId", user);
        // Covers both directions of the conversation; the yakId condition then narrows the
        // combined query.
        ParseQuery<ParseObject> query = ParseQuery.or(Arrays.asList(mine, theirs));
        query.whereEqualTo("yakId", yak);
        try {
            // Runs on the main thread and waits for the server; getFirst throws ParseException
            // when nothing matches, which lands in the catch.
            dm = query.getFirst();
        } catch (ParseException e) {
            // none yet: the user starts the conversation
            dm = ParseObject.create("directMessages");
            dm.put("yakId", yak);
            dm.put("userInitiatedId", user);
            dm.put("userTargetId", secondUser);
            dm.put("userInitiatedMTag", myMTag);
            dm.put("userInitiatedNTag", myNTag);
            dm.put("userTargetMTag", secondUserMTag);
            dm.put("userTargetNTag", secondUserNTag);
            // The initiator starts approved and having seen everything; the target has neither
            // approved nor seen.
            dm.put("userInitiatedApproval", true);
            dm.put("userTargetApproval", false);
            dm.put("userInitiatedBlocked", false);
            dm.put("userTargetBlocked", false);
            dm.put("userInitiatedSeen", true);
            dm.put("userTargetSeen", false);
        }
        // Holds for a found dm or a new one; a new dm always names the viewer as initiator, so me
        // is userInitiated.
        boolean initiated = dm.getParseObject("userInitiatedId").getObjectId().equals(user.getObjectId());
        me = initiated ? "userInitiated" : "userTarget";
        other = initiated ? "userTarget" : "userInitiated";

        listAdapter = new ArrayAdapter<ParseObject>(this, R.layout.dm_adapter, new ArrayList<ParseObject>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflated fresh each time, with the dm_adapter layout so that drawTag finds its
                // circle and icon.
                View rowView = LayoutInflater.from(getContext()).inflate(R.layout.dm_adapter, parent, false);
                ParseObject message = getItem(position);
                // The sender's id decides which tag pair, the viewer's or the other user's, draws
                // the row.
                boolean isMine = message.getParseObject("userSentId").getObjectId().equals(user.getObjectId());
                DMListAdapter.drawTag(rowView, isMine ? myMTag : secondUserMTag, isMine ? myNTag : secondUserNTag);
                ((TextView) rowView.findViewById(R.id.rowTextView)).setText(message.getString("messageText"));
                return rowView;
            }
        };
        ((ListView) findViewById(R.id.listView)).setAdapter(listAdapter);
        messageText = (EditText) findViewById(R.id.commentText);
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a text of only spaces sends nothing.
                sendMessage(messageText.getText().toString().trim());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the save, but broadcasts that arrive before the dm has an id make
        // getMessages return at once.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("messageReceived"));
        dm.put(me + "Seen", true);
        dm.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Set after the save, once a new dm has been given its id; onPause clears it.
                DataManager.getInstance(MessagesActivity.this).dmId = dm.getObjectId();
                // Messages load here rather than in onCreate, since a new dm has no id to query by
                // before this save.
                getMessages();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so that the id is set only while this conversation is on screen.
        DataManager.getInstance(this).dmId = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    public void getMessages() {
        if (dm.getObjectId() == null) {
            return;
        }
        ParseQuery<ParseObject> query = ParseQuery.getQuery("messages");
        query.whereEqualTo("dmId", dm);
        query.addAscendingOrder("createdAt");
        // At most 1000 messages, oldest first: with 1200 stored, the newest 200 are not shown.
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> messages, ParseException e) {
                if (e == null) {
                    // The list is replaced whole on each load, not merged.
                    listAdapter.clear();
                    listAdapter.addAll(messages);
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Saves a message from the user, marks it unseen for the other user and tells the DM lists.
     * An empty text sends nothing.
     */
    public void sendMessage(String text) {
        if (text.length() == 0) {
            return;
        }
        // The field is cleared before the save starts, so the text leaves the box at once.
        messageText.setText("");
        ParseObject message = ParseObject.create("messages");
        message.put("dmId", dm);
        message.put("userSentId", user);
        message.put("messageText", text);
        // Saved in the same call as the message, so the other side's unseen flag goes out with it.
        dm.put(other + "Seen", false);
        ParseObject.saveAllInBackground(Arrays.asList(dm, message), new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The list reloads from the server after the save, so the new message appears in
                // its createdAt place.
                getMessages();
                LocalBroadcastManager.getInstance(MessagesActivity.this).sendBroadcast(new Intent("dmUpdate"));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
