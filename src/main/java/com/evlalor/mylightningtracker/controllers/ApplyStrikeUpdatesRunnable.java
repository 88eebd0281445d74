/*
 * Runs on the UI thread to apply a refresh computed by RefreshStrikesRunnable. It removes the
 * expired strike items from the activity's strikeItems and from the cluster manager, re-clusters,
 * refreshes every remaining marker and then focuses on the nearest strike. It clears the
 * activity's refreshing flag on success and on failure, which ends the refresh claimed in
 * NearbyStrikeFilterRunnable.
 */
package com.evlalor.mylightningtracker.controllers;

import java.util.HashSet;

import models.StrikeItem;

@SuppressWarnings("unchecked")
class ApplyStrikeUpdatesRunnable implements Runnable {
    final RefreshStrikesRunnable refresh;
    final HashSet oldStrikes;
    final HashSet newStrikes;

    ApplyStrikeUpdatesRunnable(RefreshStrikesRunnable refresh, HashSet oldStrikes, HashSet newStrikes) {
        this.refresh = refresh;
        this.oldStrikes = oldStrikes;
        this.newStrikes = newStrikes;
    }

    @Override
    public void run() {
        try {
            refresh.radarUpdate.filter.activity.strikeItems.removeAll(oldStrikes);
            // Here newStrikes matters only for its size: the cluster work is skipped when both
            // sets are empty.
            if (refresh.radarUpdate.filter.activity.clusterManager != null && (oldStrikes.size() > 0 || newStrikes.size() > 0)) {
                refresh.radarUpdate.filter.activity.clusterManager.removeItems(oldStrikes);
                refresh.radarUpdate.filter.activity.clusterManager.cluster();
                for (StrikeItem strikeItem : refresh.radarUpdate.filter.activity.strikeItems) {
                    refresh.radarUpdate.filter.activity.clusterRenderer.updateMarker(strikeItem);
                }
            }
            refresh.radarUpdate.filter.activity.focusOnNearestStrike();
            refresh.radarUpdate.filter.activity.refreshing = false;
        } catch (Exception e) {
            refresh.radarUpdate.filter.activity.refreshing = false;
            e.printStackTrace();
        }
    }
}
