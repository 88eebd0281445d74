package com.evlalor.mylightningtracker.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.util.Locale;

public class NotificationDialog {

    /**
     * Shows the notification intro at most once: the "notification_dialog" flag in the "apprater"
     * file is set right after the first show.
     */
    public static void showNotificationDialog(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (!preferences.getBoolean("notification_dialog", false)) {
            android.support.v7.app.b_2.a_2 builder = new android.support.v7.app.b_2.a_2(context);

            builder.a("Notifications Enabled");

            Locale current = Locale.getDefault();

            // Radius is stored in metres
            int radius = AppPreferences.getRadius(context);

            String message;

            // "automatic" uses miles only for US or GB locales; any other setting uses miles only
            // when it is "mi".
            boolean metric = AppPreferences.getDistanceMeasurement(context).equals("automatic") ? !(current.getCountry().equals("US") || current.getCountry().equals("GB")) : !AppPreferences.getDistanceMeasurement(context).equals("mi");
            if (!metric) {
                // Metres to miles, e.g. 60000 m -> 37.28, printed as "37".
                double distance = radius * .000621371;

                // Values from 198.5 up are shown as 200.
                if (distance >= 198.5)
                    distance = 200;

                message = String.format(Locale.getDefault(), "By default, you will receive notifications when lightning is detected within %s miles of your last known location. Recent lightning strikes will show in red on the map. You can change the distance threshold in the settings.", new DecimalFormat("0").format(distance));
            } else {
                // Integer division gives whole kilometres: 60000 m -> 60, and 60999 m -> 60.
                double distance = radius / 1000;

                message = String.format(Locale.getDefault(), "By default, you will receive notifications when lightning is detected within %skm of your last known location. Recent lightning strikes will show in red on the map. You can change the distance threshold in the settings.", new DecimalFormat("0").format(distance));
            }

            builder.b(message)
                    .a(true)
                    .a("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.b().show();

            if (editor != null) {
                editor.putBoolean("notification_dialog", true);
                // commit writes synchronously, so the flag is on disk before this returns.
                editor.commit();
            }
        }
    }
}
