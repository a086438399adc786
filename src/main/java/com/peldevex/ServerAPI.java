/*
 * Fetches the server list as a JSON array on a background thread and keeps only entries whose
 * protocol matches the one accepted value. It copies their fields into ServerAPIDescr objects in
 * configs and reports success to the listener on the UI thread.
 */
package com.peldevex;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerAPI extends AsyncTask<Void, Void, Void> {

    private String strUrl = "https://my.vpnprovider.example/index.php?action=serverapi";
    private boolean bSuccess = false;

    private OnTaskCompleted listener;

    public ServerAPI(OnTaskCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        InputStream in;

        try {
            URL url = new URL(strUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "close");

            // Five-second connect and read limits; a timeout throws and ends the task with
            // failure.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            conn.connect();

            // A non-200 status leaves configs untouched and bSuccess false.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            in = new BufferedInputStream(conn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            r.close();

            // Cleared right before parsing so the list reflects only this response.
            configs.clear();
            JSONArray jsonObjs = new JSONArray(total.toString());
            JSONObject objItem;
            for (int i=0;i<jsonObjs.length();i++) {
                objItem = jsonObjs.getJSONObject(i);
                // Entries for other protocols are skipped; getString throws when protocol is
                // missing, which fails the whole parse.
                if (!objItem.getString("protocol").equals("OpenVPN")) continue;
                ServerAPIDescr sd = new ServerAPIDescr();
                // Every field is required: one missing key throws, the catch ends the task with
                // failure, and entries added before it remain in configs.
                sd.hostname = objItem.getString("hostname");
                sd.urlname = objItem.getString("name");
                sd.ipaddress = objItem.getString("ipaddress");
                sd.location = objItem.getString("location");
                sd.topology = objItem.getString("topology");
                sd.region = objItem.getString("region");
                sd.countryName = objItem.getString("countryName");
                sd.countryCode = objItem.getString("countryCode");

                configs.add(sd);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Set only after every array element has been handled.
        bSuccess = true;
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Runs on the UI thread once doInBackground returns.
        listener.onTaskCompleted(bSuccess);
    }

    /**
     * Filled on the background thread; read it after the listener reports true.
     */
    public ArrayList<ServerAPIDescr> configs = new ArrayList<>();
    public class ServerAPIDescr {
        public String hostname;
        public String urlname;
        public String ipaddress;
        public String location;
        public String topology;
        public String region;
        public String countryName;
        public String countryCode;
    }

    public interface OnTaskCompleted{
        void onTaskCompleted(boolean bSuccess);
    }
}
