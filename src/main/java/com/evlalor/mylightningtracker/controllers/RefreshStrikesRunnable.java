/*
 * Incremental strike refresh on a background thread. It adds strikes from the filtered set that
 * recentStrikes does not contain, drops strikes in recentStrikes that are older than their age
 * window, and collects the strike items whose age reaches the maximum-age setting. The expired
 * items and the new strikes then go to ApplyStrikeUpdatesRunnable on the UI thread, which removes
 * the items and clears refreshing. A failure before that post clears refreshing here instead.
 */
package com.evlalor.mylightningtracker.controllers;

import java.util.HashSet;

import app.lightning.ServerClock;
import app.lightning.SettingsPrefs;

import models.LightningStrike;
import models.StrikeItem;

@SuppressWarnings("unchecked")
class RefreshStrikesRunnable implements Runnable {
    final RadarUpdateRunnable radarUpdate;

    RefreshStrikesRunnable(RadarUpdateRunnable radarUpdate) {
        this.radarUpdate = radarUpdate;
    }

    @Override
    public void run() {
        try {
            if (radarUpdate.filter.activity.recentStrikes == null) {
                radarUpdate.filter.activity.recentStrikes = new HashSet<>();
            }
            HashSet<LightningStrike> newStrikes = new HashSet<>();
            for (LightningStrike strike : (HashSet<LightningStrike>) radarUpdate.nearby) {
                if (!radarUpdate.filter.activity.recentStrikes.contains(strike)) {
                    newStrikes.add(strike);
                }
            }
            HashSet<LightningStrike> oldStrikes = new HashSet<>();
            // All cutoffs are in server-time milliseconds: with a maximum age of 30 the general
            // cutoff is 31 minutes ago, while the domestic and Australia cutoffs are fixed at 10
            // and 25 minutes ago.
            long maximumStrikeAgeMilliseconds = ServerClock.getServerTimeMillis() - (SettingsPrefs.getMaximumAge(radarUpdate.filter.context) + 1) * 60 * 1000;
            long maximumDomesticStrikeAgeMilliseconds = ServerClock.getServerTimeMillis() - 10 * 60 * 1000;
            long maximumAustraliaStrikeAgeMilliseconds = ServerClock.getServerTimeMillis() - 25 * 60 * 1000;
            for (LightningStrike strike : radarUpdate.filter.activity.recentStrikes) {
                // A strike inside any of these three latitude/longitude boxes is removed once it
                // is older than either 10 minutes or the general cutoff, so the shorter window
                // applies.
                if ((strike.getLocation().getLatitude() >= 20 && strike.getLocation().getLatitude() <= 44.8 && strike.getLocation().getLongitude() >= -57 && strike.getLocation().getLongitude() <= 18)
                        || (strike.getLocation().getLatitude() >= 25 && strike.getLocation().getLatitude() <= 42 && strike.getLocation().getLongitude() >= -66 && strike.getLocation().getLongitude() <= -57)
                        || (strike.getLocation().getLatitude() >= 26 && strike.getLocation().getLatitude() <= 39 && strike.getLocation().getLongitude() >= -72.3 && strike.getLocation().getLongitude() <= -57)) {
                    if (strike.getTime().getTime() < maximumDomesticStrikeAgeMilliseconds || strike.getTime().getTime() < maximumStrikeAgeMilliseconds) {
                        oldStrikes.add(strike);
                    }
                } else if (strike.getLocation().getLatitude() <= 17 || (strike.getLocation().getLongitude() >= 46 && strike.getLocation().getLatitude() >= -11)) {
                    // Inside longitude 109 to 167 and latitude -50 to -8 only the general cutoff
                    // applies; outside that box the shorter of 25 minutes and the general cutoff
                    // applies.
                    if (strike.getLocation().getLongitude() >= 109 && strike.getLocation().getLongitude() <= 167 && strike.getLocation().getLatitude() <= -8 && strike.getLocation().getLatitude() >= -50) {
                        if (strike.getTime().getTime() < maximumStrikeAgeMilliseconds) {
                            oldStrikes.add(strike);
                        }
                    } else {
                        if (strike.getTime().getTime() < maximumAustraliaStrikeAgeMilliseconds || strike.getTime().getTime() < maximumStrikeAgeMilliseconds) {
                            oldStrikes.add(strike);
                        }
                    }
                } else {
                    // Every other strike uses only the general cutoff.
                    if (strike.getTime().getTime() < maximumStrikeAgeMilliseconds) {
                        oldStrikes.add(strike);
                    }
                }

            }
            radarUpdate.filter.activity.recentStrikes.removeAll(oldStrikes);
            if (newStrikes.size() > 0) {
                radarUpdate.filter.activity.recentStrikes.addAll(newStrikes);
                // addRecentStrikes receives only this pass's new strikes, with true, whereas the
                // first load passes the whole set with false.
                radarUpdate.filter.activity.addRecentStrikes(newStrikes, true);
            }
            HashSet<StrikeItem> expiredItems = new HashSet<>();
            try {
                int maxAge = SettingsPrefs.getMaximumAge(radarUpdate.filter.context);
                long serverTime = ServerClock.getServerTimeMillis();
                for (StrikeItem strikeItem : radarUpdate.filter.activity.strikeItems) {
                    try {
                        // Age is taken in whole seconds and compared with maxAge*60: at a maximum
                        // age of 30, an item that is 1800 seconds old is expired.
                        long strikeAge = (long) Math.floor((serverTime - strikeItem.getStrike().getTime().getTime()) / 1000);
                        if (strikeAge >= maxAge * 60) {
                            expiredItems.add(strikeItem);
                        }
                    } catch (Exception e) {
                        // An item whose age cannot be computed is treated as expired.
                        try {
                            expiredItems.add(strikeItem);
                        } catch (Exception f) {
                            f.printStackTrace();
                        }
                        e.printStackTrace();
                    }
                }
                // expiredItems is passed as the set of items to remove, and newStrikes is used
                // there only for its size.
                radarUpdate.filter.activity.runOnUiThread(new ApplyStrikeUpdatesRunnable(this, expiredItems, newStrikes));
            } catch (Exception e) {
                radarUpdate.filter.activity.refreshing = false;
                e.printStackTrace();
            }
        } catch (Exception e) {
            radarUpdate.filter.activity.refreshing = false;
            e.printStackTrace();
        }
    }
}
