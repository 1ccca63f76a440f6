/*
 * Runs Splash and MainActivity against the calendar service from Harness and checks what start-up
 * and sync leave behind. That covers the registration token in the "Splash" preferences, the
 * per-year rows of jsoncaldata, the aboutus text in tblabout, the started BapsNirnayService and
 * the enabled boot receiver. The failure paths are also covered: no connectivity, a service
 * address where nothing listens (set by down()), a deleted year and a stale changeutc. The helpers
 * rows() and about() each open a fresh CalendarDbAdapter and close its helper, so they read only
 * what the app has written to the database. sync() picks the settings item and waits until an
 * alert dialog appears.
 */
package org.talleria.nirnay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.text.Html;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.talleria.nirnay.utils.CalendarDbAdapter;

import stubservice.CalendarService;

@RunWith(RobolectricTestRunner.class)
public class StartAndSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Asks READ_PHONE_STATE; the answer goes on to register, download, start the service, open MainActivity. */
    @Test
    public void firstStartAsksPhoneStateThenRegistersDownloadsAndOpensMain() throws Exception {
        CalendarService service = Harness.service();
        // The count is taken first because the service may already hold tokens; the check below
        // expects exactly one more, stored at this index.
        int tokens = service.tokens().size();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

        // Setup makes the permission request, and the same array is replayed to
        // onRequestPermissionsResult with GRANTED, as if the user had accepted.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
        // Clearing the activities started so far means the poll below finds an activity started
        // after the answer.
        shadowOf(app).clearNextStartedActivities();
        // The permission is granted so that any later permission check agrees with the result
        // passed in.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        splash.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        // A one-element array lets the lambda keep the intent it finds, because a lambda cannot
        // assign a local; the poll gives up after 60000 ms.
        Intent[] next = new Intent[1];
        assertTrue(Harness.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 60000));

        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        SharedPreferences prefs = app.getSharedPreferences("Splash", Context.MODE_PRIVATE);
        String token = prefs.getString("registration_id", "");
        assertFalse(token.isEmpty());
        // The int stored under key "7" must equal the package's versionCode.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, prefs.getInt("7", -1));
        assertEquals(tokens + 1, service.tokens().size());
        assertEquals(token, service.tokens().get(tokens));

        CalendarDbAdapter db = new CalendarDbAdapter(app).open();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // This year and next are both stored, and for each year y the JSON must contain the
        // entries "Date":"y-01-01" and "Date":"y-12-31", so a partial year fails.
        for (int y = year; y <= year + 1; y++) {
            String data = db.getCalDataByYear(String.valueOf(y));
            assertTrue(data.contains("\"Date\":\"" + y + "-01-01\"") && data.contains("\"Date\":\"" + y + "-12-31\""));
        }
        db.dbHelper.close();
        // The stored about text must equal stubs/data/about.html after trimming.
        assertEquals(read(new File("stubs/data/about.html")), about());

        assertEquals(BapsNirnayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, StartMyServiceAtBootReciever.class)));
    }

    /** Offline, Splash shows the no-connectivity screen; Try Again finishes and relaunches its intent. */
    @Test
    public void offlineStartShowsNoConnectivityAndTryAgainRelaunches() {
        // A null active network makes the app see no connectivity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Launching with the launcher intent lets the test check that the relaunch carries
        // CATEGORY_LAUNCHER.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();

        splash.findViewById(R.id.bTryAgain).performClick();

        assertTrue(splash.isFinishing());
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(Splash.class.getName(), again.getComponent().getClassName());
        assertTrue(again.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Sync Calendar, even while the start's silent sync runs, shows progress, then the up-to-date alert; a failed sync says so; offline it toasts instead. */
    @Test
    public void syncCalendarShowsProgressThenUpToDateAndToastsOffline() throws Exception {
        Harness.service();
        Intent start = Harness.launchSplash();
        // While this executor is in place, AsyncTasks from MainActivity setup and the first
        // settings pick are queued rather than run. They run together at runAll, once the normal
        // executor is back, so the later Sync Calendar pick follows that earlier work.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        Harness.open(main, R.id.nav_settings);
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.runAll();
        Harness.settle();
        Dialog progress = sync(main);
        assertTrue(progress instanceof ProgressDialog);
        // By the time the up-to-date alert is shown, the progress dialog must be dismissed.
        assertFalse(progress.isShowing());
        assertEquals("Your calendar is up-to-date",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With the service address dead, the sync must end in the failure alert; Harness.service()
        // is called in finally even if sync throws.
        down();
        try {
            sync(main);
        } finally {
            Harness.service();
        }
        assertEquals("Your calendar could not be synced. Please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Offline, the settings pick gives a toast and no dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Harness.open(main, R.id.nav_settings);
        assertEquals("No Internet Connectivity", ShadowToast.getTextOfLatestToast());
    }

    /** About shows the stored about HTML. */
    @Test
    public void aboutShowsStoredText() throws Exception {
        MainActivity main = Harness.start();
        Harness.open(main, R.id.nav_about);
        TextView about = main.findViewById(R.id.tvaboutus);
        // The view holds the HTML rendered by Html.fromHtml, so the check compares rendered text,
        // not the raw markup.
        assertEquals(Html.fromHtml(about()).toString(), about.getText().toString());
    }

    /** Points the app at a port where nothing listens. */
    private static void down() throws Exception {
        Harness.service();
        int port;
        // ServerSocket(0) binds a free port and try-with-resources closes it, leaving a port with
        // nothing listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("nirnay.service.url", "http://127.0.0.1:" + port);
    }

    /** Service down: Splash still opens MainActivity; no year, no about text, no token, service and boot receiver untouched. */
    @Test
    public void serviceDownStillOpensMainAndStoresNothing() throws Exception {
        // Harness.service() runs in finally, so it happens even if the launch assertion fails.
        down();
        try {
            Intent next = Harness.launchSplash();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            Harness.service();
        }
        assertTrue(rows().isEmpty());
        assertEquals("", about());
        assertEquals("", app.getSharedPreferences("Splash", Context.MODE_PRIVATE).getString("registration_id", ""));
        // Null means no service was started.
        assertNull(shadowOf(app).getNextStartedService());
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, StartMyServiceAtBootReciever.class)));
    }

    /** The year check: an unchanged year keeps its row; a year whose stored stamp differs from the service's, or this year gone with the token kept, is fetched anew. */
    @Test
    public void syncKeepsUnchangedYearAndRefetchesChangedYear() throws Exception {
        MainActivity main = Harness.start();
        List<String> before = rows();
        // Two rows are expected, this year and next.
        assertEquals(2, before.size());
        CalendarDbAdapter gone = new CalendarDbAdapter(app).open();
        // Rows read "year id changeutc", so split(" ")[0] is the year; index 0 is the lower year,
        // this year.
        gone.deleteCalDataByYear(before.get(0).split(" ")[0]);
        gone.dbHelper.close();
        // Relaunching with the token kept must fetch the deleted year again, which brings the
        // count back to 2.
        assertEquals(MainActivity.class.getName(), Harness.launchSplash().getComponent().getClassName());
        assertEquals(2, rows().size());
        before = rows();
        sync(main);
        // A sync with nothing changed leaves every row identical, including ids and stamps.
        assertEquals(before, rows());

        String next = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);
        ContentValues stale = new ContentValues();
        // The stamp "stale" no longer matches the service's stamp for next year, so sync must
        // fetch that year again.
        stale.put("changeutc", "stale");
        CalendarDbAdapter db = new CalendarDbAdapter(app).open();
        db.database.update("jsoncaldata", stale, "year=?", new String[] {next});
        db.dbHelper.close();
        sync(main);

        List<String> after = rows();
        assertEquals(2, after.size());
        assertEquals(before.get(0), after.get(0));
        // A different id (field 1) shows the row was replaced, and an equal changeutc (field 2)
        // shows the service's stamp was stored again; row 0 stays as it was.
        assertNotEquals(before.get(1).split(" ")[1], after.get(1).split(" ")[1]);
        assertEquals(before.get(1).split(" ")[2], after.get(1).split(" ")[2]);
        assertFalse(about().isEmpty());
    }

    /** Picks Sync Calendar; returns the dialog shown at once, after the up-to-date alert has come. */
    private static Dialog sync(MainActivity main) {
        // Resetting both trackers makes get(0) the dialog of this pick and keeps the alert null
        // until a new one appears.
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
        Harness.open(main, R.id.nav_settings);
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(Harness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 60000));
        return progress;
    }

    /** The stored years as "year id changeutc", in year order. */
    private List<String> rows() {
        CalendarDbAdapter db = new CalendarDbAdapter(app).open();
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.database.query("jsoncaldata", new String[] {"year", "_id", "changeutc"},
                null, null, null, null, "year")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
                // getCalDataId(year, changeutc) must return this row's id, so the lookup agrees
                // with the table.
                assertEquals(c.getString(1), db.getCalDataId(c.getString(0), c.getString(2)));
            }
        }
        db.dbHelper.close();
        return rows;
    }

    private String about() {
        CalendarDbAdapter db = new CalendarDbAdapter(app).open();
        String text = "";
        try (Cursor c = db.database.query("tblabout", new String[] {"aboutus"}, null, null, null, null, null)) {
            // The loop keeps the last row's text and returns "" when tblabout is empty, which the
            // service-down test checks.
            while (c.moveToNext()) {
                text = c.getString(0);
            }
        }
        db.dbHelper.close();
        return text;
    }

    private static String read(File file) throws Exception {
        // Trimming drops trailing whitespace such as a final newline in the file, so it does not
        // break the equality check.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }
}
