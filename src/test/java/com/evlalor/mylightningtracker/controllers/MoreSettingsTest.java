/*
 * Tests MoreSettingsActivity by opening it with Robolectric and calling preference listeners
 * directly, then reading the intent each click started or the dialog it showed. Tests that need
 * the network open a Harness and launch MainActivity first, so registrations and version checks
 * come from the local server; the others run without one. The billing answer is static test state
 * that is set back to unpaid after each test.
 */
package com.evlalor.mylightningtracker.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.lightning.LightningFetcher;

@RunWith(RobolectricTestRunner.class)
public class MoreSettingsTest {
    /**
     * Each key must resolve to a preference on the screen, and a failing check names the missing
     * key.
     */
    static final String[] KEYS = {"map_type", "showRegion", "maximum_age", "distance_measurement", "zoom_to_latest", "hide_animated_radar",
            "continuous_animation", "radius_on_main_screen", "notification_redirect", "notificationInterval", "notification_sounds",
            "notification_sound", "notification_vibrate", "notify_all_day", "report_send", "report_notifications", "view_faq",
            "share_app", "buy_us_a_coffee", "privacy_policy"};

    @After
    public void unpaid() {
        // Sets billing back to unpaid, so a paid answer from one test does not carry into the
        // next.
        BillingClient.answerPaidForTesting(false);
    }

    static MoreSettingsActivity open() {
        return Robolectric.buildActivity(MoreSettingsActivity.class).setup().get();
    }

    static Intent click(MoreSettingsActivity activity, String key) throws Exception {
        Preference preference = activity.findPreference(key);
        // Calls the listener directly instead of performing a UI click, then idles so any intent
        // or dialog is posted. It returns null when the click started no activity.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Harness.idleFor(100);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String message(AlertDialog dialog) {
        // Expects a standard message view; a dialog without one throws NullPointerException here.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void allPreferencesShowAndAChangeRegistersWithTheServer() throws Exception {
        try (Harness harness = new Harness("{}")) {
            Harness.locateAt(40.0, -100.0);
            Harness.launchMain();
            // The main screen sends the first registration once it has a location. Waiting for it
            // first means a count of two later shows exactly one re-registration caused by the
            // change.
            Harness.idleUntil(() -> harness.server.registrations().size() == 1, 5000);
            MoreSettingsActivity activity = open();
            for (String key : KEYS) {
                assertNotNull(key, activity.findPreference(key));
            }
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("notificationInterval", "120").commit();
            Harness.idleUntil(() -> harness.server.registrations().size() == 2, 5000);
            // Each registration is read as a map of parameters, and the second carries the new
            // interval as the string "120".
            assertEquals("120", harness.server.registrations().get(1).get("interval"));
        }
    }

    @Test
    public void notifyAllDayHidesTheTimeRange() throws Exception {
        MoreSettingsActivity activity = open();
        // The time range starts hidden because all-day is on. Passing false adds both ends back,
        // and passing true removes them again.
        assertNull(activity.findPreference("notification_start_time"));
        Preference allDay = activity.findPreference("notify_all_day");
        allDay.getOnPreferenceChangeListener().onPreferenceChange(allDay, false);
        assertNotNull(activity.findPreference("notification_start_time"));
        assertNotNull(activity.findPreference("notification_end_time"));
        allDay.getOnPreferenceChangeListener().onPreferenceChange(allDay, true);
        assertNull(activity.findPreference("notification_end_time"));
    }

    @Test
    public void actionEntriesStartTheirIntents() throws Exception {
        MoreSettingsActivity activity = open();
        Intent report = click(activity, "report_send");
        assertTrue(report.getDataString().startsWith("https://www.appmaker.example/faqs/support/session.php?p="));
        String encoded = report.getData().getQueryParameter("p");
        // The p parameter decodes from Base64 to JSON. It holds a notificationRadius of 60000 and
        // the versionType "pro".
        JSONObject json = new JSONObject(new String(Base64.decode(encoded, Base64.DEFAULT), "UTF-8"));
        assertEquals(60000, json.getInt("notificationRadius"));
        assertEquals("pro", json.getString("versionType"));

        // share_app starts a chooser, and the intent wrapped inside it is the plain-text share.
        assertEquals("text/plain", ((Intent) click(activity, "share_app").getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertEquals("https://www.appmaker.example/faqs/apps/overview.php?app=13", click(activity, "view_faq").getDataString());
        assertTrue(click(activity, "report_notifications").getDataString().startsWith("https://appmaker.example/faqs/android-notifications/index.php?app=13&v=p&type=n"));
        assertEquals(PrivacyPolicyActivity.class.getName(), click(activity, "privacy_policy").getComponent().getClassName());
        assertEquals(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, click(activity, "notification_redirect").getAction());
        // Rating is offered from the fifth launch on.
        assertNull(activity.findPreference("rate_app"));
        for (int launch = 1; launch <= 5; launch++) {
            // Five full launch cycles of MainActivity run before a fresh settings screen is opened
            // for the rate_app check, since the first screen was built before the launches.
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        }
        assertEquals("market://details?id=com.example.mylightningtrackerpro", click(open(), "rate_app").getDataString());
    }

    @Test
    public void donateEndsInTheErrorDialogUnpaidAndInThanksWhenPaid() throws Exception {
        MoreSettingsActivity activity = open();
        click(activity, "buy_us_a_coffee");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idleFor(300);
        assertEquals("The purchase could not be completed.", message((AlertDialog) ShadowDialog.getLatestDialog()));

        // The same flow with billing paid ends in the thanks dialog.
        BillingClient.answerPaidForTesting(true);
        click(activity, "buy_us_a_coffee");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idleFor(300);
        assertEquals("Thank you for your support!", message((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void whenTheServerAsksForANewerVersionTheReportBecomesTheUpdateDialog() throws Exception {
        try (Harness harness = new Harness("{\"strikes\":[{\"id\":1,\"lat\":40,\"lng\":-100,\"age\":60}],"
                + "\"minimumVersions\":{\"minimumVersion\":{\"android\":{\"21\":\"29\"}},\"recommendedVersion\":{\"android\":{\"21\":\"29\"}}}}")) {
            Harness.launchMain();
            // Waits first for the update flag that the server's minimumVersions answer sets, then
            // for the dialog the main screen raises.
            Harness.idleUntil(LightningFetcher::isUpdateRequired, 5000);
            // Below the minimum version the main screen says so at once.
            Harness.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
            assertEquals("This version of the app is no longer supported. Please update it.", message((AlertDialog) ShadowDialog.getLatestDialog()));
            ShadowDialog.getLatestDialog().dismiss();
            MoreSettingsActivity activity = open();
            // Once an update is required, report_send starts no activity and shows the same update
            // dialog instead.
            assertNull(click(activity, "report_send"));
            assertEquals("This version of the app is no longer supported. Please update it.", message((AlertDialog) ShadowDialog.getLatestDialog()));
        }
    }
}
