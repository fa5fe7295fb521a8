/*
 * Builds yaks locally in the form a server response has, then feeds them straight to the list
 * adapters to check what each row shows. yakPosted sets createdAt relative to the current clock
 * and places each yak 0.03 degrees north of the base point. The first test runs the same age and
 * reply cases through HomeYakAdapter and YakAdapter, then checks the distance label and the click
 * that opens comments. The second test checks that replace swaps in the new rows for the yak, home
 * and comment adapters.
 */
package com.syvavik.yak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseTestObjects;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RowsTest extends AppTestBase {

    /** A yak as the server sends it, posted the given minutes ago, 0.03 degrees north of here. */
    private ParseObject yakPosted(long minutesAgo, int replies) throws Exception {
        // The literal 'Z' together with the UTC zone writes the instant as a UTC timestamp, the
        // form server dates take.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The objectId is "yak" plus the minutes, so ids stay distinct only while every yak in one
        // list has a different age.
        JSONObject json = new JSONObject()
                .put("objectId", "yak" + minutesAgo)
                .put("createdAt", iso.format(new Date(System.currentTimeMillis() - minutesAgo * 60000)))
                .put("yakText", "posted " + minutesAgo + " minutes ago")
                .put("type", 2).put("netlikes", 4).put("replies", replies)
                .put("likes", new org.json.JSONArray()).put("dislikes", new org.json.JSONArray())
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", lat + 0.03).put("longitude", lon))
                .put("userId", new JSONObject().put("__type", "Pointer").put("className", "user").put("objectId", "poster"));
        return ParseTestObjects.fromServer("yak", json);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowAgeDistanceRepliesAndScore() throws Exception {
        user();
        // Each case holds the minutes ago, the reply count, the expected age label and the
        // expected reply label. For example, 300 minutes gives "5 hours", and 20 days (28800
        // minutes) gives "2 weeks" because 20 / 7 rounds down to 2. No replies shows a single
        // space, and 1 reply is singular.
        Object[][] cases = {{30L, 0, "30 min", " "}, {5 * 60L, 1, "5 hours", "1 reply"},
                {3 * 24 * 60L, 2, "3 days", "2 replies"}, {20 * 24 * 60L, 5, "2 weeks", "5 replies"}};
        ArrayList<ParseObject> yaks = new ArrayList<ParseObject>();
        for (Object[] row : cases) {
            yaks.add(yakPosted((Long) row[0], (Integer) row[1]));
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(host);
        // Both adapters get the same list, and the loop expects identical labels from each.
        ArrayAdapter<?>[] adapters = {new HomeYakAdapter(host, yaks), new YakAdapter(host, yaks)};
        for (ArrayAdapter<?> adapter : adapters) {
            for (int i = 0; i < cases.length; i++) {
                View row = adapter.getView(i, null, parent);
                assertEquals(cases[i][2], text(row, R.id.time));
                assertEquals(cases[i][3], text(row, R.id.replies));
                // Every yak is built with netlikes 4, so every row's score reads "4".
                assertEquals("4", text(row, R.id.scoreTextView));
                assertEquals(yaks.get(i).getString("yakText"), text(row, R.id.rowTextView));
                // The yaks carry no image field, so the image view is expected to be GONE.
                assertEquals(View.GONE, row.findViewById(R.id.imageView).getVisibility());
            }
        }
        // Only the home adapter's distance is checked: 0.03 degrees of latitude is about 3.3 km,
        // which is shown as "<4Km".
        assertEquals("<4Km", text(adapters[0].getView(0, null, parent), R.id.distance));
        // Drains any intent already started, so the next call returns the one started by the row
        // click.
        nextStartedActivity();
        adapters[1].getView(2, null, parent).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), intent.getComponent().getClassName());
        // Row 2 is the yak posted 4320 minutes ago, and its objectId is passed to
        // CommentsActivity.
        assertEquals(yaks.get(2).getObjectId(), intent.getStringExtra("objectId"));
    }

    @Test
    public void replaceSwapsTheRowsOfEachList() throws Exception {
        user();
        // Each adapter gets its own copy of the two-yak list, and replace must leave exactly the
        // one new object, checked by identity with assertSame.
        ArrayList<ParseObject> two = new ArrayList<ParseObject>(Arrays.asList(yakPosted(1, 0), yakPosted(2, 0)));
        ArrayList<ParseObject> one = new ArrayList<ParseObject>(Arrays.asList(yakPosted(3, 0)));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        YakAdapter yaks = new YakAdapter(host, new ArrayList<ParseObject>(two));
        HomeYakAdapter home = new HomeYakAdapter(host, new ArrayList<ParseObject>(two));
        // CommentAdapter takes the first yak as its parent yak plus a second empty list, so its
        // replace takes two lists as well.
        CommentAdapter comments = new CommentAdapter(host, new ArrayList<ParseObject>(two), two.get(0), new ArrayList<ParseObject>());
        yaks.replace(one);
        home.replace(one);
        comments.replace(one, new ArrayList<ParseObject>());
        for (ArrayAdapter<?> adapter : new ArrayAdapter<?>[]{yaks, home, comments}) {
            assertEquals(1, adapter.getCount());
            assertSame(one.get(0), adapter.getItem(0));
        }
    }
}
