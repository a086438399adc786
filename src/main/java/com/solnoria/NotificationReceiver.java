/*
 * Broadcast receiver that only writes a log line when a broadcast arrives, changing no state.
 */
package com.solnoria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
    public NotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("AAAA", "OnReceive");
    }
}
