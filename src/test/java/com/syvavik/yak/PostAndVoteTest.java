/*
 * Robolectric tests for posting a yak and voting on one against a Parse backend. Each test creates
 * its starting rows with the base-class helpers and drives a real screen by clicking a menu item
 * or a row button. It then reads the stored objects back with new queries through fetched and
 * notificationsFor, and checks counts, vote lists, points and notifications. Work that finishes
 * after the click is awaited with waitFor or settle before any stored value is asserted.
 */
package com.syvavik.yak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PostAndVoteTest extends AppTestBase {

    /**
     * Looks the object up again by its own class name and id, so one helper serves yaks and users
     * alike; ParseQuery.get throws if the row no longer exists.
     */
    static ParseObject fetched(ParseObject object) throws Exception {
        return ParseQuery.getQuery(object.getClassName()).get(object.getObjectId());
    }

    /**
     * Finds every notifications row whose userId pointer is the given user; the vote tests use its
     * size to prove that exactly one notice, or none, was written.
     */
    static List<ParseObject> notificationsFor(ParseObject user) throws Exception {
        return ParseQuery.getQuery("notifications").whereEqualTo("userId", user).find();
    }

    /**
     * Opens the post screen with a Location built from the base coordinates as the "location"
     * extra and fills in the text field; it does not post, so each caller clicks R.id.post itself.
     */
    private AddYakActivity postScreen(String text) {
        Location here = new Location("");
        here.setLatitude(lat);
        here.setLongitude(lon);
        AddYakActivity activity = Robolectric.buildActivity(AddYakActivity.class,
                new Intent().putExtra("location", here)).setup().get();
        ((EditText) activity.findViewById(R.id.editText)).setText(text);
        return activity;
    }

    @Test
    public void postedYakReachesTheHomeFeedAndGivesPoints() throws Exception {
        ParseObject earlier = yak(otherUser(), "earlier news", lat, lon);
        final ListView feed = list(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.listView);
        waitFor("the feed", () -> shows(feed, earlier));
        // The baseline points are read only after the feed has loaded and settled, so the +3
        // checked at the end can come only from the post.
        settle();
        final ParseObject user = user();
        final int points = user.getInt("points");
        AddYakActivity activity = postScreen("fresh news from here");
        // clickMenuItem returns true only when the item was handled; isFinishing then shows that a
        // successful post closes the screen.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.post));
        assertTrue(activity.isFinishing());
        final ParseQuery<ParseObject> posted = ParseQuery.getQuery("yak").whereEqualTo("userId", user);
        // count() == 1 guards getFirst until the yak exists, and the shows check proves that the
        // still-open home feed picked the new yak up.
        waitFor("the posted yak in the feed", () -> posted.count() == 1 && shows(feed, posted.getFirst()));
        ParseObject yak = posted.getFirst();
        assertEquals("fresh news from here", yak.getString("yakText"));
        assertEquals(2, yak.getInt("type"));
        // One sum covers the four counters of a fresh yak: netlikes 0, replies 0 and two empty
        // vote lists add up to 0.
        assertEquals(0, yak.getInt("netlikes") + yak.getInt("replies") + yak.getList("likes").size() + yak.getList("dislikes").size());
        assertEquals(user.getObjectId(), yak.getParseObject("userId").getObjectId());
        assertEquals(lat, yak.getParseGeoPoint("location").getLatitude(), 1e-9);
        // For example, a baseline of 100 points must become 103 once the post is counted.
        waitFor("the points", () -> fetched(user).getInt("points") == points + 3);
    }

    @Test
    public void emptyYakIsNotPosted() throws Exception {
        // Whitespace-only text is treated as empty: the emptyYak toast shows, the screen stays
        // open and no yak row is stored for the user.
        AddYakActivity activity = postScreen("   ");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.post));
        assertEquals(activity.getString(R.string.emptyYak), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(0, ParseQuery.getQuery("yak").whereEqualTo("userId", user()).count());
    }

    @Test
    public void upVoteFromAYakRowCountsOnceAndTellsThePoster() throws Exception {
        ParseObject poster = otherUser();
        ParseObject yak = yak(poster, "a yak worth a vote", lat, lon);
        PeekYaksActivity activity = Robolectric.buildActivity(PeekYaksActivity.class,
                new Intent().putExtra("location", app.getMyLocation()).putExtra("type", 1)).setup().get();
        final ListView rows = list(activity, R.id.peekListView);
        waitFor("the row", () -> shows(rows, yak));
        View row = row(rows, yak);
        row.findViewById(R.id.upButton).performClick();
        // The score text is checked before settle, so the row must show the new score before the
        // server work is awaited.
        assertEquals("1", ((TextView) row.findViewById(R.id.scoreTextView)).getText().toString());
        settle();
        assertEquals(1, fetched(yak).getInt("netlikes"));
        assertEquals(Arrays.asList(user().getObjectId()), fetched(yak).getList("likes"));
        // The poster's points are expected to move from 100 to 101 for one upvote.
        assertEquals(101, fetched(poster).getInt("points"));
        List<ParseObject> notices = notificationsFor(poster);
        assertEquals(1, notices.size());
        assertEquals(1, notices.get(0).getInt("type"));
        // The notice text is the yak text cut to seven characters plus "...", so "a yak worth a
        // vote" becomes "a yak w...".
        assertEquals("a yak w...", notices.get(0).getString("text"));

        // a second vote, either way, changes nothing
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Calls the downVote cloud function directly with the same voter, poster and yak ids,
        // bypassing the screen, to check that the server itself ignores a repeat vote.
        params.put("userId", user().getObjectId());
        params.put("userPostedId", poster.getObjectId());
        params.put("yakId", yak.getObjectId());
        ParseCloud.callFunction("downVote", params);
        ParseObject after = fetched(yak);
        assertEquals(1, after.getInt("netlikes"));
        assertTrue(after.getList("dislikes").isEmpty());
        assertEquals(101, fetched(poster).getInt("points"));
    }

    @Test
    public void downVoteOnOwnYakFromAHomeRowGivesNoNotification() throws Exception {
        // The yak belongs to the current user, so the vote lands on the voter's own points and
        // must create no notice.
        ParseObject own = yak(user(), "mine", lat, lon);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView feed = list(activity, R.id.listView);
        waitFor("the row", () -> shows(feed, own));
        row(feed, own).findViewById(R.id.downButton).performClick();
        settle();
        assertEquals(-1, fetched(own).getInt("netlikes"));
        assertEquals(Arrays.asList(user().getObjectId()), fetched(own).getList("dislikes"));
        // One downvote takes the user's points from 100 to 99.
        assertEquals(99, fetched(user()).getInt("points"));
        assertTrue(notificationsFor(user()).isEmpty());
        // the redrawn row shows the vote and takes no second one
        View row = row(feed, own);
        ImageButton down = (ImageButton) row.findViewById(R.id.downButton);
        // getCreatedFromResId proves that the redrawn down button uses the dark grey drawable; the
        // click after it must leave netlikes at -1.
        assertEquals(R.drawable.downdarkgrey, shadowOf(down.getDrawable()).getCreatedFromResId());
        down.performClick();
        settle();
        assertEquals(-1, fetched(own).getInt("netlikes"));
    }

    @Test
    public void voteWithoutNetworkIsRefused() throws Exception {
        ParseObject yak = yak(otherUser(), "offline", lat, lon);
        PeekYaksActivity activity = Robolectric.buildActivity(PeekYaksActivity.class,
                new Intent().putExtra("location", app.getMyLocation()).putExtra("type", 1)).setup().get();
        final ListView rows = list(activity, R.id.peekListView);
        waitFor("the row", () -> shows(rows, yak));
        // The network is switched off only after the row has loaded, so only the vote itself meets
        // the missing connection.
        setOnline(app, false);
        row(rows, yak).findViewById(R.id.upButton).performClick();
        assertEquals(activity.getString(R.string.errorInternet), ShadowToast.getTextOfLatestToast());
        // Settling before the read makes sure that no vote was sent late; netlikes must still be
        // 0.
        settle();
        assertEquals(0, fetched(yak).getInt("netlikes"));
    }

    @Test
    public void voteOnAYakDeletedMeanwhileReloadsTheList() throws Exception {
        ParseObject gone = yak(otherUser(), "about to go", lat, lon);
        PeekYaksActivity activity = Robolectric.buildActivity(PeekYaksActivity.class,
                new Intent().putExtra("location", app.getMyLocation()).putExtra("type", 1)).setup().get();
        final ListView rows = list(activity, R.id.peekListView);
        waitFor("the row", () -> shows(rows, gone));
        View row = row(rows, gone);
        // The yak is deleted on the server while the row still holds it, so the upvote targets a
        // yak that is gone and the list must reload without it.
        gone.delete();
        row.findViewById(R.id.upButton).performClick();
        waitFor("the reloaded list", () -> !shows(rows, gone));
    }
}
