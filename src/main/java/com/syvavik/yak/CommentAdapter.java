/*
 * Binds the comment ParseObjects under one yak to list rows. Each row shows a tag-based colour and
 * icon, the comment text, a net vote score, vote buttons, a message button, and a status mark for
 * any dm record between the current user and the comment's author. getView builds each row and
 * wires handlers that open popup menus, record votes, delete comments or start MessagesActivity;
 * the network, location and share helpers serve those handlers. Each comment-level change ends in
 * sendMessage, which sends a local "commentUpdated" broadcast. The values list is shared with the
 * ArrayAdapter base, and dmList can be swapped through replace or setdmList.
 */
package com.syvavik.yak;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each item must carry a "userId" pointer, "commentText", "nTag", "mTag" and "likes"/"dislikes"
 * arrays of user object ids, because getView reads all of them directly.
 */
public class CommentAdapter extends ArrayAdapter<ParseObject> {
    private final Context context;
    /**
     * This is the same list object handed to the ArrayAdapter base, so clear and addAll in replace
     * change it too. Handlers that index it by position therefore see the rows as they are at tap
     * time.
     */
    private ArrayList<ParseObject> values;
    /**
     * Records linking two users, each with initiator and target pointers plus approval, blocked,
     * reported and seen flags for each side. Both the row menus and the status marks read them.
     * The status pass tolerates null here, but the click handler iterates it and needs it
     * non-null.
     */
    private ArrayList<ParseObject> dmList;
    /**
     * yakObject is the yak these comments answer. user is that yak's poster, read once in the
     * constructor and compared with each comment's author to mark the poster's own replies.
     */
    ParseObject yakObject, user;

    /**
     * Requires yak to hold a "userId" pointer, whose value is cached in user. The layout id passed
     * to super is not what rows use, because getView inflates comment_adapter itself.
     */
    public CommentAdapter(Context context, ArrayList<ParseObject> values, ParseObject yak, ArrayList<ParseObject> dmList) {
        super(context, R.layout.yak_adapter, values);
        this.context = context;
        this.values = values;
        this.dmList = dmList;
        this.yakObject = yak;
        this.user = (ParseObject) yak.get("userId");
    }

    /**
     * Replaces the rows and the dm records together, so the menus and status marks built next
     * match the new comments.
     */
    public void replace(ArrayList<ParseObject> values, ArrayList<ParseObject> dmList) {
        // ArrayAdapter counts the list it was given, so the rows are copied into it
        ArrayList<ParseObject> rows = new ArrayList<ParseObject>(values);
        // clear empties the shared list, which is also the values field. If the caller passed that
        // same list, it would already be empty before addAll without the copy above. By default,
        // clear and addAll each notify the list view.
        clear();
        addAll(rows);
        this.dmList = dmList;
    }


    /**
     * Swaps only the dm records. The rows keep their comments and show the new statuses the next
     * time getView runs for them.
     */
    public void setdmList(ArrayList<ParseObject> dmList){
        this.dmList = dmList;
    }

