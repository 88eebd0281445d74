/*
 * Handles an instance ID token refresh by fetching a fresh token on a background thread, saving it
 * and scheduling a notification update.
 */
package com.evlalor.mylightningtracker.models;

import com.evlalor.mylightningtrackerpro.R;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import app.lightning.LightningFetcher;
import app.lightning.PushIdStore;

public class NotificationListenerService extends InstanceIDListenerService {

    // Called by the instance ID library when the token is refreshed
    @Override
    public void onTokenRefresh() {

        System.err.println("Token refresh");

        // The instance is obtained on the calling thread, then used by the worker thread below.
        final InstanceID instanceId = InstanceID.getInstance(getApplicationContext());

        // getToken can block, so the fetch and the follow-up calls run on a new thread instead of
        // the callback's thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {

                    final String token = instanceId.getToken(getApplicationContext().getString(R.string.gcm_id), "GCM", null);

                    // Only a non-empty token is saved, and it is saved before the update is
                    // scheduled.
                    if (token != null && token.length() > 0) {
                        PushIdStore.changeToken(getApplicationContext(), token);
                        LightningFetcher.scheduleNotificationUpdate(getApplicationContext(), false);
                    }

                } catch (Exception e) {
                    // Failures are only printed, with no retry.
                    e.printStackTrace();
                }

            }
        });

        thread.start();

    }

}
