/*
 * Robolectric tests of MainActivity's map layers: the hotspot tile overlay, the animated radar
 * frames with their slider and play button, and the single radar overlay used when there are no
 * frames or the animation is hidden. FRAMES gives the server one strike at 40, -100 and four radar
 * times 10 minutes apart ending at NOW. loaded() waits for the strike, and for all four frames
 * when asked, before a test changes tabs with selectTab(). Private fields are read through
 * Harness.get, and tile requests are triggered by drawing the map view into a bitmap.
 */
package com.evlalor.mylightningtracker.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.evlalor.mylightningtrackerpro.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.lightning.AppState;
import models.RadarFrameOverlay;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    /**
     * Epoch seconds taken once when the class loads; the newest frame in FRAMES has exactly this
     * time, which is why it is labelled now.
     */
    static final long NOW = System.currentTimeMillis() / 1000;
    static final String FRAMES = "{\"strikes\":[{\"id\":1,\"lat\":40.0,\"lng\":-100.0,\"age\":60}],\"radarTimes\":["
            + "{\"time\":" + (NOW - 1800) + ",\"path\":\"/v2/radar/a\"},{\"time\":" + (NOW - 1200) + ",\"path\":\"/v2/radar/b\"},"
            + "{\"time\":" + (NOW - 600) + ",\"path\":\"/v2/radar/c\"},{\"time\":" + NOW + ",\"path\":\"/v2/radar/d\"}]}";

    static MainActivity loaded(boolean expectFrames) throws Exception {
        MainActivity activity = Harness.launchMain().get();
        // Waits up to 10 s until one strike id is shown and, only when expectFrames is true, until
        // AppState holds all four radar frames from FRAMES.
        Harness.idleUntil(() -> MainActivityTest.shownIds(activity).size() == 1 && (!expectFrames || AppState.getRadarFrames().size() == 4), 10000);
        return activity;
    }

    static void selectTab(MainActivity activity, int id) throws Exception {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        Harness.idleFor(200);
    }

    @SuppressWarnings("unchecked")
    static List<RadarFrameOverlay> frames(MainActivity activity) throws Exception {
        // The unchecked cast relies on MainActivity's private radarFrames list holding
        // RadarFrameOverlay elements.
        return (List<RadarFrameOverlay>) Harness.get(activity, "radarFrames");
    }

    static String label(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.animatedRadarTimeLabel)).getText().toString();
    }

    /** Draws the map, which asks its overlays' providers for tiles, until the server had such a request. */
    static void drawUntilRequested(MainActivity activity, Harness harness, String path) throws Exception {
        activity.findViewById(R.id.map).draw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)));
        Harness.idleUntil(() -> harness.server.requests().stream().anyMatch(request -> request.contains(path)), 5000);
    }

    static int tileOverlays(MainActivity activity) throws Exception {
        // Counts the tile overlays held in the map object's private tileOverlays list; 0 means
        // each overlay the tabs added has been removed.
        return ((List<?>) Harness.get(MainActivityTest.map(activity), "tileOverlays")).size();
    }

    @Test
    public void hotspotsTabAddsTheHotspotOverlayAndSwitchingTabsRemovesIt() throws Exception {
        try (Harness harness = new Harness(FRAMES)) {
            MainActivity activity = loaded(false);
            selectTab(activity, R.id.navigation_hotspots);
            // The hotspots tab adds the overlay and sets the camera zoom to 3.
            assertNotNull(Harness.get(activity, "hotspotOverlay"));
            assertEquals(3f, MainActivityTest.map(activity).getCameraPosition().zoom, 0);
            UrlTileProvider tiles = (UrlTileProvider) Harness.get(activity, "hotspotTileProvider");
            // The provider turns tile (1, 1) at zoom 2 into a URL under /2/1/2.png and has no tile
            // at zoom 10 (null); drawing the map must then request a zoom 3 tile, the camera's
            // zoom.
            assertEquals("https://www.tiles.example/map-tiles/lightning/2/1/2.png", tiles.getTileUrl(1, 1, 2).toString());
            assertNull(tiles.getTileUrl(0, 0, 10));
            drawUntilRequested(activity, harness, "www.tiles.example /map-tiles/lightning/3/");
            selectTab(activity, R.id.navigation_main);
            // Going back to the main tab removes the hotspot overlay, leaving no tile overlays on
            // the map.
            assertEquals(0, tileOverlays(activity));
        }
    }

    @Test
    public void radarTabShowsTheNewestFramePlaysThemOnceAndFollowsTheSlider() throws Exception {
        try (Harness harness = new Harness(FRAMES)) {
            MainActivity activity = loaded(true);
            Harness.idleUntil(AppState::isRadarEnabled, 5000);
            selectTab(activity, R.id.navigation_radar);
            // The radar tab builds one overlay per frame; the newest, index 3, is shown at
            // transparency 0.2 while the oldest stays fully transparent at 1, and drawing must
            // fetch the newest frame's path with a 512 tile size.
            assertEquals(4, frames(activity).size());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.animatedRadarView).getVisibility());
            assertEquals("now", label(activity));
            assertEquals(0.2f, frames(activity).get(3).getOverlay().getTransparency(), 0);
            assertEquals(1f, frames(activity).get(0).getOverlay().getTransparency(), 0);
            drawUntilRequested(activity, harness, "/v2/radar/d/512/");

            // Progress 40 of 100 selects the second of the four frames (index 1):
            // selectedFrameTime becomes its time, it gets the 0.2 transparency, and the label no
            // longer reads now.
            activity.radarSlider.setProgress(40);
            assertEquals(AppState.getRadarFrames().get(1).getTime().longValue(), activity.selectedFrameTime);
            assertEquals(0.2f, frames(activity).get(1).getOverlay().getTransparency(), 0);
            assertNotEquals("now", label(activity));

            // Play runs through the frames once and stops by itself, ending on the newest frame
            // with the slider at 100 and the label back to now.
            activity.radarPlayButton.performClick();
            assertTrue(activity.radarPlaying);
            Harness.idleUntil(() -> !activity.radarPlaying, 10000);
            assertEquals(100, activity.radarSlider.getProgress());
            assertEquals("now", label(activity));
        }
    }

    @Test
    public void continuousAnimationPlaysUntilStopped() throws Exception {
        try (Harness harness = new Harness(FRAMES)) {
            // continuous_animation is written to default shared preferences before launch, so it
            // is set when the activity starts.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("continuous_animation", true).commit();
            MainActivity activity = loaded(true);
            Harness.idleUntil(AppState::isRadarEnabled, 5000);
            selectTab(activity, R.id.navigation_radar);
            activity.radarPlayButton.performClick();
            // After 6 s of idle time playback is still running; only a second click on the same
            // button stops it, within 3 s.
            Harness.idleFor(6000);
            assertTrue(activity.radarPlaying);
            activity.radarPlayButton.performClick();
            Harness.idleUntil(() -> !activity.radarPlaying, 3000);
        }
    }

    @Test
    public void withoutFramesOrWithAnimationHiddenOneRadarOverlayIsShown() throws Exception {
        try (Harness harness = new Harness(FRAMES)) {
            // hide_animated_radar makes the radar tab skip the frames: radarOverlay is set,
            // radarFrames stays empty and the map holds a single tile overlay.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("hide_animated_radar", true).commit();
            MainActivity activity = loaded(true);
            selectTab(activity, R.id.navigation_radar);
            assertNotNull(Harness.get(activity, "radarOverlay"));
            assertTrue(frames(activity).isEmpty());
            assertEquals(1, tileOverlays(activity));
        }
        // A second Harness, after the first has closed, with the strike but no radarTimes;
        // loaded(false) does not wait for frames, and the radar tab still falls back to
        // radarOverlay.
        try (Harness harness = new Harness("{\"strikes\":[{\"id\":1,\"lat\":40.0,\"lng\":-100.0,\"age\":60}]}")) {
            MainActivity activity = loaded(false);
            selectTab(activity, R.id.navigation_radar);
            assertNotNull(Harness.get(activity, "radarOverlay"));
            assertFalse(((List<?>) Harness.get(activity, "radarFrames")).size() > 0);
        }
    }
}
