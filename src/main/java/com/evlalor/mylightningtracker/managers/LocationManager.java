package com.evlalor.mylightningtracker.managers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

/**
 * Requests a single location fix once fine-location permission is granted, caches the fix in
 * preferences, and passes it on to the notification registration.
 */
public class LocationManager {
    private static Activity activity;
    private static Location lastLocation;
    private static boolean hasLocation;
    public static int numberOfFailedAttempts;
    /**
     * This one preferences file holds both the current coordinates and the last-sent coordinates.
     */
    private static String preferencesName = "locationCache";

    public static boolean active = true;

    /**
     * The activity is kept statically, and updateLocation uses it to reach preferences, so this
     * method must run before updateLocation.
     */
    public static void startLocation(final Activity context) {
        activity = context;
        try {


            // If permission is denied, no fix is requested and the cached location stays as it
            // was.
            Dexter.checkPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                    try {
                        // oneFix delivers a single location, and the stop() call after it releases
                        // the provider.
                        SmartLocation.with(context).location(new LocationGooglePlayServicesWithFallbackProvider(context))
                                .oneFix().start(new OnLocationUpdatedListener() {
                            @Override
                            public void onLocationUpdated(Location location) {


                                lastLocation = location;
                                LocationManager.updateLocation(location);

                                // Listeners are always notified on the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        UpdatesManager.userLocationChanged();

                                    }
                                });

                                if (!hasLocation) {
                                    hasLocation = true;
                                }
                                numberOfFailedAttempts = 0;
                                System.err.println("Location: " + location.toString());

                                SmartLocation.with(context).location().stop();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {

                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                    // Goes straight to the system prompt without showing a rationale.
                    permissionToken.continuePermissionRequest();

                }
            }, Manifest.permission.ACCESS_FINE_LOCATION);


        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public static Location lastLocation() {
        return lastLocation;
    }

    /**
     * Coordinates are stored as float, so lastCachedLocation returns them rounded to about 7
     * significant digits. commit writes synchronously, so updateNotifications reads the new values
     * back.
     */
    public static void updateLocation(Location location) {
        if (location != null) {
            SharedPreferences settings = activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = settings.edit();


            prefsEditor.putFloat("locationLatitude", (float)location.getLatitude());
            prefsEditor.putFloat("locationLongitude", (float)location.getLongitude());


            prefsEditor.commit();

            APIManager.updateNotifications(activity);
        }
    }

    /**
     * Called only after the server has acknowledged a post. The next updateNotifications compares
     * against these values.
     */
    public static void updateLastSentLocation(Context context, Location location) {
        if (location != null) {
            SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = settings.edit();


            prefsEditor.putFloat("locationLastSentLatitude", (float)location.getLatitude());
            prefsEditor.putFloat("locationLastSentLongitude", (float)location.getLongitude());


            prefsEditor.commit();
        }
    }

    public static Location lastCachedLocation(Context context) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        // -999 lies outside both coordinate ranges, so a missing key yields null rather than a
        // location at 0,0.
        float locationLatitude = settings.getFloat("locationLatitude", -999);
        float locationLongitude = settings.getFloat("locationLongitude", -999);

        Location retVal = null;
        if (locationLatitude >= -90 && locationLatitude <= 90 && locationLongitude >= -180 && locationLongitude <= 180) {
            // The provider name is empty, and only latitude and longitude are set.
            retVal = new Location("");
            retVal.setLatitude(locationLatitude);
            retVal.setLongitude(locationLongitude);

        }

        return retVal;
    }

    public static Location lastSentLocation(Context context) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        float locationLatitude = settings.getFloat("locationLastSentLatitude", -999);
        float locationLongitude = settings.getFloat("locationLastSentLongitude", -999);

        Location retVal = null;
        if (locationLatitude >= -90 && locationLatitude <= 90 && locationLongitude >= -180 && locationLongitude <= 180) {
            retVal = new Location("");
            retVal.setLatitude(locationLatitude);
            retVal.setLongitude(locationLongitude);

        }

        return retVal;
    }
}
