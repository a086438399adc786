/*
 * Shows a splash screen while making sure the server list exists. If Global.servers already has
 * entries it goes straight to MainActivity. Otherwise it runs ServerAPI and OvpnConfigs in
 * parallel and moves on only after both report success; either failure shows a dialog whose button
 * closes this screen.
 */
package com.solnoria;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.solnoria.solnoria.R;
import com.peldevex.Global;
import com.peldevex.OvpnConfigs;
import com.peldevex.ServerAPI;

public class SplashActivity extends AppCompatActivity {

    private ServerAPI serverAPI;
    private OvpnConfigs ovpnConfigs;

    /**
     * Each flag is set by its own task's callback; both must be true before the results are
     * combined.
     */
    private boolean serverAPISuccessed = false;
    private boolean OVPNConfigsSuccessed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (Global.servers != null
                && Global.servers.servers.size() > 0) {
            // has got list of servers
            gotoMain();
        }
        else {
            // Both callbacks run on the UI thread, so the flags and onServersGetted are never
            // touched concurrently.
            serverAPI = new ServerAPI(new ServerAPI.OnTaskCompleted() {
                @Override
                public void onTaskCompleted(boolean bSuccess) {
                    if (bSuccess) {
                        serverAPISuccessed = true;
                        onServersGetted();
                    }
                    else {
                        // alert and exit
                        alertAndExit();
                    }
                }
            });
            serverAPI.execute();
            // If both tasks fail, each callback opens its own failure dialog.
            ovpnConfigs = new OvpnConfigs(this, new OvpnConfigs.OnTaskCompleted() {
                @Override
                public void onTaskCompleted(boolean bSuccess) {
                    if (bSuccess) {
                        OVPNConfigsSuccessed = true;
                        onServersGetted();
                    }
                    else {
                        // alert and exit
                        alertAndExit();
                    }
                }
            });
            ovpnConfigs.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void gotoMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish removes the splash from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    private void alertAndExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("SolnoRia").setMessage("Getting list of servers failed. Please contact support.")
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void onServersGetted() {
        // Whichever task finishes second gets past this check; the first one returns without doing
        // anything.
        if (serverAPISuccessed && OVPNConfigsSuccessed) {
            // Passes both finished task objects to Global.servers, then leaves the splash.
            Global.servers.mergeServers(serverAPI, ovpnConfigs);
            gotoMain();
        }
    }
}
