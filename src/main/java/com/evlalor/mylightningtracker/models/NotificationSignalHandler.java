package com.evlalor.mylightningtracker.models;

import android.content.Context;

/**
 * A system signal (such as the end of a reboot) refreshes the location sample.
 */
class NotificationSignalHandler {
    static void handleSignal(Context context) {
        LocationLogger.refreshLocation(context);
    }
}
