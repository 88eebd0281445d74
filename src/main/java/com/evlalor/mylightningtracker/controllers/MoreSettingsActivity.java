/*
 * Shows the app's settings in one of two layouts: a header list with three preference fragments on
 * extra-large screens, or one flat preference screen elsewhere. It wires the clickable entries to
 * store pages, sharing, the privacy policy, FAQ and notification help pages, a donation purchase
 * and a debug report. onBuildHeaders and setupPreferences both test isSinglePane, so exactly one
 * of the two layouts is built, and setupPreferences runs at the end of onPostCreate, after the
 * toolbar has been inserted. sendDebugReport gathers device, location, permission and settings
 * values and either opens them as a Base64 query on a support page or falls back to a prefilled
 * support email. Any change to the default shared preferences starts a background thread that
 * reschedules notification updates, and donation results come back through the PurchaseListener
 * callbacks.
 */
package com.evlalor.mylightningtracker.controllers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.evlalor.mylightningtrackerpro.R;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import app.lightning.AppRater;
import app.lightning.BillingManager;
import app.lightning.LightningFetcher;
import app.lightning.LocationHelper;
import app.lightning.PushIdStore;
import app.lightning.ServerClock;
import app.lightning.SettingsPrefs;
import app.lightning.UserIdentity;

import org.json.JSONObject;

/**
 * Settings screen that also acts as the purchase listener for the donation flow, so the result
 * dialogs in onPurchased and onNotPurchased appear on this activity. The nested fragments are used
 * only in the multi-pane layout and repeat the listener wiring that setupPreferences does for the
 * single-pane layout, so a change to one entry's behaviour has to be made in both places.
 */
public class MoreSettingsActivity extends PreferenceActivity implements BillingManager.PurchaseListener {

