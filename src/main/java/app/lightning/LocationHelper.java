/*
 * Once permission is granted, the Play Services provider with fallback delivers one fix. The
 * callback stores it in lastLocation, writes it through updateLocation, starts the notification
 * service with it, and posts ListenerRegistry.userLocationChanged to the UI thread. updateLocation
 * saves with the static activity captured by startLocationUpdates, so startLocationUpdates has to
 * run before any fix is saved. The device fix and the last sent location share the "locationCache"
 * file as floats. The custom point lives in "customLocation" as raw double bits.
 */
package app.lightning;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

import models.GeoPoint;

/**
 * Requests a single location fix once fine-location permission is granted, caches the fix in
 * preferences, and passes it on to the notification registration. It also keeps the custom
 * location chosen for notifications.
 */
public class LocationHelper {
    /**
     * Set by startLocationUpdates. It is used as the Context by updateLocation and for posting to
     * the UI thread.
     */
    private static Activity activity;
    private static Location lastLocation;
    private static boolean hasLocation;
    /**
     * Reset to 0 on each successful fix.
     */
    public static int numberOfFailedAttempts;
    /**
     * Preferences file shared by the cached fix and the last sent location; the custom location
     * uses a different file.
     */
    private static String preferencesName = "locationCache";

    public static boolean active = true;

    public static void startLocationUpdates(final Activity context) {
        activity = context;
        try {


            // Dexter shows the system prompt only when the permission is missing, and reports the
            // outcome to the listener below either way.
            Dexter.withContext(context).withPermission(Manifest.permission.ACCESS_FINE_LOCATION).withListener(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                    try {
                        // The Play Services provider falls back to the platform LocationManager
                        // when Play Services is unavailable. oneFix asks for a single update.
                        SmartLocation.with(context).location(new LocationGooglePlayServicesWithFallbackProvider(context))
                                .oneFix().start(new OnLocationUpdatedListener() {
                            @Override
                            public void onLocationUpdated(Location location) {


                                lastLocation = location;
                                LocationHelper.updateLocation(location);
                                AdsManager.getInstance(context).startNotificationService(context, location);

                                // Listeners are notified through the activity's UI thread, so
                                // their onReset can touch views whatever thread delivered the fix.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ListenerRegistry.userLocationChanged();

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

                // A denial leaves every cached value as it is, and no fix is requested.
                @Override
                public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {

                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                    // Continues straight to the system prompt without showing any rationale of its
                    // own.
                    permissionToken.continuePermissionRequest();

                }
            }).check();


        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Coordinates are stored as float, so getCachedLocation returns them rounded to about 7
     * significant digits. commit writes synchronously, so updateNotifications reads the new values
     * back.
     */
    public static void updateLocation(Location location) {
        if (location != null) {
            lastLocation = location;
        }
        // Uses the activity stored by startLocationUpdates. A null location is ignored by
        // saveLocation, so nothing is written.
        saveLocation(location, activity);
    }

    public static void saveLocation(Location location, Context activity) {
        if (location != null) {
            SharedPreferences settings = activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = settings.edit();


            prefsEditor.putFloat("locationLatitude", (float)location.getLatitude());
            prefsEditor.putFloat("locationLongitude", (float)location.getLongitude());


            prefsEditor.commit();

            LightningFetcher.scheduleNotificationUpdate(activity, false);
        }
    }

    /**
     * Uses the same float storage as saveLocation, but under the last sent keys that
     * getSentLocation reads. A null location writes nothing and schedules no update.
     */
    public static void setSentLocation(Context context, Location location) {
        if (location != null) {
            SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = settings.edit();


            prefsEditor.putFloat("locationLastSentLatitude", (float)location.getLatitude());
            prefsEditor.putFloat("locationLastSentLongitude", (float)location.getLongitude());


            prefsEditor.commit();
        }
    }

    public static Location getCachedLocation(Context context) {
        return readLocation(context, "locationLatitude", "locationLongitude");
    }

    /**
     * Turns a stored latitude and longitude pair into a Location only when both values are in
     * range.
     */
    private static Location readLocation(Context context, String latitudeKey, String longitudeKey) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        // -999 is outside both ranges. So a pair never written, or with only one key written,
        // gives null.
        float locationLatitude = settings.getFloat(latitudeKey, -999);
        float locationLongitude = settings.getFloat(longitudeKey, -999);

        Location retVal = null;
        if (locationLatitude >= -90 && locationLatitude <= 90 && locationLongitude >= -180 && locationLongitude <= 180) {
            retVal = new Location("");
            retVal.setLatitude(locationLatitude);
            retVal.setLongitude(locationLongitude);

        }

        return retVal;
    }

    public static Location getSentLocation(Context context) {
        return readLocation(context, "locationLastSentLatitude", "locationLastSentLongitude");
    }

    /**
     * The newest fix any of the device's location providers still holds, or null without one or
     * without permission.
     */
    public static Location getLastKnownLocation(Context context) {
        Location best = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists only enabled providers, and the fix with the newest
            // timestamp wins. For example, a fix with time 2000 beats one with 1500.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // A missing permission ends the loop early. Whatever fix was chosen so far, possibly
            // null, is still returned.
            e.printStackTrace();
        }
        return best;
    }

    /**
     * The best enabled location provider, or null when location is switched off.
     */
    public static String getLocationProvider(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // An empty Criteria puts no requirement on accuracy or power, and true restricts the
        // choice to enabled providers.
        return manager.getBestProvider(new Criteria(), true);
    }

    public static boolean hasLocationPermission(Context context) {
        // Either fine or coarse permission counts, though startLocationUpdates itself asks only
        // for fine.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From Android 10 notifications follow the device only with background location access.
     */
    public static boolean shouldRequestBackgroundLocation(Context context) {
        // Below Android 10 this is false, because background access comes with the foreground
        // grant there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The custom location for notifications, kept in its own preferences file; null when the
     * device location is used.
     */
    public static GeoPoint getFixedLocation(Context context) {
        SharedPreferences settings = context.getSharedPreferences("customLocation", Context.MODE_PRIVATE);
        // Only latitude is checked. If longitude were missing, it would read as bits 0, which is
        // 0.0.
        if (!settings.contains("latitude")) {
            return null;
        }
        GeoPoint location = new GeoPoint();
        // Stored as raw double bits in a long, so the point comes back exactly, unlike the
        // float-rounded cache.
        location.setLatitude(Double.longBitsToDouble(settings.getLong("latitude", 0)));
        location.setLongitude(Double.longBitsToDouble(settings.getLong("longitude", 0)));
        location.setDescription(settings.getString("description", null));
        return location;
    }

    /**
     * Null clears the custom location, so the device location is used again.
     */
    public static void saveFixedLocation(Context context, GeoPoint location) {
        // An editor applies clear() before its puts at commit, whatever the call order, so the
        // file ends up holding only the new point.
        SharedPreferences.Editor editor = context.getSharedPreferences("customLocation", Context.MODE_PRIVATE).edit().clear();
        if (location != null) {
            editor.putLong("latitude", Double.doubleToLongBits(location.getLatitude()));
            editor.putLong("longitude", Double.doubleToLongBits(location.getLongitude()));
            editor.putString("description", location.getDescription());
        }
        editor.commit();
    }
}
