/*
 * Broadcast receiver whose onReceive is empty, so any delivered intent is accepted and ignored.
 */
package com.evlalor.mylightningtracker.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
