/*
 * Reads the user's settings from the default preferences, with fallbacks for missing or empty
 * values, and tracks which of them were last sent for notifications. buildSettingsMap snapshots
 * the notification-related values, and restoreSettings writes that snapshot into the separate
 * "LastSent" file. hasSettingsChanged compares current values against the snapshot.
 * requestForceUpdate sets a flag in the same file that keeps hasSettingsChanged true until the
 * next restoreSettings. getRadius depends on the "has_set_notifications" flag that saveRadius
 * writes.
 */
package app.lightning;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class SettingsPrefs {

    /**
     * A stored value of 0 or less counts as unset. Before saveRadius has ever run, the result is
     * 60000 metres. After that it is 0, so saveRadius(0) really yields 0.
     */
    public static int getRadius(Context context) {
        int value = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("radius", 0);
        // Falls back to 60000 metres until the user has set notifications
        return (value > 0) ? value : (SettingsPrefs.hasSetNotifications(context)) ? 0 : 60000;
    }

    public static int getMaximumAge(Context context) {
        int age;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int value;
        try {
            // The list preference stores strings, so any text that is not a number falls back to
            // 20.
            value = Integer.parseInt(prefs.getString("maximum_age", "20"));
        } catch (Exception e) {
            value = 20;
        }
        // A stored 5 is raised to 6; every other value, including 20, passes unchanged.
        age = value == 5 ? 6 : value;
        return age;
    }

    public static int getNotificationInterval(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int value;
        try {
            // Parses the string the same way as getMaximumAge, with 45 as both the default and the
            // fallback for text that cannot be parsed.
            value = Integer.parseInt(prefs.getString("notificationInterval", "45"));
        } catch (Exception e) {
            value = 45;
        }
        return value;
    }

    public static String getMapType(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString("map_type", "hybrid");
        // An empty stored string falls back to "hybrid" just as a missing one does. getShowRegion
        // and getDistanceMeasurement follow the same pattern.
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

    public static boolean isHideAnimatedRadar(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hide_animated_radar", false);
    }

    public static boolean isContinuousAnimation(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("continuous_animation", false);
    }

    public static boolean isNotifyAllDay(Context context) {
        // Defaults to true. hasSettingsChanged still compares the start and end times whatever
        // this returns.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notify_all_day", true);
    }

    public static String getNotificationStartTime(Context context) {
        // Times are returned as stored text, "07:00" by default, and hasSettingsChanged compares
        // them as strings.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("notification_start_time", "07:00");
    }

    public static String getNotificationEndTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("notification_end_time", "22:00");
    }

    /**
     * Counts finished radar animations, the actions after which an interstitial may be shown.
     */
    public static void setTakenSufficientInterstitialAction(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes asynchronously, but the incremented count is visible in memory at once.
        prefs.edit().putInt("interstitial_actions", prefs.getInt("interstitial_actions", 0) + 1).apply();
    }

    public static boolean isUseCurrentLocation(Context context) {
        boolean value = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_current_location", true);
        return value;
    }

    public static void saveRadius(Context context, int radius) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putInt("radius", radius);
        // Both values go in one apply, so getRadius never sees the flag without the new radius.
        editor.putBoolean("has_set_notifications", true);
        editor.apply();
    }

    /**
     * False until saveRadius first runs; this class never resets it.
     */
    public static boolean hasSetNotifications(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("has_set_notifications", false);
    }

    /**
     * True when any effective setting or the timezone differs from the snapshot restoreSettings wrote
     * to "LastSent", or when a forced update is pending. On a first run the stored interval is 0
     * against 45, so this returns true. timezone must not be null.
     */
    public static boolean hasSettingsChanged(Context context, String timezone) {
        SharedPreferences prefs = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE);

        // These defaults stand in when there is no snapshot. Radius 0 differs from getRadius's
        // 60000 fallback, and the empty strings differ from "automatic", "07:00" and "22:00", so a
        // missing snapshot reads as changed.
        int lastRadius = prefs.getInt("radius", 0);
        int lastInterval = prefs.getInt("notificationInterval", 0);
        String lastTimezone = prefs.getString("last_timezone", "");
        String lastDistance = prefs.getString("distance_measurement", "");
        boolean forceUpdate = prefs.getBoolean("force_update", false);
        // notify_all_day defaults to true on both sides, so on its own it does not mark a first
        // run.
        boolean lastNotifyAllDay = prefs.getBoolean("notify_all_day", true);
        String lastStartTime = prefs.getString("notification_start_time", "");
        String lastEndTime = prefs.getString("notification_end_time", "");

        // Any single difference is enough. For example, a stored radius of 60000 against 40000 now
        // returns true even if everything else matches.
        boolean changed = lastRadius != getRadius(context)
                || lastInterval != getNotificationInterval(context)
                || !getDistanceMeasurement(context).equals(lastDistance)
                || !timezone.equals(lastTimezone)
                || lastNotifyAllDay != isNotifyAllDay(context)
                || !lastStartTime.equals(getNotificationStartTime(context))
                || !lastEndTime.equals(getNotificationEndTime(context))
                || forceUpdate;

        return changed;
    }

    /**
     * Snapshots the same values hasSettingsChanged compares. restoreSettings stores the snapshot
     * as "LastSent" and clears the force flag. apply writes asynchronously.
     */
    public static Map<String, Object> buildSettingsMap(Context context, String timezone) {
        // These key names match those hasSettingsChanged reads from "LastSent", so storing this
        // map through restoreSettings makes the two agree.
        Map<String, Object> prefs = new HashMap<>();

        prefs.put("radius", getRadius(context));
        prefs.put("notificationInterval", getNotificationInterval(context));
        prefs.put("last_timezone", timezone);
        prefs.put("distance_measurement", getDistanceMeasurement(context));
        prefs.put("notify_all_day", isNotifyAllDay(context));
        prefs.put("notification_start_time", getNotificationStartTime(context));
        prefs.put("notification_end_time", getNotificationEndTime(context));
        return prefs;
    }

    public static void restoreSettings(Context context, Map<String, Object> settings) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            // Values are written by runtime type. Integer and Boolean keep their types, so getInt
            // and getBoolean can read them back. Anything else, such as the timezone and the
            // times, is stored through String.valueOf, so a null becomes "null".
            if (entry.getValue() instanceof Integer) {
                prefs.putInt(entry.getKey(), (Integer) entry.getValue());
            } else if (entry.getValue() instanceof Boolean) {
                prefs.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            } else {
                prefs.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // The flag is cleared in the same apply as the snapshot, so the flag and the values never
        // disagree in memory.
        prefs.putBoolean("force_update", false);
        prefs.apply();
    }

    public static String getNotificationSound(Context context) {
        // An empty default is returned as it is; no fallback sound name is substituted here.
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

    /**
     * commit writes synchronously, so a following hasSettingsChanged call sees the flag.
     */
    public static void requestForceUpdate(Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("force_update", true);
        prefs.commit();
    }
}
