/*
 * Checks, against the backend, that tapping a comment on a yak's comment screen acts on the
 * direct-message record between the viewer and that comment's author. dm seeds such a record,
 * choose taps a popup item by its title, and assertShares checks a share chooser. The single test
 * seeds six comments and four conversations and waits for the status icons. It then drives each
 * row's menu, settles, and reads the records back from the server. It ends with the rows that have
 * no conversation.
 */
package com.syvavik.yak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

public class CommentMenuTest extends AppTestBase {

    /**
     * Saves a directMessages record for the yak with both sides unapproved, unblocked and seen.
     * fields are name, value pairs applied after those defaults, so ("userInitiatedApproval",
     * true) overrides the false. An odd count of fields throws at fields[i + 1].
     */
    static ParseObject dm(ParseObject yak, ParseObject initiated, ParseObject target, Object... fields) throws Exception {
        ParseObject dm = ParseObject.create("directMessages");
        dm.put("yakId", yak);
        dm.put("userInitiatedId", initiated);
        dm.put("userTargetId", target);
        for (String side : new String[]{"userInitiated", "userTarget"}) {
            dm.put(side + "Approval", false);
            dm.put(side + "Blocked", false);
            dm.put(side + "Seen", true);
        }
        for (int i = 0; i < fields.length; i += 2) {
            dm.put((String) fields[i], fields[i + 1]);
        }
        dm.save();
        return dm;
    }

    /** Picks the item of that title on the newest popup menu. */
    static void choose(String title) {
        // The newest popup, so after "Other options" the next choose reads the menu that option
        // opened.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                // Calls the menu's listener as a tap would; the title must match exactly.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu");
    }

    static void assertShares(Intent chooser, String text) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // For the comment "by 4" the shared text is "by 4\nShared from Yak".
        assertEquals(text + "\nShared from Yak", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuOfEachCommentActsOnItsDirectMessages() throws Exception {
        ParseObject me = user();
        ParseObject approved = otherUser(), blocked = otherUser(), asking = otherUser(), accepted = otherUser(), stranger = otherUser();
        final ParseObject yak = yak(otherUser(), "menus", lat, lon);
        // Six replies for the six comments below; deleting one must bring it to 5.
        yak.put("replies", 6);
        yak.save();
        List<ParseObject> authors = Arrays.asList(approved, blocked, asking, accepted, stranger, me);
        // Rows 0 to 5 are expected in this order, with texts "by 0" to "by 5"; the last is the
        // viewer's own.
        for (ParseObject author : authors) {
            YakScreenTest.comment(author, yak, "by " + authors.indexOf(author));
        }
        // Row 0 is a conversation the viewer started and approved but has not seen, so it shows a
        // tick and the unseen dot.
        final ParseObject toApproved = dm(yak, me, approved, "userInitiatedApproval", true, "userInitiatedSeen", false);
        final ParseObject toBlocked = dm(yak, me, blocked, "userInitiatedBlocked", true);
        // Row 2 was started by the other side with nothing approved, so the viewer's side is
        // userTarget and the icon is a red cross; row 3 is one the viewer accepted.
        final ParseObject fromAsking = dm(yak, asking, me);
        final ParseObject fromAccepted = dm(yak, accepted, me, "userTargetApproval", true);
        CommentsActivity activity = YakScreenTest.open(yak, 6);
        final CommentAdapter adapter = (CommentAdapter) list(activity, R.id.listView1).getAdapter();
        // Conversations load after the comments; the first row's status icon appearing marks their
        // arrival.
        waitFor("the direct messages", () -> {
            View row = YakScreenTest.row(activity, 0);
            return row.findViewById(R.id.statusImage).getVisibility() == View.VISIBLE;
        });

        // status icons, and the unseen dot of an approved conversation
        int[] statuses = {R.drawable.tick, R.drawable.block, R.drawable.redcross, R.drawable.tick};
        for (int i = 0; i < statuses.length; i++) {
            assertEquals(statuses[i], YakScreenTest.icon(YakScreenTest.row(activity, i), R.id.statusImage));
        }
        assertEquals(View.VISIBLE, YakScreenTest.row(activity, 0).findViewById(R.id.notificationImage).getVisibility());
        assertEquals(View.GONE, YakScreenTest.row(activity, 4).findViewById(R.id.statusImage).getVisibility());

        YakScreenTest.row(activity, 0).performClick();
        choose("Other options");
        choose("Block user");
        YakScreenTest.row(activity, 1).performClick();
        choose("Unblock");
        YakScreenTest.row(activity, 2).performClick();
        choose("Accept private messages");
        YakScreenTest.row(activity, 3).performClick();
        choose("Other options");
        choose("Report abuse");
        // Lets the saves from the four menu actions finish before the records are read back.
        settle();
        ParseObject[] dms = {PostAndVoteTest.fetched(toApproved), PostAndVoteTest.fetched(toBlocked),
                PostAndVoteTest.fetched(fromAsking), PostAndVoteTest.fetched(fromAccepted)};
        // In records the viewer started, the viewer's flags are the userInitiated ones, and in the
        // others they are userTarget. Blocking clears approval, and unblocking and accepting set
        // it. Reporting blocks, clears approval and sets userTargetReportedAbuse.
        assertTrue(dms[0].getBoolean("userInitiatedBlocked") && !dms[0].getBoolean("userInitiatedApproval"));
        assertTrue(!dms[1].getBoolean("userInitiatedBlocked") && dms[1].getBoolean("userInitiatedApproval"));
        assertTrue(dms[2].getBoolean("userTargetApproval") && !dms[2].getBoolean("userTargetBlocked"));
        assertTrue(dms[3].getBoolean("userTargetBlocked") && !dms[3].getBoolean("userTargetApproval") && dms[3].getBoolean("userTargetReportedAbuse"));

        // no conversation: another's comment is shared at once, one's own has share and delete
        nextStartedActivity();
        YakScreenTest.row(activity, 4).performClick();
        assertShares(nextStartedActivity(), "by 4");
        YakScreenTest.row(activity, 5).performClick();
        choose("Share");
        assertShares(nextStartedActivity(), "by 5");
        YakScreenTest.row(activity, 5).performClick();
        choose("Delete");
        settle();
        // Delete removes the viewer's only comment from the server; the yak's replies then fall
        // from 6 to 5 and the list to five rows.
        assertEquals(0, ParseQuery.getQuery("comment").whereEqualTo("userId", me).count());
        waitFor("the replies", () -> PostAndVoteTest.fetched(yak).getInt("replies") == 5);
        waitFor("the list", () -> adapter.getCount() == 5);
    }
}
