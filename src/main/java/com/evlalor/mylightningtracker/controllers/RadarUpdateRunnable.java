/*
 * Middle step of a strike refresh, run on the UI thread with the set filtered by
 * NearbyStrikeFilterRunnable. It first handles a pending reload by clearing recentStrikes and the
 * cluster manager. If a notification time is recorded and is less than 12 hours old, it checks
 * whether any strike lies within the radius of the user's location, and it may post one of two
 * explanatory dialogs. It ends by starting a background thread: LoadStrikesRunnable when
 * recentStrikes is null, otherwise RefreshStrikesRunnable.
 */
package com.evlalor.mylightningtracker.controllers;

import android.location.Location;
import android.os.Build;

import java.util.HashSet;

import app.lightning.AppState;
import app.lightning.LightningFetcher;
import app.lightning.LocationHelper;
import app.lightning.ServerClock;
import app.lightning.SettingsPrefs;

import models.GeoPoint;
import models.LightningStrike;

@SuppressWarnings("unchecked")
class RadarUpdateRunnable implements Runnable {
    final NearbyStrikeFilterRunnable filter;
    final HashSet nearby;

    RadarUpdateRunnable(NearbyStrikeFilterRunnable filter, HashSet nearby) {
        this.filter = filter;
        this.nearby = nearby;
    }

