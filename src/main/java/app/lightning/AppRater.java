/*
 * Shows a one-time dialog saying that lightning notifications are on and how far they reach. It
 * also keeps a launch counter that decides when a rating prompt may appear. Both live in the
 * private "apprater" preferences file. showNotificationDialog sets a flag there after showing, so
 * later calls do nothing. trackLaunch increments the count that shouldDelayRating compares against
 * 5.
 */
package app.lightning;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import java.text.DecimalFormat;
import java.util.Locale;

public class AppRater {

    public static void showNotificationDialog(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // The dialog is built only when the flag has not been stored by an earlier call.
        if (!preferences.getBoolean("notification_dialog", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle("Notifications Enabled");

            Locale current = Locale.getDefault();

            // Radius is stored in metres
            int radius = SettingsPrefs.getRadius(context);

            String message;

            // With the "automatic" setting, only US and GB locales get miles. Otherwise any stored
            // value except "mi" means kilometres.
            boolean metric = SettingsPrefs.getDistanceMeasurement(context).equals("automatic") ? !(current.getCountry().equals("US") || current.getCountry().equals("GB")) : !SettingsPrefs.getDistanceMeasurement(context).equals("mi");
            if (!metric) {
                // Converts metres to miles. The default 60000 m gives 37.28, which the "0" pattern
                // prints as "37".
                double distance = radius * .000621371;

                // Any distance of 198.5 miles or more is shown as 200.
                if (distance >= 198.5)
                    distance = 200;

                message = String.format(Locale.getDefault(), "By default, you will receive notifications when lightning is detected within %s miles of your last known location. Recent lightning strikes will show in red on the map. You can change the distance threshold in the settings.", new DecimalFormat("0").format(distance));
            } else {
                // radius and 1000 are both int, so the quotient is whole kilometres before
                // widening. 60000 gives 60, and 1500 would give 1.
                double distance = radius / 1000;

                message = String.format(Locale.getDefault(), "By default, you will receive notifications when lightning is detected within %skm of your last known location. Recent lightning strikes will show in red on the map. You can change the distance threshold in the settings.", new DecimalFormat("0").format(distance));
            }

            builder.setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();

            if (editor != null) {
                editor.putBoolean("notification_dialog", true);
                editor.commit();
            }
        }
    }

    /**
     * Counts launches in the same "apprater" file.
     */
    public static void trackLaunch(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        preferences.edit().putLong("launch_count", preferences.getLong("launch_count", 0) + 1).apply();
    }

    /**
     * Rating is offered from the fifth launch on.
     */
    public static boolean shouldDelayRating(Context context) {
        return context.getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("launch_count", 0) < 5;
    }
}
