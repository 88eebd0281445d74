/*
 * Robolectric tests of SettingsActivity: the notification radius slider, the plus and minus
 * buttons and end labels that step it, the status line that says where and whether notifications
 * apply, the dialog that picks the current or a custom location, and the save and new registration
 * on leaving. open() writes the distance unit and a push ID, launches MainActivity until a device
 * location exists, then builds the settings screen. hold() and drag() drive the controls the way
 * touches would, and radius() reads the activity's private radius in metres.
 */
package com.evlalor.mylightningtracker.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlalor.mylightningtrackerpro.R;
import com.google.android.gms.maps.model.Circle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.lightning.LocationHelper;
import app.lightning.PushIdStore;
import app.lightning.SettingsPrefs;
import models.GeoPoint;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static SettingsActivity open(String unit) throws Exception {
        // The unit must be in preferences before SettingsActivity is built; the tests pass km or
        // mi, which sets the labels' and the status line's units.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("distance_measurement", unit).commit();
        PushIdStore.storeRegistrationId(RuntimeEnvironment.getApplication(), "push-token");
        Harness.locateAt(40.0, -100.0);
        // Settings opens from the main screen, which has found the device's location by then.
        Harness.launchMain();
        Harness.idleUntil(() -> LocationHelper.getLastLocation() != null, 5000);
        // setup() takes the activity through create, start and resume, so the slider and status
        // line are filled when open returns.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Harness.runStartedActivities();
        Harness.idleFor(200);
        return activity;
    }

    static String status(SettingsActivity activity) {
        return ((TextView) activity.findViewById(R.id.mainTextView)).getText().toString();
    }

    /**
     * A touch down, then the given time idled with the pointer still down, then a touch up with
     * the same down time; the tests below show that a longer press adds more steps.
     */
    static void hold(View view, long millis) throws Exception {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Harness.idleFor(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static double radius(SettingsActivity activity) throws Exception {
        // The cast to Double fails if the private radius field holds any other type.
        return (Double) Harness.get(activity, "radius");
    }

    static void drag(SettingsActivity activity, int progress) throws Exception {
        // Calls the listener's start and stop tracking around setProgress, as a finger drag would,
        // so the activity handles a completed drag and not only a progress change.
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onStopTrackingTouch(seekBar);
    }

    @Test
    public void radiusStartsAt60KmAndFollowsSliderButtonsAndLabelsWithinItsRange() throws Exception {
        try (Harness harness = new Harness("{}")) {
            SettingsActivity activity = open("km");
            // Slider positions in these tests fit 3.2 km per step (25 is 80 km, 50 is 160 km, 100
            // is 320 km), so the 60 km start, 18.75 steps, shows as 18.
            assertEquals(18, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
            assertEquals("You will be notified of lightning within 60 km of your location.", status(activity));
            assertEquals("320 km", ((TextView) activity.findViewById(R.id.highestValue)).getText().toString());

            // Holding plus for 1 s adds 5 km (60000 to 65000), minus for 0.5 s takes 3 km, and a
            // 100 ms press on the highest value label adds 1 km; the map circle follows the new
            // radius.
            hold(activity.findViewById(R.id.plusButton), 1000);
            assertEquals(65000, radius(activity), 0);
            hold(activity.findViewById(R.id.minusButton), 500);
            assertEquals(62000, radius(activity), 0);
            hold(activity.findViewById(R.id.highestValue), 100);
            assertEquals(63000, radius(activity), 0);
            assertEquals(63000, ((Circle) Harness.get(activity, "radiusCircle")).getRadius(), 0);

            drag(activity, 50);
            assertEquals("You will be notified of lightning within 160 km of your location.", status(activity));
            // At position 100 (320 km) plus does not go past 320000, and at 0 a press on the
            // lowest value label stays at 0.
            drag(activity, 100);
            hold(activity.findViewById(R.id.plusButton), 100);
            assertEquals(320000, radius(activity), 0);
            drag(activity, 0);
            hold(activity.findViewById(R.id.lowestValue), 100);
            assertEquals(0, radius(activity), 0);

            drag(activity, 25);
            ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getChildAt(1).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(80000, SettingsPrefs.getRadius(activity));
        }
    }

    @Test
    public void milesStepByAMile() throws Exception {
        try (Harness harness = new Harness("{}")) {
            SettingsActivity activity = open("mi");
            // In miles the 60 km default reads as 37 miles, and one plus step adds one mile of
            // 1609 m: 60000 + 1609 = 61609.
            assertEquals("You will be notified of lightning within 37 miles of your location.", status(activity));
            assertEquals("0 mi", ((TextView) activity.findViewById(R.id.lowestValue)).getText().toString());
            hold(activity.findViewById(R.id.plusButton), 100);
            assertEquals(61609, radius(activity), 0);
        }
    }

    @Test
    public void statusTellsWhyNoNotificationsCanCome() throws Exception {
        try (Harness harness = new Harness("{}")) {
            android.location.LocationManager manager = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
            // With every location provider off, a screen built now has no location; each screen
            // below is built after one more condition changes, so its status line shows the first
            // reason still left.
            for (String provider : manager.getAllProviders()) shadowOf(manager).setProviderEnabled(provider, false);
            SettingsActivity unlocated = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals("Your location is unknown, so no notifications can be sent.", status(unlocated));
            Harness.locateAt(40.0, -100.0);
            SettingsActivity withoutPushId = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // The location is known now, but no push ID has been stored, which gives the disabled
            // status; with an ID stored, notifications turned off in the system also give it.
            assertEquals("Notifications are disabled.", status(withoutPushId));
            PushIdStore.storeRegistrationId(RuntimeEnvironment.getApplication(), "push-token");
            shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
            SettingsActivity notificationsOff = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals("Notifications are disabled.", status(notificationsOff));
        }
    }

    @Test
    public void locationDialogChoosesCurrentOrCustomLocation() throws Exception {
        try (Harness harness = new Harness("{}")) {
            GeoPoint custom = new GeoPoint();
            custom.setLatitude(39.78);
            custom.setLongitude(-89.65);
            custom.setDescription("Springfield, IL");
            // A saved fixed location replaces the device's location in the status line, which
            // shows only Springfield out of the description Springfield, IL.
            LocationHelper.saveFixedLocation(RuntimeEnvironment.getApplication(), custom);
            SettingsActivity activity = open("km");
            assertEquals("You will be notified of lightning within 60 km of Springfield.", status(activity));

            activity.findViewById(R.id.mainTextView).performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // Tapping the status line opens a dialog whose neutral button starts
            // ChangeLocationActivity, while the positive button below clears the fixed location so
            // the status returns to your location.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            Harness.idleFor(100);
            assertEquals(ChangeLocationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            activity.findViewById(R.id.mainTextView).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Harness.idleFor(100);
            assertNull(LocationHelper.getFixedLocation(activity));
            assertEquals("You will be notified of lightning within 60 km of your location.", status(activity));
        }
    }

    @Test
    public void moreSettingsSavesRegistersAndOpens() throws Exception {
        try (Harness harness = new Harness("{}")) {
            SettingsActivity activity = open("km");
            // Waiting for the first registration here means the one counted next comes from
            // leaving through More settings.
            Harness.idleUntil(() -> harness.server.registrations().size() == 1, 5000);
            drag(activity, 50);
            // Choosing More settings saves the 160 km from position 50, starts
            // MoreSettingsActivity and sends a new registration with radius 160000.
            activity.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.moreSettingsButton));
            assertEquals(160000, SettingsPrefs.getRadius(activity));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(MoreSettingsActivity.class.getName(), started.getComponent().getClassName());
            Harness.idleUntil(() -> harness.server.registrations().size() == 2, 5000);
            assertEquals("160000", harness.server.registrations().get(1).get("radius"));
        }
    }
}
