/*
 * Checks the home screen's feed against the backend: how far it reaches, its new and hot orders,
 * pull to refresh, and the prompt before a first post. Each test seeds yaks near this test's own
 * place and waits for the feed before asserting.
 */
package com.syvavik.yak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import com.parse.ParseObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeFeedTest extends AppTestBase {

    private MainActivity startHome() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void newFeedTakesTheRangeThenShowsTheServersOrder() throws Exception {
        ParseObject poster = otherUser();
        // 0.27 degrees of latitude is about 30 km, past the default range of 20 but inside 40;
        // 0.54 degrees, about 60 km, is outside both.
        List<ParseObject> within40 = new ArrayList<ParseObject>();
        for (int i = 0; i < 10; i++) {
            within40.add(yak(poster, "yak " + i, lat + 0.27, lon));
        }
        ParseObject at60 = yak(poster, "further", lat + 0.54, lon);
        final ListView feed = list(startHome(), R.id.listView);
        waitFor("the feed", () -> shows(feed, within40.get(0)));
        assertEquals(40, app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("range", 20));
        assertFalse(shows(feed, at60));
        // The new feed lists newest first, the reverse of creation order.
        Collections.reverse(within40);
        assertEquals(idsOf(within40.toArray(new ParseObject[0])), shown(feed, within40.toArray(new ParseObject[0])));
    }

    @Test
    public void hotFeedSortsByNetLikes() throws Exception {
        ParseObject poster = otherUser();
        ParseObject five = yak(poster, "five", lat, lon);
        ParseObject minusThree = yak(poster, "minus three", lat, lon);
        ParseObject twelve = yak(poster, "twelve", lat, lon);
        for (Object[] score : new Object[][]{{five, 5}, {minusThree, -3}, {twelve, 12}}) {
            ((ParseObject) score[0]).put("netlikes", score[1]);
            ((ParseObject) score[0]).save();
        }
        MainActivity activity = startHome();
        final ListView feed = list(activity, R.id.listView);
        waitFor("the new feed", () -> shown(feed, five, minusThree, twelve).size() == 3);
        // Lets any later load finish so the order checked is the final one.
        settle();
        // The new order is newest first; the hot tab then sorts by netlikes: 12, 5, -3.
        assertEquals(idsOf(twelve, minusThree, five), shown(feed, five, minusThree, twelve));
        ((RadioButton) activity.findViewById(R.id.button_three)).setChecked(true);
        waitFor("the hot feed", () -> shown(feed, five, minusThree, twelve).equals(idsOf(twelve, five, minusThree)));
    }

    @Test
    public void pullToRefreshReloadsTheFeedAndTheBadge() throws Exception {
        ParseObject first = yak(otherUser(), "first", lat, lon);
        MainActivity activity = startHome();
        final ListView feed = list(activity, R.id.listView);
        waitFor("the feed", () -> shows(feed, first));
        ParseObject later = yak(otherUser(), "later", lat, lon);
        // A notifications record for the viewer, which the badge count must pick up.
        ParseObject notice = ParseObject.create("notifications");
        notice.put("userId", user());
        notice.save();
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called as a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.pullToRefresh))).onRefresh();
        // One refresh brings both the new yak and a notice count of 1.
        waitFor("the refreshed feed", () -> shows(feed, later) && DataManager.getInstance(app).notifications == 1);
    }

    @Test
    public void firstPostAsksOnceThenOpensThePostScreenHere() throws Exception {
        MainActivity activity = startHome();
        nextStartedActivity();
        activity.findViewById(R.id.addYakButtonCircle).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the first prompt starts nothing.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(null, nextStartedActivity());
        activity.findViewById(R.id.addYakButtonCircle).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = nextStartedActivity();
        assertEquals(AddYakActivity.class.getName(), intent.getComponent().getClassName());
        // The post screen gets the current fix.
        assertEquals(lat, ((Location) intent.getParcelableExtra("location")).getLatitude(), 1e-9);
        // Clears the recorded dialogs, so a null below proves the third tap asks nothing.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.addYakButtonCircle).performClick();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(AddYakActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
