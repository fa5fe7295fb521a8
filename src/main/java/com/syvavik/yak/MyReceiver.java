/*
 * Turns Parse push payloads into in-app local broadcasts and status-bar notifications. onReceive
 * first stores the context in cn, then parses the push JSON. It broadcasts any
 * "commentReceivedForYak" id through sendMessageForComment. It then either broadcasts a "dmId"
 * through sendMessage or goes on to build a notification. A "directMessageId" payload is notified
 * directly; any other payload gets a title and is handed to getNotification. Every notification
 * posted here uses id 1, so a new one replaces the one shown before.
 */
package com.syvavik.yak;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Parse push broadcasts using the JSON in Parse's push data extra (KEY_PUSH_DATA). Comment
 * and direct-message ids are sent on as local broadcasts. Other payloads become a system
 * notification. super.onReceive is not called, so all handling of the push happens here.
 */
public class MyReceiver extends ParsePushBroadcastReceiver {
    /**
     * Context from the latest onReceive call. sendMessage and sendMessageForComment read it to
     * reach LocalBroadcastManager, so they work only after onReceive has set it.
     */
    Context cn;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored before any branch runs so that the two send methods below have a context to
        // broadcast with.
        cn=context;
        // This test chooses between the full handling of comment ids, DM ids and generic payloads
        // and the else branch further down. That else branch builds only the generic title
        // notification.
        if(context.getApplicationContext()!=null){
            Bundle extras = intent.getExtras();
            String jsonData = extras.getString(KEY_PUSH_DATA);
            String dmid=null;
            String commentReceivedForYak=null;
            // Without Parse's push data extra (KEY_PUSH_DATA) nothing is broadcast or shown in this branch.
            if (jsonData != null) {
                try {
                    JSONObject jObject = new JSONObject(jsonData);
                    // getString throws when the key is absent, so a push without
                    // "commentReceivedForYak" leaves the variable null and the catch only prints
                    // the trace.
                    commentReceivedForYak = jObject.getString("commentReceivedForYak");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // After a comment id is broadcast, handling continues. One payload can therefore
                // produce a comment broadcast and also a DM broadcast or a notification.
                if(commentReceivedForYak!=null){
                    sendMessageForComment(commentReceivedForYak);
                }
                try {
                    JSONObject jObject = new JSONObject(jsonData);
                    // Each key is read from a freshly parsed object. A missing "dmId" leaves dmid
                    // null, which sends control into the else branch.
                    dmid = jObject.getString("dmId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A "dmId" payload reaches open screens only through the local broadcast. No
                // system notification is built for it.
                if(dmid!=null){
                    sendMessage(dmid);
                }else{
                    JSONObject jObject =null;
                    try {
                        jObject = new JSONObject(jsonData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // "directMessageId" is a second, separate key. When it is present, it is
                        // the one that leads to a system notification.
                        dmid = jObject.getString("directMessageId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(dmid != null){
                        // No notification is posted when the pushed id equals the dmId field of
                        // DataManager.getInstance(context). For example, a pushed "abc" against a
                        // stored "abc" posts nothing, while "abd" posts one.
                        if(!dmid.equals(DataManager.getInstance(context).dmId)){
                            NotificationCompat.Builder mBuilder = null;
                            Intent notificationIntent = new Intent(context, MainActivity.class);
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // The tap opens MainActivity with CLEAR_TOP | SINGLE_TOP, so an
                            // existing instance at the top of the task is reused rather than
                            // stacked. The request code is 0 and no PendingIntent flags are
                            // passed.
                            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                            // The title is the fixed string "YiHa". The content text is the
                            // payload's "message", or empty when that key is missing.
                            try {mBuilder = new NotificationCompat.Builder(context)
                                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                            R.drawable.ic_onesignal_large_icon_default))
                                    .setContentTitle("YiHa")
                                    .setContentIntent(contentIntent)
                                    .setContentText(jObject.has("message") ? jObject.getString("message") : "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            int mNotificationId = 1;
                            Notification notification = mBuilder.build();
                            // The first value is the delay before vibrating and the second is the
                            // vibration length: wait 500 ms, then vibrate for 500 ms.
                            notification.vibrate = new long[]{500, 500};
                            notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            // Notification.color is only honoured from API 21 (Lollipop), hence
                            // the version check.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                notification.color = context.getResources().getColor(R.color.appThemeColor);
                            // Assigning replaces whatever flags build() set. AUTO_CANCEL removes
                            // the notification when it is tapped, and SHOW_LIGHTS asks for the
                            // LED.
                            notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                            // Add as notification
                            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.notify(mNotificationId, notification);
                        }
                    }else if(jsonData !=null){
                        try {
                            jObject = new JSONObject(jsonData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String title = null;
                        try {
                            assert jObject != null;
                            // The title is looked up in order: "title", then "alert", then
                            // "message", then the literal "Notification". For example,
                            // {"alert":"Hi"} yields "Hi". Each getString throws on a missing key,
                            // which leaves title null for the next step.
                            title = jObject.getString("title");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(title == null){try {
                            title = jObject.getString("alert");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }}
                        if(title == null){try {
                            title = jObject.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                            // This fallback sits inside the "message" block, so it applies only
                            // after all three keys were missing.
                            if (title == null) {
                                title = "Notification";
                            }}
                        int mNotificationId = 1;
                        NotificationManager mNotifyMgr =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // getNotification already posts the notification under id 1, and this call
                        // posts the returned object again under the same id. The user still sees a
                        // single notification.
                        mNotifyMgr.notify(mNotificationId, getNotification(context, title));
                    }
                }
            }
        }else {
            // Without an application context, only generic payloads are handled here. No local
            // broadcasts are sent, and DM ids get no special treatment.
            Bundle extras = intent.getExtras();
             String jsonData = extras.getString(KEY_PUSH_DATA);
            if (jsonData != null) {
                JSONObject jObject =null;
                try {
                    jObject = new JSONObject(jsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String title = null;
                try {
                    assert jObject != null;
                    title = jObject.getString("title");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(title == null){try {
                    title = jObject.getString("alert");
                } catch (JSONException e) {
                    e.printStackTrace();
                }}

                if(title == null){try {
                    title = jObject.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                    if (title == null) {
                        title = "Notification";
                    }}
                int mNotificationId = 1;
                NotificationManager mNotifyMgr =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.notify(mNotificationId, getNotification(context, title));
            }

        }}

    // Builds the notification, posts it and returns it
    public Notification getNotification(Context context, String title) {
        // Create Intent
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // Create Notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_onesignal_large_icon_default))
                .setContentTitle("YiHa")
                .setContentIntent(contentIntent)
                .setContentText(title);

        // The same id 1 is used by onReceive, so each notification built here replaces the one
        // shown before.
        int mNotificationId = 1;
        Notification notification = mBuilder.build();
        notification.vibrate = new long[] {500, 500};
        notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // As in onReceive, this assignment overwrites the builder's flags with lights plus
        // auto-cancel.
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notification.color = context.getResources().getColor(R.color.appThemeColor);

        // Add as notification
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(mNotificationId, notification);
        // The returned object has already been posted. onReceive posts it a second time under the
        // same id.
        return notification;
    }
    /**
     * Sends a direct-message id as action "messageReceived" with extra "dmId". Only receivers
     * registered with LocalBroadcastManager in this process get it, and cn must already be set.
     */
    private void sendMessage(String message) {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("messageReceived");
        intent.putExtra("dmId", message);
        LocalBroadcastManager.getInstance(cn).sendBroadcast(intent);
    }

    /**
     * Same pattern for comments: action "commentUpdated" with the id in extra "commentId".
     */
    private void sendMessageForComment(String message) {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("commentUpdated");
        intent.putExtra("commentId", message);
        LocalBroadcastManager.getInstance(cn).sendBroadcast(intent);
    }
}
