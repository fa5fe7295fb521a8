/*
 * Binds yak ParseObjects to list rows: each row shows either its text or a downloaded, scaled
 * image, plus its age, a rounded-up distance, a reply count, the net score and up and down vote
 * buttons. Nothing is bound unless DataManager has a user object, and that user's objectId decides
 * whether the vote buttons still accept a vote. A vote click checks connectivity and location
 * providers, then updates the row and the ParseObject at once, logs a Mixpanel event and calls a
 * Parse Cloud function. On success the object is put back into values and the list is redrawn; on
 * failure a local "yakUpdated" broadcast is sent. values is the same list the ArrayAdapter holds,
 * so replace, the vote callbacks and getView all read and write one set of rows.
 */
package com.syvavik.yak;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.FunctionCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseImageView;
import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeYakAdapter extends ArrayAdapter<ParseObject> {
    private final Context context;
    private ArrayList<ParseObject> values;

    /**
     * values is passed straight to ArrayAdapter, which uses that list as its backing store, so the
     * field and the adapter see the same rows. home_yak_adapter is the same row layout that
     * getView inflates.
     */
    public HomeYakAdapter(Context context, ArrayList<ParseObject> values) {
        super(context, R.layout.home_yak_adapter, values);
        this.context = context;
        this.values = values;
    }

    /**
     * The rows are copied into the list that ArrayAdapter and values share, so the count and the
     * rows read from values agree.
     */
    public void replace(ArrayList<ParseObject> mNewList) {
        // The copy is taken before clear(), so passing in values itself still works: if mNewList
        // were the backing list, clear() would empty it before addAll could read it.
        ArrayList<ParseObject> rows = new ArrayList<ParseObject>(mNewList);
        clear();
        addAll(rows);
    }

    /**
     * True only when there is an active network and it reports itself both connected and
     * available. A null active network, as when there is no connection at all, gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable());
    }

    /**
     * True when either the GPS provider or the network location provider is enabled, so
     * network-based location alone is enough. False only when both are off.
     */
    private boolean isGPSAvailable() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsIsEnabled;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Context cn = getContext();
        // A fresh row is inflated on every call and convertView is never used, so each bind starts
        // from the layout defaults. No icons or listeners carry over from an earlier bind.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.home_yak_adapter, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.rowTextView);
        // The row and its text both open CommentsActivity for this yak. values.get(position) is
        // read when the click happens, so it picks whatever yak sits at that position at that
        // moment.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getContext(), CommentsActivity.class);
                myIntent.putExtra("objectId", values.get(position).getObjectId());
                getContext().startActivity(myIntent);
            }
        };
        // Without a user object nothing is bound, and the inflated row is returned with layout
        // defaults and no click listeners. The user's objectId is needed further down to tell
        // whether this yak was already voted on.
        if (DataManager.getInstance(cn).getUserObject() != null) {
            rowView.setOnClickListener(listener);
            textView.setOnClickListener(listener);
            final TextView textView1 = (TextView) rowView.findViewById(R.id.scoreTextView);
            final ParseObject obj = values.get(position);
            textView.setText(obj.getString("yakText"));

            // Any type other than 2 hides the text and shows the image. Type 2 keeps the text and
            // hides the image view. If yakImage is absent, the image view keeps its layout
            // default.
            if (obj.getInt("type") != 2) {
                // Set image

                textView.setVisibility(View.GONE);
                final ParseImageView image = (ParseImageView) rowView.findViewById(R.id.imageView);
                ParseFile fileObject = (ParseFile) obj.get("yakImage");
                if (fileObject != null) {

                    // The file is fetched in the background and the image set when it arrives. On
                    // failure data is null and the image is cleared below.
                    fileObject.getDataInBackground(new GetDataCallback() {
                    public void done(byte[] data, ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                    }

                    // Decode the Byte[] into
                    // Bitmap
                    try {
                        Bitmap bmp = null;
                        if (data != null) {
                            bmp = BitmapFactory.decodeByteArray(
                                    data, 0, data.length);
                            // The image is fit into the 300x400 box: a 600x400 image (ratio 1.5)
                            // becomes 300x200, and a 400x800 image becomes 200x400.
                            final int bmpWidth = 300;
                            final int bmpHeight = 400;
                            // decodeByteArray returns null for bytes it cannot decode. In that
                            // case getWidth throws, and the catch below leaves the image as it
                            // was.
                            int width = bmp.getWidth();
                            int height = bmp.getHeight();
                            float ratioBitmap = (float) width / (float) height;
                            float ratioMax = (float) bmpWidth / (float) bmpHeight;
                            int finalWidth = bmpWidth;
                            int finalHeight = bmpHeight;
                            // A ratio below 0.75 means the image is taller than the box in
                            // proportion, so the height is fixed at 400 and the width is scaled.
                            // Otherwise the width is fixed at 300. The int cast truncates: 600x900
                            // has ratio 0.6667, giving a width of 266.
                            if (ratioMax > ratioBitmap) {
                                finalWidth = (int) (bmpHeight * ratioBitmap);
                            } else {
                                finalHeight = (int) (bmpWidth / ratioBitmap);
                            }
                            bmp = Bitmap.createScaledBitmap(bmp, finalWidth,
                                    finalHeight, true);
                        }
                        // Set the Bitmap into the
                        // ImageView
                        image.setImageBitmap(bmp);

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    }
                    });

                }
            }
            else {
                ParseImageView image = (ParseImageView) rowView.findViewById(R.id.imageView);
                image.setVisibility(View.GONE);
            }

            // Set time
            TextView timeText = (TextView) rowView.findViewById(R.id.time);

            // calculateTime returns seconds. For example, 5400 s gives 1 hour and 90 minutes.
            long timeBetweenDates = calculateTime(position);
            long secondsInAnHour = 3600;
            long secondsInAMinute = 60;
            // Minutes are taken from the raw seconds before the next line overwrites them with
            // hours. Both divisions truncate, so 5399 s gives 89 minutes and 1 hour.
            long minutesBetweenDates = timeBetweenDates / secondsInAMinute;
            timeBetweenDates = timeBetweenDates / secondsInAnHour;
            timeText.setText(String.valueOf(timeBetweenDates)+getContext().getString(R.string.hours));

            // Only more than 24 hours switches to days, so exactly 24 hours reads as 24 hours,
            // while 90000 s (25 hours) shows 1 day. Likewise 8 days (192 hours) show 1 week, but 7
            // days stay as 7 days.
            if (timeBetweenDates > 24) {
                timeBetweenDates = timeBetweenDates / 24;
                timeText.setText(String.valueOf(timeBetweenDates)+getContext().getString(R.string.days));
                if (timeBetweenDates > 7) {
                    timeBetweenDates = timeBetweenDates / 7;
                    timeText.setText(String.valueOf(timeBetweenDates)+getContext().getString(R.string.weeks));
                }
            }

            // After a switch to days or weeks the value is at least 1, so this fires only when the
            // hours came to 0. For example, 1800 s gives 0 hours and then 30 minutes.
            if (timeBetweenDates < 1) {
                timeBetweenDates = minutesBetweenDates;
                timeText.setText(String.valueOf(timeBetweenDates)+getContext().getString(R.string.min));
            }
            TextView distText = (TextView) rowView.findViewById(R.id.distance);
            ParseGeoPoint geoPoint = obj.getParseGeoPoint("location");
            // The distance is measured from the Location held by MyApplication, not from a new
            // fix, to the yak's stored geo point. distanceTo returns meters.
            Location locationA = ((MyApplication) context.getApplicationContext()).getMyLocation();
            Location locationB = new Location("point B");
            locationB.setLatitude(geoPoint.getLatitude());
            locationB.setLongitude(geoPoint.getLongitude());
            float distance = locationA.distanceTo(locationB);
            // The next whole kilometer above the distance: 2500 m shows "<3Km" and 300 m shows
            // "<1Km".
            int roundDistance = (int) distance;
            // Integer division plus one means an exact 1000 m also shows <2Km, and 0 m shows <1Km.
            roundDistance = roundDistance / 1000 + 1;
            distText.setText("<" + Integer.toString(roundDistance) + "Km");

            TextView repliesText = (TextView) rowView.findViewById(R.id.replies);
            // Zero replies shows a single space. One reply uses the singular string and any other
            // count uses the plural string, each appended to the number.
            if (obj.getInt("replies") == 0) {
                repliesText.setText(" ");
            } else if (obj.getInt("replies") == 1) {
                repliesText.setText(obj.getInt("replies") +context.getString(R.string.reply));
            } else {
                repliesText.setText(obj.getInt("replies") +context.getString(R.string.replies));
            }

            // The score shown is the stored netlikes at bind time. A vote click changes this same
            // TextView right away, before the server answers.
            textView1.setText(String.valueOf(obj.getInt("netlikes")));

            // If the current user's objectId appears in likes or dislikes, the yak counts as
            // already voted. In that case the buttons only show the vote state.
            if ((obj.getList("likes").contains(DataManager.getInstance(cn).getUserObject().getObjectId())) ||
                    (obj.getList("dislikes").contains(DataManager.getInstance(cn).getUserObject().getObjectId()))) {
                // Already voted: show the vote state and disable the buttons
                ImageButton ib1 = (ImageButton) rowView.findViewById(R.id.upButton);
                ImageButton ib2 = (ImageButton) rowView.findViewById(R.id.downButton);
                // Grab the resources
                Resources res = cn.getResources();
                // Grab the drawable
                Drawable drawable = res.getDrawable(R.drawable.upgreen);
                Drawable drawable1 = res.getDrawable(R.drawable.downgrey);
                // The icons default to the up-voted pair, and a dislikes entry swaps in the
                // down-voted pair. A user listed in both therefore sees the dislike state.
                if (obj.getList("dislikes").contains(DataManager.getInstance(cn).getUserObject().getObjectId())) {
                    drawable = res.getDrawable(R.drawable.upgrey);
                    drawable1 = res.getDrawable(R.drawable.downdarkgrey);
                }
                // Set the drawable onto our button
                ib1.setImageDrawable(drawable);
                ib2.setImageDrawable(drawable1);

                // Set listeners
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
                // buttons
                final ImageButton ib1 = (ImageButton) rowView.findViewById(R.id.downButton);
                // Stores the yak's objectId on the button under the R.string.ButtonId key.
                ib1.setTag(R.string.ButtonId, obj.getObjectId());
                ib1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The network is checked before the location providers, so with both off
                        // only the internet error is shown. Either failure shows a toast and
                        // leaves the vote, the score and the button untouched.
                        if (!isNetworkAvailable()) {
                            Toast toast = Toast.makeText(context, context.getText(R.string.errorInternet), Toast.LENGTH_SHORT);
                            toast.show();
                        } else if (!isGPSAvailable()) {
                            Toast toast = Toast.makeText(context, context.getText(R.string.errorGPS), Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            if (obj != null) {
                                // The clicked button stays disabled from here on. The up button is
                                // not disabled, but it gets a no-op listener below.
                                ib1.setEnabled(false);

                                JSONObject props = new JSONObject();
                                try {
                                    props.put("userId", DataManager.getInstance(cn).getUserObject().getObjectId());
                                    // The event is tracked before the cloud call, so it is logged
                                    // even if that call later fails. A JSONException from put
                                    // skips only the tracking.
                                    MixpanelAPI.getInstance(cn, cn.getString(R.string.MixPanelToken)).track("downvote", props);
                                } catch (JSONException e) {
                                    Log.e("MYAPP", "Unable to add properties to JSONObject", e);
                                }

                                TextView textView1 = (TextView) rowView.findViewById(R.id.scoreTextView);
                                // The score is shown as netlikes minus one before obj is changed.
                                // obj is later decremented from the same original value, so the
                                // row and obj agree.
                                textView1.setText(String.valueOf(obj.getInt("netlikes") - 1));

                                // These locals shadow the captured ib1: here ib1 is the up button
                                // and ib2 the down button. They get the down-voted icons and no-op
                                // listeners, which is what the already-voted branch would show.
                                ImageButton ib1 = (ImageButton) rowView.findViewById(R.id.upButton);
                                ImageButton ib2 = (ImageButton) rowView.findViewById(R.id.downButton);
                                Resources res = cn.getResources();
                                Drawable drawable = res.getDrawable(R.drawable.upgrey);
                                Drawable drawable1 = res.getDrawable(R.drawable.downdarkgrey);
                                ib1.setImageDrawable(drawable);
                                ib2.setImageDrawable(drawable1);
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

                                String userId = DataManager.getInstance(cn).getUserObject().getObjectId();
                                // The poster's id comes from the yak's userId field, cast to a
                                // ParseObject.
                                String userPostedId = ((ParseObject) obj.get("userId")).getObjectId();
                                String yakId = obj.getObjectId();
                                // save to parse
                                int netlikes = obj.getInt("netlikes") - 1;
                                obj.put("netlikes", netlikes);
                                obj.add("dislikes", userId);

                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("userId", userId);
                                params.put("userPostedId", userPostedId);
                                params.put("yakId", yakId);

                                // The callback runs after the downVote cloud function returns. On
                                // success obj is written back at the captured position and the
                                // list is redrawn. That rebind finds the user's id in dislikes and
                                // shows the already-voted state. On error a yakUpdated broadcast
                                // is sent instead.
                                ParseCloud.callFunctionInBackground("downVote", params, new FunctionCallback<Object>() {
                                    public void done(Object jsonObject, ParseException e) {
                                        if (e == null) {
                                            values.remove(position);
                                            values.add(position, obj);
                                            notifyDataSetChanged();
                                        } else {
                                            sendMessage();
                                        }
                                    }
                                });

                            }
                        }
                    }
                });

                // The up button mirrors the down button, with +1 instead of -1, the likes list,
                // the up-voted icons, the upvote event and the upVote cloud function.
                final ImageButton ib = (ImageButton) rowView.findViewById(R.id.upButton);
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
                            if (obj != null) {
                                // Only the up button is disabled; the down button is made inert by
                                // the no-op listener set below.
                                ib.setEnabled(false);

                                JSONObject props = new JSONObject();
                                try {
                                    props.put("userId", DataManager.getInstance(cn).getUserObject().getObjectId());
                                    MixpanelAPI.getInstance(cn, cn.getString(R.string.MixPanelToken)).track("upvote", props);
                                } catch (JSONException e) {
                                    Log.e("MYAPP", "Unable to add properties to JSONObject", e);
                                }

                                TextView textView1 = (TextView) rowView.findViewById(R.id.scoreTextView);
                                textView1.setText(String.valueOf(obj.getInt("netlikes") + 1));

                                // Both buttons get the up-voted icons and no-op listeners,
                                // matching what a later bind of a liked yak shows.
                                ImageButton ib1 = (ImageButton) rowView.findViewById(R.id.upButton);
                                ImageButton ib2 = (ImageButton) rowView.findViewById(R.id.downButton);
                                Resources res = cn.getResources();
                                Drawable drawable = res.getDrawable(R.drawable.upgreen);
                                Drawable drawable1 = res.getDrawable(R.drawable.downgrey);
                                ib1.setImageDrawable(drawable);
                                ib2.setImageDrawable(drawable1);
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

                                String userId = DataManager.getInstance(cn).getUserObject().getObjectId();
                                String userPostedId = ((ParseObject) obj.get("userId")).getObjectId();
                                String yakId = obj.getObjectId();
                                // save to parse
                                int netlikes = obj.getInt("netlikes") + 1;
                                obj.put("netlikes", netlikes);
                                obj.add("likes", userId);

                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("userId", userId);
                                params.put("userPostedId", userPostedId);
                                params.put("yakId", yakId);

                                // On success the changed obj replaces the entry at the captured
                                // position. Because values is the adapter's own list,
                                // notifyDataSetChanged redraws the rows with the like recorded. On
                                // error the broadcast is sent instead.
                                ParseCloud.callFunctionInBackground("upVote", params, new FunctionCallback<Object>() {
                                    public void done(Object json, ParseException e) {
                                        if (e == null) {
                                            values.remove(position);
                                            values.add(position, obj);
                                            notifyDataSetChanged();
                                        } else {
                                            sendMessage();
                                        }
                                    }
                                });

                            }
                        }
                    }
                });
            }
        }

        return rowView;
    }

    /**
     * Sends a local broadcast with the action yakUpdated, delivered only to receivers registered
     * through LocalBroadcastManager in this process. The vote callbacks call it when a cloud
     * function fails.
     */
    private void sendMessage() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("yakUpdated");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Uses the same action as sendMessage and differs only in the message extra. A receiver must
     * read that extra to tell the two apart.
     */
    private void sendMessageToOpenPostYak() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("yakUpdated");
        // You can also include some extra data.
        intent.putExtra("message", "PostYfak");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    // Returns the age of the yak at the given position in seconds
    public long calculateTime(int i) {
        // The age is now minus createdAt in milliseconds, divided by 1000 with truncation, so 1999
        // ms gives 1 s. Both dates are logged in the given pattern on every call, and getView
        // calls this once per row bind.
        Date date1 = new Date();
        Date date2 = values.get(i).getCreatedAt();
        SimpleDateFormat myFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        Log.d("timer", myFormat.format(date1));
        Log.d("timer", myFormat.format(date2));
        long differenceInTime = date1.getTime() - date2.getTime();
        return differenceInTime / 1000;
    }
}
