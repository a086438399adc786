/*
 * Fetches the device's public address from a fixed HTTPS endpoint on a background thread, then
 * reports through a callback on the main thread whether a non-empty address came back.
 * doInBackground sends the request and stores the trimmed response body in the public ip field.
 * onPostExecute then passes bSuccess to the listener, so a caller should read ip only after its
 * callback receives true.
 */
package com.peldevex;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetMyIP extends AsyncTask<Void, Void, Void> {

    private String strUrl = "https://my.vpnprovider.example/index.php?action=myip";
    /**
     * Stays false on every early return, so any connection error, non-200 status or read failure
     * reaches the listener as false.
     */
    private boolean bSuccess = false;

    private OnTaskCompleted listener;

    public String ip;

    public GetMyIP(OnTaskCompleted listener) {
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

            // Each timeout is 5000 ms, so a server that never answers ends the task after about
            // five seconds per phase instead of blocking it.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            conn.connect();

            // Any status other than 200 ends the task with bSuccess still false and ip left unset.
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
            // readLine drops line breaks, so a body spread over several lines is joined into one
            // string before it is trimmed.
            while ((line = r.readLine()) != null) {
                total.append(line);
            }

            ip = total.toString().trim();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // A body of only whitespace trims to empty and counts as failure, even though ip then
        // holds the empty string.
        bSuccess = !ip.isEmpty();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Runs on the main thread after doInBackground returns, whichever path that took.
        listener.onTaskCompleted(bSuccess);
    }

    public interface OnTaskCompleted{
        void onTaskCompleted(boolean bSuccess);
    }
}
