/*
 * Measures a server's response time in the background by timing a TCP connect, first to port 443
 * and, if that throws, to port 80, each with a 3000 ms timeout. The constructor marks the server
 * as being pinged, a successful connect stores the elapsed time on the server, and onPostExecute
 * clears the mark and notifies the listener on the main thread.
 */
package com.solnoria;

import android.os.AsyncTask;

import com.peldevex.Servers;

import java.net.InetSocketAddress;
import java.net.Socket;

public class PingServer extends AsyncTask<Void, Void, Void> {
    private PingServer.OnTaskCompleted listener;
    private Servers.ServerDescr sd;

    public interface OnTaskCompleted {
        public void onTaskCompleted();
    }

    public PingServer(Servers.ServerDescr sd, PingServer.OnTaskCompleted listener) {
        this.listener = listener;
        this.sd = sd;
        // Marked before execute is called, so the server shows as being pinged while the task is
        // still queued.
        this.sd.setPingedNow(true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        boolean bSuccess = false;

        try (Socket socket = new Socket()) {
            long startTime = System.currentTimeMillis();

            socket.connect(new InetSocketAddress(sd.ipaddress, 443), 3000);
            socket.close();

            // The time covers the whole connect; for example, a start at 1000 ms and an end at
            // 1042 ms stores 42.
            long timeMs = System.currentTimeMillis() - startTime;
            sd.setPingTime(timeMs);
            bSuccess = true;
        } catch (Exception e) { e.printStackTrace(); }

        // If both ports fail, no ping time is set and the server keeps whatever value it held
        // before.
        if (!bSuccess) {
            try (Socket socket = new Socket()) {
                long startTime = System.currentTimeMillis();

                socket.connect(new InetSocketAddress(sd.ipaddress, 80), 3000);
                socket.close();

                long timeMs = System.currentTimeMillis() - startTime;
                sd.setPingTime(timeMs);
            }
            catch (Exception e) { e.printStackTrace(); }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        sd.setPingedNow(false);
        // The listener runs even when both connects failed, so it cannot tell success from failure
        // apart from the stored time.
        listener.onTaskCompleted();
    }
}