    @Override
    public void run() {
        // Without a cluster manager the run is abandoned. The reload stays pending so the next
        // run starts from scratch, and refreshing is released.
        if (filter.activity.clusterManager == null) {
            LightningFetcher.dataLoaded = false;
            AppState.setReloadPending(true);
            filter.activity.refreshing = false;
            return;
        }
        // strikeItems is created here when missing, so the refresh path can iterate it and remove
        // items from it.
        if (filter.activity.strikeItems == null) {
            filter.activity.strikeItems = new HashSet<>();
        }
        // Setting recentStrikes to null is what sends this run to LoadStrikesRunnable at the end,
        // so the strikes are rebuilt from nothing.
        if (AppState.isReloadPending()) {
            filter.activity.recentStrikes = null;
            filter.activity.clusterManager.clearItems();
            filter.activity.clusterManager.cluster();
            AppState.setReloadPending(false);
        }
        // The notification time is in seconds. Zero means no notification is pending.
        if (AppState.getNotificationTime() > 0) {
            long notificationTime = AppState.getNotificationTime();
            // Only notifications from the last 12 hours (43200 seconds of server time) are
            // examined; older ones are cleared below without a dialog.
            if (notificationTime > ServerClock.getServerTimeMillis() / 1000 - 12 * 60 * 60) {
                // For a notification 5400 seconds old, minutesAgo is 90 and hoursAgo is
                // round(1.5), which is 2.
                long minutesAgo = Math.round((ServerClock.getServerTimeMillis() / 1000 - notificationTime) / 60d);
                long hoursAgo = Math.round(minutesAgo / 60d);
                int intervalMinutes = SettingsPrefs.getMaximumAge(filter.context);
                // Only the value passed to the dialog is remapped; the comparison below reads the
                // setting again in its raw form.
                if (intervalMinutes == 32) {
                    intervalMinutes = 30;
                }
                if (intervalMinutes == 6) {
                    intervalMinutes = 5;
                }
                // A notification older than the maximum age leads to the previous-notification
                // alert, and only when no known strike is within the radius; a newer notification
                // can lead to the out-of-radius alert instead.
                if (minutesAgo > SettingsPrefs.getMaximumAge(filter.context)) {
                    boolean nearbyStrikeFound = false;
                    int radius = SettingsPrefs.getRadius(filter.context);
                    Location comparativeLocation = null;
                    // Locations are tried in order: the fixed location, then the last location,
                    // then the last known location from the context. With none of them, no strike
                    // counts as found and no alert follows.
                    if (LocationHelper.getFixedLocation(filter.context) != null) {
                        GeoPoint fixedLocation = LocationHelper.getFixedLocation(filter.context);
                        comparativeLocation = new Location("");
                        comparativeLocation.setLatitude(fixedLocation.getLatitude());
                        comparativeLocation.setLongitude(fixedLocation.getLongitude());
                    } else if (LocationHelper.getLastLocation() != null) {
                        comparativeLocation = LocationHelper.getLastLocation();
                    } else if (LocationHelper.getLastKnownLocation(filter.context) != null) {
                        comparativeLocation = LocationHelper.getLastKnownLocation(filter.context);
                    }
                    if (comparativeLocation != null) {
                        // Before recentStrikes exists, the set just filtered is checked; after
                        // that, the accumulated set is checked as it stood before this run updates
                        // it.
                        if (filter.activity.recentStrikes == null) {
                            for (LightningStrike strike : (HashSet<LightningStrike>) nearby) {
                                // Location.distanceTo returns metres, so the radius setting is
                                // compared as metres.
                                if (comparativeLocation.distanceTo(strike.getLocation()) <= radius) {
                                    nearbyStrikeFound = true;
                                    break;
                                }
                            }
                        } else {
                            for (LightningStrike strike : filter.activity.recentStrikes) {
                                if (comparativeLocation.distanceTo(strike.getLocation()) <= radius) {
                                    nearbyStrikeFound = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!nearbyStrikeFound) {
                        filter.activity.runOnUiThread(new PreviousNotificationRunnable(this, minutesAgo, hoursAgo, intervalMinutes));
                    }
                } else {

                    boolean outOfRadius = false;
                    int radius = SettingsPrefs.getRadius(filter.context);
                    Location comparativeLocation = null;
                    boolean usingFixedLocation = false;
                    if (LocationHelper.getFixedLocation(filter.context) != null) {
                        GeoPoint fixedLocation = LocationHelper.getFixedLocation(filter.context);
                        comparativeLocation = new Location("");
                        comparativeLocation.setLatitude(fixedLocation.getLatitude());
                        comparativeLocation.setLongitude(fixedLocation.getLongitude());
                        usingFixedLocation = true;
                    } else if (LocationHelper.getLastLocation() != null) {
                        comparativeLocation = LocationHelper.getLastLocation();
                    } else if (LocationHelper.getLastKnownLocation(filter.context) != null) {
                        comparativeLocation = LocationHelper.getLastKnownLocation(filter.context);
                    }
                    if (comparativeLocation != null) {
                        // In this branch the default is reversed: once a location is known,
                        // outOfRadius starts true and any strike within the radius clears it, and
                        // with no location there is no alert.
                        outOfRadius = true;
                        if (filter.activity.recentStrikes == null) {
                            for (LightningStrike strike : (HashSet<LightningStrike>) nearby) {
                                if (comparativeLocation.distanceTo(strike.getLocation()) <= radius) {
                                    outOfRadius = false;
                                    break;
                                }
                            }
                        } else {
                            for (LightningStrike strike : filter.activity.recentStrikes) {
                                if (comparativeLocation.distanceTo(strike.getLocation()) <= radius) {
                                    outOfRadius = false;
                                    break;
                                }
                            }
                        }
                    }
                    // The alert offers background location, so it is suppressed when a fixed
                    // location is in use or when shouldRequestBackgroundLocation returns false.
                    if (outOfRadius && (usingFixedLocation || !LocationHelper.shouldRequestBackgroundLocation(filter.context))) {
                        outOfRadius = false;
                    }
                    // The alert is posted only on Android 10 (API 29) and later, where background
                    // location is a separate permission.
                    if (outOfRadius && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        filter.activity.runOnUiThread(new OutOfRadiusDialogRunnable(this));
                    }
                }
            }
            // Resetting the time to zero makes each notification time examined by one run only,
            // whether or not an alert was posted.
            AppState.setNotificationTime(0);
        }

        // The chosen runnable runs on a new thread, and the chain clears refreshing either through
        // the UI runnable it posts or in its catch block.
        if (filter.activity.recentStrikes == null) {
            new Thread(new LoadStrikesRunnable(this)).start();
        } else {
            new Thread(new RefreshStrikesRunnable(this)).start();
        }
    }
}
