/*
 * Tests the location screen opened from the main screen's location button. It covers the region,
 * topology and protocol spinners, the server list they filter, returning a selection to the main
 * screen, and sorting by location and by ping. Expected values come from the server list the
 * provider process serves, reached through openMain.
 */
package com.solnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.peldevex.Global;
import com.peldevex.Servers;
import com.solnoria.solnoria.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LocationActivityTest extends Host {
    /**
     * Reads every adapter entry, not just the selected one, so whole lists can be compared as
     * strings.
     */
    private static List<String> items(Activity activity, int id) {
        Spinner spinner = (Spinner) activity.findViewById(id);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add(spinner.getItemAtPosition(i).toString());
        return items;
    }

    private static List<String> hosts(LocationActivity location) throws InterruptedException {
        ServerListAdapter adapter = location.serverListAdapter;
        // The list is read only once no row is being pinged, so pending ping results cannot change
        // it during the read.
        waitUntil(() -> {
            for (int i = 0; i < adapter.getCount(); i++) if (adapter.getItem(i).getPingedNow()) return false;
            return true;
        });
        List<String> hosts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) hosts.add(adapter.getItem(i).hostname);
        return hosts;
    }

    private LocationActivity open(MainActivity main) {
        main.findViewById(R.id.btnLocation).performClick();
        return next(main, LocationActivity.class);
    }

    @Test
    public void selectReturnsServerToMainScreen() throws Exception {
        MainActivity main = openMain();
        LocationActivity location = open(main);

        // Going by the region test below, de1 is the Europe server, and us1 and ca1 are in North
        // America.
        assertEquals("[All, Europe, North America]", items(location, R.id.locationSpinner).toString());
        assertEquals("[Public, Shared]", items(location, R.id.topologySpinner).toString());
        assertEquals("[TCP, UDP]", items(location, R.id.portSpinner).toString());
        assertEquals("[de1, us1, ca1]", hosts(location).toString());

        ListView list = (ListView) location.findViewById(R.id.listLocation);
        // Row 1 is us1. The assert below shows it is the first entry in Global.servers, so the
        // list order differs from the server order.
        list.performItemClick(null, 1, 1);
        location.findViewById(R.id.btnSelect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(location).getResultCode());
        assertSame(Global.servers.servers.get(0), Global.selectedServer);
        assertEquals(Servers.ProtocolType.UDP, Global.selectedProtocol);

        // The result is fed back to the main screen by hand so that it updates its location text.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals("New York, US [us1]", text(main, R.id.txtLocation));
    }

    @Test
    public void regionNarrowsTheList() throws Exception {
        LocationActivity location = open(openMain());
        hosts(location);
        ((Spinner) location.findViewById(R.id.locationSpinner)).setSelection(1);

        // Index 1 is Europe, which leaves only de1. Topology index 0 is Public, which offers only
        // TCP there.
        assertEquals("[de1]", hosts(location).toString());
        ((Spinner) location.findViewById(R.id.topologySpinner)).setSelection(0);
        assertEquals("[TCP]", items(location, R.id.portSpinner).toString());
    }

    @Test
    public void sortIsKeptAcrossVisits() throws Exception {
        MainActivity main = openMain();
        LocationActivity location = open(main);
        hosts(location);
        // Tapping the location header reorders the list to ca1, us1, de1.
        location.findViewById(R.id.txtLocation).performClick();
        assertEquals("[ca1, us1, de1]", hosts(location).toString());

        location.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(location).getResultCode());
        LocationActivity again = open(main);
        // The new screen shows the same order, so the sort choice survives closing the screen with
        // Cancel.
        assertEquals("[ca1, us1, de1]", hosts(again).toString());

        // Pings 30, 10 and 20 go to ca1, us1 and de1. One tap on the ping header sorts ascending
        // to us1 (10), de1 (20), ca1 (30); a second tap reverses that order.
        long[] pings = {30, 10, 20};
        for (int i = 0; i < 3; i++) again.serverListAdapter.getItem(i).setPingTime(pings[i]);
        again.findViewById(R.id.txtPing).performClick();
        assertEquals("[us1, de1, ca1]", hosts(again).toString());
        again.findViewById(R.id.txtPing).performClick();
        assertEquals("[ca1, de1, us1]", hosts(again).toString());
    }
}
