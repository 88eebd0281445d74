/*
 * Forwards each received broadcast to NotificationSignalHandler, throttled by a static timestamp
 * shared across receiver instances so signals within 30 seconds of the last one are dropped.
 */
package com.evlalor.mylightningtracker.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationSignalReceiver extends BroadcastReceiver {
    private static long lastSignalTime = 0L;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignore signals arriving within 30 seconds of the last handled one.
        if (lastSignalTime >= (System.currentTimeMillis() - (30 * 1000))){
            return;
        }
        if (context != null){
            try {
                // Set before handling, so a throwing handler still starts the 30-second window.
                lastSignalTime = System.currentTimeMillis();

                NotificationSignalHandler.handleSignal(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
