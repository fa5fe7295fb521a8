/*
 * Start-up and navigation tests: the home feed around the base location, the peek tab, each menu
 * entry, the unread badge, the error screen, location updates and receiver cleanup. Every test
 * builds its activity with Robolectric and reads either the views or the intents it started. The
 * last test creates and destroys each screen at once, then reads LocalBroadcastManager's receiver
 * map by reflection to check that no receiver of the app is left behind.
 */
package com.syvavik.yak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.parse.ParseObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {

    @Test
    public void startsOnHomeWithTheFeedNearItsLocation() throws Exception {
        ParseObject near = yak(otherUser(), "near the user", lat + 0.01, lon);
        // The far yak sits at the antipode: latitude is negated and longitude is moved by 180
        // degrees, so 48, 2 becomes -48, -178.
        ParseObject far = yak(otherUser(), "on the other side", -lat, lon > 0 ? lon - 180 : lon + 180);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView feed = list(activity, R.id.listView);
        waitFor("the feed", () -> shows(feed, near));
        // Checked only after the near yak appears, so the feed has loaded before the far yak's
        // absence counts.
        assertFalse(shows(feed, far));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("home").isVisible());
    }

    @Test
    public void peekTabShowsThePlaces() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) activity.findViewById(R.id.peekTab)).setChecked(true);
        // Lets the tab change take effect before the peek list is looked up.
        idle();
        final ListView peeks = list(activity, R.id.peekListView);
        waitFor("the places", () -> peeks.getAdapter().getCount() > 0);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("peek").isVisible());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("home").isHidden());
        assertEquals("Paris", ((PeekObject) peeks.getAdapter().getItem(0)).title);
        assertEquals(activity.getString(R.string.featured), ((PeekObject) peeks.getAdapter().getItem(0)).typeTitle);
    }

    @Test
    public void menuOpensEveryScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each entry holds a menu item id, the activity it must start and the expected "type"
        // string extra, or null when none is sent.
        List<Object[]> entries = Arrays.asList(
                new Object[]{R.id.notifications, NotificationsActivity.class, null},
                new Object[]{R.id.myYaks, MyYaksActivity.class, "new"},
                new Object[]{R.id.myYaksHot, MyYaksActivity.class, "hot"},
                new Object[]{R.id.topYaks, MyYaksActivity.class, "top"},
                new Object[]{R.id.myReplies, MyRepliesActivity.class, null},
                new Object[]{R.id.points, YakaramaActivity.class, null},
                new Object[]{R.id.notificationSettings, NotificationsSettingsActivity.class, null},
                new Object[]{R.id.about, OnboardingTextActivity.class, null});
        // Drains intents started during setup, so each nextStartedActivity in the loop returns the
        // intent of that menu click.
        nextStartedActivity();
        for (Object[] entry : entries) {
            assertTrue(shadowOf(activity).clickMenuItem((Integer) entry[0]));
            Intent intent = nextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
            assertEquals(entry[2], intent.getStringExtra("type"));
        }
    }

    @Test
    public void badgeShowsTheUnopenedCount() throws Exception {
        ParseObject user = user();
        // Two notices stay unopened and one gets a dateOpened, so the unopened count, and the
        // badge, is 2.
        for (Date opened : new Date[]{null, null, new Date()}) {
            ParseObject notice = ParseObject.create("notifications");
            notice.put("userId", user);
            notice.put("type", 1);
            if (opened != null) {
                notice.put("dateOpened", opened);
            }
            notice.save();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the badge", () -> DataManager.getInstance(app).notifications == 2);
        View entry = activity.getWindow().getDecorView().findViewById(R.id.notificationsEntry);
        // The badge is taken as the second child of the entry's parent view.
        TextView badge = (TextView) ((ViewGroup) entry.getParent()).getChildAt(1);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void homeWithoutNetworkOrLocationOpensTheErrorScreen() {
        // Going offline before the home screen is built sends it straight to ErrorActivity with
        // isInternet true.
        setOnline(app, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = nextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("isInternet", false));
    }

    @Test
    public void errorScreenPicksItsText() {
        // isInternet picks the text: true shows errorInternet, false shows errorGPS.
        for (boolean isInternet : new boolean[]{true, false}) {
            ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class,
                    new Intent().putExtra("isInternet", isInternet)).setup().get();
            assertEquals(activity.getString(isInternet ? R.string.errorInternet : R.string.errorGPS),
                    ((TextView) activity.findViewById(R.id.errorText)).getText().toString());
        }
    }

    @Test
    public void myLocationFollowsANewFix() {
        assertEquals(lat, app.getMyLocation().getLatitude(), 1e-9);
        // the app asks for a fix at most every 10 seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        moveTo(app, 10, 20);
        // The fix from moveTo is taken as the new location, with latitude 10.
        assertEquals(10, app.getMyLocation().getLatitude(), 1e-9);
    }

    /** Each screen, closed at once: what it still loads then finds it gone, and it keeps no receiver. */
    @Test
    public void closedScreensLetGoOfTheirReceivers() throws Exception {
        ParseObject yak = yak(user(), "closed at once", lat, lon);
        // The second value is the "type" extra: a string for MyYaksActivity, an int for
        // PeekYaksActivity, and null where none is sent.
        Object[][] screens = {{MainActivity.class, null}, {CommentsActivity.class, null}, {DMListForYakActivity.class, null},
                {MyRepliesActivity.class, null}, {MyYaksActivity.class, "new"}, {NotificationsActivity.class, null},
                {PeekYaksActivity.class, 1}};
        for (Object[] screen : screens) {
            // One intent carries every extra any of these screens reads, with objectId and yakId
            // both set to the one yak.
            Intent intent = new Intent().putExtra("objectId", yak.getObjectId()).putExtra("yakId", yak.getObjectId())
                    .putExtra("location", app.getMyLocation());
            if (screen[1] != null) {
                // The cast selects the putExtra overload, so "type" is stored as a String or an
                // int to match what each screen reads.
                intent.putExtra("type", screen[1] instanceof String ? (String) screen[1] : (Integer) screen[1]);
            }
            @SuppressWarnings("unchecked")
            ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) screen[0], intent).setup();
            // On the home screen the peek tab is also opened, so that fragment's setup runs before
            // teardown.
            if (screen[0] == MainActivity.class) {
                ((RadioButton) controller.get().findViewById(R.id.peekTab)).setChecked(true);
            }
            // Tearing down right after setup leaves loads still running when the screen is gone.
            controller.pause().stop().destroy();
        }
        // Lets the outstanding loads finish after every screen has been destroyed.
        settle();
        // mReceivers is a private map in the support LocalBroadcastManager keyed by registered
        // receivers; any key whose class is in the com.syvavik package fails, with its class name
        // as the message.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        for (Object receiver : ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app))).keySet()) {
            // Mixpanel's own receiver stays for the process
            assertFalse(receiver.getClass().getName(), receiver.getClass().getName().startsWith("com.syvavik"));
        }
    }
}
