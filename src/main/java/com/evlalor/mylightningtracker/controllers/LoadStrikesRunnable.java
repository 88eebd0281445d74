/*
 * Performs the first load of strikes on a background thread. It replaces the activity's
 * recentStrikes with a copy of the filtered set, hands that set to addRecentStrikes, and then
 * posts NoLightningDialogRunnable to the UI thread to finish the refresh.
 */
package com.evlalor.mylightningtracker.controllers;

import java.util.HashSet;

class LoadStrikesRunnable implements Runnable {
    final RadarUpdateRunnable radarUpdate;

    LoadStrikesRunnable(RadarUpdateRunnable radarUpdate) {
        this.radarUpdate = radarUpdate;
    }

    @Override
    public void run() {
        try {
            radarUpdate.filter.activity.recentStrikes = new HashSet<>(radarUpdate.nearby);
            radarUpdate.filter.activity.addRecentStrikes(radarUpdate.filter.activity.recentStrikes, false);
            radarUpdate.filter.activity.runOnUiThread(new NoLightningDialogRunnable(this));
        } catch (Exception e) {
            // On failure the UI runnable is never posted, so refreshing is cleared here instead.
            radarUpdate.filter.activity.refreshing = false;
            e.printStackTrace();
        }
    }
}
