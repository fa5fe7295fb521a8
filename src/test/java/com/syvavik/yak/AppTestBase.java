package com.syvavik.yak;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseTestReset;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part for tests against the backend in stubs/parse-server: a network, both location
 * providers on and a fix at a place of this test's own, far from other tests' data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final Random random = new Random();
    protected MyApplication app;
    protected double lat;
    protected double lon;

    @Before
    public void setUpHost() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        lat = random.nextDouble() * 140 - 70;
        lon = random.nextDouble() * 340 - 170;
        setUpHost(app);
        if (startsWithFix()) {
            moveTo(app, lat, lon);
        }
    }

    /** False for tests of what the app does before its first location fix. */
    protected boolean startsWithFix() {
        return true;
    }

    /** Network connected, GPS and network providers on. */
    static void setUpHost(Context app) {
        setOnline(app, true);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** A new GPS fix at lat, lon. */
    static void moveTo(Context app, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    static void setOnline(Context app, boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @After
    public void resetStatics() throws Exception {
        settle();
        ParseTestReset.reset();
        resetDataManager();
        // the support library's singleton keeps the receivers of this test's screens
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Forgets DataManager's singleton, as a new start of the app does. */
    static void resetDataManager() throws Exception {
        Field instance = DataManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Runs the main looper until no load of this test's screens is in flight: Parse runs no task,
     * none ran since the last look, and no callback waits on the main looper. Otherwise a callback
     * would run in the next test, after Parse is reset.
     */
    static void settle() throws Exception {
        final long[] seen = {-1};
        waitFor("the loads in flight", () -> {
            long finished = ParseTestReset.finishedTasks();
            boolean settled = finished >= 0 && finished == seen[0] && shadowOf(Looper.getMainLooper()).isIdle();
            seen[0] = finished;
            return settled;
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    ParseObject user() {
        return DataManager.getInstance(app).getUserObject();
    }

    /** A text yak by the given user at the given place, saved as AddYakActivity saves one. */
    static ParseObject yak(ParseObject user, String text, double lat, double lon) throws ParseException {
        ParseObject yak = ParseObject.create("yak");
        yak.put("yakText", text);
        yak.put("type", 2);
        yak.put("likes", new ArrayList<String>());
        yak.put("dislikes", new ArrayList<String>());
        yak.put("netlikes", 0);
        yak.put("replies", 0);
        yak.put("userId", user);
        yak.put("location", new ParseGeoPoint(lat, lon));
        yak.save();
        return yak;
    }

    /** Another user, as a first run elsewhere creates one. */
    static ParseObject otherUser() throws ParseException {
        ParseObject user = ParseObject.create("user");
        user.put("points", 100);
        user.save();
        return user;
    }

    static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    /** The ids of the list's rows, in order. */
    static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((ParseObject) list.getAdapter().getItem(i)).getObjectId());
        }
        return ids;
    }

    static boolean shows(ListView list, ParseObject object) {
        return ids(list).contains(object.getObjectId());
    }

    /** A fresh row of the list for that object, as the list draws it. */
    static View row(ListView list, ParseObject object) {
        return list.getAdapter().getView(ids(list).indexOf(object.getObjectId()), null, list);
    }

    /** The ids of those objects that the list shows, in the list's order. */
    static List<String> shown(ListView list, ParseObject... objects) {
        List<String> wanted = new ArrayList<String>();
        for (ParseObject object : objects) {
            wanted.add(object.getObjectId());
        }
        List<String> shown = ids(list);
        shown.retainAll(wanted);
        return shown;
    }

    static List<String> idsOf(ParseObject... objects) {
        List<String> ids = new ArrayList<String>();
        for (ParseObject object : objects) {
            ids.add(object.getObjectId());
        }
        return ids;
    }

    /** The texts the user sees on the activity's screen, action bar included. */
    static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        addTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void addTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}
