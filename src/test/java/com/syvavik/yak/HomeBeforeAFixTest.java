/*
 * Checks that the home screen, started with no location fix, shows its searching label until a fix
 * arrives, then loads the yaks there and hides the label.
 */
package com.syvavik.yak;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeBeforeAFixTest extends AppTestBase {

    @Override
    protected boolean startsWithFix() {
        return false;
    }

    @Test
    public void searchesForALocationUntilAFixComes() throws Exception {
        ParseObject here = yak(otherUser(), "here", lat, lon);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View searching = activity.findViewById(R.id.searchingLocation);
        final ListView feed = list(activity, R.id.listView);
        waitFor("the searching label", () -> searching.getVisibility() == View.VISIBLE);
        moveTo(app, lat, lon);
        waitFor("the feed", () -> shows(feed, here));
        assertEquals(View.GONE, searching.getVisibility());
    }
}
