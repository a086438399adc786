/*
 * Tests that OvpnConfigs loads config files from a zip already saved in app storage. It parses
 * each entry name into a host and a port and keeps the file text, and a badly formed name makes
 * the whole load report failure. Each test writes the zip and a stored version, runs the task,
 * then waits on the main looper until the callback sets result.
 */
package com.peldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.solnoria.Host;

import org.junit.Test;

public class OvpnConfigsTest extends Host {
    /**
     * Boxed so that null can mean the callback has not fired yet, which is the condition waitUntil
     * polls on.
     */
    private Boolean result;

    /** Stores a zip of the given config names under the served version, as an earlier download would. */
    private OvpnConfigs loadStored(String... names) throws Exception {
        try (OutputStream file = app.openFileOutput("ovpn.zip", Context.MODE_PRIVATE); ZipOutputStream zip = new ZipOutputStream(file)) {
            for (String name : names) {
                // The content contains the entry name, so a test can check that the config text
                // was read from the right entry.
                byte[] data = ("remote " + name).getBytes("US-ASCII");
                CRC32 crc = new CRC32();
                crc.update(data);
                ZipEntry entry = new ZipEntry(name);
                // A STORED entry needs its size and CRC before putNextEntry, which is why both are
                // computed here.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
            }
        }
        // Committed synchronously so the version is in place before the task starts.
        app.getSharedPreferences("SolnoRia", Context.MODE_PRIVATE).edit().putFloat("zipVersion", 1.0f).commit();
        OvpnConfigs configs = new OvpnConfigs(app, bSuccess -> result = bSuccess);
        configs.execute();
        waitUntil(() -> result != null);
        return configs;
    }

    @Test
    public void storedZipOfTheServedVersionIsUsed() throws Exception {
        // For the name "zz9 ZZ Shared TCP 8443.ovpn", the asserts below expect the first token as
        // hostname and 8443 as port.
        OvpnConfigs configs = loadStored("zz9 ZZ Shared TCP 8443.ovpn");

        assertTrue(result);
        assertEquals(1, configs.configs.size());
        assertEquals("zz9", configs.configs.get(0).hostname);
        assertEquals(8443, configs.configs.get(0).port);
        assertEquals("remote zz9 ZZ Shared TCP 8443.ovpn", configs.configs.get(0).ovpnConfig);
    }

    @Test
    public void badConfigNameFailsTheLoad() throws Exception {
        // The first name is missing one token and the second has the wrong extension. result is
        // reset between the two loads so that the second wait sees the new callback and not the
        // old one.
        loadStored("zz9 Shared TCP 8443.ovpn");
        assertFalse(result);
        result = null;
        loadStored("zz9 ZZ Shared TCP 8443.conf");
        assertFalse(result);
    }
}
