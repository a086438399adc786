/*
 * Fetches an XML descriptor on a background thread and reads a package version and URL from it. It
 * then reuses or downloads a zip of connection configs kept in app-private storage and turns each
 * entry into an OvpnConfigDescr in configs. getZip handles caching and extraction, parseFileName
 * reads the metadata in each entry name, and onPostExecute passes bSuccess to the listener on the
 * UI thread.
 */
package com.peldevex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

public class OvpnConfigs extends AsyncTask<Void, Void, Void> {

    private String strUrl = "https://my.vpnprovider.example/vpn-configs/android.xml";
    /**
     * Stays false on every early return; only a true result from getZip sets it.
     */
    private boolean bSuccess = false;
    private Context context;

    public OnTaskCompleted listener;

    public OvpnConfigs(Context _context, OnTaskCompleted listener) {
        this.listener = listener;
        context = _context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        InputStream in;
        // A zero version and an empty URL act as not-found markers: if the descriptor lacks either
        // element, getZip is never called and the task reports failure.
        float zipVersion = 0;
        String zipUrl = "";

        try {
            URL url = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "close");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();

            // Any status other than 200 ends the task before configs is cleared, so a previous
            // list is left as it was.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            in = new BufferedInputStream(conn.getInputStream());
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Cleared only once the descriptor stream is open, so a rerun of this object does not
        // append duplicates to earlier results.
        configs.clear();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();

            // After nextTag lands on the root, this loop visits its children and stops at the
            // root's END_TAG; each branch drains events up to the next END_TAG, which assumes
            // every child holds only text.
            while (parser.next() != XmlPullParser.END_TAG) {

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("version")) {
                    // Steps onto the text node, so for <version>2.5</version> zipVersion becomes
                    // 2.5; non-numeric text throws and the catch below ends the task with failure.
                    parser.next();
                    zipVersion = Float.parseFloat(parser.getText());
                    Log.i("SolnoRia", "zipVersion: " + parser.getText());

                    while (parser.next() != XmlPullParser.END_TAG) {

                    }
                }
                else if (name.equals("packageAddress")) {
                    parser.next();
                    zipUrl = parser.getText();
                    Log.i("SolnoRia", "zipUrl: " + parser.getText());

                    while (parser.next() != XmlPullParser.END_TAG) {

                    }
                }
                else if (name.equals("appver")) {
                    while (parser.next() != XmlPullParser.END_TAG) {

                    }
                }
                else if (name.equals("appAddress")) {
                    while (parser.next() != XmlPullParser.END_TAG) {

                    }
                }
                else {
                    while (parser.next() != XmlPullParser.END_TAG) {

                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (!zipUrl.isEmpty() && zipVersion > 0) {
            bSuccess = getZip(zipVersion, zipUrl);
        }

        return null;
    }

    private boolean getZip(float zipVersion, String zipUrl) {
        // check if zip getted before
        SharedPreferences prefs = context.getSharedPreferences("SolnoRia", Context.MODE_PRIVATE);

        float storedZipVersion = prefs.getFloat("zipVersion", 0);

        boolean fileGetted = false;
        // The cache counts as current when the stored version is at least the new one or within
        // 0.00001 of it: stored 1.5 and remote 1.5 reuse the file, while stored 1.4 and remote 1.5
        // force a download. A missing stored value reads as 0.
        if (storedZipVersion >= zipVersion || Math.abs(storedZipVersion - zipVersion) < 0.00001) {
            // file is latest
            // can get from internal storage?
            try {
                // Opening and closing the file only tests that it exists; a missing file throws,
                // leaves fileGetted false, and a download follows.
                FileInputStream inputStream = context.openFileInput("ovpn.zip");
                inputStream.close();
                fileGetted = true;
                Log.i("SolnoRia", "Zip getted from internal storage");
            }
            catch (Exception e) {
                fileGetted = false;
            }
        }

        if (!fileGetted) {
            // get from remote server
            try {
                URL url = new URL(zipUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;

                try (InputStream in = new BufferedInputStream(conn.getInputStream());
                     FileOutputStream fos = context.openFileOutput("ovpn.zip", Context.MODE_PRIVATE)) {
                    byte[] buf = new byte[0x04000];
                    int r;
                    while ((r = in.read(buf, 0, buf.length)) != -1) {
                        fos.write(buf, 0, r);
                    }
                    fos.close();
                }

                // store
                SharedPreferences.Editor editor = context.getSharedPreferences("SolnoRia", Context.MODE_PRIVATE).edit();
                // The version is recorded only after the file was fully written, so an interrupted
                // download never marks the cache as current.
                editor.putFloat("zipVersion", zipVersion);
                editor.commit();

                Log.i("SolnoRia", "Zip writed to internal storage");
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        InputStream stream = null;
        try {
            stream = context.openFileInput("ovpn.zip");
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (stream == null) return false;

        // extract
        ZipInputStream zis = new ZipInputStream(stream);
        while (true) {
            ZipEntry zipEntry = null;
            try {
                zipEntry = zis.getNextEntry();
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (zipEntry == null) break;

            if (!zipEntry.isDirectory()) {
                String filename = zipEntry.getName();
                byte[] buf;
                int readed, readed2 = 0;
                try {
                    // The buffer is sized from the entry's declared size and filled in a loop
                    // because one read may return fewer bytes; once it is full the requested
                    // length is zero, read returns 0 and the loop stops.
                    buf = new byte[(int) zipEntry.getSize()];
                    while ((readed = zis.read(buf, readed2, (int) zipEntry.getSize() - readed2)) > 0) {
                        readed2 += readed;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                // A short entry fails the whole extraction rather than keeping a truncated config.
                if (readed2 != (int) zipEntry.getSize()) {
                    return false;
                }

                OvpnConfigDescr cfg = new OvpnConfigDescr();
                try {
                    String[] parts = filename.split("/");
                    // One badly named entry aborts extraction; entries already added stay in
                    // configs.
                    if (!parseFileName(parts[parts.length-1], cfg)) {
                        return false;
                    }
                    cfg.ovpnConfig = new String(buf, "US-ASCII");
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                configs.add(cfg);
            }
        }

        return true;
    }

    /**
     * Splits on single spaces and requires exactly five fields. For "host1 DE std udp 1194.ovpn"
     * this gives hostname host1, countryCode DE, topology std, protocol udp and port 1194; four or
     * six fields return false.
     */
    private boolean parseFileName(String fileName, OvpnConfigDescr cfg) {
        String[] parts = fileName.split(" ");

        if (parts.length != 5) return false;

        /*
        	$servername." ".$countryCode." ".$tech." ".$prot." ".$port.".ovpn";
         */

        cfg.hostname = parts[0];
        cfg.countryCode = parts[1];
        cfg.topology = parts[2];
        cfg.protocol = parts[3];

        // remove .ovpn
        if (!parts[4].endsWith(".ovpn")) {
            return false;
        }
        // Integer.parseInt throws on a non-numeric port, and the caller's catch turns that into a
        // failed extraction.
        String strPort = parts[4].replace(".ovpn", "");
        cfg.port = Integer.parseInt(strPort);

        return true;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        listener.onTaskCompleted(bSuccess);

    }

    /**
     * Filled on the background thread; read it only after the listener reports true.
     */
    public ArrayList<OvpnConfigDescr> configs = new ArrayList<>();

    public class OvpnConfigDescr {
        public String hostname;
        public String countryCode;
        public String topology;
        public String protocol;
        public int port;

        public String ovpnConfig;
    }

    public interface OnTaskCompleted{
        void onTaskCompleted(boolean bSuccess);
    }
}
