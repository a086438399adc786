/*
 * Drives the main VPN screen by binding to the external OpenVPN service, registering itself for
 * status callbacks, and mapping taps and service states onto four screen states held in curState.
 * A connect runs through clickConnect, which draws a port, calls prepare and then startVPN with a
 * config built from the server held in Global. Status strings arriving in newStatus then switch
 * the screen between connected, disconnecting, disconnected and connecting. updateServerInfo
 * restores or picks the server and saves the choice to the "SolnoRia" preferences, and while
 * connected a handler reruns UpdateConnectionTime each second to show elapsed time.
 */
package com.solnoria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnoria.solnoria.R;
import com.peldevex.GetMyIP;
import com.peldevex.Global;
import com.peldevex.Servers;

import de.blinkt.openvpn.api.ExternalOpenVPNService;
import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, IOpenVPNStatusCallback {
    private ImageView imgSetting;
    private LinearLayout btnConnect;
    private Button btnLocation;
    private TextView textTopology;
    private TextView textProtocol;
    private TextView textButtonLabel;
    private TextView textLocation;
    private TextView textStatus;
    private TextView textIpAddress;
    private TextView textTime;
    private GetMyIP getIP;
    /**
     * Set only in setConnectedState; UpdateConnectionTime measures elapsed time from it, so it
     * must be set before the timer first runs.
     */
    private Date connectedDate;

    private enum CURRENT_STATE {DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING};
    /**
     * Decides what the connect and location buttons do in onClick; each set*State method writes it
     * along with the matching look.
     */
    private CURRENT_STATE curState;

    /**
     * Request code for the permission activity started from clickConnect. onActivityResult acts
     * only on request code 1, so a result under this code changes nothing there.
     */
    private static final int ICS_OPENVPN_PERMISSION = 7;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; onDestroy, stopVPN
     * and clickConnect each check it before calling the service.
     */
    protected IOpenVPNAPIService mService = null;
    /**
     * This is returned from asBinder so the OpenVPN service can call back into this activity: the
     * service gets only this binder, and the stub hands its calls on to newStatus.
     */
    private Binder mBinder = new IOpenVPNStatusCallback.Stub() {
        @Override
        public void newStatus(String uuid, String state, String message, String level) throws RemoteException {
            MainActivity.this.newStatus(uuid, state, message, level);
        }
    };

    /**
     * Posts notification id 0, whose tap reopens this activity through a launcher main intent.
     * newStatus calls it on CONNECTED with the selected server's location, and the Disconnect path
     * in onClick removes it with cancelAll.
     */
    public void showConnectedNotification(String location) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Intent intentDisconnect = new Intent(this, MainActivity.class);
        intentDisconnect.setAction(Intent.ACTION_MAIN);
        intentDisconnect.addCategory(Intent.CATEGORY_LAUNCHER);
        intentDisconnect.putExtra("need_disconnect", true);
        PendingIntent.getActivity(this, 0, intentDisconnect, 0);

        Notification mNotification = new Notification.Builder(this)
            .setContentTitle("SolnoRia")
            .setContentText("SolnoRia connected to " + location)
            .setSmallIcon(R.drawable.app_icon)
            .setContentIntent(pIntent)
            .build();

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Reusing id 0 means a later connect replaces the earlier notification instead of adding a
        // second one.
        notificationManager.notify(0, mNotification);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        imgSetting = (ImageView)findViewById(R.id.imgSetting);
        btnConnect = (LinearLayout)findViewById(R.id.btnConnect);
        btnLocation = (Button)findViewById(R.id.btnLocation);
        textTopology = (TextView)findViewById(R.id.txtTopology);
        textProtocol = (TextView)findViewById(R.id.txtProtocol);
        textButtonLabel = (TextView)findViewById(R.id.txtButtonLabel);
        textLocation = (TextView)findViewById(R.id.txtLocation);
        textStatus = (TextView)findViewById(R.id.txtStatus);
        textIpAddress = (TextView)findViewById(R.id.txtIpAddress);
        textTime = (TextView)findViewById(R.id.txtTime);

        // Only the state field is set here; the views keep their layout defaults until a set*State
        // method runs.
        curState = CURRENT_STATE.DISCONNECTED;

        imgSetting.setOnClickListener(this);
        btnConnect.setOnClickListener(this);
        btnLocation.setOnClickListener(this);

        Intent icsopenvpnService = new Intent(this, ExternalOpenVPNService.class);
        // The binding result arrives later in mConnection, so mService is still null for the rest
        // of onCreate and any connect must wait for onServiceConnected.
        bindService(icsopenvpnService, mConnection, Context.BIND_AUTO_CREATE);

        // Shows the stored address at once, before the lookup below has finished.
        String lastIp = Global.getLastIP();
        if (lastIp != null)
            textIpAddress.setText(lastIp);

        getMyIP();
        updateServerInfo();
    }

    /**
     * Starts an IP lookup task. On success it shows the address and stores it in Global; on
     * failure it schedules itself again after 1000 ms and keeps retrying until a lookup succeeds.
     */
    private void getMyIP() {
        getIP = new GetMyIP(new GetMyIP.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(boolean bSuccess) {
                if (bSuccess) {
                    textIpAddress.setText(getIP.ip);
                    Global.setLastIP(getIP.ip);
                }
                else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            getMyIP();
                        }
                    }, 1000);
                }
            }
        });
        getIP.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Stops the timer and the status callbacks, so nothing keeps this activity alive.
        mHandler.removeCallbacks(updateConnectionTime);
        if (mService != null) {
            try { mService.unregisterStatusCallback(this); }
            catch (RemoteException e) { e.printStackTrace(); }
        }
        // Unbinding comes after unregistering, because the unregister call needs the service still
        // bound.
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            showSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * The connect button acts only in DISCONNECTED (connect) and CONNECTED (cancel notifications,
     * then stop); taps while connecting or disconnecting do nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.imgSetting: {
                showSettings();
                break;
            }
            case R.id.btnConnect: {
                if (curState == CURRENT_STATE.DISCONNECTED) {
                    clickConnect();
                }
                else if (curState == CURRENT_STATE.CONNECTED) {
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                    stopVPN();
                }
                break;
            }

            // The location button doubles as Cancel. setConnectingState gives it the cancel
            // background, so outside DISCONNECTED a tap stops the VPN instead of opening the
            // location list.
            case R.id.btnLocation: {
                if (curState == CURRENT_STATE.DISCONNECTED) {
                    Intent intent = new Intent(this, LocationActivity.class);
                    // Request code 1 is the one onActivityResult reacts to, reloading the server
                    // info after a location is chosen.
                    startActivityForResult(intent, 1);
                }
                else {
                    stopVPN();
                }
                break;
            }
        }
    }

    /**
     * Asks the service to stop. Without a bound service, as when Connect was tapped before it
     * bound, there is nothing to stop and the screen goes straight back to disconnected.
     */
    private void stopVPN() {
        if (mService == null) {
            setDisconnectedState();
        }
        else {
            setDisconnectingState();
            try { mService.disconnect(); }
            catch (RemoteException e) { showCriticalError(); e.printStackTrace(); }
        }
    }

    /**
     * With no selected server it only shows the error dialog. Otherwise it draws a port, switches
     * to connecting, and, if the service is bound, runs prepare and startVPN. If the service is
     * not bound yet, the screen stays in connecting until the user cancels.
     */
    private void clickConnect() {
        if (Global.selectedServer == null) {
            showCriticalError();
        }
        else {
            // A port is redrawn on each connect, so two connects to the same server may use
            // different ports; the same value goes into getOvpnConfig below.
            Global.selectedPort = Global.selectedServer.getRandomPort(Global.selectedTopology, Global.selectedProtocol);

            setConnectingState();
            curState = CURRENT_STATE.CONNECTING;

            if (mService != null) {
                try {
                    // A non-null intent is launched as the permission activity; with null the code
                    // calls the result handler directly under the same request code.
                    Intent i = mService.prepare(this.getPackageName());
                    if (i != null) {
                        startActivityForResult(i, ICS_OPENVPN_PERMISSION);
                    } else {
                        onActivityResult(ICS_OPENVPN_PERMISSION, Activity.RESULT_OK, null);
                    }
                } catch (RemoteException e) {
                    setDisconnectedState();
                    showCriticalError();
                    e.printStackTrace();
                    // Returning here keeps startVPN from being tried after prepare failed.
                    return;
                }


                // Once prepare succeeds, startVPN is called right after it, without waiting for the
                // permission activity to return. A denial then shows up as the
                // USER_VPN_PERMISSION_CANCELLED status.
                String strConfig = Global.selectedServer.getOvpnConfig(Global.selectedTopology, Global.selectedProtocol, Global.selectedPort);
                try { mService.startVPN(strConfig); }
                catch (RemoteException e) { setDisconnectedState(); showCriticalError(); e.printStackTrace(); }
            }
        }
    }

    /**
     * Only request code 1 with RESULT_OK does anything: it refreshes the server labels when the
     * location screen returns a choice.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                updateServerInfo();
            }
        }
    }

    /**
     * Resolves Global.selectedServer in three steps: keep one already chosen; else find the saved
     * hostname among the servers for the saved topology and protocol; else take the last
     * Shared/UDP server. Example: prefs hold Shared, UDP and a hostname no longer listed, so the
     * loop matches nothing and the fallback picks the last Shared UDP entry. The result is saved
     * and shown.
     */
    private void updateServerInfo() {
        if (Global.selectedServer == null) {
            SharedPreferences prefs = getSharedPreferences("SolnoRia", MODE_PRIVATE);
            String savedTopology = prefs.getString("savedTopology", "");
            String savedProtocol = prefs.getString("savedProtocol", "");
            String savedHostname = prefs.getString("savedHostname", "");

            // Empty defaults mark a missing save, so on a first run all three are empty and only
            // the fallback below is tried.
            if (!savedTopology.isEmpty() && !savedProtocol.isEmpty() && !savedHostname.isEmpty()) {
                List<Servers.ServerDescr> s = Global.servers.getServers("All", savedTopology, savedProtocol);

                for (Servers.ServerDescr sd : s) {
                    if (sd.hostname.equals(savedHostname)) {
                        Global.selectedServer = sd;
                        Global.selectedTopology = Servers.getTopologyTypeByName(savedTopology);
                        Global.selectedProtocol = Servers.getProtocolTypeByName(savedProtocol);
                        // Draws a port for the restored server so Global.selectedPort belongs to
                        // the same topology and protocol.
                        Global.selectedPort = Global.selectedServer.getRandomPort(Global.selectedTopology, Global.selectedProtocol);
                        break;
                    }
                }
            }

            if (Global.selectedServer == null) {
                List<Servers.ServerDescr> s = Global.servers.getServers("All", "Shared", "UDP");

                if (s.size() > 0) {
                    // Takes the last entry of the list; if the list is empty no server is selected
                    // and the labels below are not updated.
                    Global.selectedServer = s.get(s.size() - 1);
                    Global.selectedTopology = Servers.TopologyType.Shared;
                    Global.selectedProtocol = Servers.ProtocolType.UDP;
                    Global.selectedPort = Global.selectedServer.getRandomPort(Global.selectedTopology, Global.selectedProtocol);
                }
            }
        }

        if (Global.selectedServer != null) {
            SharedPreferences prefs = getSharedPreferences("SolnoRia", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Saved as the enums' toString; the restore above turns them back with
            // getTopologyTypeByName and getProtocolTypeByName, so those names must round-trip.
            editor.putString("savedTopology", Global.selectedTopology.toString());
            editor.putString("savedProtocol", Global.selectedProtocol.toString());
            editor.putString("savedHostname", Global.selectedServer.hostname);
            // commit writes synchronously, so the choice is on disk before the labels change.
            editor.commit();

            textTopology.setText(Global.selectedTopology.toString());
            textProtocol.setText(Global.selectedProtocol.toString());
            textLocation.setText(Global.selectedServer.location + ", " +
                    Global.selectedServer.countryCode + " [" +
                    Global.selectedServer.hostname + "]");
        }
    }

    /**
     * Switches to the connected look: hides the location button, widens the connect button to 300
     * dp, records connectedDate and starts the elapsed-time loop.
     */
    private void setConnectedState() {
        btnConnect.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_disconnect_background));
        btnLocation.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)btnConnect.getLayoutParams();
        // applyDimension converts dp to pixels for this display; for example, 300 dp at density
        // 2.0 gives 600 px.
        lp.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300.0f, getResources().getDisplayMetrics());
        btnConnect.setLayoutParams(lp);
        textButtonLabel.setText("Disconnect");
        textLocation.setTextColor(Color.rgb(225, 120, 103));
        textStatus.setText("CONNECTED");
        LinearLayout connectLayout = (LinearLayout)findViewById(R.id.connectStatus);
        connectLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.status_background_green));
        curState = CURRENT_STATE.CONNECTED;
        connectedDate = new Date();
        // Calling run directly shows 00:00:00 at once; run then reposts itself through mHandler
        // each mInterval ms.
        updateConnectionTime.run();
    }

    /**
     * Keeps the wide connect button of the connected state but stops the timer and resets the
     * status background. newStatus leaves this state on NOPROCESS or any other status it receives.
     */
    private void setDisconnectingState() {
        btnConnect.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_disconnect_background));
        btnLocation.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)btnConnect.getLayoutParams();
        lp.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300.0f, getResources().getDisplayMetrics());
        btnConnect.setLayoutParams(lp);
        textButtonLabel.setText("Disconnecting");
        textLocation.setTextColor(Color.rgb(225, 120, 103));
        textStatus.setText("CONNECTED");
        LinearLayout connectLayout = (LinearLayout)findViewById(R.id.connectStatus);
        connectLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.status_background));
        curState = CURRENT_STATE.DISCONNECTING;
        // Removing the pending run ends the elapsed-time loop; otherwise the next tick would
        // overwrite the 00:00:00 set below.
        mHandler.removeCallbacks(updateConnectionTime);
        textTime.setText("00:00:00");
    }

    /**
     * Narrows the connect button back to 212 dp and shows the location button with the cancel
     * background, which onClick treats as a stop while not disconnected.
     */
    private void setConnectingState() {
        btnConnect.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_connecting_background));
        btnLocation.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_cancel_background));
        btnLocation.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)btnConnect.getLayoutParams();
        lp.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 212.0f, getResources().getDisplayMetrics());
        btnConnect.setLayoutParams(lp);
        textButtonLabel.setText("Connecting...");
        textStatus.setText("DISCONNECTED");
        LinearLayout connectLayout = (LinearLayout)findViewById(R.id.connectStatus);
        connectLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.status_background));
        textLocation.setTextColor(Color.WHITE);
        curState = CURRENT_STATE.CONNECTING;
        mHandler.removeCallbacks(updateConnectionTime);
        textTime.setText("00:00:00");
    }

    /**
     * Restores the idle look: connect background, location button visible, 212 dp width,
     * white-free location color and a stopped, zeroed timer.
     */
    private void setDisconnectedState() {
        btnConnect.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_connect_background));
        btnLocation.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_location_background));
        btnLocation.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)btnConnect.getLayoutParams();
        lp.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 212.0f, getResources().getDisplayMetrics());
        btnConnect.setLayoutParams(lp);
        textButtonLabel.setText("Connect");
        textStatus.setText("DISCONNECTED");
        LinearLayout connectLayout = (LinearLayout)findViewById(R.id.connectStatus);
        connectLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.status_background));
        textLocation.setTextColor(Color.rgb(225, 120, 103));
        curState = CURRENT_STATE.DISCONNECTED;
        mHandler.removeCallbacks(updateConnectionTime);
        textTime.setText("00:00:00");
    }

    /**
     * Shows a generic alert; the Ok handler adds nothing beyond the dialog's own dismiss.
     */
    private void showCriticalError() {
        String strMessage = "Critical error. Please contact support.";

        new AlertDialog.Builder(this)
                .setTitle("SolnoRia")
                .setMessage(strMessage)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * On bind it stores the service interface and registers this activity for status callbacks. On
     * the app's first start only, it reads connect_on_start and connects at once when the value is
     * "1".
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("SolnoRia", "onServiceConnected");
            mService = IOpenVPNAPIService.Stub.asInterface(service);
            try {
                mService.registerStatusCallback(MainActivity.this);
            }
            catch (RemoteException e) { e.printStackTrace(); }

            if (Global.appFirstStart) {
                // The flag is cleared before connecting, so a later rebind or a recreated activity
                // does not auto-connect again.
                Global.appFirstStart = false;
                // Auto-connect to server
                SharedPreferences prefs = getSharedPreferences("SolnoRia", MODE_PRIVATE);
                String str = prefs.getString("connect_on_start", "0");
                if (str.equals("1")) {
                    clickConnect();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With mService cleared, stopVPN falls back to setting the disconnected state directly
            // and clickConnect skips the service calls.
            mService = null;
            Log.i("SolnoRia", "onServiceDisconnected");
        }
    };

    /**
     * Maps the service's state strings onto screen states: both cancel states and NOPROCESS go to
     * disconnected, CONNECTED to connected with a notification, AUTH_FAILED to an alert plus
     * disconnecting, and any other string to connecting. After NOPROCESS and CONNECTED the public
     * address is fetched again after 1000 ms to refresh the shown IP.
     */
    @Override
    public void newStatus(String uuid, String state, String message, String level)
            throws RemoteException {

        Log.i("SolnoRia", "onNewStatus: " + state);

        if (state.equals("USER_VPN_PERMISSION_CANCELLED")) {
            setDisconnectedState();
        }
        else if(state.equals("AUTH_FAILED")) {
            String strMessage = "Incorrect username or password";

            new AlertDialog.Builder(this)
                    .setTitle("SolnoRia")
                    .setMessage(strMessage)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();

            setDisconnectingState();
        }
        else if (state.equals("NOPROCESS")) {
            setDisconnectedState();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    getMyIP();
                }
            }, 1000);
        }
        else if (state.equals("USER_VPN_PASSWORD_CANCELLED")) {
            setDisconnectedState();
        }
        else if (state.equals("CONNECTED")) {
            setConnectedState();
            showConnectedNotification(Global.selectedServer.location);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    getMyIP();
                }
            }, 1000);
        }
        else setConnectingState();
    }

    @Override
    public IBinder asBinder() {
        return mBinder;
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread.
     */
    private Handler mHandler = new Handler();
    private int mInterval = 1000;
    UpdateConnectionTime updateConnectionTime = new UpdateConnectionTime();

    /**
     * Formats the time since connectedDate as hh:mm:ss and reposts itself; only removing it from
     * mHandler, as each non-connected set*State method does, stops the loop.
     */
    class UpdateConnectionTime implements Runnable {
        public void run() {
            Date date = new Date();
            long secs = (date.getTime() - connectedDate.getTime()) / 1000;
            long s, m, h;
            String time;

            s = secs % 60;
            m = (secs / 60) % 60;
            // Hours wrap at 24: 90061 s gives 25 h, 1 min, 1 s and shows as 01:01:01.
            h = (secs / 3600) % 24;

            time = String.format("%02d:%02d:%02d", h, m, s);
            textTime.setText(time);

            mHandler.postDelayed(updateConnectionTime, mInterval);
        }
    }
}
