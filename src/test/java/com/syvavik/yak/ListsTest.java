/*
 * Checks the peek list, the yaks of one peek, posting images and videos, and the viewer's own yaks
 * and replies, each against the backend. png makes real image bytes, and prefs is the app's
 * preference file. peekYaks and myYaks open those screens with the type extra each test needs.
 * yaksBy seeds several yaks at once and hands back the saved objects.
 */
package com.syvavik.yak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics, so PNGs really encode and decode and the shown bitmap has true dimensions.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListsTest extends AppTestBase {

    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap of that size, compressed losslessly; only its size and byte length matter
        // to the tests.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    private PeekYaksActivity peekYaks(int type) {
        // The location comes from the app's current fix; the type extra is 1 in two tests here and
        // 2 with a saved peek.
        return Robolectric.buildActivity(PeekYaksActivity.class,
                new Intent().putExtra("location", app.getMyLocation()).putExtra("type", type)).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void peekListShowsFeaturedNearAndSavedPeeksUnderHeaders() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) activity.findViewById(R.id.peekTab)).setChecked(true);
        settle();
        PeekFragment fragment = (PeekFragment) activity.getSupportFragmentManager().findFragmentByTag("peek");
        // Names and "lat,lon" strings are saved as parallel arrays, and the PeekSaved broadcast
        // brings them into the list.
        fragment.saveArray(new String[]{"My corner"}, "peeks", activity);
        fragment.saveArray(new String[]{lat + "," + lon}, "peeksLocations", activity);
        android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("PeekSaved").putExtra("message", "saved"));
        final ListView peeks = list(activity, R.id.peekListView);
        // Three featured, two near and one saved peek make six rows.
        waitFor("the saved peek", () -> peeks.getAdapter().getCount() == 6);
        // A header shows only on the first row of each section; null means none.
        String[][] rows = {{"Paris", "Featured"}, {"London", null}, {"New York", null},
                {"Versailles", "Near peeks"}, {"Saint-Denis", null}, {"My corner", "My peeks"}};
        for (int i = 0; i < rows.length; i++) {
            View row = peeks.getAdapter().getView(i, null, peeks);
            assertEquals(rows[i][0], text(row, R.id.rowTextView));
            View header = row.findViewById(R.id.sectionTextView);
            assertEquals(rows[i][1] != null, header.getVisibility() == View.VISIBLE);
            if (rows[i][1] != null) {
                assertEquals(rows[i][1], text(row, R.id.sectionTextView));
            }
        }

        View saved = peeks.getAdapter().getView(5, null, peeks);
        // Offline, tapping a peek shows the internet error.
        setOnline(app, false);
        saved.performClick();
        assertEquals(activity.getString(R.string.errorInternet), ShadowToast.getTextOfLatestToast());
        setOnline(app, true);
        // Drains earlier starts so the next call returns this tap's.
        nextStartedActivity();
        saved.performClick();
        Intent intent = nextStartedActivity();
        assertEquals(PeekYaksActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(lat, ((Location) intent.getParcelableExtra("location")).getLatitude(), 1e-9);
        // A saved peek opens with type 2 and sets mySavedPeek.
        assertEquals(2, intent.getIntExtra("type", 0));
        assertTrue(prefs(app).getBoolean("mySavedPeek", false));
    }

    @Test
    public void peekYaksShowsTheNearOnesNewOrHot() throws Exception {
        ParseObject poster = otherUser();
        ParseObject liked = yak(poster, "liked", lat, lon + 0.05);
        liked.put("netlikes", 4);
        liked.save();
        ParseObject newest = yak(poster, "newest", lat, lon);
        // 0.135 degrees of latitude is about 15 km, beyond this screen's reach, while the other
        // two are close.
        ParseObject at15km = yak(poster, "too far", lat + 0.135, lon);
        PeekYaksActivity activity = peekYaks(1);
        final ListView rows = list(activity, R.id.peekListView);
        settle();
        // The new tab puts the later yak first; the hot tab puts the yak with 4 netlikes first.
        assertEquals(idsOf(newest, liked), shown(rows, newest, liked));
        ((RadioButton) activity.findViewById(R.id.button_three)).setChecked(true);
        waitFor("the hot tab", () -> shown(rows, newest, liked).equals(idsOf(liked, newest)));
        assertFalse(shows(rows, at15km));
        assertTrue(screenTexts(activity).contains(activity.getString(R.string.post)));
        // With firstPost set, the add item opens the post screen at once with the fix.
        prefs(app).edit().putBoolean("firstPost", true).commit();
        nextStartedActivity();
        shadowOf(activity).clickMenuItem(R.id.addYakButton);
        Intent intent = nextStartedActivity();
        assertEquals(AddYakActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(lat, ((Location) intent.getParcelableExtra("location")).getLatitude(), 1e-9);
    }

    @Test
    public void addButtonIsHiddenAfterASavedPeek() {
        prefs(app).edit().putBoolean("mySavedPeek", true).commit();
        PeekYaksActivity activity = peekYaks(2);
        idle();
        assertFalse(screenTexts(activity).contains(activity.getString(R.string.post)));
        // The flag is used up: reading it with a default of true still gives false.
        assertFalse(prefs(app).getBoolean("mySavedPeek", true));
    }

    @Test
    public void imageAndVideoYaksAreSavedWithTheirFiles() throws Exception {
        final ParseObject user = user();
        PeekYaksActivity activity = peekYaks(1);
        byte[] photo = png(600, 400);
        activity.addImageYak(new ParseFile("photo.png", photo));
        // A video yak takes a still image and the clip; only the clip's four bytes are checked.
        activity.addVideoYak(new ParseFile("still.png", png(40, 30)), new ParseFile("clip.mp4", new byte[]{0, 0, 0, 24}));
        waitFor("both yaks", () -> ParseQuery.getQuery("yak").whereEqualTo("userId", user).count() == 2);
        // Type 1 is an image yak and 0 a video, against 2 for the text yaks the base class saves.
        ParseObject image = ParseQuery.getQuery("yak").whereEqualTo("type", 1).whereEqualTo("userId", user).getFirst();
        assertEquals(photo.length, image.getParseFile("yakImage").getData().length);
        ParseObject video = ParseQuery.getQuery("yak").whereEqualTo("type", 0).whereEqualTo("userId", user).getFirst();
        assertEquals(4, video.getParseFile("yakVideo").getData().length);
        // Posting both yaks raises the viewer's points to 106.
        waitFor("the points", () -> PostAndVoteTest.fetched(user).getInt("points") == 106);
        final ListView rows = list(activity, R.id.peekListView);
        waitFor("the image row", () -> shows(rows, image));
        View row = row(rows, image);
        // An image row hides the text view.
        assertEquals(View.GONE, row.findViewById(R.id.rowTextView).getVisibility());
        final ImageView picture = (ImageView) row.findViewById(R.id.imageView);
        waitFor("the image", () -> picture.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // The 600 by 400 photo is shown at half size, 300 by 200.
        assertEquals(300, shown.getWidth());
        assertEquals(200, shown.getHeight());
    }

    /**
     * Each row is text, latitude, longitude and netlikes. The saved yak replaces the text in
     * row[0] so the caller can read it back. Coordinates must be Double values to pass the casts.
     */
    private static void yaksBy(ParseObject user, Object[][] rows) throws Exception {
        for (Object[] row : rows) {
            ParseObject yak = yak(user, (String) row[0], (Double) row[1], (Double) row[2]);
            yak.put("netlikes", row[3]);
            yak.save();
            row[0] = yak;
        }
    }

    private ListView myYaks(String type) {
        return list(Robolectric.buildActivity(MyYaksActivity.class, new Intent().putExtra("type", type)).setup().get(), R.id.myYakList);
    }

    @Test
    public void myYaksByDateByLikesAndTopYaksNearby() throws Exception {
        Object[][] mine = {{"older, liked", lat, lon, 7}, {"newer", lat, lon, 2}};
        Object[][] others = {{"top nearby", lat, lon + 0.01, 9}, {"far away", lat + 0.5, lon, 20}};
        yaksBy(user(), mine);
        yaksBy(otherUser(), others);
        ParseObject older = (ParseObject) mine[0][0], newer = (ParseObject) mine[1][0], top = (ParseObject) others[0][0];
        final ListView byDate = myYaks("new");
        // By date, newest first; by likes, 7 before 2.
        waitFor("my yaks by date", () -> ids(byDate).equals(idsOf(newer, older)));
        final ListView byLikes = myYaks("hot");
        waitFor("my yaks by likes", () -> ids(byLikes).equals(idsOf(older, newer)));
        final ListView nearby = myYaks("top");
        // Top nearby spans users and ranks by netlikes, 9, 7, 2. The yak 0.5 degrees north, about
        // 55 km away, stays out despite its 20.
        waitFor("top yaks nearby", () -> shown(nearby, top, older, newer).equals(idsOf(top, older, newer)));
        assertFalse(shows(nearby, (ParseObject) others[1][0]));
    }

    @Test
    public void myRepliesListsEachYakOnce() throws Exception {
        ParseObject poster = otherUser();
        ParseObject first = yak(poster, "first", lat, lon), second = yak(poster, "second", lat, lon);
        // Two comments on first and one on second.
        for (ParseObject yak : new ParseObject[]{first, first, second}) {
            ParseObject comment = ParseObject.create("comment");
            comment.put("commentText", "reply");
            comment.put("userId", user());
            comment.put("yakId", yak);
            comment.save();
        }
        final ListView replies = list(Robolectric.buildActivity(MyRepliesActivity.class).setup().get(), R.id.myYakList);
        // Waits for two rows, then settles so a third would have time to appear; exactly two means
        // each yak is listed once.
        waitFor("my replies", () -> replies.getAdapter().getCount() >= 2);
        settle();
        assertEquals(2, replies.getAdapter().getCount());
        assertTrue(shows(replies, first) && shows(replies, second));
    }
}
