/*
 * Drives direct messages between two users through the screens, checking the backend after each
 * step. conversationBothWays is first refused by the DM button until the viewer has commented,
 * then opens a conversation and sends a message. It switches DataManager's user to answer from the
 * other side, then sends a "messageReceived" broadcast to reload the first screen.
 * dmBoxListsTheYaksConversations follows the unseen mark from a yak's comments to the list of that
 * yak's conversations, and reloads that list with "dmUpdate".
 */
package com.syvavik.yak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DirectMessagesTest extends AppTestBase {

    private static void send(MessagesActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.commentText)).setText(text);
        activity.findViewById(R.id.send_button).performClick();
    }

    /**
     * Draws the row afresh with no view to reuse, so the text is the adapter's current data.
     */
    private static String rowText(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.rowTextView)).getText().toString();
    }

    @Test
    public void conversationBothWays() throws Exception {
        final ParseObject me = user(), other = otherUser();
        ParseObject yak = yak(otherUser(), "let us talk", lat, lon);
        YakScreenTest.comment(other, yak, "DM me");
        CommentsActivity comments = YakScreenTest.open(yak, 1);
        YakScreenTest.row(comments, 0).findViewById(R.id.dmButton).performClick();
        // Before the viewer has commented on the yak, the DM button shows this toast.
        assertEquals(app.getString(R.string.Pleasepostcomment), ShadowToast.getTextOfLatestToast());

        YakScreenTest.comment(me, yak, "sure");
        // The comment was saved outside the screen, so the comments are reloaded by hand.
        comments.getComments();
        final ListView list = list(comments, R.id.listView1);
        waitFor("my comment", () -> list.getAdapter().getCount() == 2);
        // Drains the started activities so the next call returns the one this tap starts.
        nextStartedActivity();
        YakScreenTest.row(comments, 0).findViewById(R.id.dmButton).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), intent.getComponent().getClassName());
        // Row 0 is the other user's comment, so the conversation is with them.
        assertEquals(other.getObjectId(), intent.getStringExtra("secondUserId"));

        ActivityController<MessagesActivity> mine = Robolectric.buildActivity(MessagesActivity.class, intent).setup();
        final MessagesActivity myScreen = mine.get();
        // The screen creates the record, and DataManager.dmId names the open conversation until
        // pause clears it below.
        waitFor("the new conversation", () -> myScreen.dm.getObjectId() != null && myScreen.dm.getObjectId().equals(DataManager.getInstance(app).dmId));
        // The empty send adds nothing: after both sends the list holds exactly one message.
        send(myScreen, "");
        send(myScreen, "hello there");
        final ListView myList = list(myScreen, R.id.listView);
        waitFor("my message", () -> myList.getAdapter().getCount() == 1);
        // The icon is the drawable named from the viewer's tag, so tag 7 gives comment_icon_7; an
        // intent without the tag falls back to 0.
        int myMTag = intent.getIntExtra("myMTag", 0);
        assertEquals(app.getResources().getIdentifier("comment_icon_" + myMTag, "drawable", app.getPackageName()),
                YakScreenTest.icon(myList.getAdapter().getView(0, null, myList), R.id.iconImage));
        ParseObject dm = PostAndVoteTest.fetched(myScreen.dm);
        assertEquals(me.getObjectId(), dm.getParseObject("userInitiatedId").getObjectId());
        assertEquals(other.getObjectId(), dm.getParseObject("userTargetId").getObjectId());
        // The starter has approved and seen the conversation, the target neither yet; the target's
        // tag comes from secondUserMTag.
        assertTrue(dm.getBoolean("userInitiatedApproval") && !dm.getBoolean("userTargetApproval"));
        assertTrue(dm.getBoolean("userInitiatedSeen") && !dm.getBoolean("userTargetSeen"));
        assertEquals(intent.getIntExtra("secondUserMTag", -1), dm.getInt("userTargetMTag"));
        mine.pause();
        assertNull(DataManager.getInstance(app).dmId);

        // the other user opens the same conversation and answers
        DataManager.getInstance(app).setUserObject(other);
        // The other side's intent swaps the tags: their own tag is the record's userTargetMTag,
        // and the viewer's is userInitiatedMTag.
        Intent theirs = new Intent().putExtra("yakId", yak.getObjectId()).putExtra("secondUserId", me.getObjectId())
                .putExtra("myMTag", dm.getInt("userTargetMTag")).putExtra("secondUserMTag", dm.getInt("userInitiatedMTag"));
        final MessagesActivity theirScreen = Robolectric.buildActivity(MessagesActivity.class, theirs).setup().get();
        final ListView theirList = list(theirScreen, R.id.listView);
        waitFor("my message on their screen", () -> theirList.getAdapter().getCount() == 1);
        // Opening from the other side reuses the existing record rather than creating a second
        // one.
        assertEquals(dm.getObjectId(), theirScreen.dm.getObjectId());
        assertEquals("hello there", rowText(theirList, 0));
        send(theirScreen, "hi, what's up?");
        waitFor("their answer", () -> theirList.getAdapter().getCount() == 2);
        dm = PostAndVoteTest.fetched(dm);
        // Each send marks the sender's side seen and the other side unseen.
        assertTrue(dm.getBoolean("userTargetSeen") && !dm.getBoolean("userInitiatedSeen"));

        // a push for this conversation reloads the first screen
        DataManager.getInstance(app).setUserObject(me);
        // Back to the first user, whose screen is resumed before the broadcast for this
        // conversation arrives.
        mine.resume();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("messageReceived").putExtra("dmId", dm.getObjectId()));
        waitFor("their answer on my screen", () -> myList.getAdapter().getCount() == 2);
        assertEquals("hi, what's up?", rowText(myList, 1));
    }

    @Test
    public void dmBoxListsTheYaksConversations() throws Exception {
        final ParseObject me = user(), other = otherUser();
        ParseObject yak = yak(otherUser(), "conversations", lat, lon);
        // A conversation the viewer started and approved but has not seen, with tag 7 for the
        // target and 2 for the starter. The second record, on another yak, must stay out of the
        // list.
        ParseObject dm = CommentMenuTest.dm(yak, me, other, "userInitiatedApproval", true, "userInitiatedSeen", false,
                "userTargetMTag", 7, "userTargetNTag", 3, "userInitiatedMTag", 2, "userInitiatedNTag", 5);
        CommentMenuTest.dm(yak(me, "another yak", lat, lon), me, other);
        CommentsActivity comments = YakScreenTest.open(yak, 0);
        waitFor("the unseen mark", () -> comments.findViewById(R.id.noti).getVisibility() == View.VISIBLE);
        nextStartedActivity();
        ((View) comments.findViewById(R.id.noti).getParent()).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(DMListForYakActivity.class.getName(), intent.getComponent().getClassName());

        DMListForYakActivity activity = Robolectric.buildActivity(DMListForYakActivity.class, intent).setup().get();
        final ListView list = list(activity, R.id.listView);
        waitFor("the conversation", () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // The row shows the other side: target tag 7 gives comment_icon_7, and the tick shows the
        // viewer's approval.
        assertEquals(R.drawable.comment_icon_7, YakScreenTest.icon(row, R.id.iconImage));
        assertEquals(Color.BLACK, ((GradientDrawable) row.findViewById(R.id.circle).getBackground()).getColor().getDefaultColor());
        assertEquals(R.drawable.tick, YakScreenTest.icon(row, R.id.statusImage));
        assertEquals(View.VISIBLE, row.findViewById(R.id.notificationImage).getVisibility());
        row.performClick();
        Intent open = nextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(other.getObjectId(), open.getStringExtra("secondUserId"));
        // The viewer's own tag is the starter's 2, and the other's is 7.
        assertEquals(2, open.getIntExtra("myMTag", 0));
        assertEquals(7, open.getIntExtra("secondUserMTag", 0));
        assertEquals("conversations", open.getStringExtra("yakText"));

        // a message sent elsewhere ("dmUpdate") reloads the list
        dm.put("userInitiatedSeen", true);
        // Saved behind the screen's back, so only the broadcast can bring the change in.
        dm.save();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("dmUpdate"));
        waitFor("the reloaded list", () -> ((ParseObject) list.getAdapter().getItem(0)).getBoolean("userInitiatedSeen"));
    }
}
