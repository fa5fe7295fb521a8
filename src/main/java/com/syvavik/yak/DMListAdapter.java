/*
 * Fills each DM list row from one dm object. It first works out whether the signed-in user is the
 * dm's initiator or its target, then reads the other side's tag fields and this side's status
 * flags under the matching prefix. A tap hands the yak, both tag pairs and the other user's id to
 * MessagesActivity. drawTag is static so that MessagesActivity's message rows reuse the same look.
 */
package com.syvavik.yak;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.parse.ParseObject;

import java.util.ArrayList;

/**
 * One row per "directMessages" object of a yak: the other user's tag, the conversation's status
 * and an unseen dot, drawn as CommentAdapter draws them. A tap opens the conversation.
 */
public class DMListAdapter extends ArrayAdapter<ParseObject> {
    // CommentAdapter's tag look: nTag picks the circle's colour, mTag the icon; others get the last.
    private static final String[] TAG_COLOURS = {"#ac5d24", "#9fa3b5", "#000000", "#ff7518", "#ec1029",
            "#28caff", "#ff9ce7", "#bf00ff", "#ffd646"};
    /**
     * Twenty icons: mTag 1 to 19 picks the icon at mTag - 1, and anything else, 20 included, picks
     * the twentieth; likewise nTag 3 gives the third colour, and nTag 0 or 12 gives the ninth.
     */
    private static final int[] TAG_ICONS = {R.drawable.comment_icon_1, R.drawable.comment_icon_2,
            R.drawable.comment_icon_3, R.drawable.comment_icon_4, R.drawable.comment_icon_5, R.drawable.comment_icon_6,
            R.drawable.comment_icon_7, R.drawable.comment_icon_8, R.drawable.comment_icon_9, R.drawable.comment_icon_10,
            R.drawable.comment_icon_11, R.drawable.comment_icon_12, R.drawable.comment_icon_13, R.drawable.comment_icon_14,
            R.drawable.comment_icon_15, R.drawable.comment_icon_16, R.drawable.comment_icon_17, R.drawable.comment_icon_18,
            R.drawable.comment_icon_19, R.drawable.comment_icon_20};

    private final Context context;

    public DMListAdapter(Context context, ArrayList<ParseObject> values) {
        // The layout given here only matters to ArrayAdapter's own getView, which this class
        // overrides.
        super(context, R.layout.dm_adapter, values);
        this.context = context;
    }

    /**
     * Draws a user's tag into a row holding a "circle" and an "iconImage".
     */
    static void drawTag(View row, int mTag, int nTag) {
        ((GradientDrawable) row.findViewById(R.id.circle).getBackground().mutate())
                .setColor(Color.parseColor(TAG_COLOURS[nTag >= 1 && nTag <= 8 ? nTag - 1 : 8]));
        ((ImageView) row.findViewById(R.id.iconImage)).setImageResource(TAG_ICONS[mTag >= 1 && mTag <= 19 ? mTag - 1 : 19]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored, so a notification dot
        // made visible for one dm never carries over to another.
        View rowView = LayoutInflater.from(context).inflate(R.layout.dm_adapter, parent, false);
        final ParseObject dm = getItem(position);
        // The signed-in user object must be loaded here; its objectId decides which side the
        // viewer is on.
        String userId = DataManager.getInstance(context).getUserObject().getObjectId();
        // "me" and "other" are the prefixes of this user's and the other user's fields
        boolean initiated = dm.getParseObject("userInitiatedId").getObjectId().equals(userId);
        String me = initiated ? "userInitiated" : "userTarget";
        final String other = initiated ? "userTarget" : "userInitiated";
        // For a viewer who is the target, other is userInitiated, so the circle and icon come from
        // userInitiatedMTag and userInitiatedNTag.
        drawTag(rowView, dm.getInt(other + "MTag"), dm.getInt(other + "NTag"));

        ImageView statusImage = (ImageView) rowView.findViewById(R.id.statusImage);
        statusImage.setVisibility(View.VISIBLE);
        // Approval is checked first, so an approved conversation shows the tick even if its
        // Blocked flag is set; the red cross covers conversations that are neither approved nor
        // blocked.
        if (dm.getBoolean(me + "Approval")) {
            statusImage.setImageResource(R.drawable.tick);
            // The unseen dot only appears on approved conversations.
            if (!dm.getBoolean(me + "Seen")) {
                rowView.findViewById(R.id.notificationImage).setVisibility(View.VISIBLE);
            }
        } else if (dm.getBoolean(me + "Blocked")) {
            statusImage.setImageResource(R.drawable.block);
        } else {
            statusImage.setImageResource(R.drawable.redcross);
        }

        final String mine = me;
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing here fetches the yak, so its userId and yakText are read as the list's
                // query delivered them.
                ParseObject yak = dm.getParseObject("yakId");
                Intent myIntent = new Intent(context, MessagesActivity.class);
                myIntent.putExtra("yakId", yak.getObjectId());
                myIntent.putExtra("yakUserId", yak.getParseObject("userId").getObjectId());
                myIntent.putExtra("yakText", yak.getString("yakText"));
                myIntent.putExtra("myMTag", dm.getInt(mine + "MTag"));
                myIntent.putExtra("myNTag", dm.getInt(mine + "NTag"));
                myIntent.putExtra("secondUserMTag", dm.getInt(other + "MTag"));
                myIntent.putExtra("secondUserNTag", dm.getInt(other + "NTag"));
                // The other user's id comes from the userInitiatedId or userTargetId pointer,
                // whichever is not the viewer.
                myIntent.putExtra("secondUserId", dm.getParseObject(other + "Id").getObjectId());
                context.startActivity(myIntent);
            }
        });
        return rowView;
    }
}