    /**
     * Static, so once openFaqPage sets it to true it stays true for the rest of the process,
     * across instances of this activity; nothing in this class resets it.
     */
    private static boolean faqOpened;
    /**
     * Default shared preferences, looked up in onPostCreate; it stays null if that lookup throws,
     * and the unregister in onDestroy then throws and is caught.
     */
    private SharedPreferences sharedPrefs;
    /**
     * Kept as a field so onDestroy can unregister the exact instance registered in onPostCreate;
     * the default SharedPreferences holds listeners only weakly, so this reference is also what
     * keeps the listener alive while the activity exists.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener;

    /**
     * Multi-pane page for the general settings; it only inflates the XML, so these preferences get
     * no click or change handlers here.
     */
    @TargetApi(11)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
        }
    }

    /**
     * Multi-pane page for the 'other' entries. Every handler reaches the host through the activity
     * captured in onCreate, so this fragment must be hosted by MoreSettingsActivity.
     */
    @TargetApi(11)
    public static class OtherPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_other);

            // findPreference returns null for a key missing from pref_other, and these lookups are
            // not checked, so each key used below must exist in that XML or onCreate throws
            // NullPointerException.
            final Preference sendReport = findPreference("report_send");
            // Captured once and shared by all listeners below; the cast throws ClassCastException
            // under any other host, and this same object is passed to BillingManager as the
            // PurchaseListener.
            final MoreSettingsActivity activity = (MoreSettingsActivity) getActivity();
            sendReport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // When an update is required the report is not sent; the user instead gets a
                    // non-cancelable dialog whose only button opens the store listing. The click
                    // is reported as handled either way.
                    if(LightningFetcher.isUpdateRequired()){
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.update_required)
                                .setCancelable(false)
                                .setMessage(R.string.update_required_text)
                                .setPositiveButton(R.string.update_required_button_google_play, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // If the package name cannot be read, the store URL is
                                        // built with an empty id instead of abandoning the click.
                                        String packageName;
                                        try {
                                            packageName = activity.getPackageName();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            packageName = "";
                                        }
                                        // The market: scheme resolves only when a store app is
                                        // installed; ActivityNotFoundException falls back to the
                                        // same listing as a web URL for a browser, and a failure
                                        // there is only logged.
                                        try {
                                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id="
                                                            + packageName)));
                                        } catch (ActivityNotFoundException exception) {
                                            try {
                                                activity.startActivity(new Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse("https://play.google.com/store/apps/details?id="
                                                                + packageName)));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                })
                                .show();
                        return true;
                    }
                    // Reached only when no update is required.
                    sendDebugReport(activity);
                    return true;
                }
            });
            // Opens the store listing for the fixed package id in the string below; any failure to
            // start the activity is logged and swallowed.
            final Preference rateApp = findPreference("rate_app");
            rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id="
                                        + "com.example.mylightningtrackerpro")));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    return true;
                }
            });
            // The listener is attached before the entry may be removed, so removal only hides it;
            // if AppRater throws, the entry simply stays visible.
            try {
                if (AppRater.shouldDelayRating(activity)) {
                    getPreferenceScreen().removePreference(rateApp);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Shares a plain-text message plus link through the system chooser; this handler has
            // no try block, so an exception while starting the chooser propagates out of the
            // click.
            findPreference("share_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody = getString(R.string.main_search_message) + " " + "https://appshare.example";
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_the_app)));
                    return true;
                }
            });
            // Opens the in-app privacy policy screen; errors are only logged.
            findPreference("privacy_policy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent intent = new Intent(activity, PrivacyPolicyActivity.class);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            // Delegates to the shared static helper, which also sets faqOpened.
            findPreference("view_faq").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MoreSettingsActivity.openFaqPage(activity);
                    return true;
                }
            });
            // Builds the notification help URL from manufacturer, model and SDK level. Both names
            // are URL-encoded first because they can contain spaces, so a model of "Pixel 7"
            // becomes "Pixel+7"; if encoding throws, the empty defaults are sent instead.
            findPreference("report_notifications").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String manufacturer = "";
                    String model = "";
                    try {
                        manufacturer = URLEncoder.encode(Build.MANUFACTURER, "utf-8");
                        model = URLEncoder.encode(Build.MODEL, "utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://appmaker.example/faqs/android-notifications/index.php?app=13&v=p&type=n&manufacturer=" + manufacturer + "&model=" + model + "&android=" + Build.VERSION.SDK_INT));
                        activity.startActivity(intent);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    return true;
                }
            });
            // Shows a cancelable confirmation first, and only the positive button starts billing;
            // the negative handler is empty, so that button just dismisses the dialog.
            findPreference("buy_us_a_coffee").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.donate_title)
                                .setCancelable(true)
                                .setMessage(R.string.donate_allowed_subtitle)
                                .setPositiveButton(R.string.donate_proceed, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            // The listener must be set before launchPurchaseFlow
                                            // so the result reaches onPurchased or onNotPurchased
                                            // on this activity; it reaches the flow only if both
                                            // getInstance calls hand back the same manager for the
                                            // same context and product id.
                                            BillingManager.getInstance(activity, "mlt_donation_main").setPurchaseListener(activity);
                                            BillingManager.getInstance(activity, "mlt_donation_main").launchPurchaseFlow();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.no_polite, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .show();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Multi-pane page for notification settings. It shows or hides the start and end time entries
     * according to the notify-all-day switch, tracking the current state in timePrefsHidden, which
     * is true while the two time entries are on screen and false while they are removed.
     */
    @TargetApi(11)
    public static class NotificationsPreferenceFragment extends PreferenceFragment {

        /**
         * Kept as fields because a removed Preference can only be added back from a saved
         * reference.
         */
        private Preference notificationStartPref;
        private Preference notificationEndPref;
        /**
         * True while the start and end entries are on the screen, false after they were removed;
         * it keeps the listener from adding or removing them twice.
         */
        private boolean timePrefsHidden;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notifications);

            // Opens the system settings page for one notification channel of this package. The
            // channel settings action exists only from Android 8.0; when nothing handles the
            // intent, the exception is caught and the click still counts as handled.
            final Preference notificationRedirect = findPreference("notification_redirect");
            final Activity activity = getActivity();
            // The entry is optional: when the key is missing, nothing is wired.
            if (notificationRedirect != null) {
                notificationRedirect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.example.mylightningtracker.alerts");

                            startActivity(intent);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        return true;
                    }
                });
            }
            notificationStartPref = findPreference("notification_start_time");
            notificationEndPref = findPreference("notification_end_time");
            // Sets the initial state. With notify-all-day off, the XML-inflated time entries stay
            // and the flag becomes true. With it on, they are removed and the flag becomes false.
            // If either entry is missing, neither is touched and the flag keeps its default false.
            if(notificationStartPref != null && notificationEndPref != null){
                if(!SettingsPrefs.isNotifyAllDay(activity)){
                    timePrefsHidden = true;
                } else {
                    timePrefsHidden = false;
                    getPreferenceScreen().removePreference(notificationStartPref);
                    getPreferenceScreen().removePreference(notificationEndPref);
                }
            }
            Preference notifyAllDay = findPreference("notify_all_day");
            if (notifyAllDay != null) {
                // Keeps the time entries in step with the switch; the new value arrives as an
                // Object and is parsed from its string form. Example: with notify-all-day on
                // (entries removed, flag false), switching it off adds both entries back and sets
                // the flag true; a further false value while the flag is true adds nothing.
                notifyAllDay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        if(notificationStartPref != null && notificationEndPref != null) {
                            if (!Boolean.parseBoolean(o.toString())) {
                                if (!timePrefsHidden) {
                                    getPreferenceScreen().addPreference(notificationStartPref);
                                    getPreferenceScreen().addPreference(notificationEndPref);
                                }
                                timePrefsHidden = true;
                            } else {
                                if (timePrefsHidden) {
                                    getPreferenceScreen().removePreference(notificationStartPref);
                                    getPreferenceScreen().removePreference(notificationEndPref);
                                }
                                timePrefsHidden = false;
                            }
                        }
                        // Returning true lets the switch store the new value.
                        return true;
                    }
                });
            }
        }
    }


    /**
     * Change listener that copies the new value into the summary. For a ListPreference, the stored
     * value is mapped back to its display entry: with values {"5","10"} and entries {"5 km","10
     * km"}, a new value "10" gives index 1 and summary "10 km", while a value not in the list
     * gives index -1 and clears the summary. Other preferences show the raw string, and returning
     * true lets the change be saved.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // A null value makes this throw NullPointerException.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);

            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Sets faqOpened before trying to open the page, so the flag is true even if no app handles
     * the intent and the exception is only logged.
     */
    public static void openFaqPage(Activity activity) {
        faqOpened = true;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(
                    Uri.parse("https://www.appmaker.example/faqs/apps/overview.php?app=13"));
            activity.startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sends a support report in one of two ways. When isNotifyAlternateHost() is false, it builds
     * a JSON object of device, location, permission and settings values, Base64-encodes it into a
     * query parameter, opens the support page and returns. If that call is true, or anything in
     * the JSON path throws, control falls through to a prefilled email with a smaller plain-text
     * summary. The deprecation suppression covers the versionCode read.
     */
    @SuppressWarnings("deprecation")
    public static void sendDebugReport(Activity activity) {
        if (!LightningFetcher.isNotifyAlternateHost()) {
            try {
                JSONObject jObject = new JSONObject();
                jObject.put("appID", "13");
                jObject.put("appUserID", UserIdentity.getAppUserId(activity));
                jObject.put("androidVersion", String.valueOf(Build.VERSION.SDK_INT));
                // Package info is fetched once per field; a NameNotFoundException here sends the
                // report down the email path.
                jObject.put("appVersion", String.valueOf(activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionName));
                jObject.put("appVersionCode", String.valueOf(activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionCode));
                jObject.put("lang", Locale.getDefault().getLanguage());
                jObject.put("model",
                        String.format("%s %s",
                                Build.MANUFACTURER,
                                Build.MODEL));
                // The push id is sent only when it is non-empty and notifications are enabled for
                // the app; otherwise "-" covers both the missing-id and the disabled case, so the
                // report cannot tell them apart.
                if (PushIdStore.getPushId(activity).length() > 0) {
                    if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                        jObject.put("pushID", PushIdStore.getPushId(activity));
                    } else {
                        jObject.put("pushID", "-");
                    }
                } else {
                    jObject.put("pushID", "-");
                }
                // Coordinates use Locale.US so the decimal separator is a dot, and are rounded to
                // five places: a latitude of 51.1234567 is sent as "51.12346". A "-" marks an
                // unknown location.
                if (LocationHelper.getLastLocation() != null) {
                    jObject.put("lastLat", String.format(Locale.US, "%.5f",
                            LocationHelper.getLastLocation().getLatitude()));
                    jObject.put("lastLng", String.format(Locale.US, "%.5f",
                            LocationHelper.getLastLocation().getLongitude()));
                } else {
                    jObject.put("lastLat", "-");
                    jObject.put("lastLng", "-");
                }
                if (LocationHelper.getSentLocation(activity) != null) {
                    jObject.put("sentLat", String.format(Locale.US, "%.5f",
                            LocationHelper.getSentLocation(activity).getLatitude()));
                    jObject.put("sentLng", String.format(Locale.US, "%.5f",
                            LocationHelper.getSentLocation(activity).getLongitude()));
                } else {
                    jObject.put("sentLat", "-");
                    jObject.put("sentLng", "-");
                }
                // locPermission starts at "always" and is downgraded by the version-specific
                // checks below to "whenInUse" or "never"; preciseLocPermission is true wherever
                // the platform has no separate approximate-location grant.
                String locPermission = "always";
                boolean preciseLocPermission;
                // From Android 12 the user can grant coarse location without fine. No coarse grant
                // gives "never", coarse without background gives "whenInUse", and both give
                // "always". Precision is reported as the fine grant, but is set true when coarse
                // is missing. Example: coarse and fine granted, background denied gives
                // "whenInUse" and precise true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        locPermission = "never";
                    } else if (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        locPermission = "whenInUse";
                    }
                    if (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        preciseLocPermission = ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    } else {
                        preciseLocPermission = true;
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    preciseLocPermission = true;
                    if (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        if (ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            locPermission = "whenInUse";
                        }
                    } else {
                        locPermission = "never";
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    preciseLocPermission = true;
                    if (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {
                        locPermission = "never";
                    }
                } else {
                    preciseLocPermission = true;
                }
                jObject.put("versionType", "pro");
                jObject.put("locPermission", locPermission);
                jObject.put("preciseLocPermission", preciseLocPermission);
                jObject.put("usingBackupServer",
                        LightningFetcher.isNotifyAlternateHost());
                // With a fixed location, its coordinates are sent as unformatted numbers, plus its
                // description or "-". Without one, a single "customLocation" key holding "-" is
                // written instead of those three fields.
                if (LocationHelper.getFixedLocation(activity) != null) {
                    jObject.put("customLocationLatitude",
                            LocationHelper.getFixedLocation(activity).getLatitude());
                    jObject.put("customLocationLongitude",
                            LocationHelper.getFixedLocation(activity).getLongitude());
                    if (LocationHelper.getFixedLocation(activity).getDescription() != null) {
                        jObject.put("customLocationName",
                                LocationHelper.getFixedLocation(activity).getDescription());
                    } else {
                        jObject.put("customLocationName", "-");
                    }
                } else {
                    jObject.put("customLocation", "-");
                }
                // incorrectTime is present only when the clock check fails; a valid clock adds no
                // key at all.
                if (!ServerClock.isClockValid()) {
                    jObject.put("incorrectTime", true);
                }
                jObject.put("notificationRadius",
                        SettingsPrefs.getRadius(activity));
                jObject.put("maximumAge",
                        SettingsPrefs.getMaximumAge(activity));
                jObject.put("notificationInterval",
                        SettingsPrefs.getNotificationInterval(activity));
                jObject.put("mapStyle",
                        SettingsPrefs.getMapType(activity));
                jObject.put("showRegion",
                        SettingsPrefs.getShowRegion(activity));
                jObject.put("distanceUnit",
                        SettingsPrefs.getDistanceMeasurement(activity));
                jObject.put("zoomToLatest",
                        SettingsPrefs.isZoomToLatest(activity));
                jObject.put("notifyAllDay",
                        SettingsPrefs.isNotifyAllDay(activity));
                jObject.put("hideAnimatedRadar",
                        SettingsPrefs.isHideAnimatedRadar(activity));
                jObject.put("continuousAnimation",
                        SettingsPrefs.isContinuousAnimation(activity));
                jObject.put("radiusOnMainScreen",
                        SettingsPrefs.isRadiusOnMainScreen(activity));
                // The start and end times are included only when notify-all-day is off, matching
                // when the settings screens show those two entries.
                if (!SettingsPrefs.isNotifyAllDay(activity)) {
                    jObject.put("notificationStartTime",
                            SettingsPrefs.getNotificationStartTime(activity));
                    jObject.put("notificationEndTime",
                            SettingsPrefs.getNotificationEndTime(activity));
                }
                jObject.put("notificationSoundURI",
                        SettingsPrefs.getNotificationSound(activity));
                jObject.put("notificationSounds",
                        SettingsPrefs.isNotificationSounds(activity));
                jObject.put("notificationVibrate",
                        SettingsPrefs.isNotificationVibrate(activity));
                String jEncoded = "";
                try {
                    // The JSON is UTF-8 encoded before Base64, so non-ASCII location names
                    // survive, and the Base64 text is URL-encoded for the query. If encoding
                    // throws, jEncoded stays empty and the URL is still opened.
                    jEncoded = Uri.encode(Base64.encodeToString(jObject.toString()
                            .getBytes("UTF-8"), Base64.NO_WRAP));
                } catch (
                        Exception exception) {
                    exception.printStackTrace();
                }
                String debugUrl = String.format("https://www.appmaker.example/faqs/support/session.php?p=%s", jEncoded);
                activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(debugUrl)));
                // Returning here skips the email fallback. Any exception thrown before this point,
                // including one from startActivity when no app can open the URL, lands in the
                // catch below, and the email is composed instead.
                return;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // Email fallback: a plain-text body with a comment area above a block of diagnostic lines.
        // Each unknown location writes one "Unknown" line in place of its two coordinate lines.
        String email1 = "If you have any comments, write them here: " + "\n\n";
        email1 = email1 + "<-- Do not change the information below -->" + "\n\n";
        email1 = email1 + "Android Version: " + Build.VERSION.SDK_INT + "\n";
        email1 = email1 + "App Version: 245" + "\n";
        email1 = email1 + "Token: " + PushIdStore.getPushId(activity) + "\n";
        email1 = email1 + "Radius: " + SettingsPrefs.getRadius(activity) + "\n";
        email1 = email1 + "Max A: " + SettingsPrefs.getMaximumAge(activity) + "\n";
        if (LocationHelper.getLastLocation() != null) {
            email1 = email1 + "Last Lat: " + LocationHelper.getLastLocation().getLatitude() + "\n";
            email1 = email1 + "Last Lng: " + LocationHelper.getLastLocation().getLongitude() + "\n";
        } else {
            email1 = email1 + "Last Location Unknown" + "\n";
        }
        // Unlike the JSON path, the email also includes the cached location, and coordinates are
        // written with full double precision rather than five places.
        if (LocationHelper.getCachedLocation(activity) != null) {
            email1 = email1 + "Last C. Lat: " + LocationHelper.getCachedLocation(activity).getLatitude() + "\n";
            email1 = email1 + "Last C. Lng: " + LocationHelper.getCachedLocation(activity).getLongitude() + "\n";
        } else {
            email1 = email1 + "Last C. Location Unknown" + "\n";
        }
        if (LocationHelper.getSentLocation(activity) != null) {
            email1 = email1 + "Sent Lat: " + LocationHelper.getSentLocation(activity).getLatitude() + "\n";
            email1 = email1 + "Sent Lng: " + LocationHelper.getSentLocation(activity).getLongitude() + "\n";
        } else {
            email1 = email1 + "Last Sent Location Unknown" + "\n";
        }
        // This line appears only when the alternate-host flag is set, which is one of the two ways
        // this path is reached.
        if (LightningFetcher.isNotifyAlternateHost())
            email1 = email1 + "Main: Disconnected" + "\n";
        email1 = email1 + "\n<-- Do not change the information above -->";
        // The ACTION_SENDTO intent with a bare mailto: URI is set as the selector, so only apps
        // that handle mailto links are offered for the ACTION_SEND carrying recipient, subject and
        // body; a plain ACTION_SEND would also list other share targets.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        String uriText = "mailto:";
        Uri uri = Uri.parse(uriText);
        emailIntent.setData(uri);
        final Intent sendEmail = new Intent(Intent.ACTION_SEND);
        sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@appmaker.example"});
        sendEmail.putExtra(Intent.EXTRA_SUBJECT, "My Lightning Tracker Debug Report");
        sendEmail.putExtra(Intent.EXTRA_TEXT, email1);
        sendEmail.setSelector(emailIntent);
        activity.startActivity(Intent.createChooser(sendEmail,
                "Send support email..."));
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return true;
    }

    /**
     * Masks the size bits out of screenLayout and compares them with the extra-large bucket. The
     * size constants rise from small to extra-large, so only an extra-large screen returns true; a
     * large screen, for instance, returns false and gets the single-pane layout.
     */
    private static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Single pane everywhere except on extra-large screens; onBuildHeaders and setupPreferences
     * both branch on this, which keeps the two layouts mutually exclusive.
     */
    private static boolean isSinglePane(Context context) {
        return !isLargeScreen(context);
    }

    /**
     * Builds the single-pane layout as one flat screen: pref_top first, then a category header and
     * the XML for general, notifications and other, in that order. It then wires the same handlers
     * the fragments set up. On multi-pane screens it returns at once, since the headers and
     * fragments provide the content there.
     */
    private void setupPreferences() {
        if (!isSinglePane(this)) {
            return;
        }

        addPreferencesFromResource(R.xml.pref_top);

        // Add 'general' preferences.
        PreferenceCategory fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(getResources().getString(R.string.general));
        // The category has no children of its own; it only serves as a visual heading above the
        // preferences appended after it.
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_general);

        // Add 'notifications' preferences, and a corresponding header.
        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(getResources().getString(R.string.notifications));
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_notifications);

        // Add 'other' preferences, and a corresponding header.
        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(getResources().getString(R.string.other));
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_other);

        final MoreSettingsActivity activity = this;
        // These lookups assume the combined screen contains each key; apart from the null-checked
        // notification entries, a missing key throws NullPointerException here.
        final Preference sendReport = findPreference("report_send");
        // Same update-required gate and debug report as in OtherPreferenceFragment.
        sendReport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(LightningFetcher.isUpdateRequired()){
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.update_required)
                            .setCancelable(false)
                            .setMessage(R.string.update_required_text)
                            .setPositiveButton(R.string.update_required_button_google_play, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    String packageName;
                                    try {
                                        packageName = activity.getPackageName();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        packageName = "";
                                    }
                                    try {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id="
                                                        + packageName)));
                                    } catch (ActivityNotFoundException exception) {
                                        try {
                                            activity.startActivity(new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id="
                                                            + packageName)));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            })
                            .show();
                    return true;
                }
                sendDebugReport(activity);
                return true;
            }
        });
        final Preference rateApp = findPreference("rate_app");
        rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id="
                                    + "com.example.mylightningtrackerpro")));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return true;
            }
        });
        try {
            // If rating should be delayed, the entry is removed after its listener is set; if
            // AppRater throws, it stays.
            if (AppRater.shouldDelayRating(this)) {
                getPreferenceScreen().removePreference(rateApp);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        findPreference("share_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = getString(R.string.main_search_message) + " " + "https://appshare.example";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_the_app)));
                return true;
            }
        });
        findPreference("privacy_policy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent intent = new Intent(activity, PrivacyPolicyActivity.class);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        findPreference("view_faq").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openFaqPage(activity);
                return true;
            }
        });
        Preference notificationRedirect = findPreference("notification_redirect");
        if (notificationRedirect != null) {
            notificationRedirect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.example.mylightningtracker.alerts");

                        startActivity(intent);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    return true;
                }
            });
        }
        findPreference("report_notifications").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String manufacturer = "";
                String model = "";
                try {
                    manufacturer = URLEncoder.encode(Build.MANUFACTURER, "utf-8");
                    model = URLEncoder.encode(Build.MODEL, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://appmaker.example/faqs/android-notifications/index.php?app=13&v=p&type=n&manufacturer=" + manufacturer + "&model=" + model + "&android=" + Build.VERSION.SDK_INT));
                    activity.startActivity(intent);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return true;
            }
        });
        // The time entries and flag use the activity's own fields, since this flat screen has no
        // fragment to hold them; the rule mirrors NotificationsPreferenceFragment, with the flag
        // true while the entries are shown.
        notificationStartPref = findPreference("notification_start_time");
        notificationEndPref = findPreference("notification_end_time");
        if(notificationStartPref != null && notificationEndPref != null){
            if(!SettingsPrefs.isNotifyAllDay(activity)){
                timePrefsHidden = true;
            } else {
                timePrefsHidden = false;
                getPreferenceScreen().removePreference(notificationStartPref);
                getPreferenceScreen().removePreference(notificationEndPref);
            }
        }
        Preference notifyAllDay = findPreference("notify_all_day");
        if (notifyAllDay != null) {
            // Same show/hide rule as the fragment, applied to the whole flat screen.
            notifyAllDay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    if(notificationStartPref != null && notificationEndPref != null) {
                        if (!Boolean.parseBoolean(o.toString())) {
                            if (!timePrefsHidden) {
                                getPreferenceScreen().addPreference(notificationStartPref);
                                getPreferenceScreen().addPreference(notificationEndPref);
                            }
                            timePrefsHidden = true;
                        } else {
                            if (timePrefsHidden) {
                                getPreferenceScreen().removePreference(notificationStartPref);
                                getPreferenceScreen().removePreference(notificationEndPref);
                            }
                            timePrefsHidden = false;
                        }
                    }
                    return true;
                }
            });
        }
        // Donation dialog wired as in the fragment, with this activity as the purchase listener.
        findPreference("buy_us_a_coffee").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.donate_title)
                            .setCancelable(true)
                            .setMessage(R.string.donate_allowed_subtitle)
                            .setPositiveButton(R.string.donate_proceed, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        BillingManager.getInstance(activity, "mlt_donation_main").setPurchaseListener(activity);
                                        BillingManager.getInstance(activity, "mlt_donation_main").launchPurchaseFlow();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.no_polite, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .show();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return true;
            }
        });
    }

    /**
     * Used only by setupPreferences and its notify-all-day listener; timePrefsHidden is true while
     * the two time entries are on the screen.
     */
    private Preference notificationStartPref;
    private Preference notificationEndPref;
    private boolean timePrefsHidden;

    /**
     * BillingManager callback after a successful donation. The dialog is skipped when the activity
     * is finishing, so nothing is attached to a window that is going away; any other exception
     * from building the dialog is logged.
     */
    @Override
    public void onPurchased() {
        try {
            if (!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setTitle(R.string.donate_complete_title)
                        .setMessage(R.string.donate_complete_subtitle)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same guard for the not-purchased result; this dialog has a message but no title.
     */
    @Override
    public void onNotPurchased() {
        try {
            if (!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setMessage(R.string.donate_error_subtitle)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Loads the header list only in multi-pane mode; in single-pane mode target stays empty and
     * setupPreferences fills the screen instead.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        if (!isSinglePane(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * Unregisters the listener added in onPostCreate, so preference changes no longer start update
     * threads for a destroyed activity; if registration never happened, the null field makes this
     * throw and the exception is logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(sharedPrefsListener);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * True only on extra-large screens, the same condition under which onBuildHeaders loads
     * headers, so the two-pane layout and the header list appear together.
     */
    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this) && !isSinglePane(this);
    }

    /**
     * Runs setup after the base class has built its list view: it registers the preference
     * listener, applies orientation and theme, inserts the toolbar above the list, and finally
     * builds the single-pane preferences. Each step has its own try block, so a failure in one,
     * such as an unexpected view tree, does not stop the later steps.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final Activity activity = this;
        // Every change to any key of the default preferences while this activity is registered
        // starts a new thread that reschedules notification updates with false as the second
        // argument; rapid changes start one thread each.
        sharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                try {
                    // The rescheduling runs off the main thread, because this callback is
                    // delivered on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LightningFetcher.scheduleNotificationUpdate(activity, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            sharedPrefs.registerOnSharedPreferenceChangeListener(sharedPrefsListener);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            // Locks orientation to portrait only where the resource flag is set, so the behaviour
            // can differ by device configuration.
            if (getResources().getBoolean(R.bool.portrait_only)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            setTheme(R.style.DarkTextSettings);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            // Climbs three parents from the list view to reach the LinearLayout holding the
            // content, then inserts the toolbar at index 0 so it sits above the list. This depends
            // on the framework's preference layout: if the hierarchy differs, the cast or a null
            // parent throws and the rest of this block is skipped.
            ViewGroup root = (ViewGroup) findViewById(android.R.id.list).getParent().getParent().getParent();
            // Inflated against root for its layout params but not attached, so it can be added
            // explicitly at index 0 below.
            Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.activity_othersettings, root, false);
            bar.inflateMenu(R.menu.menu_moresettings);
            LinearLayout ll = (LinearLayout)root;
            ll.setBackgroundColor(Color.WHITE);
            ll.addView(bar, 0);
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MoreSettingsActivity.this.finish();
                }
            });
            try {
                // Hidden on this screen, so its click branch below runs only if the item is made
                // visible again.
                bar.getMenu().findItem(R.id.removeads).setVisible(false);
            } catch (Exception exception) {
                // the menu may not contain this item
            }
            bar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        int id = menuItem.getItemId();
                        // Opens the upgrade screen with userInitiated set to true; every menu
                        // click returns true, handled or not.
                        if (id == R.id.removeads) {
                            try {
                                Intent intent = new Intent(activity, ProUpgradeActivity.class);
                                intent.putExtra("userInitiated", true);
                                MoreSettingsActivity.this.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    return true;
                }
            });
            // Runs last in this block, so it is skipped whenever an earlier toolbar step throws.
            getWindow().setStatusBarColor(Color.LTGRAY);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            getListView().setBackgroundColor(Color.WHITE);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Called last, after the toolbar and listener are set up; on multi-pane screens it returns
        // without doing anything.
        setupPreferences();
    }
}
