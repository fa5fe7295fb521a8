/*
 * Robolectric tests for the yak screen (CommentsActivity) and the comment screen it opens. Each
 * test saves yaks and comments through Parse, opens the screen with `open`, clicks its views or
 * menu items, and then checks both the views and the stored objects. Server-side effects such as
 * tags, points and notifications arrive later, so the tests poll for them with `waitFor` or run
 * `settle` before they read them. The `row`, `icon`, `reloaded` and `confirm` helpers share the
 * steps the tests repeat.
 */
package com.syvavik.yak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs under Robolectric's native graphics mode; the image test reads the decoded bitmap's width
 * and height.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YakScreenTest extends AppTestBase {

    /**
     * Saves a comment with empty like and dislike lists and both tags at 0, so a tag that later
     * turns non-zero shows the server has tagged it.
     */
    static ParseObject comment(ParseObject user, ParseObject yak, String text) throws Exception {
        ParseObject comment = ParseObject.create("comment");
        comment.put("commentText", text);
        comment.put("likes", new ArrayList<String>());
        comment.put("dislikes", new ArrayList<String>());
        comment.put("mTag", 0);
        comment.put("nTag", 0);
        comment.put("userId", user);
        comment.put("yakId", yak);
        comment.save();
        return comment;
    }

    /** The yak screen, once its comments are on the list. */
    static CommentsActivity open(ParseObject yak, int comments) throws Exception {
        final CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class,
                new Intent().putExtra("objectId", yak.getObjectId())).setup().get();
        final ListView list = list(activity, R.id.listView1);
        // Waits both for `comments` to be non-null and for the adapter count to match, so a call
        // with 0 still waits for the load rather than returning on an empty list that has not
        // loaded yet.
        waitFor("the comments", () -> activity.comments != null && list.getAdapter().getCount() == comments);
        return activity;
    }

    static View row(CommentsActivity activity, int position) {
        ListView list = list(activity, R.id.listView1);
        // Passing a null convertView builds a fresh row from the adapter's current item, so a
        // reloaded list is read as it is now and not from a recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    static int icon(View row, int id) {
        // Gives the resource id the drawable was created from, so a test can compare icons by id
        // rather than by pixels.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsATextYakWithTaggedCommentsThePostersMarked() throws Exception {
        ParseObject poster = otherUser(), commenter = otherUser();
        ParseObject yak = yak(poster, "what a view from the bridge", lat, lon);
        comment(commenter, yak, "indeed");
        comment(poster, yak, "thanks");
        CommentsActivity activity = open(yak, 2);
        assertEquals("what a view from the bridge", ((TextView) activity.findViewById(R.id.yakText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.yakImage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.videoView).getVisibility());
        assertEquals("0 min", ((TextView) activity.findViewById(R.id.time)).getText().toString());
        assertEquals("2 replies", ((TextView) activity.findViewById(R.id.replies)).getText().toString());
        // The map text comes from `GoogleMap.moveCamera`, which writes "Map lat, lon zoom z" only
        // once a target is set; this line checks that the screen moved the map's camera.
        assertTrue(screenTexts(activity).toString(), screenTexts(activity).stream().anyMatch(t -> t.startsWith("Map ")));

        final ParseObject tagged = ParseQuery.getQuery("comment").whereEqualTo("userId", commenter).getFirst();
        // Tags are set after the comment is saved, so the test polls until both `mTag` and `nTag`
        // on the commenter's comment are non-zero.
        waitFor("the tags", () -> {
            tagged.fetch();
            return tagged.getInt("mTag") != 0 && tagged.getInt("nTag") != 0;
        });
        // The commenter's comment is expected at row 0 and the poster's at row 1, the order in
        // which they were saved.
        View commenterRow = row(activity, 0), posterRow = row(activity, 1);
        assertEquals("indeed", ((TextView) commenterRow.findViewById(R.id.rowTextView1)).getText().toString());
        int mTag = ((ParseObject) list(activity, R.id.listView1).getAdapter().getItem(0)).getInt("mTag");
        // The icon name caps the tag at 20: an `mTag` of 5 gives comment_icon_5, while 27 gives
        // comment_icon_20.
        assertEquals(activity.getResources().getIdentifier("comment_icon_" + Math.min(mTag, 20), "drawable", activity.getPackageName()),
                icon(commenterRow, R.id.iconImage));
        // A comment by the yak's own poster gets the `op` icon and the theme colour instead of a
        // tag icon.
        assertEquals(R.drawable.op, icon(posterRow, R.id.iconImage));
        assertEquals(activity.getResources().getColor(R.color.appThemeColor),
                ((TextView) posterRow.findViewById(R.id.rowTextView1)).getCurrentTextColor());
    }

    @Test
    public void votesFromTheYakScreenOnce() throws Exception {
        ParseObject poster = otherUser();
        final ParseObject yak = yak(poster, "vote here", lat, lon);
        CommentsActivity activity = open(yak, 0);
        activity.findViewById(R.id.upButton).performClick();
        // The score changes on the click, before `settle`, so the screen updates without waiting
        // for the save.
        assertEquals("1", ((TextView) activity.findViewById(R.id.scoreTextView)).getText().toString());
        settle();
        assertEquals(1, PostAndVoteTest.fetched(yak).getInt("netlikes"));
        assertEquals(101, PostAndVoteTest.fetched(poster).getInt("points"));
        // Reopening the screen must show the green up arrow, which proves the vote was stored. The
        // down click after it must leave `netlikes` at 1, so a second vote by the same user is
        // ignored.
        activity = open(yak, 0);
        assertEquals(R.drawable.upgreen, shadowOf(((ImageView) activity.findViewById(R.id.upButton)).getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.downButton).performClick();
        settle();
        assertEquals(1, PostAndVoteTest.fetched(yak).getInt("netlikes"));
    }

    @Test
    public void showsAnImageYakAndAVideoYak() throws Exception {
        ParseObject image = yak(user(), "", lat, lon);
        image.put("type", 1);
        image.put("yakImage", new ParseFile("photo.png", ListsTest.png(400, 800)));
        image.save();
        CommentsActivity activity = open(image, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.yakText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.videoView).getVisibility());
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.yakImage)).getDrawable();
        // The 400×800 image is shown at 200×400, half its size on each side.
        assertEquals(200, shown.getBitmap().getWidth());
        assertEquals(400, shown.getBitmap().getHeight());

        ParseObject video = yak(user(), "", lat, lon);
        video.put("type", 0);
        ParseFile clip = new ParseFile("clip.mp4", new byte[]{0, 0, 0, 24});
        video.put("yakVideo", clip);
        video.save();
        activity = open(video, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.yakText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.yakImage).getVisibility());
        // The video view plays the saved file's own URL.
        assertEquals(clip.getUrl(), shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoURIString());
    }

    @Test
    public void sendBoxPostsACommentThenReloadsWithTags() throws Exception {
        ParseObject poster = otherUser();
        final ParseObject yak = yak(poster, "ask me anything", lat, lon);
        final CommentsActivity activity = open(yak, 0);
        ((EditText) activity.findViewById(R.id.commentText)).setText("what is the time?");
        // Sending must clear the box and add the comment to the list; the stored comment carries
        // the current user as its author.
        activity.findViewById(R.id.send_button).performClick();
        final ListView list = list(activity, R.id.listView1);
        waitFor("the comment on the list", () -> list.getAdapter().getCount() == 1);
        assertEquals("", ((EditText) activity.findViewById(R.id.commentText)).getText().toString());
        final ParseObject comment = ParseQuery.getQuery("comment").whereEqualTo("yakId", yak).getFirst();
        assertEquals("what is the time?", comment.getString("commentText"));
        assertEquals(user().getObjectId(), comment.getParseObject("userId").getObjectId());
        // Polls until the comment gets a tag, then checks that the yak's `replies` count has risen
        // to 1.
        waitFor("its tag", () -> {
            comment.fetch();
            return comment.getInt("mTag") != 0;
        });
        yak.fetch();
        assertEquals(1, yak.getInt("replies"));
        List<ParseObject> notices = PostAndVoteTest.notificationsFor(poster);
        assertEquals(1, notices.size());
        assertEquals(3, notices.get(0).getInt("type"));
        // Notification text keeps the first 7 characters and adds "...": "what is the time?"
        // becomes "what is...". A type of 3 marks a notice sent to the yak's poster.
        assertEquals("what is...", notices.get(0).getString("commentText"));
        assertEquals(comment.getObjectId(), notices.get(0).getParseObject("commentId").getObjectId());
    }

    @Test
    public void aSendThatFailsLeavesTheBoxReadyToSendAgain() throws Exception {
        ParseObject yak = yak(otherUser(), "gone while you type", lat, lon);
        CommentsActivity activity = open(yak, 0);
        // Deleting the yak before sending makes the save fail. After that, `isSending` must be
        // false again and the typed text must still be in the box.
        yak.delete();
        ((EditText) activity.findViewById(R.id.commentText)).setText("still there?");
        activity.findViewById(R.id.send_button).performClick();
        settle();
        assertFalse(activity.isSending);
        assertEquals("still there?", ((EditText) activity.findViewById(R.id.commentText)).getText().toString());
    }

    @Test
    public void postCommentScreenCommentsAndTellsThePosterAndTheOthers() throws Exception {
        ParseObject poster = otherUser(), earlier = otherUser();
        final ParseObject yak = yak(poster, "lost cat near the station", lat, lon);
        comment(earlier, yak, "I saw it");
        CommentsActivity activity = open(yak, 1);
        // Takes any intent already queued, so the intent read after the wait is the one
        // `postComment` started.
        nextStartedActivity();
        activity.postComment();
        waitFor("the comment screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = nextStartedActivity();
        assertEquals(PostComment.class.getName(), intent.getComponent().getClassName());
        // The `comments` extra lists the ids of users who commented earlier; here it holds only
        // the earlier commenter, because the poster has not commented.
        assertEquals(Arrays.asList(earlier.getObjectId()), intent.getSerializableExtra("comments"));
        int mTag = intent.getIntExtra("mTag", 0);
        // The tag chosen for the new comment travels in the intent and must end up stored on the
        // comment.
        assertNotEquals(0, mTag);

        PostComment screen = Robolectric.buildActivity(PostComment.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.editText)).setText("it is black and white");
        // Posting from the menu must finish the screen. After `settle`, the poster gets a type 3
        // notice and the earlier commenter a type 4 notice, both with text cut as in the send-box
        // test.
        shadowOf(screen).clickMenuItem(R.id.post);
        assertTrue(screen.isFinishing());
        settle();
        assertEquals(1, PostAndVoteTest.notificationsFor(earlier).size());
        assertEquals(1, PostAndVoteTest.notificationsFor(poster).size());
        ParseObject comment = ParseQuery.getQuery("comment").whereEqualTo("userId", user()).getFirst();
        assertEquals("it is black and white", comment.getString("commentText"));
        assertEquals(mTag, comment.getInt("mTag"));
        assertEquals(3, PostAndVoteTest.notificationsFor(poster).get(0).getInt("type"));
        assertEquals(4, PostAndVoteTest.notificationsFor(earlier).get(0).getInt("type"));
        assertEquals("it is b...", PostAndVoteTest.notificationsFor(earlier).get(0).getString("commentText"));
        assertEquals(1, PostAndVoteTest.fetched(yak).getInt("replies"));
        assertEquals(101, PostAndVoteTest.fetched(poster).getInt("points"));
        final ParseObject user = user();
        // The commenter's points are checked in a poll, since they may be updated after the other
        // saves.
        waitFor("the commenter's points", () -> PostAndVoteTest.fetched(user).getInt("points") == 101);
    }

    @Test
    public void commentVotesScoreTheirAuthors() throws Exception {
        ParseObject liked = otherUser(), disliked = otherUser();
        ParseObject yak = yak(otherUser(), "vote on the replies", lat, lon);
        comment(liked, yak, "good one");
        comment(disliked, yak, "bad one");
        CommentsActivity activity = open(yak, 2);
        View goodRow = row(activity, 0);
        // The score shows "1" at once. `reloaded` then waits for the server copy, whose `likes`
        // list holds only the current user's id.
        goodRow.findViewById(R.id.upButton1).performClick();
        assertEquals("1", ((TextView) goodRow.findViewById(R.id.scoreTextView1)).getText().toString());
        assertEquals(Arrays.asList(user().getObjectId()), reloaded(activity, 0, "likes"));
        assertEquals(R.drawable.upgreen, icon(row(activity, 0), R.id.upButton1));
        row(activity, 1).findViewById(R.id.downButton1).performClick();
        assertEquals(Arrays.asList(user().getObjectId()), reloaded(activity, 1, "dislikes"));
        // The liked author's points must reach 101 and the disliked author's 99, and the test
        // polls until both do.
        waitFor("the authors' points", () -> PostAndVoteTest.fetched(liked).getInt("points") == 101
                && PostAndVoteTest.fetched(disliked).getInt("points") == 99);
    }

    /** The votes of the comment at that row once the list is reloaded from the server with one. */
    private static List<Object> reloaded(CommentsActivity activity, int position, String votes) throws Exception {
        // Keeps the adapter's current item so the wait can tell when the list has been replaced by
        // a newly loaded one.
        final ListView list = list(activity, R.id.listView1);
        final Object voted = list.getAdapter().getItem(position);
        // Waits until the item at this position is a different object from the one kept above and
        // its vote list has exactly one entry; a refresh that still shows the old list does not
        // end the wait.
        waitFor("the reloaded list", () -> list.getAdapter().getItem(position) != voted
                && ((ParseObject) list.getAdapter().getItem(position)).getList(votes).size() == 1);
        return ((ParseObject) list.getAdapter().getItem(position)).getList(votes);
    }

    @Test
    public void shareButtonAndTheTextsMap() throws Exception {
        ParseObject yak = yak(otherUser(), "sunset at the pier", lat, lon);
        CommentsActivity activity = open(yak, 0);
        nextStartedActivity();
        activity.findViewById(R.id.shareButton).performClick();
        // The share button must send an intent that carries the yak's text.
        CommentMenuTest.assertShares(nextStartedActivity(), "sunset at the pier");

        // Tapping the yak text opens `MapsActivity` with the yak's location. The map screen then
        // shows that location at zoom 15, formatted with US digits to match `GoogleMap`'s text.
        activity.findViewById(R.id.yakText).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(lat, ((Location) intent.getParcelableExtra("location")).getLatitude(), 1e-9);
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        assertTrue(screenTexts(map).contains(String.format(java.util.Locale.US, "Map %.5f, %.5f zoom 15", lat, lon)));
    }

    private static void confirm(CommentsActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        // Every menu action on this screen asks for confirmation first, so the test clicks the
        // positive button of the latest dialog and then runs `idle` so the action runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void flagsOnceEachAndTheFifthDeletesTheYak() throws Exception {
        ParseObject poster = otherUser();
        ParseObject yak = yak(poster, "flag me", lat, lon);
        CommentsActivity activity = open(yak, 0);
        // A yak by another user offers Report but not Delete.
        assertTrue(screenTexts(activity).contains("Report"));
        assertFalse(screenTexts(activity).contains("Delete"));
        confirm(activity, R.id.flag);
        assertEquals(activity.getString(R.string.yakreported), ShadowToast.getTextOfLatestToast());
        final ParseObject flagged = yak;
        // Waits for the report list to be saved before flagging again. Otherwise the second flag
        // could run before the first one is stored.
        waitFor("the report", () -> PostAndVoteTest.fetched(flagged).getList("report") != null);
        confirm(activity, R.id.flag);
        assertEquals(activity.getString(R.string.alreadyyakreported), ShadowToast.getTextOfLatestToast());
        // A second flag by the same user only shows the "already reported" toast, so the user's id
        // is in the report list exactly once.
        assertEquals(Arrays.asList(user().getObjectId()), PostAndVoteTest.fetched(yak).getList("report"));

        final ParseObject reported = yak(poster, "flagged four times", lat, lon);
        // Four earlier reports are stored, so the current user's flag is the fifth. That flag must
        // finish the screen and remove both the yak and its comment.
        reported.put("report", Arrays.asList("a", "b", "c", "d"));
        reported.save();
        comment(poster, reported, "a comment goes with it");
        activity = open(reported, 1);
        confirm(activity, R.id.flag);
        assertTrue(activity.isFinishing());
        assertEquals(0, ParseQuery.getQuery("yak").whereEqualTo("objectId", reported.getObjectId()).count());
        assertEquals(0, ParseQuery.getQuery("comment").whereEqualTo("yakId", reported).count());
    }

    @Test
    public void deletesOwnYakWithItsComments() throws Exception {
        ParseObject own = yak(user(), "delete me", lat, lon);
        comment(otherUser(), own, "too late");
        CommentsActivity activity = open(own, 1);
        // A user's own yak offers Delete but not Report. Deleting it finishes the screen and
        // removes the yak together with every comment on it.
        assertTrue(screenTexts(activity).contains("Delete"));
        assertFalse(screenTexts(activity).contains("Report"));
        confirm(activity, R.id.trash);
        assertTrue(activity.isFinishing());
        assertEquals(0, ParseQuery.getQuery("yak").whereEqualTo("objectId", own.getObjectId()).count());
        assertEquals(0, ParseQuery.getQuery("comment").whereEqualTo("yakId", own).count());
    }
}
