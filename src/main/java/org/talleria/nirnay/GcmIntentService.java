/*
 * Turns incoming push messages into notifications on IntentService's worker thread. onHandleIntent
 * reads the message type from the intent. For send errors or server-deleted messages it posts an
 * error notice. For a normal message it waits about 25 seconds, then shows the message, title and
 * optional image through showNotification. Every intent, handled or not, is passed back to
 * GcmBroadcastReceiver.completeWakefulIntent at the end.
 */
package org.talleria.nirnay;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class GcmIntentService extends IntentService
{
    private NotificationManager notificationManager;

    public GcmIntentService()
    {
        super("GcmIntentService");
    }

    private void showNotification(String message,String title,String imageurl)
    {
        Bitmap image = null;
        NotificationCompat.BigPictureStyle bigPicStyle = null;
        if((imageurl != null) && (!imageurl.isEmpty())){
            try {
                // The image is fetched synchronously, which is allowed here because IntentService
                // calls this off the main thread. Any IOException leaves bigPicStyle null, and the
                // notification goes out without a picture.
                InputStream picture = (InputStream) new URL(imageurl).getContent();
                image = BitmapFactory.decodeStream(picture);
                picture.close();
                bigPicStyle = new NotificationCompat.BigPictureStyle();

                bigPicStyle.setBigContentTitle(title);

                bigPicStyle.setSummaryText(message);
                bigPicStyle.bigPicture(image);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, Splash.class), 0);

        // The content title is fixed text; the title argument only reaches the big-picture title
        // set above.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setContentTitle("BAPS Nirnay")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setStyle(bigPicStyle)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);

        // From API 21 the small icon is the dedicated notification drawable, tinted with the
        // accent color. Older versions fall back to the launcher icon.
        if (Build.VERSION.SDK_INT >= 21)  {
            mBuilder.setColor(Color.parseColor("#EEC17D"));
            mBuilder.setSmallIcon(R.drawable.ic_notification);
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        mBuilder.setContentIntent(contentIntent);
        // The fixed id 1 means each new push replaces the previous push notification instead of
        // stacking.
        notificationManager.notify(1,mBuilder.build());
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        Log.d("GcmIntentService", "Notification Data Json :" + extras.getString("message"));

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);
        // With empty extras nothing is shown, but the intent still reaches completeWakefulIntent
        // below.
        if (!extras.isEmpty()) {
            if ("send_error".equals(messageType)) {
                showNotification("Send error: " + extras.toString(),"error",null);
            }
            else
            if ("deleted_messages".equals(messageType)) {
                showNotification("Deleted messages on server: " + extras.toString(),"error",null);
            }
            else
            if ("gcm".equals(messageType)) {

                // Five 5000 ms sleeps delay a normal message by about 25 seconds. An interrupt
                // only cuts the current sleep short, and the loop carries on.
                for (int i = 0; i < 5; i++) {
                    Log.d("GcmIntentService",
                            " Working... "
                                    + (i + 1) + "/5 @ " + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }
                Log.i("GcmIntentService", "Completed work @ " + SystemClock.elapsedRealtime());

                showNotification(extras.getString("message"), extras.getString("title"),extras.getString("imageurl"));

            }
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
