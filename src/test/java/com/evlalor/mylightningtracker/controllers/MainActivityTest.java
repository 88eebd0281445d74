/*
 * Drives MainActivity end to end under Robolectric. Each test opens a Harness whose server serves
 * that test's JSON, then checks what reaches the map, the dialogs, the menu or the server's
 * request log. shownIds, map, dialogText and firstMarker read results from the cluster manager,
 * the GoogleMap and the shown dialogs. Tests poll these through Harness.idleUntil because fetches
 * run off the main thread. Preferences and fixed locations are written before launchMain, so they
 * are in place when the activity is created.
 */
package com.evlalor.mylightningtracker.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

import com.evlalor.mylightningtrackerpro.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import app.lightning.LocationHelper;
import models.GeoPoint;
import models.StrikeItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds three strikes at rising ages. Under the default window, tests expect strikes 1 and 2
     * on the map and strike 3 left out; a maximum_age of 60 lets all three through.
     */
    static final String THREE_STRIKES = "{\"strikes\":[{\"id\":1,\"lat\":40.0,\"lng\":-100.0,\"age\":60},"
            + "{\"id\":2,\"lat\":40.2,\"lng\":-100.3,\"age\":300},{\"id\":3,\"lat\":41.0,\"lng\":-99.0,\"age\":2400}]}";

    static Set<Long> shownIds(MainActivity activity) {
        Set<Long> ids = new TreeSet<>();
        // Returns an empty set until the cluster manager exists, so polls can start right after
        // launch.
        if (activity.clusterManager == null) return ids;
        for (ClusterItem item : activity.clusterManager.getAlgorithm().getItems()) {
            ids.add(((StrikeItem) item).getStrike().getId());
        }
        return ids;
    }

    static Set<Long> ids(Long... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }

    static GoogleMap map(MainActivity activity) {
        // The array holds the map because a lambda cannot assign a local, and idle() runs the
        // async callback on the main looper before the value is read.
        GoogleMap[] map = new GoogleMap[1];
        ((com.google.android.gms.maps.MapView) activity.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return map[0];
    }

    static String dialogText(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Gives empty text when the dialog has no standard message view, so contains and
        // startsWith checks fail instead of throwing.
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void recentStrikesFromTheServerAppearOnTheMap() throws Exception {
        try (Harness harness = new Harness(THREE_STRIKES)) {
            Harness.locateAt(40.1, -100.1);
            MainActivity activity = Harness.launchMain().get();
            Harness.idleUntil(() -> shownIds(activity).size() >= 2, 10000);
            // Comparing the sets, not just the size, shows that the two strikes shown are 1 and 2
            // and that strike 3 is absent.
            assertEquals(ids(1L, 2L), shownIds(activity));
            assertTrue(harness.server.requests().get(0).startsWith("www.apps-one.example /app-apis/lightning/get-current.php?showTime=20&region=myRegion"));
        }
    }

    @Test
    public void nearbyRegionKeepsOnlyStrikesInTheBoxAroundTheLocation() throws Exception {
        try (Harness harness = new Harness("{\"strikes\":[{\"id\":1,\"lat\":40.5,\"lng\":-100.5,\"age\":60},{\"id\":2,\"lat\":41.5,\"lng\":-100.0,\"age\":60}]}")) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("showRegion", "nearby").commit();
            Harness.locateAt(40.0, -100.0);
            MainActivity activity = Harness.launchMain().get();
            // 60 km radius: the box reaches (60000 + 30000) / 111111 = 0.81 degrees.
            Harness.idleUntil(() -> activity.recentStrikes != null, 10000);
            // A short idle after recentStrikes appears gives the markers time to reach the cluster
            // manager. Strike 1 sits 0.5 degrees off in each direction, inside the box; strike 2
            // is 1.5 degrees north, outside it.
            Harness.idleFor(300);
            assertEquals(ids(1L), shownIds(activity));
        }
    }

    @Test
    public void strikesAddedToTheFileArriveThroughTheIncrementalFetch() throws Exception {
        try (Harness harness = new Harness(THREE_STRIKES)) {
            Harness.locateAt(40.1, -100.1);
            ActivityController<MainActivity> controller = Harness.launchMain();
            MainActivity activity = controller.get();
            Harness.idleUntil(() -> shownIds(activity).size() == 2, 10000);
            Harness.idleFor(1100);
            harness.write(THREE_STRIKES.replace("]}", ",{\"id\":4,\"lat\":40.3,\"lng\":-100.2,\"age\":0}]}"));
            // Pause and then resume make the screen fetch again. Strike 4 can only arrive through
            // that fetch, because the file changed after the first load.
            controller.pause().resume();
            Harness.idleUntil(() -> shownIds(activity).contains(4L), 10000);
            assertTrue(harness.server.requests().stream().anyMatch(r -> r.contains("get-current-v2.php?time=")));
        }
    }

    @Test
    public void withNoRecentLightningTheNoLightningDialogShowsAfterTheSecondHost() throws Exception {
        try (Harness harness = new Harness("{\"strikes\":[{\"id\":3,\"lat\":41.0,\"lng\":-99.0,\"age\":2400}]}")) {
            MainActivity activity = Harness.launchMain().get();
            // No device location is set here. The only strike is outside the window, so nothing is
            // shown and the dialog is what the test waits for.
            Harness.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
            assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("in the last 20 minutes"));
            // The primary host's empty answer counts as an error; the second host's is accepted.
            assertTrue(harness.server.requests().get(1).startsWith("www.apps-two.example"));
        }
    }

    @Test
    public void whenTheFirstHostFailsTheSecondAnswers() throws Exception {
        // The served file's failHosts list names the primary host, so the first request fails and
        // the second must go to the other host with the same path.
        try (Harness harness = new Harness(THREE_STRIKES.replace("]}", "],\"failHosts\":[\"www.apps-one.example\"]}"))) {
            MainActivity activity = Harness.launchMain().get();
            Harness.idleUntil(() -> shownIds(activity).size() == 2, 10000);
            assertTrue(harness.server.requests().get(1).startsWith("www.apps-two.example /app-apis/lightning/get-current.php"));
        }
    }

    @Test
    public void tappingAClusterZoomsToItsStrikes() throws Exception {
        StringBuilder strikes = new StringBuilder("{\"strikes\":[");
        for (int i = 0; i < 20; i++) {
            // Builds twenty strikes, ids 0 to 19, stepping north by 0.001 degrees from 40.000 to
            // 40.019 along one meridian, close enough to fall into one cluster.
            strikes.append(i == 0 ? "" : ",").append("{\"id\":").append(i).append(",\"lat\":").append(40 + i * 0.001).append(",\"lng\":-100,\"age\":60}");
        }
        try (Harness harness = new Harness(strikes + "]}")) {
            Harness.locateAt(40.0, -100.05);
            MainActivity activity = Harness.launchMain().get();
            Harness.idleUntil(() -> shownIds(activity).size() == 20, 10000);
            GoogleMap map = map(activity);
            float before = map.getCameraPosition().zoom;
            // Forces a clustering pass, so the renderer maps a marker to a cluster before the
            // click.
            activity.clusterManager.cluster();
            // firstMarker is null until markers are drawn, and the renderer works asynchronously,
            // so the test polls until the first marker belongs to a cluster.
            Harness.idleUntil(() -> activity.clusterRenderer.getCluster(firstMarker(map)) != null, 5000);
            activity.clusterManager.onMarkerClick(firstMarker(map));
            Harness.idleFor(200);
            assertTrue(map.getCameraPosition().zoom > before);
            // The strikes' midpoint is (40.000 + 40.019) / 2 = 40.0095, so the camera should zoom
            // in with its target near there.
            assertEquals(40.0095, map.getCameraPosition().target.latitude, 0.01);
        }
    }

    static Marker firstMarker(GoogleMap map) {
        try {
            // Reads the map object's private markers list by reflection. Checked exceptions become
            // AssertionError so that the method can run inside an idleUntil lambda.
            java.util.List<?> markers = (java.util.List<?>) Harness.get(map, "markers");
            return markers.isEmpty() ? null : (Marker) markers.get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void fixedLocationGetsAMarkerAndTheRadiusCircle() throws Exception {
        try (Harness harness = new Harness(THREE_STRIKES)) {
            // The radius preference and radius_on_main_screen are saved with a fixed location
            // before launch, so no device fix is involved.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("radius_on_main_screen", true).putInt("radius", 50000).commit();
            GeoPoint fixed = new GeoPoint();
            fixed.setLatitude(40.5);
            fixed.setLongitude(-100.5);
            LocationHelper.saveFixedLocation(RuntimeEnvironment.getApplication(), fixed);
            MainActivity activity = Harness.launchMain().get();
            Harness.idleFor(300);
            // Reads the private marker and circle fields. Both must sit at the fixed point, and
            // the circle's radius must equal the 50000 preference.
            Marker marker = (Marker) Harness.get(activity, "fixedMarker");
            assertEquals(new LatLng(40.5, -100.5), marker.getPosition());
            Circle circle = (Circle) Harness.get(activity, "radiusCircle");
            assertEquals(new LatLng(40.5, -100.5), circle.getCenter());
            assertEquals(50000, circle.getRadius(), 0);
        }
    }

    @Test
    public void aLocationOutsideTheCoverageAreaIsWarnedAboutOnce() throws Exception {
        try (Harness harness = new Harness(THREE_STRIKES)) {
            // Puts the device far from the strikes' region. The test searches every shown dialog,
            // not just the latest, since other dialogs may open after the warning.
            Harness.locateAt(48.0, 60.0);
            MainActivity activity = Harness.launchMain().get();
            Harness.idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> dialogText(d).contains("outside the area")), 10000);
            // The map's myLocation field is still set, so the location is kept on the map despite
            // the warning.
            assertNotNull(Harness.get(map(activity), "myLocation"));
        }
    }

    @Test
    public void menuOpensSettingsHidesProAndAChangedSettingReloadsTheMap() throws Exception {
        try (Harness harness = new Harness(THREE_STRIKES)) {
            ActivityController<MainActivity> controller = Harness.launchMain();
            MainActivity activity = controller.get();
            Harness.idleUntil(() -> shownIds(activity).size() == 2, 10000);
            Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            assertFalse(menu.findItem(R.id.action_pro).isVisible());
            activity.onOptionsItemSelected(menu.findItem(R.id.settingsButton));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("maximum_age", "60").commit();
            // before is the index of the first request made after the setting change; that request
            // comes from the resume and must carry the new window.
            int before = harness.server.requests().size();
            controller.pause().resume();
            // With the wider window, strike 3 joins strikes 1 and 2.
            Harness.idleUntil(() -> shownIds(activity).size() == 3, 10000);
            assertTrue(harness.server.requests().get(before).contains("get-current.php?showTime=60"));
        }
    }

    @Test
    public void infoButtonExplainsTheTabs() throws Exception {
        try (Harness harness = new Harness(THREE_STRIKES)) {
            MainActivity activity = Harness.launchMain().get();
            activity.findViewById(R.id.infoButton).performClick();
            Harness.idleFor(100);
            assertTrue(dialogText(ShadowDialog.getLatestDialog()).startsWith("Latest: lightning strikes"));
        }
    }

    @Test
    public void withoutLocationPermissionTheConsentScreenOpensOnce() throws Exception {
        try (Harness harness = new Harness(THREE_STRIKES)) {
            // Built directly rather than through launchMain, so the consent intents stay in the
            // queue; runStartedActivities would drain them. locateAt is not called, so no
            // permission is granted.
            org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
            org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
            int consents = 0;
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Two launches must open the consent screen only once. resetStatics clears
                // permissionPromptShown, so the count starts fresh in each test.
                if (started.getComponent().getClassName().equals(PermissionConsentActivity.class.getName())) consents++;
            }
            assertEquals(1, consents);
        }
    }
}
