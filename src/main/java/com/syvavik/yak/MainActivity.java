/*
 * Keeps Home and Peek as tagged fragments in one container, switched by the segmented tabs, and
 * routes menu entries to other activities. The unopened count is queried on every onStart and kept
 * in DataManager. Both that query's callback and menu creation call showBadge, so the badge ends
 * up right whichever of the two finishes first.
 */
package com.syvavik.yak;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * The launcher: the Home feed or Peek, switched by the tabs above them, and a menu that opens the
 * other screens. The Notifications entry carries a badge with the count of unopened notifications.
 */
public class MainActivity extends FragmentActivity implements HomeFragment.OnFragmentInteractionListener,
        PeekFragment.OnFragmentInteractionListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Null until the options menu is created; showBadge skips it until then.
     */
    private BadgeView badge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SegmentedRadioGroup tabs = (SegmentedRadioGroup) findViewById(R.id.tabs);
        tabs.setOnCheckedChangeListener(this);
        // Only on first creation: after a recreation the fragment manager restores both fragments,
        // and adding again would make a second one under the same tag.
        if (savedInstanceState == null) {
            // Setting the listener does not fire for the button already checked, so the first
            // fragment is shown by calling the handler directly.
            onCheckedChanged(tabs, tabs.getCheckedRadioButtonId());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setBadge();
    }

    /**
     * Shows Home or Peek. Each is created the first time it is shown and only hidden after, so
     * that its loads in flight still find it attached.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        FragmentManager manager = getSupportFragmentManager();
        // Any id other than the Peek tab, including -1 when nothing is checked, selects Home.
        String tag = checkedId == R.id.peekTab ? "peek" : "home";
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment hidden = manager.findFragmentByTag(tag.equals("peek") ? "home" : "peek");
        if (hidden != null) {
            transaction.hide(hidden);
        }
        Fragment shown = manager.findFragmentByTag(tag);
        if (shown == null) {
            transaction.add(R.id.container, tag.equals("peek") ? new PeekFragment() : new HomeFragment(), tag);
        } else {
            transaction.show(shown);
        }
        // The transaction runs later on the main thread, not during this call.
        transaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Counts the user's notifications that were never opened into DataManager.notifications and
     * shows the count on the Notifications entry.
     */
    public void setBadge() {
        ParseObject user = DataManager.getInstance(this).getUserObject();
        // Without a saved user there is nothing to match, so the badge keeps its last count.
        if (user == null || user.getObjectId() == null) {
            return;
        }
        ParseQuery<ParseObject> query = ParseQuery.getQuery("notifications");
        query.whereEqualTo("userId", user);
        // A notification counts as unopened while it has no dateOpened field.
        query.whereDoesNotExist("dateOpened");
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                // On failure the stored count and the badge stay as they were.
                if (e == null) {
                    DataManager.getInstance(MainActivity.this).notifications = count;
                    showBadge();
                }
            }
        });
    }

    private void showBadge() {
        if (badge != null) {
            int count = DataManager.getInstance(this).notifications;
            // The text is set even when the badge is hidden; a count of 0 hides it, and a count of
            // 3 shows "3".
            badge.setText(String.valueOf(count));
            if (count > 0) {
                badge.show();
            } else {
                badge.hide();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        final MenuItem notifications = menu.findItem(R.id.notifications);
        // An item with its own action view does not route taps to onOptionsItemSelected by itself,
        // so the entry forwards them.
        View entry = notifications.getActionView().findViewById(R.id.notificationsEntry);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(notifications);
            }
        });
        // A new badge is made each time the menu is built, wrapping this entry.
        badge = new BadgeView(this, entry);
        showBadge();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.notifications:
                intent = new Intent(this, NotificationsActivity.class);
                break;
            case R.id.myYaks:
                // The three yak lists share one activity and differ only in the "type" extra.
                intent = new Intent(this, MyYaksActivity.class).putExtra("type", "new");
                break;
            case R.id.myYaksHot:
                intent = new Intent(this, MyYaksActivity.class).putExtra("type", "hot");
                break;
            case R.id.topYaks:
                intent = new Intent(this, MyYaksActivity.class).putExtra("type", "top");
                break;
            case R.id.myReplies:
                intent = new Intent(this, MyRepliesActivity.class);
                break;
            case R.id.points:
                intent = new Intent(this, YakaramaActivity.class);
                break;
            case R.id.notificationSettings:
                intent = new Intent(this, NotificationsSettingsActivity.class);
                break;
            case R.id.about:
                intent = new Intent(this, OnboardingTextActivity.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }
}
