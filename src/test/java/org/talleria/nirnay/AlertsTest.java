package org.talleria.nirnay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;

/** The daily alarms, the alert notification they bring, and the restart after boot. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Moves the local clock, through the default time zone, to an hour in [from, to] on a day that
     * has a next day in its month and whose year the app has stored (this year or the next).
     */
    private void clockAt(int from, int to) {
        int storedYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int hour = from; hour <= to; hour++) {
            for (int offset = -23; offset <= 23; offset++) {
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
                Calendar now = Calendar.getInstance();
                if (now.get(Calendar.HOUR_OF_DAY) == hour && now.get(Calendar.YEAR) >= storedYear
                        && now.get(Calendar.DATE) < now.getActualMaximum(Calendar.DATE)) {
                    return;
                }
            }
        }
        throw new AssertionError("no zone gives hours " + from + "-" + to);
    }

    /** The alert message of a day (today plus offset days) as the downloaded data holds it. */
    private static String alert(int offset, int index) throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, offset);
        return DaysScreensTest.monthDays(day.get(Calendar.YEAR), day.get(Calendar.MONTH))
                .getJSONObject(day.get(Calendar.DATE) - 1).getJSONArray("Alerts").getJSONObject(index).getString("msg");
    }

    /** Runs NotifyService as a fired alarm does and returns the alert it posted. */
    private Notification fire(ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildIntentService(NotifyService.class, intent).create().handleIntent();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12121);
    }

    /** Starts the service as the first start leaves it and returns its alarms, checked as 06:00 and 18:00 daily. */
    private List<ScheduledAlarm> alarms() throws Exception {
        Harness.start();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BapsNirnayService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BapsNirnayService.class, started).create().startCommand(0, 1);

        List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms());
        assertEquals(2, alarms.size());
        alarms.sort((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
        for (int i = 0; i < 2; i++) {
            ScheduledAlarm alarm = alarms.get(i);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(i == 0 ? 6 : 18, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, at.get(Calendar.MINUTE));
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            ShadowPendingIntent operation = shadowOf(alarm.operation);
            assertTrue(operation.isServiceIntent());
            assertEquals(NotifyService.class.getName(), operation.getSavedIntent().getComponent().getClassName());
        }
        return alarms;
    }

    /** The 06:00 alarm posts today's alert, which opens MainActivity. */
    @Test
    public void morningAlarmPostsTodaysAlertOpeningMain() throws Exception {
        List<ScheduledAlarm> alarms = alarms();
        clockAt(6, 17);
        Notification notification = fire(alarms.get(0));

        assertEquals("BAPS Nirnay", shadowOf(notification).getContentTitle().toString());
        assertEquals(alert(0, 1), shadowOf(notification).getContentText().toString());
        ShadowPendingIntent open = shadowOf(notification.contentIntent);
        assertTrue(open.isActivityIntent());
        assertEquals(MainActivity.class.getName(), open.getSavedIntent().getComponent().getClassName());
    }

    /** Started in the evening, both alarms lie ahead; from 18:00 the alert read is the next day's first one, not today's. */
    @Test
    public void eveningAlarmPostsTomorrowsAlert() throws Exception {
        clockAt(18, 23);
        List<ScheduledAlarm> alarms = alarms();
        for (ScheduledAlarm alarm : alarms) {
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        }
        assertEquals(alert(1, 0), shadowOf(fire(alarms.get(1))).getContentText().toString());
    }

    /** The boot receiver, enabled by the first start, starts the service on BOOT_COMPLETED. */
    @Test
    public void bootStartsTheService() throws Exception {
        Harness.start();
        ComponentName receiver = new ComponentName(app, StartMyServiceAtBootReciever.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Harness.settle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BapsNirnayService.class.getName(), started.getComponent().getClassName());
    }
}
