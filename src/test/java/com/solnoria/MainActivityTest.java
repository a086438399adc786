/*
 * Tests the main screen after openMain. It covers the server and address shown, restoring a saved
 * server, and connecting and disconnecting through the OpenVPN service binding, with its
 * notification and timer. It also covers status callbacks, cancelling, cleanup when the screen is
 * destroyed, the missing-server error, connect-on-start and the settings menu. Expected hosts and
 * ports come from the served server list.
 */
package com.solnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.widget.PopupMenu;

import com.peldevex.Global;
import com.solnoria.solnoria.R;

import de.blinkt.openvpn.api.ExternalOpenVPNService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

public class MainActivityTest extends Host {
    /**
     * Shadow of the system notification manager, used to read the connect notification and to
     * check that it is gone after disconnect.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The connection timer reads the wall clock, so real time passes as well as the looper's. */
    private static void letOneSecondPass() throws InterruptedException {
        // Sleeping 1.1 s lets a full second pass on the wall clock. Idling the looper for one
        // second then runs the timer tick that reads it.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void showsLastSharedUdpServerAndAddress() throws Exception {
        MainActivity main = openMain();

        // With nothing saved, the screen picks de1 with Shared and UDP, and writes de1 to
        // savedHostname.
        assertEquals("Frankfurt, DE [de1]", text(main, R.id.txtLocation));
        assertEquals("Shared", text(main, R.id.txtTopology));
        assertEquals("UDP", text(main, R.id.txtProtocol));
        assertEquals("de1", prefs().getString("savedHostname", ""));
        // The address comes from the local provider process, so it is the loopback address.
        assertEquals("127.0.0.1", text(main, R.id.txtIpAddress));
    }

    @Test
    public void restoresSavedServer() throws Exception {
        prefs().edit().putString("savedTopology", "Shared").putString("savedProtocol", "TCP").putString("savedHostname", "us1").commit();
        MainActivity main = openMain();

        assertEquals("New York, US [us1]", text(main, R.id.txtLocation));
        assertEquals("TCP", text(main, R.id.txtProtocol));
        // Restoring us1 over Shared TCP also selects port 443.
        assertEquals(443, Global.selectedPort);
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.btnConnect).performClick();

        // Connecting to de1 over Shared UDP chooses port 53.
        assertEquals(53, Global.selectedPort);
        assertEquals("Disconnect", text(main, R.id.txtButtonLabel));
        assertEquals("CONNECTED", text(main, R.id.txtStatus));
        assertEquals("SolnoRia connected to Frankfurt",
                shadowOf(notifications().getNotification(0)).getContentText().toString());
        letOneSecondPass();
        // One second after connecting, the timer reads 00:00:01 as hours, minutes and seconds.
        assertEquals("00:00:01", text(main, R.id.txtTime));

        main.findViewById(R.id.btnConnect).performClick();
        assertEquals("Connect", text(main, R.id.txtButtonLabel));
        assertEquals("DISCONNECTED", text(main, R.id.txtStatus));
        // Disconnecting removes the notification that connecting posted.
        assertEquals(0, notifications().size());
    }

    @Test
    public void statusCallbacksAndCancel() throws Exception {
        MainActivity main = openMain();
        // newStatus is called directly with state names, so each state's handling can be checked
        // without a real connection.
        main.newStatus("", "CONNECTING", "", "");
        assertEquals("Connecting...", text(main, R.id.txtButtonLabel));
        main.findViewById(R.id.btnLocation).performClick();
        // Pressing the location button while connecting cancels the attempt and resets the label.
        assertEquals("Connect", text(main, R.id.txtButtonLabel));

        main.newStatus("", "AUTH_FAILED", "", "");
        // An auth failure shows this alert and leaves the button at Disconnecting until the
        // permission-cancelled status arrives.
        assertEquals("Incorrect username or password", alertMessage());
        assertEquals("Disconnecting", text(main, R.id.txtButtonLabel));
        main.newStatus("", "USER_VPN_PERMISSION_CANCELLED", "", "");
        assertEquals("Connect", text(main, R.id.txtButtonLabel));
    }

    @Test
    public void cancelBeforeServiceBinds() throws Exception {
        openMain();
        // Declaring the service unbindable means this second main screen never gets a binding, so
        // its connect request stays pending.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ExternalOpenVPNService.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnConnect).performClick();
        assertEquals("Connecting...", text(main, R.id.txtButtonLabel));

        // The location button also cancels the attempt when no service has been bound.
        main.findViewById(R.id.btnLocation).performClick();
        assertEquals("Connect", text(main, R.id.txtButtonLabel));
    }

    @Test
    public void destroyedScreenStopsTimerAndStatus() throws Exception {
        MainActivity other = openMain();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.btnConnect).performClick();
        // This screen is connected and then destroyed. After a second its timer still reads
        // 00:00:00, and disconnecting through the other screen leaves its status at CONNECTED, so
        // it no longer receives updates.
        controller.pause().stop().destroy();

        letOneSecondPass();
        assertEquals("00:00:00", text(main, R.id.txtTime));
        other.findViewById(R.id.btnConnect).performClick();
        assertEquals("DISCONNECTED", text(other, R.id.txtStatus));
        assertEquals("CONNECTED", text(main, R.id.txtStatus));
    }

    @Test
    public void noServerShowsCriticalError() throws Exception {
        // Built directly without openMain, so no server is selected when connect is pressed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> Global.getLastIP() != null);
        main.findViewById(R.id.btnConnect).performClick();

        assertEquals("Critical error. Please contact support.", alertMessage());
        assertEquals("Connect", text(main, R.id.txtButtonLabel));
    }

    @Test
    public void connectOnStartConnectsOnFirstBind() throws Exception {
        // With connect_on_start set, the first bind connects at once and clears appFirstStart.
        prefs().edit().putString("connect_on_start", "1").commit();
        MainActivity main = openMain();

        assertEquals("CONNECTED", text(main, R.id.txtStatus));
        assertTrue(!Global.appFirstStart);
    }

    @Test
    public void menuInflatesAndHandlesSettings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> Global.getLastIP() != null);
        // The PopupMenu only supplies a Menu for onCreateOptionsMenu to inflate into.
        PopupMenu popup = new PopupMenu(main, main.findViewById(R.id.btnConnect));
        main.onCreateOptionsMenu(popup.getMenu());

        assertEquals("Settings", popup.getMenu().findItem(R.id.action_settings).getTitle().toString());
        // clickMenuItem returns true when the screen handled the item, and next then checks that
        // the settings screen was started.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        next(main, SettingsActivity.class);
    }
}
