/*
 * Robolectric tests of the app's push-notification path: registering the push ID and notification
 * settings with the server, switching to the other notification host when one fails, replacing a
 * refreshed push token, showing a pushed message as a notification, the dialogs MainActivity shows
 * when opened after a push, and the background work. Most tests open a Harness with a JSON
 * description of the server, let MainActivity start and register, then check the form fields the
 * server recorded through harness.server.registrations(). registered() and push() are the shared
 * setup steps, and the later assertions in a test count registrations from the one that
 * registered() waits for.
 */
package com.evlalor.mylightningtracker.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evlalor.mylightningtracker.models.NotificationIntentService;
import com.evlalor.mylightningtracker.models.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import app.lightning.AppRater;
import app.lightning.LightningFetcher;
import app.lightning.PushIdStore;
import app.lightning.SettingsPrefs;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Places the device at 40, -100, launches MainActivity and waits up to 5 s for the first
     * registration to reach the server, then idles another 300 ms before returning the activity,
     * so callers start with one recorded registration.
     */
    static MainActivity registered(Harness harness) throws Exception {
        Harness.locateAt(40.0, -100.0);
        MainActivity activity = Harness.launchMain().get();
        Harness.idleUntil(() -> harness.server.registrations().size() == 1, 5000);
        Harness.idleFor(300);
        return activity;
    }

    /**
     * Builds the Firebase MESSAGING_EVENT intent by hand, with the time sent as a decimal string
     * of epoch seconds as the callers compute it, and drives NotificationIntentService through
     * create and onStartCommand directly instead of through the system.
     */
    static void push(String message, long time) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", message).putExtra("time", String.valueOf(time));
        Robolectric.buildService(NotificationIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void registrationSendsTheSettingsOnceAndAgainOnlyAfterAChange() throws Exception {
        try (Harness harness = new Harness("{}")) {
            MainActivity activity = registered(harness);
            // The first form carries the stored push ID and the default settings: a radius of
            // 60000 m (the 60 km SettingsTest starts at), interval 45 and a start time of 00:00
            // while notify_all_day is unset.
            Map<String, String> form = harness.server.registrations().get(0);
            assertEquals(PushIdStore.getPushId(activity), form.get("pushID"));
            assertEquals("40.0", form.get("lat"));
            assertEquals("60000", form.get("radius"));
            assertEquals("45", form.get("interval"));
            assertEquals("00:00", form.get("notificationStartTime"));
            // Recorded requests read as the host, a space, then the path; the first registration
            // goes to this host, which the failover test below blocks.
            assertTrue(harness.server.requests().stream().anyMatch(r -> r.startsWith("www.apps-two.example /app-apis/lightning/notifications.php")));

            // Nothing has changed since the first registration, so this update must not send a
            // second form; the 500 ms idle gives any such request time to show up before the count
            // is checked.
            LightningFetcher.scheduleNotificationUpdate(activity, false);
            Harness.idleFor(500);
            assertEquals(1, harness.server.registrations().size());

            SettingsPrefs.saveRadius(activity, 90000);
            // Turning notify_all_day off changes the window sent from a 00:00 start to 07:00 to
            // 22:00, and together with the new radius it makes the next update send a second form.
            android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("notify_all_day", false).commit();
            LightningFetcher.scheduleNotificationUpdate(activity, false);
            Harness.idleUntil(() -> harness.server.registrations().size() == 2, 5000);
            assertEquals("90000", harness.server.registrations().get(1).get("radius"));
            assertEquals("07:00", harness.server.registrations().get(1).get("notificationStartTime"));
            assertEquals("22:00", harness.server.registrations().get(1).get("notificationEndTime"));
        }
    }

    @Test
    public void whenTheFirstNotificationHostFailsTheOtherReceivesIt() throws Exception {
        // The description makes the host that normally receives the registration fail, so the
        // registration must arrive at the other host, and LightningFetcher must report through
        // isNotifyAlternateHost() that it switched.
        try (Harness harness = new Harness("{\"failHosts\":[\"www.apps-two.example\"]}")) {
            registered(harness);
            assertTrue(harness.server.requests().stream().anyMatch(r -> r.startsWith("www.apps-one.example /app-apis/lightning/notifications.php")));
            assertTrue(LightningFetcher.isNotifyAlternateHost());
        }
    }

    @Test
    public void anAnswerCutOffOnBothHostsLeavesTheNextRegistrationFree() throws Exception {
        // dropRegistrations cuts off the server's answer to each registration, so the launch waits
        // until at least two attempts, one per host, are recorded.
        try (Harness harness = new Harness("{\"dropRegistrations\":true}")) {
            Harness.locateAt(40.0, -100.0);
            MainActivity activity = Harness.launchMain().get();
            Harness.idleUntil(() -> harness.server.registrations().size() >= 2, 5000);
            // From here the server runs with the plain {} description; the test then passes only
            // if the next update completes and a sent location appears within 5 s, and fails by
            // timeout if the cut-off attempts left registration blocked.
            harness.write("{}");
            LightningFetcher.scheduleNotificationUpdate(activity, false);
            Harness.idleUntil(() -> app.lightning.LocationHelper.getSentLocation(activity) != null, 5000);
        }
    }

    @Test
    public void aNewPushTokenReplacesTheOldOneWhichIsSentAsOldId() throws Exception {
        try (Harness harness = new Harness("{}")) {
            MainActivity activity = registered(harness);
            String first = PushIdStore.getPushId(activity);
            // A token refresh arrives as the same MESSAGING_EVENT action with a token extra
            // instead of a message; the new token is stored at once and a second registration
            // sends it with the previous token as oldID.
            Intent refresh = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("token", "second-token");
            Robolectric.buildService(NotificationIntentService.class, refresh).create().startCommand(0, 1);
            assertEquals("second-token", PushIdStore.getPushId(activity));
            Harness.idleUntil(() -> harness.server.registrations().size() == 2, 5000);
            assertEquals("second-token", harness.server.registrations().get(1).get("pushID"));
            assertEquals(first, harness.server.registrations().get(1).get("oldID"));
            // A radius change forces a third registration, used only to show that oldID is sent
            // once per token change and not repeated.
            SettingsPrefs.saveRadius(activity, 80000);
            LightningFetcher.scheduleNotificationUpdate(activity, false);
            Harness.idleUntil(() -> harness.server.registrations().size() == 3, 5000);
            assertNull(harness.server.registrations().get(2).get("oldID"));
        }
    }

    @Test
    public void aPushShowsANotificationThatOpensTheApp() throws Exception {
        // Runs without a Harness, so the notification depends only on the pushed message: its text
        // becomes the notification's EXTRA_TEXT, its tap intent opens MainActivity, and the push
        // time is kept in AppState for when the app opens.
        push("Lightning detected 12 km away", 1700000000L);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("com.example.mylightningtracker.alerts", shown.get(0).getChannelId());
        assertEquals("Lightning detected 12 km away", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1700000000L, app.lightning.AppState.getNotificationTime());
    }

    @Test
    public void openingAfterAnOldPushWithNoStrikeInTheRadiusShowsThePreviousNotification() throws Exception {
        // The only strike is at 45, -90, far outside the 60 km default radius around the device at
        // 40, -100, and the push was 90 minutes ago, so the opened app repeats the earlier
        // notification with its age in minutes.
        try (Harness harness = new Harness("{\"strikes\":[{\"id\":1,\"lat\":45.0,\"lng\":-90.0,\"age\":60}]}")) {
            push("Lightning detected", System.currentTimeMillis() / 1000 - 90 * 60);
            Harness.locateAt(40.0, -100.0);
            Harness.launchMain();
            Harness.idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> text(d).startsWith("You were notified of lightning 90 minutes ago")), 10000);
        }
    }

    @Test
    public void aRecentPushOutsideTheRadiusOffersBackgroundLocation() throws Exception {
        // The same strike as above but a push only 5 minutes old leads to a different dialog,
        // saying no recent strike is in range; its positive button must request
        // ACCESS_BACKGROUND_LOCATION.
        try (Harness harness = new Harness("{\"strikes\":[{\"id\":1,\"lat\":45.0,\"lng\":-90.0,\"age\":60}]}")) {
            push("Lightning detected", System.currentTimeMillis() / 1000 - 5 * 60);
            Harness.locateAt(40.0, -100.0);
            MainActivity activity = Harness.launchMain().get();
            Harness.idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> text(d).startsWith("None of the recent strikes")), 10000);
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            Harness.idleFor(100);
            assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        }
    }

    /**
     * Reads the message view that AlertDialog fills; a dialog without android.R.id.message gives
     * an empty string, so the startsWith and contains checks simply fail instead of throwing.
     */
    static String text(android.app.Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void periodicWorkIsEnqueuedAndItsRunSavesTheLocation() throws Exception {
        try (Harness harness = new Harness("{}")) {
            MainActivity activity = registered(harness);
            // After registration exactly one work item exists under this unique name, tagged with
            // NotificationService's class name, and NotificationServiceReceiver has been enabled
            // in the package manager.
            List<WorkInfo> work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("com.example.mylightningtrackerpro_NotificationService").get();
            assertEquals(1, work.size());
            assertTrue(work.get(0).getTags().contains(NotificationService.class.getName()));
            assertTrue(activity.getPackageManager().getComponentEnabledSetting(new android.content.ComponentName(activity,
                    com.evlalor.mylightningtracker.models.NotificationServiceReceiver.class)) == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        }
    }

    @Test
    public void theBackgroundWorkSavesTheDevicesNewLocation() throws Exception {
        // A sample started by an earlier test's work finishes first.
        java.lang.reflect.Field running = com.evlalor.mylightningtracker.models.LocationLogger.class.getDeclaredField("running");
        // LocationLogger's private static running flag is read by reflection, and the wait below
        // ends only when it is false; an IllegalAccessException becomes a test failure.
        running.setAccessible(true);
        Harness.idleUntil(() -> {
            try {
                return !running.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 5000);
        // Zeroing lastLogged and clearing lastLocation removes what earlier tests left in
        // LocationLogger's static fields, so this run starts with no logged location.
        Harness.set(com.evlalor.mylightningtracker.models.LocationLogger.class, "lastLogged", 0L);
        Harness.set(com.evlalor.mylightningtracker.models.LocationLogger.class, "lastLocation", null);
        Harness.locateAt(41.0, -101.0);
        Context context = RuntimeEnvironment.getApplication();
        // Arguments in WorkerParameters' constructor order: a fresh id, empty input data, no tags,
        // default runtime extras, run attempt 0, Runnable::run as the background executor so tasks
        // run on the calling thread, and null for the remaining collaborators.
        androidx.work.WorkerParameters parameters = new androidx.work.WorkerParameters(java.util.UUID.randomUUID(), androidx.work.Data.EMPTY,
                java.util.Collections.<String>emptyList(), new androidx.work.WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        // doWork is called directly, not through WorkManager; it must return success, and the
        // location it saves appears in LocationHelper's cache at the new latitude 41.
        assertEquals(androidx.work.ListenableWorker.Result.success(), new NotificationService(context, parameters).doWork());
        Harness.idleUntil(() -> app.lightning.LocationHelper.getCachedLocation(context) != null, 5000);
        assertEquals(41.0, app.lightning.LocationHelper.getCachedLocation(context).getLatitude(), 0.001);
    }

    @Test
    public void notificationsEnabledDialogShowsOnce() throws Exception {
        try (Harness harness = new Harness("{}")) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Two calls must show the dialog once; 37 miles is the 60 km default radius converted,
            // and filtering on that text ignores other dialogs the screen shows.
            AppRater.showNotificationDialog(activity);
            AppRater.showNotificationDialog(activity);
            // The screen's own fetch may show the "no lightning nearby" dialog meanwhile.
            assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> text(d).contains("within 37 miles")).count());
        }
    }
}
