package com.syvavik.yak;

import android.content.Context;
import android.content.SharedPreferences;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DataManager {
    private static DataManager _instance = null;
    int unAcceptedDMCount;
    int acceptedDMCount;
    int notifications;

    String dmId;
    Context context;

    private ParseObject userObject = null;

    //pass context here
    private DataManager(Context cn) {
        context = cn.getApplicationContext();
    }

    public static synchronized DataManager getInstance(Context cn) {
        if(_instance == null) {
            _instance = new DataManager(cn);
        }
        return _instance;
    }

    /**
     * sets user object ones and uses singleton method for every oteher loads
     * @param user  logged In user here
     */
    public void setUserObject(ParseObject user){
        userObject = user;
    }

    /**
     * gets the user object:
     * if it is not loaded yet, the user id stored in shared preferences is fetched,
     * or a new user is created and its id stored when there is none
     * @return userobject of ParseObject class
     */
    public ParseObject getUserObject(){
        if(userObject == null){

            SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            String restoredText = prefs.getString("userId", "NotFound");
            if (restoredText.compareTo("NotFound") == 0) {
                Locale locale = Locale.getDefault();
                userObject = ParseObject.create("user");
                userObject.put("points", 100);
                userObject.put("lastLoginWithCoins", new Date());
                userObject.put("language", locale.getLanguage());
                try {
                    userObject.save();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("userId", userObject.getObjectId());
                    editor.commit();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }else{
                userObject = ParseObject.createWithoutData("user", restoredText);
                try {
                    userObject.fetch();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // only go on when the object was saved or fetched

            if(userObject.getCreatedAt() != null){

                // storing userId in installation instance
                ParseInstallation.getCurrentInstallation().put("userId", userObject.getObjectId());
                ParseInstallation.getCurrentInstallation().saveInBackground();

                // user has logged in
                if(prefs.getBoolean("login", false)){
                    // registered
                    Registration registration = new Registration().withEmail(userObject.getString("email"));
                    Intercom.client().registerIdentifiedUser(registration);

                }else{
                    // anonymous
                    Intercom.client().registerIdentifiedUser(new Registration().withUserId(userObject.getObjectId()));
                }


                // checking coins logic
                Date lastLoginWithCoins = userObject.getDate("lastLoginWithCoins");
                Date currentDate = new Date();
                if(lastLoginWithCoins != null){
                    long diff = lastLoginWithCoins.getTime() - currentDate.getTime();
                    if(diff<0){
                        diff = -diff;
                    }
                    if(diff >= (TimeUnit.HOURS.toMillis(24)) || userObject.getDate("lastLoginWithCoins") == null){
                        userObject.put("lastLoginWithCoins", new Date());
                        userObject.put("points", userObject.getInt("points") + 2);
                    }
                }else{
                    userObject.put("lastLoginWithCoins", new Date());
                }

                Locale locale = Locale.getDefault();
                userObject.put("language", locale.getLanguage());

                userObject.saveInBackground();
            }
        }

        return userObject;
    }

}
