/*
 * Reads and writes user settings in the default SharedPreferences and supplies defaults. A
 * separate "LastSent" file records the radius and time zone last accepted by the notification
 * server. setRadius also marks notifications as set, which changes what getRadius returns for a
 * stored zero. getHasChangedSinceLastUpdate and setLastSentValues both go through getRadius, so
 * they see the same default.
 */
package com.evlalor.mylightningtracker.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsManager {
    /**
     * Example: with nothing stored and no radius ever set this gives 60000; after setRadius(ctx,
     * 0) it gives 0; a stored 25000 is returned as is.
     */
    public static int getRadius(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int savedRadius = settings.getInt("radius",0);

        // Negative stored values are handled the same way as 0.
        if (savedRadius <= 0) {
            if (SettingsManager.hasSetNotifications(context)) {
                savedRadius = 0;
            } else {
                savedRadius = 60000;
            }
        }
        return savedRadius;
    }

    public static int getMaximumAge(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int savedRadius = 32;
        try {
            // Stored as a string; a value that cannot be parsed keeps the initial value.
            String string = settings.getString("maximum_age","30");
            int parsedAge = Integer.parseInt(string);
            if (parsedAge != 30) {
                savedRadius = parsedAge;
            }
        } catch (Exception ex) {

        }
        return savedRadius;
    }

    public static String getMapType(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String mapType = settings.getString("map_type", "dark");
        // An empty stored string also falls back to "dark".
        if (mapType.length() <= 0) {
            mapType = "dark";
        }
        return mapType;
    }

    public static boolean zoomToLatest(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean("zoom_to_latest",true);
    }

    public static void setRadius(Context context, int radius) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("radius", radius);
        // Marks that the user chose a radius, so that a stored 0 later means zero rather than the
        // default.
        editor.putBoolean("has_set_notifications",true);
        editor.apply();
    }

    public static boolean hasSetNotifications(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean("has_set_notifications",false);
    }

    public static boolean getHasChangedSinceLastUpdate(Context context, String timezone) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // "LastSent" is a separate file holding what the server last accepted.
        SharedPreferences lastSentSettings = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE);
        int lastSavedRadius = lastSentSettings.getInt("radius",0);
        String lastSavedTimezone = lastSentSettings.getString("last_timezone","");

        // Before any accepted post the stored radius is 0, which differs from the default 60000,
        // so this returns true.
        if (lastSavedRadius != getRadius(context) || !timezone.equals(lastSavedTimezone)) {
            return true;
        }
        return false;
    }

    public static void setLastSentValues(Context context, String timezone) {
        SharedPreferences lastSentSettings = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = lastSentSettings.edit();
        // Stores the radius through getRadius, so a default becomes a concrete number here and
        // matches the next comparison.
        editor.putInt("radius",getRadius(context));
        editor.putString("last_timezone",timezone);

        editor.apply();
    }

    public static String getNotificationSoundURI(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString("notification_sound","");
    }

    public static boolean getNotificationSounds(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean("notification_sounds",true);
    }

    public static boolean getNotificationVibrate(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean("notification_vibrate",true);
    }
}
