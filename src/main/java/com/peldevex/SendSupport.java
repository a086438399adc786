/*
 * Posts a support ticket as JSON on a background thread and tells the listener on the UI thread
 * whether the server accepted it.
 */
package com.peldevex;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SendSupport extends AsyncTask<Void, Void, Void> {

    private String subject;
    private String text;
    private String logs;
    private String username;
    private OnTaskCompleted listener;
    private boolean bSuccess = false;

    /**
     * Arguments are stored as given and sent unchanged in doInBackground.
     */
    public SendSupport(OnTaskCompleted listener, String username, String subject, String text, String logs) {
        this.listener = listener;
        this.subject = subject;
        this.text = text;
        this.logs = logs;
        this.username = username;
    }

    @Override
    protected Void doInBackground(Void... params) {
        InputStream in;

        // prepare data
        try {
            // Builds the request body from a fixed command and department id, plus the caller's
            // username, subject, message, platform name and log text.
            JSONObject json = new JSONObject();
            json.put("command", "openticket");
            json.put("username", this.username);
            json.put("deptid", 1);
            json.put("subject", this.subject);
            json.put("message", this.text);
            json.put("os", "Android");
            json.put("VPNLogs", this.logs);

            URL url = new URL("https://my.vpnprovider.example/openticketAPI.php");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStreamWriter wr= new OutputStreamWriter(conn.getOutputStream());

            String s = new String(json.toString().getBytes(), "UTF-8");
            wr.write(s);//data is your json
            wr.flush();
            wr.close();

            // Any status other than 200 returns with bSuccess still false.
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
            // Lines are joined without separators, which does not affect a JSON body.
            while ((line = r.readLine()) != null) {
                total.append(line);
            }

            JSONObject jsonRoot = new JSONObject(total.toString());
            // getString throws if the reply has no result field, and the catch treats that as
            // failure.
            String strStatus = jsonRoot.getString("result");

            // Only the exact value error counts as rejection; any other result string is taken as
            // success.
            if (strStatus.equals("error")) return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Reached only when the request, the parse and the status check have all passed.
        bSuccess = true;
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Called on the UI thread; the caller's callback receives the outcome.
        listener.onTaskCompleted(bSuccess);
    }

    public interface OnTaskCompleted{
        void onTaskCompleted(boolean bSuccess);
    }
}
