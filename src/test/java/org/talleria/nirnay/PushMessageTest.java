/*
 * Exercises push handling under Robolectric. The first test broadcasts a RECEIVE intent and checks
 * that it reaches GcmIntentService. It then runs that service against a local HTTP server that
 * returns a small PNG and inspects the notification it posts. The second test gives the service a
 * send_error intent directly. Both tests share two helpers: handle runs onHandleIntent on the test
 * thread, and notification requires exactly one posted notification and returns id 1.
 */
package org.talleria.nirnay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A received message goes from the receiver to GcmIntentService and ends as a
     * notification opening Splash, its "imageurl" fetched and shown as a big picture.
     */
    @Test
    public void receivedMessageIsPostedAsNotification() throws Exception {
        // An 8x8 bitmap compressed to PNG gives a small but valid image, so the big-picture step
        // has real bytes to decode.
        Bitmap png = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // Port 0 lets the OS pick a free port, and the image URL reads it back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            // The JVM's getContent() would turn image/* into an ImageProducer; Android gives the stream.
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // The declared length is bytes.size(), so the client reads exactly the PNG and no
            // more.
            exchange.sendResponseHeaders(200, bytes.size());
            try (OutputStream out = exchange.getResponseBody()) {
                bytes.writeTo(out);
            }
        });
        server.start();
        // Adding the app's package as the category addresses the broadcast to this app's receiver.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName())
                .putExtra("title", "Darshan")
                .putExtra("message", "Today's darshan")
                .putExtra("imageurl", "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png");
        app.sendBroadcast(message);
        // Idling the main looper delivers the broadcast, so the receiver has started the service
        // before getNextStartedService is read; otherwise handed would be null.
        shadowOf(Looper.getMainLooper()).idle();
        Intent handed = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());
        // The image is fetched only inside handle, so the server is stopped right after it, and in
        // finally so a failure does not leave it listening.
        try {
            handle(handed);
        } finally {
            server.stop(0);
        }

        Notification posted = notification();
        // The notification title is the fixed "BAPS Nirnay"; the "title" extra appears only as the
        // big-picture title checked below.
        assertEquals("BAPS Nirnay", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Today's darshan", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Splash.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(Notification.BigPictureStyle.class.getName(), posted.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(posted.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("Darshan", posted.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("Today's darshan", posted.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    /** A send_error message is posted at once as "Send error: " and the message's extras. */
    @Test
    public void sendErrorIsPosted() {
        // No action is set because the messaging client's getMessageType reads only the
        // "message_type" extra, so this intent is classed as send_error.
        Intent error = new Intent().putExtra("message_type", "send_error").putExtra("error", "SERVICE_NOT_AVAILABLE");
        handle(error);

        String text = notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The text is "Send error: " plus the Bundle's toString, so only the "Bundle[" prefix and
        // the error pair are checked, since the order of keys in a bundle is not fixed.
        assertTrue(text, text.startsWith("Send error: Bundle["));
        assertTrue(text, text.contains("error=SERVICE_NOT_AVAILABLE"));
    }

    private static void handle(Intent intent) {
        // Calling onHandleIntent directly on the created service runs the work on the test thread,
        // so it is finished before the caller checks the notification.
        Robolectric.buildIntentService(GcmIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must exist, and it is read under id 1.
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getNotification(1);
    }
}
