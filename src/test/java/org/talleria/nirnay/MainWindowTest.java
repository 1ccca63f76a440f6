/*
 * Robolectric tests of start-up and leaving: a later launch of Splash reaching MainActivity
 * without a network round trip, and the back key closing the drawer, arming an exit toast and then
 * finishing. The exit arming is also checked to lapse after two seconds on the paused main
 * looper's clock.
 */
package org.talleria.nirnay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

    /** With this year's data and a token stored, Splash waits a second and opens MainActivity. */
    @Test
    public void laterStartOpensMainAfterOneSecondWithoutNetwork() throws Exception {
        Harness.start();
        // Tokens the service has handed out after the first start; a later start must not add one.
        int tokens = Harness.service().tokens().size();
        // Cleared so any dialog shown by the second launch can be detected.
        ShadowDialog.reset();

        long started = System.currentTimeMillis();
        Intent next = Harness.launchSplash();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Splash waits at least one second before starting MainActivity.
        assertTrue(System.currentTimeMillis() - started >= 1000);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(tokens, Harness.service().tokens().size());
    }

    /** Toolbar and drawer; back closes the drawer, then asks to confirm, then a second back exits. */
    @Test
    public void backClosesDrawerThenConfirmsThenExits() throws Exception {
        MainActivity main = Harness.start();
        assertFalse(((TextView) main.findViewById(R.id.tbtvtitle)).getText().toString().isEmpty());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);

        main.onBackPressed();
        // Sixty 16 ms frames with computeScroll drive the drawer's closing animation to its end.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Closing the drawer must not also arm the exit.
        assertNull(ShadowToast.getLatestToast());

        main.onBackPressed();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_confirm_exit),
                ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** The first back's arming lapses after two seconds. */
    @Test
    public void confirmExitLapsesAfterTwoSeconds() throws Exception {
        // Built directly, without Harness, since only the back handling is exercised.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        // Moves the looper clock past the two-second window before the second back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }
}
