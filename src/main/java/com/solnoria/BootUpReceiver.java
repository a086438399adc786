/*
 * Opens the login screen when any broadcast reaches this receiver, but only if the "SolnoRia"
 * preferences hold "1" under start_on_boot.
 */
package com.solnoria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootUpReceiver extends BroadcastReceiver {
    public BootUpReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("SolnoRia", Context.MODE_PRIVATE);
        String start_on_boot_str = prefs.getString("start_on_boot", "0");
        if(start_on_boot_str.equals("1")) {
            Intent i = new Intent(context, LoginActivity.class);
            // A receiver's context is not an activity, so the new activity has to start in a task
            // of its own.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
