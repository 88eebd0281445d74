/*
 * Starts a strike refresh: it claims the activity's refresh, picks the strikes to show and posts
 * RadarUpdateRunnable with them to the UI thread. In "nearby" mode it keeps strikes inside a
 * square of plus or minus range degrees around the given location, and any other mode keeps every
 * strike. Later runnables reach the activity, the context and the mode through this object, and
 * whichever runnable finishes the chain clears refreshing.
 */
package com.evlalor.mylightningtracker.controllers;

import android.location.Location;

import java.util.HashSet;

import app.lightning.AppState;
import app.lightning.SettingsPrefs;

import models.LightningStrike;

@SuppressWarnings("unchecked")
class NearbyStrikeFilterRunnable implements Runnable {
    final MainActivity activity;
    final String mode;
    final Location location;
    final MainActivity context;
    final HashSet strikes;

    NearbyStrikeFilterRunnable(MainActivity activity, String mode, Location location, MainActivity context, HashSet strikes) {
        this.activity = activity;
        this.mode = mode;
        this.location = location;
        this.context = context;
        this.strikes = strikes;
    }

    @Override
    public void run() {
        // A request arriving mid-refresh is dropped. If a reload is pending, it waits instead.
        if (activity.refreshing && !AppState.isReloadPending()) {
            return;
        }
        activity.claimRefresh();
        HashSet nearby = new HashSet();
        if (mode.equals("nearby")) {
            // In nearby mode with a null location the set stays empty.
            if (location != null) {
                double range;
                // With a radius of 50000, range is (50000+30000)/111111, about 0.72; every radius
                // under 30000 uses 0.54000054..., the value the formula gives at exactly 30000.
                if (SettingsPrefs.getRadius(context) < 30000) {
                    range = 0.54000054000054;
                } else {
                    range = (SettingsPrefs.getRadius(context) + 30000d) / 111111d;
                }
                double minimumLatitude = location.getLatitude() - range;
                double maximumLatitude = location.getLatitude() + range;
                double minimumLongitude = location.getLongitude() - range;
                double maximumLongitude = location.getLongitude() + range;
                for (LightningStrike strike : (HashSet<LightningStrike>) strikes) {
                    // Strikes without a location are skipped, and the box bounds are inclusive.
                    if (strike.getLocation() != null && strike.getLocation().getLatitude() >= minimumLatitude && strike.getLocation().getLatitude() <= maximumLatitude
                            && strike.getLocation().getLongitude() >= minimumLongitude && strike.getLocation().getLongitude() <= maximumLongitude) {
                        nearby.add(strike);
                    }
                }
            }
        } else {
            nearby.addAll(strikes);
        }
        // A separate copy of the set is handed to the UI-thread runnable.
        HashSet nearbyCopy = new HashSet(nearby);
        activity.runOnUiThread(new RadarUpdateRunnable(this, nearbyCopy));
    }
}
