/*
 * Shows on the UI thread the alert that RadarUpdateRunnable posts when a recent notification has
 * no strike within the radius. The positive button requests background location through
 * BackgroundLocationClickListener, and the negative button dismisses the alert. Nothing is shown
 * without a context or while the activity is finishing, and failures while building the alert are
 * only printed.
 */
package com.evlalor.mylightningtracker.controllers;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import com.evlalor.mylightningtrackerpro.R;

class OutOfRadiusDialogRunnable implements Runnable {
    final RadarUpdateRunnable radarUpdate;

    OutOfRadiusDialogRunnable(RadarUpdateRunnable radarUpdate) {
        this.radarUpdate = radarUpdate;
    }

    @Override
    public void run() {
        try {
            if (radarUpdate.filter.context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(radarUpdate.filter.context);
                builder.setTitle(R.string.notification_received);
                builder.setMessage(R.string.previous_notification_out_of_radius)
                        .setCancelable(true)
                        .setPositiveButton(R.string.change, new BackgroundLocationClickListener(this))
                        .setNegativeButton(radarUpdate.filter.context.getString(R.string.no_polite), new DismissClickListener(this));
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
