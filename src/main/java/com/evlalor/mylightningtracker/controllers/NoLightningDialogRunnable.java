/*
 * Finishes a first load on the UI thread: it re-clusters, focuses on the nearest strike, hides the
 * loading bar and clears the activity's refreshing flag. If the loaded recentStrikes set is empty,
 * it then shows a cancelable alert whose message is formatted with the maximum-age setting. The
 * alert is skipped while the activity is finishing.
 */
package com.evlalor.mylightningtracker.controllers;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.evlalor.mylightningtrackerpro.R;

import java.util.Locale;

import app.lightning.SettingsPrefs;

class NoLightningDialogRunnable implements Runnable {
    final LoadStrikesRunnable loadStrikes;

    NoLightningDialogRunnable(LoadStrikesRunnable loadStrikes) {
        this.loadStrikes = loadStrikes;
    }

    @Override
    public void run() {
        if (loadStrikes.radarUpdate.filter.activity.clusterManager != null) {
            loadStrikes.radarUpdate.filter.activity.clusterManager.cluster();
        }
        loadStrikes.radarUpdate.filter.activity.focusOnNearestStrike();
        if (loadStrikes.radarUpdate.filter.activity.loadingBar != null) {
            loadStrikes.radarUpdate.filter.activity.loadingBar.setVisibility(View.GONE);
        }
        // refreshing is cleared before the dialog code runs, so a failure while building the
        // dialog cannot leave the refresh claimed.
        loadStrikes.radarUpdate.filter.activity.refreshing = false;
        // A null recentStrikes shows no dialog; only an empty set does.
        if (loadStrikes.radarUpdate.filter.activity.recentStrikes != null && loadStrikes.radarUpdate.filter.activity.recentStrikes.size() == 0) {
            try {
                if (loadStrikes.radarUpdate.filter.context != null) {
                    // Locale.US fixes how the maximum-age number is formatted, whatever the device
                    // locale is.
                    String noLightningDesc = String.format(Locale.US, loadStrikes.radarUpdate.filter.activity.getString(R.string.no_lightning_nearby_message), SettingsPrefs.getMaximumAge(loadStrikes.radarUpdate.filter.context));
                    AlertDialog.Builder builder = new AlertDialog.Builder(loadStrikes.radarUpdate.filter.context);
                    builder.setTitle(R.string.no_lightning_nearby);
                    builder.setMessage(noLightningDesc)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, null);
                    Dialog alert = builder.create();
                    if (!loadStrikes.radarUpdate.filter.activity.isFinishing()) {
                        alert.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
