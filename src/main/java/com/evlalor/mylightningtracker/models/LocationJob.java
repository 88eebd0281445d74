/*
 * Background job that keeps fused location updates registered and asks for a fresh location on
 * each run. A run re-registers the fused callback when there is no client or no update for 45
 * minutes, then calls LocationLogger.refreshLocation and waits before reporting success. The
 * client, callback, request and last-update time are static, so every job instance in the process
 * shares them, and each fix the callback receives is passed to LocationLogger.logLocation.
 */
package com.evlalor.mylightningtracker.models;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.evernote.android.job.Job;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class LocationJob extends Job {
    /**
     * Epoch milliseconds of the last registration or delivered fix; starting at 0 makes the first
     * run register.
     */
    private static long lastUpdate = 0L;
    private static FusedLocationProviderClient fusedClient;
    private static LocationCallback locationCallback;
    private static LocationRequest locationRequest;

    private void requestLocationUpdates(final Context context) {
        lastUpdate = System.currentTimeMillis();

        fusedClient = LocationServices.getFusedLocationProviderClient(context);
        locationRequest = LocationRequest.create();
        // Asks for updates every 15 minutes, at most every 5, and lets them be batched for up to
        // 30 minutes.
        locationRequest.setInterval(900000L);
        locationRequest.setFastestInterval(300000L);
        locationRequest.setMaxWaitTime(1800000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Location location = locationResult.getLastLocation();
                try {
                    LocationLogger.logLocation(context, location);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }

                // Restamping on every fix means the 45-minute check in onRunJob measures time
                // since the last delivered update.
                lastUpdate = System.currentTimeMillis();
            }
        };
        try {
            fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }catch(SecurityException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected Result onRunJob(Params params) {
        // Example: with the last update 50 minutes ago the cutoff is passed, so the old callback
        // is removed and a new one registered; at 20 minutes this block is skipped.
        if(fusedClient == null || lastUpdate <= (System.currentTimeMillis() - (45L * 60L * 1000L))) {
            try {
                if(fusedClient != null) {
                    fusedClient.removeLocationUpdates(locationCallback);
                    fusedClient = null;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            try {
                requestLocationUpdates(getContext());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            LocationLogger.refreshLocation(getContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Keeps the job running for 8 seconds, longer than the 1.5–2.5 second delay
            // LocationLogger's worker waits before reading providers.
            Thread.sleep(8000L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return Job.Result.SUCCESS;
    }
}
