package org.talleria.nirnay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubservice.CalendarService;

/**
 * Joins the app as its own start does: the calendar service stand-in on 127.0.0.1 (with data for
 * this year and the next, whatever today is), Splash from the launcher intent, then MainActivity.
 */
final class Harness {
    private static CalendarService service;

    private Harness() {
    }

    static synchronized CalendarService service() throws IOException {
        if (service == null) {
            File dir = Files.createTempDirectory("nirnay-data").toFile();
            File stubs = new File("stubs/data");
            Files.copy(new File(stubs, "about.html").toPath(), new File(dir, "about.html").toPath());
            int year = Calendar.getInstance().get(Calendar.YEAR);
            for (int y = year; y <= year + 1; y++) {
                File given = new File(stubs, y + ".json");
                String json = given.exists() ? read(given) : shifted(read(new File(stubs, "2026.json")), y);
                Files.write(new File(dir, y + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
            }
            service = CalendarService.start(0, dir);
        }
        System.setProperty("nirnay.service.url", service.getUrl());
        return service;
    }

    /** The 2026 document under another year; a leap year gets 29 February as a copy of the 28th. */
    private static String shifted(String json, int year) {
        String out = json.replace("\"2026-", "\"" + year + "-");
        if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
            int feb28 = out.indexOf("\"Date\":\"" + year + "-02-28\"");
            int start = out.lastIndexOf("\n{", feb28) + 1;
            int end = out.indexOf("\n]", feb28);
            String day = out.substring(start, out.indexOf("\n", start)).replaceAll(",$", "");
            out = out.substring(0, end) + ",\n" + day.replace("-02-28", "-02-29") + out.substring(end);
        }
        return out;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper, letting AsyncTasks finish on their threads, until the condition holds. */
    static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void settle() {
        idleUntil(() -> false, 500);
    }

    /** Launches Splash as the launcher does and returns the intent it starts MainActivity with. */
    static Intent launchSplash() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Splash.class, launch).setup();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 60000);
        return next[0];
    }

    /** A first start online, through Splash, ending on MainActivity with its silent sync done. */
    static MainActivity start() throws IOException {
        service();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launchSplash()).setup().get();
        settle();
        return main;
    }

    /** Picks a drawer item as the user does. */
    static void open(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }
}
