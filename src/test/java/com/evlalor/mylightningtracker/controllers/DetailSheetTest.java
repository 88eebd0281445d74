/*
 * Robolectric tests for the strike detail sheet opened from the main screen. Each test serves a
 * fixed strikes JSON through Harness, places the device at 40.0, -100.0, launches the main screen
 * and waits until the expected number of strikes are shown. The sheet is then opened by a marker
 * tap, by showing it with a strike in its arguments, or by tapping the my-location dot, and the
 * tests check its title, time, distance, image request and share intent.
 */
package com.evlalor.mylightningtracker.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.evlalor.mylightningtrackerpro.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

import lightning.detail.LightningDetailSheet;
import models.StrikeItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class DetailSheetTest {
    /**
     * Strike 7 is about 7 km from the device position and strike 8 about 209 km.
     */
    static final String STRIKES = "{\"strikes\":[{\"id\":7,\"lat\":40.05,\"lng\":-100.05,\"age\":60},{\"id\":8,\"lat\":41.5,\"lng\":-101.5,\"age\":120}]}";

    static LightningDetailSheet sheet(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LightningDetailSheet) return (LightningDetailSheet) fragment;
        }
        // Null until the sheet has been added, which the idleUntil conditions wait on.
        return null;
    }

    static String text(LightningDetailSheet sheet, int id) {
        return ((TextView) sheet.getDialog().findViewById(id)).getText().toString();
    }

    static Marker markerAt(GoogleMap map, double latitude) {
        try {
            for (Object marker : (java.util.List<?>) Harness.get(map, "markers")) {
                // Exact == on latitude; callers pass the same literal used in STRIKES.
                if (((Marker) marker).getPosition().latitude == latitude) return (Marker) marker;
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static MainActivity mainWithStrikes() throws Exception {
        Harness.locateAt(40.0, -100.0);
        MainActivity activity = Harness.launchMain().get();
        // Waits up to 10000 for both strikes from STRIKES to be shown.
        Harness.idleUntil(() -> MainActivityTest.shownIds(activity).size() == 2, 10000);
        return activity;
    }

    @Test
    public void tappingAStrikeShowsItsPlaceTimeDistanceAndImageAndSharesIt() throws Exception {
        try (Harness harness = new Harness(STRIKES)) {
            // A place registered at strike 7's coordinates, so the reverse lookup can name it
            // "Springfield, IL, US".
            DeviceGeocoder.knows("Springfield", "IL", "United States", "US", 40.05, -100.05);
            MainActivity activity = mainWithStrikes();
            GoogleMap map = MainActivityTest.map(activity);
            Harness.idleUntil(() -> markerAt(map, 40.05) != null, 5000);
            // The click goes through the cluster manager, whose marker handling opens the sheet.
            activity.clusterManager.onMarkerClick(markerAt(map, 40.05));
            Harness.idleUntil(() -> sheet(activity) != null && sheet(activity).getDialog() != null, 5000);
            LightningDetailSheet sheet = sheet(activity);
            // The title is only set once the reverse lookup answers, hence the wait.
            Harness.idleUntil(() -> "Springfield, IL, US".contentEquals(((Toolbar) sheet.getDialog().findViewById(R.id.toolbar)).getTitle()), 5000);
            // Requires an h:mm time and, at the end, a year starting with 20.
            assertTrue(text(sheet, R.id.lightningTitleView).matches(".*\\d:\\d\\d.*20\\d\\d"));
            // 40.0,-100.0 to 40.05,-100.05 is 7.1 km, 4.4 miles in a US locale.
            assertEquals("40.05, -100.05 (4.4 mi away)", text(sheet, R.id.lightningSubtitleView));
            Harness.idleUntil(() -> ((ImageView) sheet.getDialog().findViewById(R.id.lightningImageView)).getDrawable() != null, 10000);
            // Recorded requests are host plus path and query; the id in the query is 7, the tapped
            // strike.
            assertTrue(harness.server.requests().stream().anyMatch(r -> r.equals("www.lightningapp.example /app-apis/lightning/get-lightning-image.php?id=7&os=android")));

            sheet.getDialog().findViewById(R.id.lightningShareButton).performClick();
            // Sharing writes the image to images/image.png under the cache directory before
            // starting the chooser, so the file must be non-empty.
            assertTrue(new File(activity.getCacheDir(), "images/image.png").length() > 0);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            // The chooser carries the actual share intent in EXTRA_INTENT.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Lightning strike near Springfield, IL, US at "));
            assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void kilometresWhenSetAndUnknownPlaceWithoutGeocoderResult() throws Exception {
        try (Harness harness = new Harness(STRIKES)) {
            // Written before launch, so the sheet shows kilometres.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("distance_measurement", "km").commit();
            MainActivity activity = mainWithStrikes();
            StrikeItem far = null;
            // Searches every clustered item, not just shown markers, for strike 8.
            for (ClusterItem each : activity.clusterManager.getAlgorithm().getItems()) {
                if (((StrikeItem) each).getStrike().getId() == 8) far = (StrikeItem) each;
            }
            android.os.Bundle bundle = new android.os.Bundle();
            // The key must match the one the sheet reads its strike from.
            bundle.putSerializable("com.evlalor.mylightningtracker.controllers.lightning", far.getStrike());
            LightningDetailSheet sheet = new LightningDetailSheet();
            sheet.setArguments(bundle);
            sheet.show(activity.getSupportFragmentManager(), null);
            // No place is registered, so the reverse lookup finds nothing and the title falls back
            // to "Location unknown".
            Harness.idleUntil(() -> "Location unknown".contentEquals(((Toolbar) sheet.getDialog().findViewById(R.id.toolbar)).getTitle()), 5000);
            // 40.0,-100.0 to 41.5,-101.5 is 209 km: whole kilometres from 20 on.
            assertEquals("41.50, -101.50 (209 km away)", text(sheet, R.id.lightningSubtitleView));
        }
    }

    @Test
    public void tappingMyLocationOpensTheNearestRecentStrikeOnlyWhenThereIsOne() throws Exception {
        try (Harness harness = new Harness(STRIKES)) {
            MainActivity activity = mainWithStrikes();
            GoogleMap map = MainActivityTest.map(activity);
            GoogleMap.OnMyLocationClickListener listener = (GoogleMap.OnMyLocationClickListener) Harness.get(map, "myLocationClickListener");
            Location here = new Location("");
            here.setLatitude(41.4);
            here.setLongitude(-101.4);
            // From 41.4, -101.4, strike 8 is about 14 km away and strike 7 about 187 km, so the
            // sheet must open on 8.
            listener.onMyLocationClick(here);
            // A fixed idle, not a condition, since the second case expects no sheet to appear at
            // all.
            Harness.idleFor(1200);
            assertEquals(8L, ((models.LightningStrike) sheet(activity).getArguments().getSerializable("com.evlalor.mylightningtracker.controllers.lightning")).getId());
        }
        try (Harness harness = new Harness("{\"strikes\":[{\"id\":9,\"lat\":40.05,\"lng\":-100.05,\"age\":60}]}")) {
            MainActivity activity = mainWithStrikes1();
            // The maximum age drops below the strike's age.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("maximum_age", "0").commit();
            GoogleMap map = MainActivityTest.map(activity);
            ((GoogleMap.OnMyLocationClickListener) Harness.get(map, "myLocationClickListener")).onMyLocationClick(new Location(""));
            Harness.idleFor(1200);
            assertNull(sheet(activity));
        }
    }

    /**
     * Same as mainWithStrikes but waits for the single strike of the one-strike feed.
     */
    static MainActivity mainWithStrikes1() throws Exception {
        Harness.locateAt(40.0, -100.0);
        MainActivity activity = Harness.launchMain().get();
        Harness.idleUntil(() -> MainActivityTest.shownIds(activity).size() == 1, 10000);
        return activity;
    }
}
