/*
 * Tests the two broadcast receivers. The boot receiver opens the login screen in a new task only
 * when start_on_boot is "1", and the notification receiver writes one log line per broadcast under
 * its tag.
 */
package com.solnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ReceiversTest extends Host {
    @Test
    public void bootOpensLoginOnlyWhenStartOnBootIsSet() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so it is idled before checking for started
        // activities.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs().edit().putString("start_on_boot", "1").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // An activity started from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void notificationReceiverLogsEachBroadcast() {
        app.sendBroadcast(new Intent(app, NotificationReceiver.class));
        app.sendBroadcast(new Intent(app, NotificationReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Two broadcasts give two log entries, each with the message OnReceive.
        assertEquals(2, ShadowLog.getLogsForTag("AAAA").size());
        assertEquals("OnReceive", ShadowLog.getLogsForTag("AAAA").get(0).msg);
    }
}
