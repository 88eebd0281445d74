package com.evlalor.mylightningtracker.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the default shared preferences. List-type settings are stored as strings and parsed here,
 * and a missing or empty value falls back to a default.
 */
public class AppPreferences {

    /**
     * A stored value of 0 or less counts as unset. Before setRadius has ever run, the result is
     * 60000 metres. After that it is 0, so setRadius(0) really yields 0.
     */
    public static int getRadius(Context context) {
        int value = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("radius", 0);
        // Falls back to 60000 metres until the user has set notifications
        return (value > 0) ? value : (AppPreferences.hasSetNotifications(context)) ? 0 : 60000;
    }

    public static int getMaxAge(Context context) {
        int age;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int value;
        try {
            // Stored as a string, so any non-numeric value falls back to 20.
            value = Integer.parseInt(prefs.getString("maximum_age", "20"));
        } catch (Exception e) {
            value = 20;
        }
        // A stored 5 is reported as 6. Every other value passes through.
        age = value == 5 ? 6 : value;
        return age;
    }

    public static int getNotificationInterval(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int value;
        try {
            // Stored as a string, so an unparsable value falls back to 45.
            value = Integer.parseInt(prefs.getString("notificationInterval", "45"));
        } catch (Exception e) {
            value = 45;
        }
        return value;
    }

    public static String getMapType(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString("map_type", "hybrid");
        return (value.length() > 0) ? value : "hybrid";
    }

    public static String getShowRegion(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString("showRegion", "myRegion");
        return (value.length() > 0) ? value : "myRegion";
    }

    public static String getDistanceMeasurement(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString("distance_measurement", "automatic");
        return (value.length() > 0) ? value : "automatic";
    }

    public static boolean isZoomToLatest(Context context) {
        boolean value = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("zoom_to_latest", true);
        return value;
    }

    public static boolean isDaytimeHoursOnly(Context context) {
        boolean value = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("daytime_hours_only", false);
        return value;
    }

    public static boolean isRadiusOnMainScreen(Context context) {
        boolean value = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("radius_on_main_screen", false);
        return value;
    }

    public static boolean isUseCurrentLocation(Context context) {
        boolean value = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_current_location", true);
        return value;
    }

    public static void setRadius(Context context, int radius) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putInt("radius", radius);
        // Marks the radius as user-chosen, which stops getRadius falling back to 60000.
        editor.putBoolean("has_set_notifications", true);
        editor.apply();
    }

    public static boolean hasSetNotifications(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("has_set_notifications", false);
    }

    /**
     * True when any effective setting or the timezone differs from the snapshot saveLastSent wrote
     * to "LastSent", or when a forced update is pending. On a first run the stored interval is 0
     * against 45, so this returns true. timezone must not be null.
     */
    public static boolean hasSettingsChanged(Context context, String timezone) {
        SharedPreferences prefs = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE);

        int lastRadius = prefs.getInt("radius", 0);
        int lastInterval = prefs.getInt("notificationInterval", 0);
        String lastTimezone = prefs.getString("last_timezone", "");
        String lastDistance = prefs.getString("distance_measurement", "");
        boolean forceUpdate = prefs.getBoolean("force_update", false);
        boolean lastDaytimeHoursOnly = prefs.getBoolean("daytime_hours_only", false);

        boolean changed = lastRadius != getRadius(context)
                || lastInterval != getNotificationInterval(context)
                || !getDistanceMeasurement(context).equals(lastDistance)
                || !timezone.equals(lastTimezone)
                || lastDaytimeHoursOnly != isDaytimeHoursOnly(context)
                || forceUpdate;

        return changed;
    }

    /**
     * Snapshots the same values hasSettingsChanged compares and clears the force flag. apply
     * writes asynchronously.
     */
    public static void saveLastSent(Context context, String timezone) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE).edit();

        prefs.putInt("radius", getRadius(context));
        prefs.putInt("notificationInterval", getNotificationInterval(context));
        prefs.putString("last_timezone", timezone);
        prefs.putString("distance_measurement", getDistanceMeasurement(context));
        prefs.putBoolean("force_update", false);
        prefs.putBoolean("daytime_hours_only", isDaytimeHoursOnly(context));
        prefs.apply();
    }

    public static String getNotificationSound(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString("notification_sound", "");
        return value;
    }

    public static boolean isNotificationSounds(Context context) {
        boolean value = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_sounds", true);
        return value;
    }

    public static boolean isNotificationVibrate(Context context) {
        boolean value = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_vibrate", true);
        return value;
    }

    public static void requestForceUpdate(Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("force_update", true);
        // commit puts the flag on disk before the next hasSettingsChanged check.
        prefs.commit();
    }
}
