package com.evlalor.mylightningtracker.models;

import com.evlalor.mylightningtrackerpro.R;

import app.lightning.LightningFetcher;
import app.lightning.PushIdStore;

public class NotificationListenerService extends com.google.android.gms.iid.b {

    // Called by the instance ID library when the token is refreshed
    @Override
    public void a() {

        System.err.println("Token refresh");

        final com.google.android.gms.iid.a instanceId = com.google.android.gms.iid.a.c(getApplicationContext());

        // The token request runs on its own thread rather than inside this callback. Any failure
        // is only printed, and nothing here retries.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {

                    final String token = instanceId.a(getApplicationContext().getString(R.string.gcm_id), "GCM", null);

                    // A null or empty token leaves the stored state untouched.
                    if (token != null && token.length() > 0) {
                        PushIdStore.changeToken(getApplicationContext(), token);
                        LightningFetcher.scheduleNotificationUpdate(getApplicationContext(), false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        thread.start();

    }

}