    /**
     * True only when there is an active network that reports both connected and available. A null
     * active network gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
            = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Checks only whether a location provider is switched on, not whether a fix exists. Either the
     * GPS or the network provider being enabled is enough to return true.
     */
    private boolean isGPSAvailable(){
        LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );

        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        }else{
            return false;
        }

    }
    /**
     * Inflates a new row on every call instead of reusing convertView, then fills it only when the
     * current user object has an id. The order is: menu click handler, tag colour and icon, poster
     * highlight, text and score, vote buttons, message button, and last the dm status marks, which
     * may return early.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // cn is the adapter's context from the base class; context is the one saved in the
        // constructor. Both are used below.
        Context cn = getContext();
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is false because the list view adds the returned row itself.
        View rowView = inflater.inflate(R.layout.comment_adapter, parent, false);
        // Without a user id the row stays empty
        if(DataManager.getInstance(cn).getUserObject().getObjectId()!=null){
            // The text view gets the same handler as the row, so a tap on the text opens the same
            // menu as a tap elsewhere on the row.
            TextView textView = (TextView) rowView.findViewById(R.id.rowTextView1);
            // Chooses a popup by looking for a dm record between the current user and this
            // comment's author. Which side the current user holds, initiator or target, decides
            // which flags are read and written. The state of those flags decides the menu. With no
            // record, the author's own comments get share and delete, and anyone else's comment is
            // shared at once.
            View.OnClickListener handler = new View.OnClickListener() {
                public void onClick(View v) {
                    // The comment is read by position at tap time, so it is whatever sits at that
                    // index in the shared list at that moment.
                    ParseObject comment = values.get(position);
                    if(comment!=null){
                        ParseObject dm=null;

                        // Each record is tested in two directions. The first match in either
                        // direction opens its menu and breaks out of the loop, so later records
                        // for the same pair are ignored.
                        for (ParseObject dmTemp : dmList) {
                            // Matches when the current user started the record and the comment's
                            // author is its target. Only the userInitiated flags are then read and
                            // changed.
                            if (((ParseObject) dmTemp.get("userInitiatedId")).getObjectId().equals(DataManager.getInstance(cn).getUserObject().getObjectId()) && ((ParseObject) dmTemp.get("userTargetId")).getObjectId().equals(comment.getParseObject("userId").getObjectId())) {
                                dm=dmTemp;
                                // Approved on the current user's side: popup_menu3 offers share
                                // and a further options menu for blocking or reporting.
                                if(dmTemp.getBoolean("userInitiatedApproval")){
                                    PopupMenu popup = new PopupMenu(getContext(),rowView);
                                    popup.getMenuInflater().inflate(R.menu.popup_menu3, popup.getMenu());
                                    // A final copy, so the nested listeners, which run later, can
                                    // write to this record.
                                    final ParseObject finalDm = dm;
                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        public boolean onMenuItemClick(MenuItem item) {
                                            // Items are told apart by comparing titles with string
                                            // resources, so the titles in the menu resources must
                                            // match these strings exactly.
                                            if (item.getTitle().equals(context.getString(R.string.share))) {
                                                shareText(values.get(position).getString("commentText"));

                                            } else if (item.getTitle().equals(context.getString(R.string.OtherOption))) {


                                                // A second-level menu, popup_menu6, anchored to the
                                                // same row. It offers block and report.
                                                PopupMenu popup = new PopupMenu(getContext(),rowView);
                                                popup.getMenuInflater().inflate(R.menu.popup_menu6, popup.getMenu());
                                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                    public boolean onMenuItemClick(MenuItem item) {
                                                        if (item.getTitle().equals(context.getString(R.string.BlockUserPM))) {
                                                            // Blocking clears approval in the same save, so this
                                                            // path leaves approval false whenever blocked is
                                                            // true.
                                                            finalDm.put("userInitiatedBlocked", true);
                                                            finalDm.put("userInitiatedApproval", false);
                                                            // The exception is not checked, so the callback
                                                            // broadcasts whether or not the save succeeded.
                                                            finalDm.saveInBackground(new SaveCallback() {
                                                                @Override
                                                                public void done(ParseException e) {
                                                                    // The broadcast names the tapped comment, not the dm
                                                                    // record that changed.
                                                                    sendMessage(comment.getObjectId());
                                                                }
                                                            });


                                                        } else if (item.getTitle().equals(context.getString(R.string.ReportAbuse))) {
                                                            // Report does everything block does and also sets
                                                            // the reported flag, all in one save.
                                                            finalDm.put("userInitiatedBlocked", true);
                                                            finalDm.put("userInitiatedApproval", false);
                                                            finalDm.put("userInitiatedReportedAbuse", true);
                                                            finalDm.saveInBackground(new SaveCallback() {
                                                                @Override
                                                                public void done(ParseException e) {
                                                                    sendMessage(comment.getObjectId());
                                                                }
                                                            });
                                                        }
                                                        return true;
                                                    }
                                                });
                                                popup.show();

                                            }
                                            return true;
                                        }
                                    });
                                    popup.show();
                                }
                                else if(dmTemp.getBoolean("userInitiatedBlocked")) {
                                    PopupMenu popup = new PopupMenu(getContext(), rowView);
                                    popup.getMenuInflater().inflate(R.menu.popup_menu5, popup.getMenu());
                                    final ParseObject finalDm = dm;
                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        public boolean onMenuItemClick(MenuItem item) {
                                            if (item.getTitle().equals(context.getString(R.string.Unblock))) {
                                                // Unblocking also restores approval, moving the
                                                // record straight back to the approved state rather
                                                // than to the undecided one.
                                                finalDm.put("userInitiatedBlocked", false);
                                                finalDm.put("userInitiatedApproval", true);
                                                finalDm.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        sendMessage(comment.getObjectId());
                                                    }
                                                });


                                            }
                                        else if (item.getTitle().equals(context.getString(R.string.share))) {
                                                shareText(values.get(position).getString("commentText"));

                                            }
                                            return true;
                                        }


                                    });
                                    popup.show();
                                }
                                else{
                                    PopupMenu popup = new PopupMenu(getContext(),rowView);
                                    popup.getMenuInflater().inflate(R.menu.popup_menu4, popup.getMenu());
                                    final ParseObject finalDm1 = dm;
                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        public boolean onMenuItemClick(MenuItem item) {
                                            if (item.getTitle().equals(context.getString(R.string.AcceptUserForPM))) {
                                                // Accepting sets approval and clears blocked, the
                                                // reverse of the block action under further options.
                                                finalDm1.put("userInitiatedApproval", true);
                                                finalDm1.put("userInitiatedBlocked", false);
                                                finalDm1.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        sendMessage(comment.getObjectId());
                                                    }
                                                });


                                            }else if (item.getTitle().equals(context.getString(R.string.OtherOption))) {


                                            // Same block and report menu as in the approved case,
                                            // writing the same initiator-side flags.
                                            PopupMenu popup = new PopupMenu(getContext(), rowView);
                                            popup.getMenuInflater().inflate(R.menu.popup_menu6, popup.getMenu());
                                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                public boolean onMenuItemClick(MenuItem item) {
                                                    if (item.getTitle().equals(context.getString(R.string.BlockUserPM))) {
                                                        finalDm1.put("userInitiatedBlocked", true);
                                                        finalDm1.put("userInitiatedApproval", false);
                                                        finalDm1.saveInBackground(new SaveCallback() {
                                                            @Override
                                                            public void done(ParseException e) {
                                                                sendMessage(comment.getObjectId());
                                                            }
                                                        });


                                                    } else if (item.getTitle().equals(context.getString(R.string.ReportAbuse))) {
                                                        finalDm1.put("userInitiatedBlocked", true);
                                                        finalDm1.put("userInitiatedApproval", false);
                                                        finalDm1.put("userInitiatedReportedAbuse", true);
                                                        finalDm1.saveInBackground(new SaveCallback() {
                                                            @Override
                                                            public void done(ParseException e) {
                                                                sendMessage(comment.getObjectId());
                                                            }
                                                        });
                                                    }
                                                    return true;
                                                }
                                            });
                                            popup.show();

                                        }else if (item.getTitle().equals(context.getString(R.string.share))) {
                                                shareText(values.get(position).getString("commentText"));

                                            }
                                            return true;
                                        }


                                        });
                                    popup.show();
                                }
                                // Stops the scan once a record for this pair has been handled, so
                                // only one menu opens per tap.
                                break;
                            }

                            else if (((ParseObject) dmTemp.get("userTargetId")).getObjectId().equals(DataManager.getInstance(cn).getUserObject().getObjectId()) && ((ParseObject) dmTemp.get("userInitiatedId")).getObjectId().equals(comment.getParseObject("userId").getObjectId())) {
                                dm=dmTemp;
                                if(dmTemp.getBoolean("userTargetApproval")){
                                    PopupMenu popup = new PopupMenu(getContext(),rowView);
                                    popup.getMenuInflater().inflate(R.menu.popup_menu3, popup.getMenu());
                                    final ParseObject finalDm = dm;
                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        public boolean onMenuItemClick(MenuItem item) {
                                            if (item.getTitle().equals(context.getString(R.string.share))) {
                                                shareText(values.get(position).getString("commentText"));

                                            } else if (item.getTitle().equals(context.getString(R.string.OtherOption))) {


                                                PopupMenu popup = new PopupMenu(getContext(),rowView);
                                                popup.getMenuInflater().inflate(R.menu.popup_menu6, popup.getMenu());
                                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                    public boolean onMenuItemClick(MenuItem item) {
                                                        if (item.getTitle().equals(context.getString(R.string.BlockUserPM))) {
                                                            // Same block effect as on the initiator side,
                                                            // applied to the target flags.
                                                            finalDm.put("userTargetBlocked", true);
                                                            finalDm.put("userTargetApproval", false);
                                                            finalDm.saveInBackground(new SaveCallback() {
                                                                @Override
                                                                public void done(ParseException e) {
                                                                    sendMessage(comment.getObjectId());
                                                                }
                                                            });


                                                        } else if (item.getTitle().equals(context.getString(R.string.ReportAbuse))) {
                                                            finalDm.put("userTargetBlocked", true);
                                                            finalDm.put("userTargetApproval", false);
                                                            finalDm.put("userTargetReportedAbuse", true);
                                                            finalDm.saveInBackground(new SaveCallback() {
                                                                @Override
                                                                public void done(ParseException e) {
                                                                    sendMessage(comment.getObjectId());
                                                                }
                                                            });
                                                        }
                                                        return true;
                                                    }
                                                });
                                                popup.show();

                                            }

                                            return true;
                                        }
                                    });
                                    popup.show();
                                }
                                else if(dmTemp.getBoolean("userTargetBlocked")) {
                                    PopupMenu popup = new PopupMenu(getContext(), rowView);
                                    popup.getMenuInflater().inflate(R.menu.popup_menu5, popup.getMenu());
                                    final ParseObject finalDm = dm;
                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        public boolean onMenuItemClick(MenuItem item) {
                                            if (item.getTitle().equals(context.getString(R.string.Unblock))) {
                                                // Unblocking on the target side likewise restores
                                                // approval in the same save.
                                                finalDm.put("userTargetBlocked", false);
                                                finalDm.put("userTargetApproval", true);
                                                finalDm.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        sendMessage(comment.getObjectId());
                                                    }
                                                });


                                            }
                                        else if (item.getTitle().equals(context.getString(R.string.share))) {
                                                shareText(values.get(position).getString("commentText"));

                                            }
                                            return true;
                                        }


                                    });
                                    popup.show();
                                }
                                else{
                                    PopupMenu popup = new PopupMenu(getContext(),rowView);
                                    popup.getMenuInflater().inflate(R.menu.popup_menu4, popup.getMenu());
                                    final ParseObject finalDm1 = dm;
                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        public boolean onMenuItemClick(MenuItem item) {
                                            if (item.getTitle().equals(context.getString(R.string.AcceptUserForPM))) {
                                                // Accepting on the target side sets approval and
                                                // clears blocked.
                                                finalDm1.put("userTargetApproval", true);
                                                finalDm1.put("userTargetBlocked", false);
                                                finalDm1.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        sendMessage(comment.getObjectId());
                                                    }
                                                });


                                            }else if (item.getTitle().equals(context.getString(R.string.OtherOption))) {


                                            PopupMenu popup = new PopupMenu(getContext(), rowView);
                                            popup.getMenuInflater().inflate(R.menu.popup_menu6, popup.getMenu());
                                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                public boolean onMenuItemClick(MenuItem item) {
                                                    if (item.getTitle().equals(context.getString(R.string.BlockUserPM))) {
                                                        finalDm1.put("userTargetBlocked", true);
                                                        finalDm1.put("userTargetApproval", false);
                                                        finalDm1.saveInBackground(new SaveCallback() {
                                                            @Override
                                                            public void done(ParseException e) {
                                                                sendMessage(comment.getObjectId());
                                                            }
                                                        });


                                                    } else if (item.getTitle().equals(context.getString(R.string.ReportAbuse))) {
                                                        finalDm1.put("userTargetBlocked", true);
                                                        finalDm1.put("userTargetApproval", false);
                                                        finalDm1.put("userTargetReportedAbuse", true);
                                                        finalDm1.saveInBackground(new SaveCallback() {
                                                            @Override
                                                            public void done(ParseException e) {
                                                                sendMessage(comment.getObjectId());
                                                            }
                                                        });
                                                    }
                                                    return true;
                                                }
                                            });
                                            popup.show();

                                        }
                                        else if (item.getTitle().equals(context.getString(R.string.share))) {
                                                shareText(values.get(position).getString("commentText"));

                                            }
                                            return true;
                                        }


                                    });
                                    popup.show();
                                }
                                break;
                            }

                        }
                        // dm stays null only when no record matched in either direction. The menu
                        // then depends only on who wrote the comment.
                        if(dm==null) {
                            // Own comment: popup_menu offers share and delete.
                            if (((ParseObject) values.get(position).get("userId")).getObjectId().equals(DataManager.getInstance(cn).getUserObject().getObjectId())) {
                                PopupMenu popup = new PopupMenu(getContext(), rowView);
                                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    public boolean onMenuItemClick(MenuItem item) {
                                        if (item.getTitle().equals(context.getString(R.string.share))) {
                                            shareText(values.get(position).getString("commentText"));


                                        } else if (item.getTitle().equals(context.getString(R.string.delete))) {
                                            // The parent yak is taken from the comment before the
                                            // delete, so its reply count can still be lowered
                                            // afterwards.
                                            final ParseObject yak = (ParseObject) values.get(position).get("yakId");

                                            // In the background: the comment is deleted, and only then is the
                                            // yak's reply count lowered and the list reloaded.
                                            ParseObject parseObj = values.get(position);
                                            parseObj.deleteInBackground(new DeleteCallback() {
                                                public void done(ParseException e) {
                                            // On a failed delete nothing else happens: the reply
                                            // count is untouched and no broadcast is sent.
                                            if (e != null) {
                                                e.printStackTrace();
                                                return;
                                            }
                                            yak.fetchInBackground(new GetCallback<ParseObject>() {
                                                public void done(ParseObject fetched, ParseException e) {
                                                if (e == null) {
                                                    // Worked example: a yak fetched with replies 5 is
                                                    // saved with 4. The new value comes from the fetched
                                                    // copy, so a change saved elsewhere between this
                                                    // fetch and save is overwritten.
                                                    yak.put("replies", yak.getInt("replies") - 1);
                                                    yak.saveInBackground();

                                                } else {
                                                e.printStackTrace();
                                            }
                                            // Runs after the fetch whether or not it succeeded,
                                            // carrying the id of the deleted comment.
                                            sendMessage(comment.getObjectId());
                                                }
                                            });
                                                }
                                            });

                                        }
                                        return true;
                                    }
                                });
                                popup.show();
                            } else {

                                // Another user's comment with no dm record gets no menu; a tap
                                // shares its text straight away.
                                shareText(values.get(position).getString("commentText"));

                            }
                        }
                    }


                }


            };
            rowView.setOnClickListener(handler);
            textView.setOnClickListener(handler);


            // The score view is captured by the vote listeners below, which rewrite it when
            // tapped.
            TextView scoreView = (TextView) rowView.findViewById(R.id.scoreTextView1);
            ParseObject obj = values.get(position);


            // A null entry leaves the row empty
            if(obj!=null){
                // The circle's background must be a GradientDrawable in the layout for this cast
                // to work. Its colour is set from nTag below.
                GradientDrawable circle = (GradientDrawable) rowView.findViewById(R.id.circle).getBackground();
                ImageView iconImage = (ImageView) rowView.findViewById(R.id.iconImage);

                // nTag values 1 to 8 each pick a fixed colour. Any other value, including 0 and
                // negatives, falls through to the default colour.
                switch (obj.getInt("nTag")) {
                    case 1: {
                        circle.setColor(Color.parseColor("#ac5d24"));
                        break;
                    }
                    case 2: {
                        circle.setColor(Color.parseColor("#9fa3b5"));
                        break;
                    }
                    case 3: {
                        circle.setColor(Color.parseColor("#000000"));
                        break;
                    }
                    case 4: {
                        circle.setColor(Color.parseColor("#ff7518"));
                        break;
                    }
                    case 5: {
                        circle.setColor(Color.parseColor("#ec1029"));
                        break;
                    }
                    case 6: {
                        circle.setColor(Color.parseColor("#28caff"));
                        break;
                    }
                    case 7: {
                        circle.setColor(Color.parseColor("#ff9ce7"));
                        break;
                    }
                    case 8: {
                        circle.setColor(Color.parseColor("#bf00ff"));
                        break;
                    }
                    default: {
                        circle.setColor(Color.parseColor("#ffd646"));
                        break;
                    }
                }
                // mTag values 1 to 19 pick the matching comment_icon drawable. Any other value
                // shows comment_icon_20, so 0 and 20 look the same.
                switch (obj.getInt("mTag")) {
                    case 1: {
                        iconImage.setImageResource(R.drawable.comment_icon_1);

                        break;
                    }
                    case 2: {
                        iconImage.setImageResource(R.drawable.comment_icon_2);
                        break;
                    }
                    case 3: {
                        iconImage.setImageResource(R.drawable.comment_icon_3);
                        break;
                    }
                    case 4: {
                        iconImage.setImageResource(R.drawable.comment_icon_4);
                        break;
                    }
                    case 5: {
                        iconImage.setImageResource(R.drawable.comment_icon_5);
                        break;
                    }
                    case 6: {
                        iconImage.setImageResource(R.drawable.comment_icon_6);
                        break;
                    }
                    case 7: {
                        iconImage.setImageResource(R.drawable.comment_icon_7);
                        break;
                    }
                    case 8: {
                        iconImage.setImageResource(R.drawable.comment_icon_8);
                        break;
                    }
                    case 9: {
                        iconImage.setImageResource(R.drawable.comment_icon_9);
                        break;
                    }
                    case 10: {
                        iconImage.setImageResource(R.drawable.comment_icon_10);
                        break;
                    }
                    case 11: {
                        iconImage.setImageResource(R.drawable.comment_icon_11);
                        break;
                    }
                    case 12: {
                        iconImage.setImageResource(R.drawable.comment_icon_12);
                        break;
                    }
                    case 13: {
                        iconImage.setImageResource(R.drawable.comment_icon_13);
                        break;
                    }
                    case 14: {
                        iconImage.setImageResource(R.drawable.comment_icon_14);
                        break;
                    }
                    case 15: {
                        iconImage.setImageResource(R.drawable.comment_icon_15);
                        break;
                    }
                    case 16: {
                        iconImage.setImageResource(R.drawable.comment_icon_16);
                        break;
                    }
                    case 17: {
                        iconImage.setImageResource(R.drawable.comment_icon_17);
                        break;
                    }
                    case 18: {
                        iconImage.setImageResource(R.drawable.comment_icon_18);
                        break;
                    }
                    case 19: {
                        iconImage.setImageResource(R.drawable.comment_icon_19);
                        break;
                    }
                    default: {
                        iconImage.setImageResource(R.drawable.comment_icon_20);
                        break;
                    }
                }
                // Comments by the yak's original poster get the theme colour and OP icon
                if (((ParseObject) obj.get("userId")).getObjectId().equals(user.getObjectId())) {

                    // Runs after both switches, so the poster's colour and icon replace the
                    // tag-based ones; the text colour changes too.
                    circle.setColor(cn.getResources().getColor(R.color.appThemeColor));
                    iconImage.setImageResource(R.drawable.op);
                    textView.setTextColor(cn.getResources().getColor(R.color.appThemeColor));
                }


                textView.setText(obj.getString("commentText"));


                // Raw lists of user object ids. Both must be present on the comment, because their
                // sizes are read directly.
                final List arr = obj.getList("likes");
                final List arr1 = obj.getList("dislikes");
                // Net score is likes minus dislikes: 7 likes and 3 dislikes show 4; 2 likes and 5
                // dislikes show -3. It is final because the vote listeners use it as the base for
                // their display.
                final int likes = arr.size() - arr1.size();
                scoreView.setText(String.valueOf(likes));
                // Already voted, meaning the user's id is in either array: the buttons show the
                // chosen state and get do-nothing listeners, so further taps record nothing.
                if (obj.getList("likes").contains(DataManager.getInstance(cn).getUserObject().getObjectId()) || obj.getList("dislikes").contains(DataManager.getInstance(cn).getUserObject().getObjectId())) {
                    ImageButton ib1 = (ImageButton) rowView.findViewById(R.id.upButton1);
                    ImageButton ib2 = (ImageButton) rowView.findViewById(R.id.downButton1);

                    final Resources res = cn.getResources();
                    Drawable drawable1 = res.getDrawable(R.drawable.upgreen);
                    Drawable drawable2 = res.getDrawable(R.drawable.downgrey);

                    // The dislike styling overrides the like styling, so an id present in both
                    // arrays shows as a dislike.
                    if(obj.getList("dislikes").contains(DataManager.getInstance(cn).getUserObject().getObjectId())){
                        drawable1 = res.getDrawable(R.drawable.upgrey);
                        drawable2 = res.getDrawable(R.drawable.downdarkgrey);
                    }

                    ib1.setImageDrawable(drawable1);
                    ib2.setImageDrawable(drawable2);
                    // Empty listeners keep the buttons clickable but with no effect.
                    ib1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    ib2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                } else {
                    // Not voted yet: this ib1 is the down button. It carries the comment id as a
                    // tag.
                    ImageButton ib1 = (ImageButton) rowView.findViewById(R.id.downButton1);


                    // The tag key is a resource id, as View.setTag(int, Object) requires.
                    ib1.setTag(R.string.ButtonId, obj.getObjectId());

                    ib1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Network is checked before location, so when both are off only the
                            // internet message shows and nothing is recorded.
                            if (!isNetworkAvailable()) {
                                Toast toast = Toast.makeText(context, context.getText(R.string.errorInternet), Toast.LENGTH_SHORT);
                                toast.show();
                            } else if (!isGPSAvailable()) {
                                Toast toast = Toast.makeText(context, context.getText(R.string.errorGPS), Toast.LENGTH_SHORT);
                                toast.show();

                            } else {
                                // The displayed score changes at once, before anything is saved:
                                // from a base of 4 it shows 3. It is based on the score when the
                                // row was built, not on the stored arrays.
                                scoreView.setText(String.valueOf(likes - 1));
                                // These locals hide the outer ib1. Here ib1 is the up button and
                                // ib2 the down button, both looked up again from the row.
                                ImageButton ib1 = (ImageButton) rowView.findViewById(R.id.upButton1);
                                ImageButton ib2 = (ImageButton) rowView.findViewById(R.id.downButton1);

                                Resources res = cn.getResources();
                                Drawable drawable1 = res.getDrawable(R.drawable.upgrey);
                                Drawable drawable2 = res.getDrawable(R.drawable.downdarkgrey);

                                ib1.setImageDrawable(drawable1);
                                ib2.setImageDrawable(drawable2);

                                ib1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                });
                                ib2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                });
                                // Only the up button is disabled. The down button stays enabled,
                                // but its listener now does nothing, so a second tap changes
                                // nothing.
                                ib1.setEnabled(false);
                                ParseObject user = (ParseObject) obj.get("userId");
                                // The author's points and the vote are both written inside this
                                // callback, so neither is saved until the author fetch returns.
                                // The fetch exception is not checked; the createdAt test decides
                                // whether the points change.
                                user.fetchInBackground(new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject parseObject, ParseException e) {
                                        if (user != null && user.getCreatedAt() != null) {
                                            int score = user.getInt("points");
                                            // DislikedPoints is a string resource parsed as an
                                            // integer; a non-numeric value throws
                                            // NumberFormatException here. With points 10 and a
                                            // resource value n, the author is saved with 10 + n.
                                            score = score + Integer.parseInt(getContext().getString(R.string.DislikedPoints));
                                            user.put("points", score);
                                            user.saveInBackground();

                                        }

                                        ParseObject obj1 = DataManager.getInstance(cn).getUserObject();
                                        // Appends the current user's id to dislikes. The next
                                        // getView for this row finds it and shows the voted state.
                                        obj.add("dislikes", obj1.getObjectId());

                                        // Broadcasts this comment's id after the save, whether or
                                        // not the save failed.
                                        obj.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                sendMessage(obj.getObjectId());
                                            }
                                        });
                                        Log.d("score", "saving Objects");



                                    }
                                });
                            }
                        }
                    });
                    // The up button. It is final so its own click listener can disable it.
                    final ImageButton ib = (ImageButton) rowView.findViewById(R.id.upButton1);
                    ib.setTag(R.string.ButtonId, obj.getObjectId());
                    ib.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (!isNetworkAvailable()) {
                                Toast toast = Toast.makeText(context, context.getText(R.string.errorInternet), Toast.LENGTH_SHORT);
                                toast.show();
                            } else if (!isGPSAvailable()) {
                                Toast toast = Toast.makeText(context, context.getText(R.string.errorGPS), Toast.LENGTH_SHORT);
                                toast.show();

                            } else {
                                // Analytics are sent before the vote. A JSON failure is only
                                // logged, and the vote still goes ahead.
                                try {
                                    JSONObject props = new JSONObject();
                                    props.put("userId", DataManager.getInstance(cn).getUserObject().getObjectId());
                                    // The Mixpanel instance is looked up by the token string on
                                    // each tap.
                                    MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.MixPanelToken));
                                    mixpanel.track("upvote_comment", props);
                                } catch (JSONException exception) {
                                    Log.e("MYAPP", "Unable to add properties to JSONObject", exception);
                                }
                                // Optimistic display: from a base of 4 it shows 5.
                                scoreView.setText(String.valueOf(likes + 1));
                                ImageButton ib1 = (ImageButton) rowView.findViewById(R.id.upButton1);
                                ImageButton ib2 = (ImageButton) rowView.findViewById(R.id.downButton1);

                                Resources res = cn.getResources();
                                Drawable drawable1 = res.getDrawable(R.drawable.upgreen);
                                Drawable drawable2 = res.getDrawable(R.drawable.downgrey);

                                ib1.setImageDrawable(drawable1);
                                ib2.setImageDrawable(drawable2);

                                ib1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                });
                                ib2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                });
                                // ib is this same up button, so it ends disabled and the down
                                // button inert, as in the downvote path.
                                ib.setEnabled(false);
                                ParseObject user = (ParseObject) obj.get("userId");
                                user.fetchInBackground(new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject parseObject, ParseException e) {
                                        if (user != null && user.getCreatedAt() != null) {
                                            int score = user.getInt("points");
                                            // Same update as the downvote but with LikedPoints:
                                            // points 10 and a resource value n save 10 + n, and a
                                            // non-numeric resource throws.
                                            score = score + Integer.parseInt(getContext().getString(R.string.LikedPoints));
                                            user.put("points", score);
                                            user.saveInBackground();

                                        }

                                        if (obj != null) {
                                            // Appends the current user's id to likes, saves, then
                                            // broadcasts the comment id.
                                            obj.add("likes", DataManager.getInstance(cn).getUserObject().getObjectId());

                                            obj.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    sendMessage(obj.getObjectId());
                                                }
                                            });
                                        }
                                        Log.d("score", "saving Objects");


                                    }
                                });
                            }
                        }
                    });
                }

                ImageButton dmButton = (ImageButton) rowView.findViewById(R.id.dmButton);
                // Own comments hide the message button. For other authors, a tap may open a
                // conversation screen with that author.
                if (((ParseObject) obj.get("userId")).getObjectId().equals(DataManager.getInstance(cn).getUserObject().getObjectId())) {

                    dmButton.setVisibility(View.GONE);
                } else {
                    dmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A conversation can start only when the current user has a comment in
                            // this list; the scan takes their first one.
                            boolean isCommented=false;
                            ParseObject myComment=null;
                            for(int i=0;i<values.size();i++){
                                ParseObject object=values.get(i);
                                if(((ParseObject) object.get("userId")).getObjectId().equals(DataManager.getInstance(cn).getUserObject().getObjectId())){
                                    isCommented=true;
                                    myComment=object;
                                    break;
                                }
                            }
                            if (isCommented&&myComment!=null&&yakObject!=null) {
                                // Extras carry the yak's id, poster id and text, the tags of the
                                // current user's first comment, and the tapped comment's tags and
                                // author id.
                                Intent myIntent = new Intent(getContext(), MessagesActivity.class);
                                myIntent.putExtra("yakId", yakObject.getObjectId());
                                myIntent.putExtra("yakUserId",yakObject.getParseObject("userId").getObjectId());
                                myIntent.putExtra("yakText", yakObject.getString("yakText"));

                                myIntent.putExtra("myMTag", myComment.getInt("mTag"));
                                myIntent.putExtra("myNTag", myComment.getInt("nTag"));
                                myIntent.putExtra("secondUserMTag", values.get(position).getInt("mTag"));
                                myIntent.putExtra("secondUserNTag", values.get(position).getInt("nTag"));
                                myIntent.putExtra("secondUserId", ((ParseObject) values.get(position).get("userId")).getObjectId());
                                getContext().startActivity(myIntent);
                            }
                            else{
                                // Shown when the current user has no comment in this list.
                                Toast.makeText(cn, cn.getString(R.string.Pleasepostcomment), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                }

                // Both marks start hidden, and only the loop below shows them.
                ImageView statusImage = (ImageView) rowView.findViewById(R.id.statusImage);
                ImageView notificationImage = (ImageView) rowView.findViewById(R.id.notificationImage);
                statusImage.setVisibility(View.GONE);
                notificationImage.setVisibility(View.GONE);

                ParseObject comment = values.get(position);
                // Returns with the marks hidden when any input is missing; the rest of the row is
                // already filled at this point.
                if (DataManager.getInstance(cn).getUserObject() == null || comment == null || dmList == null) {
                    return rowView;
                }

                // Show the private-message status between the current user and the comment's author
                for (ParseObject dm : dmList) {
                    // Null records and records without an initiator are skipped instead of failing
                    // the row.
                    if (dm == null || DataManager.getInstance(cn).getUserObject() == null) {
                        continue;
                    }
                    if(dm.getParseObject("userInitiatedId")==null){
                        continue;
                    }
                    // Initiator side: the current user started the record with this comment's
                    // author.
                    if (dm.getParseObject("userInitiatedId").getObjectId().equals(DataManager.getInstance(cn).getUserObject().getObjectId()) && ((ParseObject) dm.get("userTargetId")).getObjectId().equals(comment.getParseObject("userId").getObjectId())) {
                        statusImage.setVisibility(View.VISIBLE);
                        // Approved: a tick, plus the notification mark while userInitiatedSeen is
                        // false.
                        if (dm.getBoolean("userInitiatedApproval")) {
                            statusImage.setImageResource(R.drawable.tick);

                            if (!dm.getBoolean("userInitiatedSeen")) {
                                notificationImage.setVisibility(View.VISIBLE);
                            } else {
                                notificationImage.setVisibility(View.GONE);
                            }
                            break;

                        } else if (dm.getBoolean("userInitiatedBlocked")) {
                            statusImage.setImageResource(R.drawable.block);
                            dmButton.setVisibility(View.GONE);
                            notificationImage.setVisibility(View.GONE);

                        } else {
                            // Neither approved nor blocked: a red cross, with the notification
                            // mark left hidden.
                            statusImage.setImageResource(R.drawable.redcross);

                        }

                        // The first record for the pair decides the marks; every branch here ends
                        // the loop.
                        break;
                    } else if (dm.getParseObject("userTargetId").getObjectId().equals(DataManager.getInstance(cn).getUserObject().getObjectId()) && ((ParseObject) dm.get("userInitiatedId")).getObjectId().equals(comment.getParseObject("userId").getObjectId())) {
                        statusImage.setVisibility(View.VISIBLE);
                        if (dm.getBoolean("userTargetApproval")) {
                            statusImage.setImageResource(R.drawable.tick);

                            if (!dm.getBoolean("userTargetSeen")) {
                                notificationImage.setVisibility(View.VISIBLE);
                            } else {
                                notificationImage.setVisibility(View.GONE);
                            }

                            break;


                        } else if (dm.getBoolean("userTargetBlocked")) {
                            statusImage.setImageResource(R.drawable.block);
                            notificationImage.setVisibility(View.GONE);
                        } else {
                            statusImage.setImageResource(R.drawable.redcross);

                        }

                        break;
                    }

                }

            }


        }
        // Also reached when the user has no object id, giving an empty inflated row.
        return rowView;
    }


    /**
     * Menu actions, votes and deletion all end here. The broadcast stays local to this app and
     * carries the changed comment's id under "commentId" and a fixed "message" text.
     */
    private void sendMessage(String comment) {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("commentUpdated");
        intent.putExtra("commentId", comment);
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }


    /**
     * Does nothing when there is no current user object. Otherwise it logs a Share event with the
     * user id, then opens a chooser titled with the app name.
     */
    private void shareText(final String text) {
        if (DataManager.getInstance(context).getUserObject() != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("userId", DataManager.getInstance(context).getUserObject().getObjectId());
                MixpanelAPI.getInstance(context, context.getString(R.string.MixPanelToken)).track("Share", json);
            } catch (JSONException e1) {
                Log.e("MYAPP", "Unable to add properties to JSONObject", e1);
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // A comment "hello" is sent as "hello", a line break, then the contactUs string.
            sendIntent.putExtra(Intent.EXTRA_TEXT, text + "\n" + context.getString(R.string.contactUs));
            sendIntent.setType("text/plain");
            context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.app_name)));
        }
    }


   /**
    * Opens MapsActivity with the point stored under "location" on the item at position. The item
    * must have that field, or getLatitude fails on null.
    */
   public void showMap(int position){
        Intent myIntent = new Intent(getContext(), MapsActivity.class);
        ParseGeoPoint location = values.get(position).getParseGeoPoint("location");
        Location loc = new Location("");
        loc.setLatitude(location.getLatitude());
        loc.setLongitude(location.getLongitude());
        // The Location has an empty provider name and takes only latitude and longitude from the
        // geo point; a fresh copy of it is put as the extra.
        myIntent.putExtra("location", new Location(loc));
        getContext().startActivity(myIntent);
    }



}
