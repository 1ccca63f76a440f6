/*
 * Schedules two inexact daily wake-up alarms that start NotifyService, one at 06:00 and one at
 * 18:00, when the service is created. It accepts no binding and its start command does no work, so
 * the scheduling in onCreate is its whole job.
 */
package org.talleria.nirnay;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Calendar;

public class BapsNirnayService extends Service {

    int  alarmRequestCode = 1;

    AlarmManager alarmManager;

    Intent alarmIntent;

    PendingIntent pendingIntent;

    public BapsNirnayService()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {

        alarmIntent         = new Intent(this, NotifyService.class);
        alarmManager        = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        Calendar calendar   = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, 6);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // The request codes 0 and 1 keep the two PendingIntents distinct. With one shared code,
        // both alarms would use the same PendingIntent and the second call would replace the first
        // alarm.
        pendingIntent = PendingIntent.getService(this, 0, alarmIntent, 0);

        // Example: if the service is created at 09:15, 06:00 today has passed, so the first
        // trigger is 06:00 tomorrow. If it is created at 05:30, the alarm fires at 06:00 today.
        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis() + (calendar.before(Calendar.getInstance()) ? AlarmManager.INTERVAL_DAY : 0),
                AlarmManager.INTERVAL_DAY,
                pendingIntent);

        // Minutes and seconds are still zero from above, so the second alarm repeats daily at
        // 18:00. Each alarm whose time today has passed starts tomorrow instead.
        calendar.set(Calendar.HOUR_OF_DAY, 18);

        pendingIntent = PendingIntent.getService(this, 1, alarmIntent, 0);

        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis() + (calendar.before(Calendar.getInstance()) ? AlarmManager.INTERVAL_DAY : 0),
                AlarmManager.INTERVAL_DAY,
                pendingIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {

    }
}
