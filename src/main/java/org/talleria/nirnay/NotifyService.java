/*
 * Builds and posts the day's alert notification when started, as the daily alarms do.
 * buildAlertMessage loads the alert day's calendar JSON through CalendarJsonLoader, picks that
 * date's entry, and returns one of its alert messages, or an empty string when there is none.
 * onHandleIntent posts a notification only for a non-empty message, and tapping it opens
 * MainActivity.
 */
package org.talleria.nirnay;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An IntentService, so onHandleIntent runs on a worker thread and the JSON loading stays off the
 * main thread.
 */
public class NotifyService extends IntentService {
    /**
     * Calls the super IntentService(String) constructor with a name for the worker thread.
     */
    public NotifyService() {
        super("NotifyService");
    }

    /**
     * Returns an empty string when the date has no Alerts or a lookup fails, and that empty result
     * is what tells the caller to post nothing.
     */
    private String buildAlertMessage(){

        // From 18:00 the day read is tomorrow, which may lie in the next month or year. month
        // indexes the year array from 0 and the inner key is month+1, e.g. month 2 reads element 2
        // under key "3".
        Calendar alertDay   = Calendar.getInstance();
        alertDay.add(Calendar.DATE, alertDay.get(Calendar.HOUR_OF_DAY) >= 18 ? 1 : 0);
        String muhuratYear  = String.valueOf(alertDay.get(Calendar.YEAR));
        int muhuratMonth    = alertDay.get(Calendar.MONTH);
        int muhuratDate     = alertDay.get(Calendar.DATE);

        CalendarJsonLoader calendarJsonLoader = new CalendarJsonLoader();
        // The file is picked by the alert day's year, so an evening run on the last day of the
        // year loads next year's data.
        JSONArray rootJsonArray = calendarJsonLoader.loadJson(this, muhuratYear);
        try {
            rootJsonArray=rootJsonArray.getJSONObject(muhuratMonth).getJSONArray(String.valueOf(muhuratMonth+1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONArray alertJson;
            JSONObject selectedDateObj;
            Calendar targetDate = Calendar.getInstance();
            boolean alertRequired=false;
            // From 18:00 to 23:59 this reads tomorrow's element and alert 0. Otherwise it reads
            // today's element and alert 1. E.g. on the 15th it reads index 15 at 18:30 and index
            // 14 at 06:00.
            if(targetDate.get(Calendar.HOUR_OF_DAY) >=18 && targetDate.get(Calendar.HOUR_OF_DAY) <=23 ){
                alertRequired=true;
                selectedDateObj=rootJsonArray.getJSONObject(muhuratDate-1);
            }
            else{
                selectedDateObj=rootJsonArray.getJSONObject(muhuratDate-1);
            }

            // Dates whose entry lacks an Alerts key yield no notification.
            if (selectedDateObj.has("Alerts")) {
                alertJson =  selectedDateObj.getJSONArray("Alerts");
                if(alertRequired==true){
                    // Evening runs read the first alert and morning runs the second, so a morning
                    // notice needs at least two entries. With only one, the lookup throws and the
                    // message is empty.
                    JSONObject jo = alertJson.getJSONObject(0);
                    return jo.getString("msg");
                }
                else{
                    JSONObject jo = alertJson.getJSONObject(1);
                    return jo.getString("msg");
                }
            }else{
                return  "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return  "";
        }
    }


    @Override
    protected void onHandleIntent(Intent workIntent) {
        if((workIntent!=null)){

            String message = buildAlertMessage();
            if(!message.isEmpty()){
                NotificationManager notificationManager = (NotificationManager) this
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), 0);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setContentTitle("BAPS Nirnay")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL);
                // The same API 21 split as for pushes: the tinted notification drawable on newer
                // versions, the launcher icon on older ones.
                if (Build.VERSION.SDK_INT >= 21)  {
                    mBuilder.setColor(Color.parseColor("#EEC17D"));
                    mBuilder.setSmallIcon(R.drawable.ic_notification);
                } else {
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                }

                mBuilder.setContentIntent(contentIntent);
                // The fixed id 12121 differs from the push notification's 1, so each alarm notice
                // replaces only the previous alarm notice.
                notificationManager.notify(12121,mBuilder.build());
            }
        }
    }
}
