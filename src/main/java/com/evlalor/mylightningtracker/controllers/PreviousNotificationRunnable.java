/*
 * Shows the alert that RadarUpdateRunnable posts when the last notification is older than the
 * maximum age and no known strike lies within the radius. The message states how long ago the
 * notification arrived, in hours or in minutes, along with the interval in minutes. Nothing is
 * shown without a context or while the activity is finishing.
 */
package com.evlalor.mylightningtracker.controllers;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import com.evlalor.mylightningtrackerpro.R;

import java.util.Locale;

class PreviousNotificationRunnable implements Runnable {
    final RadarUpdateRunnable radarUpdate;
    final long minutesAgo;
    final long hoursAgo;
    /**
     * The interval is the maximum-age setting after RadarUpdateRunnable has mapped 32 to 30 and 6
     * to 5.
     */
    final int intervalMinutes;

    PreviousNotificationRunnable(RadarUpdateRunnable radarUpdate, long minutesAgo, long hoursAgo, int intervalMinutes) {
        this.radarUpdate = radarUpdate;
        this.minutesAgo = minutesAgo;
        this.hoursAgo = hoursAgo;
        this.intervalMinutes = intervalMinutes;
    }

    @Override
    public void run() {
        try {
            if (radarUpdate.filter.context != null) {
                String previousNotificationDesc;
                // Above 120 minutes the hours wording uses hoursAgo, which is minutesAgo/60
                // rounded: 150 minutes shows as 3 hours because 2.5 rounds up, while exactly 120
                // still uses the minutes wording.
                if (minutesAgo > 120) {
                    previousNotificationDesc = String.format(Locale.US, radarUpdate.filter.activity.getString(R.string.previous_notification_hours), hoursAgo, intervalMinutes);
                } else {
                    previousNotificationDesc = String.format(Locale.US, radarUpdate.filter.activity.getString(R.string.previous_notification_minutes), minutesAgo, intervalMinutes);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(radarUpdate.filter.context);
                builder.setTitle(R.string.notification_received);
                builder.setMessage(previousNotificationDesc)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, null);
                Dialog alert = builder.create();
                if (!radarUpdate.filter.activity.isFinishing()) {
                    alert.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
