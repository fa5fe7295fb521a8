/*
 * Tests the stored user and the screens that depend on the user. These cover first run and later
 * starts through DataManager, the notifications list and its bulk actions, the inverted
 * notification settings, and the points and onboarding screens. They also cover turning Parse
 * pushes into local broadcasts or system notifications, and DateParser's round trip. nextStart
 * resets DataManager so that getUserObject loads the user as on a new start. prefs reads the
 * "MyPreferences" store where the user id and the login and codeError flags are checked or set.
 */
package com.syvavik.yak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UserTest extends AppTestBase {

    private SharedPreferences prefs() {
        return app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    /** A later start of the app: DataManager loads its user again. */
    private ParseObject nextStart() throws Exception {
        resetDataManager();
        return DataManager.getInstance(app).getUserObject();
    }

    @Test
    public void firstRunCreatesTheUserAndReturnsFetchIt() throws Exception {
        final ParseObject user = user();
        // A new user starts with 100 points, and its id must be in the preferences, on the Parse
        // installation and in the Intercom registration.
        assertEquals(100, user.getInt("points"));
        assertEquals(user.getObjectId(), prefs().getString("userId", null));
        assertEquals(user.getObjectId(), ParseInstallation.getCurrentInstallation().getString("userId"));
        assertEquals(user.getObjectId(), Intercom.client().getRegistration().getUserId());

        // a day later: 2 points, once
        user.put("lastLoginWithCoins", new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)));
        user.save();
        ParseObject returning = nextStart();
        assertEquals(user.getObjectId(), returning.getObjectId());
        assertEquals(102, returning.getInt("points"));
        waitFor("the points saved", () -> PostAndVoteTest.fetched(user).getInt("points") == 102);
        assertEquals(102, nextStart().getInt("points"));

        // a registered user is known to Intercom by email
        returning.put("email", "someone@example.com");
        returning.save();
        // With the login flag set and an email on the user, the next start must register the user
        // with Intercom by email.
        prefs().edit().putBoolean("login", true).commit();
        nextStart();
        assertEquals("someone@example.com", Intercom.client().getRegistration().getEmail());
    }

    /**
     * Builds a notice for the current user with fixed text and comment text. commentId is set only
     * when a comment is given, and dateOpened only when opened is true, so an unopened notice has
     * no dateOpened at all.
     */
    private ParseObject notice(int type, ParseObject yak, ParseObject comment, boolean opened) throws Exception {
        ParseObject notice = ParseObject.create("notifications");
        notice.put("userId", user());
        notice.put("type", type);
        notice.put("text", "the yak");
        notice.put("commentText", "a reply");
        notice.put("yakId", yak);
        if (comment != null) {
            notice.put("commentId", comment);
        }
        if (opened) {
            notice.put("dateOpened", new Date());
        }
        notice.save();
        return notice;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.rowTextView)).getText().toString();
    }

    @Test
    public void notificationsListOpensAndCleansUp() throws Exception {
        ParseObject yak = yak(user(), "the yak", lat, lon);
        ParseObject comment = YakScreenTest.comment(otherUser(), yak, "a reply");
        // Saved in the order type 1 unopened, type 3 opened, type 4 unopened; the list is expected
        // in reverse of that order.
        ParseObject upVote = notice(1, yak, null, false);
        notice(3, yak, comment, true);
        notice(4, yak, comment, false);
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        final ListView list = list(activity, R.id.notificationListView);
        waitFor("the notifications", () -> list.getAdapter().getCount() == 3);
        String[] texts = {"Someone else replied \"a reply\" to the yak \"the yak\"",
                "Someone replied \"a reply\" to your yak \"the yak\"", "Someone upvoted your yak \"the yak\""};
        // Unopened notices show the notification mark (VISIBLE) and the opened one hides it
        // (INVISIBLE).
        int[] marks = {View.VISIBLE, View.INVISIBLE, View.VISIBLE};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(texts[i], text(row));
            assertEquals(marks[i], row.findViewById(R.id.notificationImage).getVisibility());
        }

        nextStartedActivity();
        // Row 0 is the type 4 notice: the click opens its yak's comments with the comment id and
        // type, and marks it opened, so the unopened count drops from 2 to 1.
        list.getAdapter().getView(0, null, list).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(yak.getObjectId(), intent.getStringExtra("objectId"));
        assertEquals(comment.getObjectId(), intent.getStringExtra("commentId"));
        assertEquals(4, intent.getIntExtra("typeNotification", 0));
        final ParseQuery<ParseObject> unread = ParseQuery.getQuery("notifications").whereEqualTo("userId", user()).whereDoesNotExist("dateOpened");
        waitFor("the opened mark", () -> unread.count() == 1);

        activity.getNotifications();
        // getNotifications reloads the list; the wait ends when row 0 carries the dateOpened that
        // the click stored.
        waitFor("the reload", () -> ((ParseObject) list.getAdapter().getItem(0)).getDate("dateOpened") != null);
        settle();
        // Deleting the read notices removes the two opened ones, so only the unopened upvote
        // notice is left.
        activity.findViewById(R.id.deleteAllRead).performClick();
        waitFor("the read ones deleted", () -> list.getAdapter().getCount() == 1);
        assertEquals(upVote.getObjectId(), ((ParseObject) list.getAdapter().getItem(0)).getObjectId());
        activity.findViewById(R.id.markAllRead).performClick();
        waitFor("all read", () -> unread.count() == 0);
        settle();
        // Once everything is deleted, the empty message shows and the button menu is hidden.
        activity.findViewById(R.id.deleteAll).performClick();
        waitFor("all deleted", () -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyNotification).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonMenu).getVisibility());
    }

    @Test
    public void settingsAreStoredInvertedAndSavedBySave() throws Exception {
        final ParseObject user = user();
        // fifthUpVote is stored true ahead of time, so its switch must be the one that starts
        // unchecked.
        user.put("fifthUpVote", true);
        user.save();
        NotificationsSettingsActivity activity = Robolectric.buildActivity(NotificationsSettingsActivity.class).setup().get();
        ListView list = list(activity, R.id.settingsListView);
        assertEquals(7, list.getAdapter().getCount());
        String[] keys = {"firstUpVote", "fifthUpVote", "replyToTelegram", "replyToTheTelegramIReplied",
                "authorizedPrivateMessage", "NoDailyPushYiha", "NoYihaIllustre"};
        for (int i = 0; i < keys.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Stored values are shown inverted: fifthUpVote true shows unchecked, and the six keys
            // with no value show checked. Unchecking rows 0 and 5 must later store firstUpVote and
            // NoDailyPushYiha as true.
            assertEquals(i != 1, ((Switch) row.findViewById(R.id.switchButton)).isChecked());
            if (i == 0 || i == 5) {
                ((Switch) row.findViewById(R.id.switchButton)).setChecked(false);
            }
        }
        assertEquals(activity.getString(R.string.notificationSetting),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.sectionTextView)).getText().toString());
        // Toggling a switch alone stores nothing; firstUpVote on the server changes only after the
        // save menu item.
        assertFalse(PostAndVoteTest.fetched(user).getBoolean("firstUpVote"));
        shadowOf(activity).clickMenuItem(R.id.savenoti);
        assertTrue(activity.isFinishing());
        waitFor("the saved settings", () -> PostAndVoteTest.fetched(user).getBoolean("firstUpVote"));
        assertTrue(PostAndVoteTest.fetched(user).getBoolean("NoDailyPushYiha"));
        Map<String, Object> sent = Intercom.client().getUserAttributes();
        // The saved settings also go to Intercom as user attributes: NoDailyPushYiha true, and
        // NoYihaIllustre false because its switch stayed checked.
        assertEquals(true, sent.get("NoDailyPushYiha"));
        assertEquals(false, sent.get("NoYihaIllustre"));
    }

    @Test
    public void pointsScreenShowsThePoints() {
        YakaramaActivity activity = Robolectric.buildActivity(YakaramaActivity.class).setup().get();
        // A fresh user's 100 points are shown as plain text.
        assertEquals("100", ((TextView) activity.findViewById(R.id.yakaramaText)).getText().toString());
    }

    @Test
    public void onboardingTextOrItsErrorWithLinks() {
        // The codeError flag picks the onboarding text or its error text, and either one must
        // carry both links.
        for (boolean codeError : new boolean[]{false, true}) {
            prefs().edit().putBoolean("codeError", codeError).commit();
            OnboardingTextActivity activity = Robolectric.buildActivity(OnboardingTextActivity.class).setup().get();
            TextView text = (TextView) activity.findViewById(R.id.onboardingTextView);
            assertEquals(activity.getString(codeError ? R.string.onboardingTextError : R.string.onboardingText), text.getText().toString());
            List<String> links = new ArrayList<String>();
            for (URLSpan span : text.getUrls()) {
                links.add(span.getURL());
            }
            assertTrue(links.toString(), links.contains("mailto:support@example.com") && links.contains("https://example.com/help"));
        }
    }

    /**
     * Sends the Parse push-receive action to the app's own package with an empty channel and
     * optional JSON data, then idles so the app's receiver runs before the caller checks results.
     */
    private void push(String data) {
        Intent intent = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE).setPackage(app.getPackageName())
                .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_CHANNEL, "");
        if (data != null) {
            intent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data);
        }
        app.sendBroadcast(intent);
        idle();
    }

    @Test
    public void pushesBecomeLocalBroadcastsOrANotification() throws Exception {
        final List<Intent> received = new ArrayList<Intent>();
        BroadcastReceiver capture = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(capture, new IntentFilter("commentUpdated"));
        LocalBroadcastManager.getInstance(app).registerReceiver(capture, new IntentFilter("messageReceived"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A comment push becomes a local "commentUpdated" broadcast carrying commentId, and a dmId
        // push becomes "messageReceived". A push with no data produces neither. None of the three
        // may post a system notification.
        push(new JSONObject().put("commentReceivedForYak", "yak1").toString());
        manager.cancelAll();
        push(new JSONObject().put("dmId", "dm1").toString());
        push(null);
        assertEquals(2, received.size());
        assertEquals("yak1", received.get(0).getStringExtra("commentId"));
        assertEquals("messageReceived", received.get(1).getAction());
        assertEquals("dm1", received.get(1).getStringExtra("dmId"));
        assertEquals(0, shadowOf(manager).size());

        // With DataManager's dmId set to "open", a push for that same conversation must post
        // nothing.
        DataManager.getInstance(app).dmId = "open";
        push(new JSONObject().put("directMessageId", "open").put("message", "seen already").toString());
        assertEquals(0, shadowOf(manager).size());
        // Each pair is a payload and its expected content text: the message, an empty text when
        // the message is missing, the alert, and "Notification" for unknown keys.
        String[][] shown = {{new JSONObject().put("directMessageId", "dm2").put("message", "New message").toString(), "New message"},
                {new JSONObject().put("directMessageId", "dm3").toString(), ""},
                {new JSONObject().put("alert", "Someone replied to your yak").toString(), "Someone replied to your yak"},
                {new JSONObject().put("unknown", "x").toString(), "Notification"}};
        for (String[] payload : shown) {
            push(payload[0]);
            // Every payload is expected under notification id 1, opening MainActivity; cancelAll
            // afterwards means each round sees only its own notification.
            Notification notification = shadowOf(manager).getNotification(1);
            assertEquals(payload[1], shadowOf(notification).getContentText().toString());
            assertEquals(MainActivity.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
            manager.cancelAll();
        }
        // These payloads add no local broadcasts beyond the two received earlier.
        assertEquals(2, received.size());
    }

    @Test
    public void dateParserWritesUtcAndReadsItBack() {
        Date date = new Date(1700000000123L);
        // dateToString writes the instant in UTC with a +0000 offset.
        assertEquals("2023-11-14 22:13:20.123+0000", DateParser.dateToString(date));
        // stringToDate takes the offset into account: a time written two hours ahead with +0200 is
        // the same instant.
        assertEquals(date, DateParser.stringToDate("2023-11-15 00:13:20.123+0200"));
        assertNull(DateParser.dateToString(null));
        // Text that does not parse, like input that is null, gives null rather than an exception.
        assertNull(DateParser.stringToDate("yesterday"));
        assertNull(DateParser.stringToDate(null));
    }
}
