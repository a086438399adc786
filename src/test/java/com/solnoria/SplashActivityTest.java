/*
 * Drives SplashActivity under Robolectric in two cases. In the first, the test waits for the next
 * activity to start and checks the server list that was parsed into Global.servers. In the second,
 * stopProvider() is called first, and the test checks that an alert appears, that its positive
 * button finishes the activity, and that the list stays empty.
 */
package com.solnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.peldevex.Global;
import com.peldevex.Servers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SplashActivityTest extends Host {
    @Test
    public void serversLoadThenMainScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peekNextStartedActivity leaves the recorded intent in place, so getNextStartedActivity
        // below can still read it and consume it.
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, Global.servers.servers.size());
        Servers.ServerDescr us = Global.servers.servers.get(0);
        assertEquals("us1", us.hostname);
        assertEquals("New York", us.location);
        // The list's toString is compared, so both the order of the ports and entry 1 of the
        // Shared topology's protocols matter.
        assertEquals("[1194, 53]", us.getTopology(Servers.TopologyType.Shared).protocols.get(1).ports.toString());
        assertEquals("UDP", us.getTopology(Servers.TopologyType.Shared).protocols.get(1).toString());
        assertEquals("[1194]", us.getTopology(Servers.TopologyType.Public).protocols.get(0).ports.toString());
        // The config built for the Shared topology, TCP and port 443 must name the server by its
        // host name and port.
        assertTrue(us.getOvpnConfig(Servers.TopologyType.Shared, Servers.ProtocolType.TCP, 443).contains("remote us1.vpnprovider.example 443"));
        assertEquals("de1", Global.servers.servers.get(2).hostname);
    }

    @Test
    public void failedFetchShowsAlertAndCloses() throws Exception {
        stopProvider();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The failure alert is expected to be the second dialog shown, so the wait counts two
        // dialogs rather than one.
        waitUntil(() -> ShadowDialog.getShownDialogs().size() == 2);

        assertEquals("Getting list of servers failed. Please contact support.", alertMessage());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button click is handled through a posted message, so the main looper is idled before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertEquals(0, Global.servers.servers.size());
    }
}
