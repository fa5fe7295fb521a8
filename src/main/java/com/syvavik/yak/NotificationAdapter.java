/*
 * Renders notification records stored as ParseObjects into list rows and opens the related post
 * when a row is tapped. getView builds each row's text from the object's "type". Types 1 and 2 use
 * the upvoted and downvoted strings, 3 the replied-to-your-post string, and any other value the
 * someone-else-replied string. The row image is hidden once "dateOpened" is set. Tapping a row
 * opens CommentsActivity for the "yakId" object, saves the current date as "dateOpened" and hides
 * the image.
 */
package com.syvavik.yak;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;

public class NotificationAdapter extends ArrayAdapter<ParseObject>{
        private final Context context;
        /**
         * The same list passed to ArrayAdapter. getView and the click listener read rows from it
         * by position.
         */
        private final ArrayList<ParseObject> values;
        public NotificationAdapter(Context context, ArrayList<ParseObject> values) {
            super(context, R.layout.notification_adapter, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused, so each row
            // starts with the image visible.
            View rowView = inflater.inflate(R.layout.notification_adapter, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.rowTextView);
            final ParseObject object = values.get(position);
            final int type=object.getInt("type");
            final ImageView img = (ImageView) rowView.findViewById(R.id.notificationImage);
            // The image marks items not yet opened. It is hidden as soon as the record has any
            // "dateOpened" value.
            if(object.getDate("dateOpened") !=null){img.setVisibility(View.INVISIBLE);}
            if(type==2){
                // A "commentId" pointer selects the comment wording, and the quoted text always
                // comes from "text". For example, type 1 with a commentId gives the
                // someone_upvoted_comment string followed by "text" in quotes.
                if(object.get("commentId")!=null) {
                    textView.setText(context.getString(R.string.someone_downvoted_comment) + " \"" + object.getString("text") + "\"");
                }else {textView.setText(context.getString(R.string.someone_downvoted) + " \"" + object.getString("text") + "\"");}
            }else if(type==1){
                if(object.get("commentId")!=null) {
                    textView.setText(context.getString(R.string.someone_upvoted_comment) + " \"" + object.getString("text") + "\"");
                }else {textView.setText(context.getString(R.string.someone_upvoted) + " \"" + object.getString("text") + "\"");}
            }else if(type==3){
                // Reply rows quote "commentText" first, then the post's "text".
                textView.setText(context.getString(R.string.someone_replied_noti) +" \"" +object.getString("commentText") +"\" "+context.getString(R.string.to_your_post)  +" \"" +object.getString("text")  +"\"");
            }else{
                textView.setText(context.getString(R.string.someone_else_replied) + " \"" + object.getString("commentText") + "\" " +context.getString(R.string.to_the_post) + " \"" + object.getString("text") + "\"");}



            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The object and its type are read again by position when the row is tapped,
                    // not taken from when the row was built.
                    ParseObject obj =values.get(position);
                    int type = obj.getInt("type");
                    Intent myIntent = new Intent(getContext(), CommentsActivity.class);
                    // "yakId" has to hold a ParseObject, and its id goes out as "objectId".
                    // "typeNotification" is always added, while "commentId" is added only when the
                    // record has one.
                    myIntent.putExtra("objectId", ((ParseObject)obj.get("yakId")).getObjectId());
                    myIntent.putExtra("isNotification",true);
                    myIntent.putExtra("typeNotification",type);

                    if(obj.get("commentId")!=null){myIntent.putExtra("commentId", ((ParseObject)obj.get("commentId")).getObjectId());}

                    // The date is saved in the background while CommentsActivity starts. The image
                    // is hidden immediately, so the row changes without waiting for the save.
                    obj.put("dateOpened",new Date());
                    obj.saveInBackground();
                    getContext().startActivity(myIntent);
                    img.setVisibility(View.INVISIBLE);

                }
            });

            return rowView;
        }
    }
