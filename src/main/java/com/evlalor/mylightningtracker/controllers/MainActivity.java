/*
 * Shows a map of recent lightning strikes as clustered markers. Through the bottom navigation the
 * user switches between the strike view, a hotspot tile layer and a radar layer that can be played
 * as an animation. Strike data comes in through the ListenerRegistry callbacks onUpdate, onReset
 * and onClear: onUpdate refreshes the radar layers and passes the strikes to a filter on a new
 * thread, and addRecentStrikes turns strikes into cluster items on the UI thread. onResume starts
 * a timer that calls reloadStrikes every 10 seconds, and onPause cancels it. Playback state is
 * shared with a separate playback thread through radarPaused under lock, and map clears are
 * serialised through claimRefresh and the refreshing flag.
 */
package com.evlalor.mylightningtracker.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalViewBasedAlgorithm;
import com.evlalor.mylightningtrackerpro.R;

import io.nlopez.smartlocation.SmartLocation;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.lightning.AdsManager;
import app.lightning.AppRater;
import app.lightning.AppState;
import app.lightning.BillingManager;
import app.lightning.EmptyHooks;
import app.lightning.ListenerRegistry;
import app.lightning.LightningFetcher;
import app.lightning.LocationHelper;
import helpers.PermissionHelper;
import helpers.PlayServices;
import app.lightning.PrefsBackup;
import app.lightning.PushIdStore;
import app.lightning.ServerClock;
import app.lightning.SettingsPrefs;

import models.FrameTileProvider;
import models.GeoPoint;
import models.LightningStrike;
import models.RadarFrame;
import models.RadarFrameOverlay;
import models.StrikeItem;
import models.StrikeRenderer;

import lightning.detail.LightningDetailSheet;

/**
 * Registered with ListenerRegistry at the end of onCreate. The callbacks do their view and map
 * work through runOnUiThread or getMapAsync rather than touching views directly.
 */
public class MainActivity extends AppCompatActivity implements ListenerRegistry.Listener {
    // Web Mercator extent in meters
    private static final double[] mercatorExtent = {-20037508.34789244, 20037508.34789244};

    /**
     * Static, so the permission consent screen opens at most once per process, even when the
     * activity is recreated.
     */
    private static boolean permissionPromptShown;

    /**
     * Per instance. It is set the first time ads are ready in onResume, so the delayed ad start
     * runs once and later resumes take the immediate path at the end of onResume.
     */
    private boolean adsStarted;

    private RelativeLayout adContainer;

    private ImageButton infoButton;

    /**
     * Shown while a strike reload is pending. While it is visible, toggleRadarPlayback ignores
     * taps on the play button.
     */
    ProgressBar loadingBar;

    /**
     * Visible during the start delay in toggleRadarPlayback. While either this bar or
     * tapLoadingBar is visible, onUpdate postpones its radar refresh, and toggleRadarPlayback also
     * checks tapLoadingBar.
     */
    private ProgressBar radarLoadingBar;
    private ProgressBar tapLoadingBar;

    private MapView mapView;

    /**
     * Feeds the single radar layer from buildRadarTileUrl. It is used whenever animated frames are
     * unavailable, radar is disabled or the hide-animated setting is on.
     */
    private UrlTileProvider radarTileProvider;

    /**
     * Feeds the overlay added in hotspots mode. It returns no tile above zoom 9.
     */
    private UrlTileProvider hotspotTileProvider;

    /**
     * Monitor for radarPaused. Every write to radarPaused in this class happens inside
     * synchronized (lock).
     */
    final Object lock = new Object();

    /**
     * radarPlaying follows the play button image and decides whether a tap pauses or starts
     * playback. radarPaused is set true by every action that halts playback: a pause tap, a slider
     * touch, a mode change, opening settings, onPause and a radar refresh in onUpdate.
     */
    boolean radarPlaying;
    boolean radarPaused;

    private RelativeLayout radarLayout;
    /**
     * Runs from 0 to 100 (setMax in onCreate), with one stop per radar frame.
     */
    SeekBar radarSlider;
    private TextView radarTimeLabel;
    Button radarPlayButton;
    /**
     * Timestamp of the displayed frame in seconds. It is reset to 0 on every navigation change,
     * before a mode sets it again.
     */
    long selectedFrameTime = 0;

    /**
     * Holds one tile overlay per radar frame, matched to AppState frames by timestamp in
     * milliseconds. Overlays stay attached to the map; showSelectedFrame makes one visible purely
     * through transparency.
     */
    private ArrayList<RadarFrameOverlay> radarFrames = new ArrayList<>();

    private BottomNavigationView bottomNavigation;
    /**
     * Holds "main", "hotspots" or "radar", set by the bottom navigation listener. onUpdate
     * rebuilds radar layers only while it is "radar".
     */
    private String currentMode = "main";

    /**
     * The circle marks the notification radius around the device or fixed location and is null
     * when not drawn. The marker shows the fixed location and is null when none is set.
     */
    private Circle radiusCircle;
    private Marker fixedMarker;
    private TileOverlay radarOverlay;

    private TileOverlay hotspotOverlay;

    /**
     * Created once the map is ready in onCreate and null before that, so addRecentStrikes and both
     * reset paths check it before use.
     */
    ClusterManager<StrikeItem> clusterManager;
    StrikeRenderer clusterRenderer;

    /**
     * Read by focusOnNearestStrike to fit the camera. A null or empty set skips the fit. It is set
     * to null whenever a reset clears the map.
     */
    HashSet<LightningStrike> recentStrikes;

    /**
     * Mirrors the items handed to clusterManager so that a tap on the my-location dot can find the
     * nearest strike. It is null after a reset, and addRecentStrikes then adds only to the cluster
     * manager.
     */
    HashSet<StrikeItem> strikeItems;

    /**
     * Created in onResume to call reloadStrikes every 10 seconds on the timer's own thread. It is
     * cancelled in onPause and before onResume creates a replacement, so at most one is active.
     */
    private Timer refreshTimer;

    // Claimed under refreshLock, so only one refresh runs at a time.
    volatile boolean refreshing;
    private final Object refreshLock = new Object();
    /**
     * Hold the radar time and hide-animated setting seen by the last radar refresh in onUpdate; a
     * difference in either triggers another refresh. onOptionsItemSelected also stores the hide
     * setting here when settings are opened.
     */
    private long lastRadarTime;
    private boolean lastFlagSetting;

    /**
     * Once true, focusOnNearestStrike no longer moves the camera, so the automatic fit happens at
     * most once per instance. A tap on the my-location dot also sets it.
     */
    private boolean cameraFitted = false;

    /**
     * Makes the coverage dialog in onReset appear at most once per activity instance.
     */
    private boolean coverageWarningShown;

    /**
     * Read by the delayed step in toggleRadarPlayback: while false, that step loads the radar
     * frames.
     */
    private boolean adPending;

    /**
     * Camera at the last playback start. If the camera has not moved since then, the next start
     * skips the 3 second tile-loading delay.
     */
    private CameraPosition lastCameraPosition;

    /**
     * Starts as "none". The geocoder thread in focusOnNearestStrike sets it to "us" or "ca" from
     * the address country code, and any other country leaves it unchanged. buildRadarTileUrl
     * chooses its fallback radar source from it.
     */
    private String countryCode = "none";

    /**
     * Set when settings are opened. While it is true, onResume compares the current settings
     * against lastMinutes, lastProvider, lastRadius and lastFixedLocation, and then clears it.
     */
    private boolean settingsChanged;

    private int lastMinutes;
    private String lastProvider;
    private int lastRadius;
    private GeoPoint lastFixedLocation;

    /**
     * Keeps only strikes younger than the maximum-age setting and wraps each one as a StrikeItem
     * at its latitude and longitude. The kept items are then added to the cluster manager on the
     * UI thread in one batch.
     */
    final void addRecentStrikes(HashSet<LightningStrike> lightningStrikes, boolean update) {
        // Items are collected locally first, so the cluster manager gets one addItems call per
        // batch rather than one call per strike.
        final HashSet<StrikeItem> items = new HashSet<>();
        int age = SettingsPrefs.getMaximumAge(MainActivity.this);

        try {
            for (LightningStrike strike : lightningStrikes) {
                try {
                    // The age setting is in minutes and the elapsed time is whole seconds measured
                    // against the server clock. With an age of 15 the limit is 900 s: a strike 899
                    // s old is kept, and one 900 s or older is dropped. A strike timestamp ahead
                    // of the server clock gives a negative age and is kept.
                    if ((long) Math.floor((ServerClock.getServerTimeMillis() - strike.getTime().getTime()) / 1000) < (age * 60)) {
                        StrikeItem item = new StrikeItem(strike.getLocation().getLatitude(), strike.getLocation().getLongitude(), strike);
                        items.add(item);
                        if (strikeItems != null) {
                            strikeItems.add(item);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // An empty batch posts nothing. The add is posted with runOnUiThread, so this method
            // may be called from any thread.
            if (items.size() > 0 && clusterManager != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clusterManager.addItems(items);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewinds playback to the first frame, with the slider at 0 and that frame visible, then
     * starts AnimationPlaybackRunnable on a new thread with the frame list and the
     * continuous-animation setting.
     */
    private void loadRadarFrames() {
        try {
            // Playback needs both radar frames and a positive radar time. Otherwise the button
            // falls back to its start image and nothing plays.
            if (AppState.getRadarFrames().size() > 0 && AppState.getRadarTime() > 0) {
                ArrayList<RadarFrame> frames = AppState.getRadarFrames();
                // Playback starts from the first radar frame with the slider at 0.
                selectedFrameTime = frames.get(0).getTimestamp().getTime() / 1000;
                radarSlider.setProgress(0);
                showSelectedFrame();
                // Read on every start, so a changed continuous-animation setting applies from the
                // next play.
                boolean isAnimated = SettingsPrefs.isContinuousAnimation(this);

                // Each call starts a new playback thread; the runnable receives this activity
                // twice along with the frames.
                Thread t = new Thread(new AnimationPlaybackRunnable(this, frames, isAnimated, this));
                t.start();
            } else {
                // Without frames or a radar time, the reset of radarPlaying and the start image is
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            radarPlaying = false;
                            radarPlayButton.setBackgroundResource(R.drawable.radar_start);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the play button. A tap while playing only requests a pause; otherwise the tap starts
     * playback after a delay that depends on whether the camera moved.
     */
    private void toggleRadarPlayback() {
        try {
            // Taps are ignored while the strike loading bar or the tap loading bar is visible. A
            // failure in reading them is logged and the toggle continues.
            if (tapLoadingBar.getVisibility() == View.VISIBLE || loadingBar.getVisibility() == View.VISIBLE) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Pausing only sets radarPaused. radarPlaying stays true and the button keeps its stop
        // image in this branch.
        if (radarPlaying) {
            try {
                synchronized (lock) {
                    radarPaused = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                synchronized (lock) {
                    radarPaused = false;
                }
                // The stop image and radarPlaying are set before the map callback, so a second tap
                // while the start is still waiting takes the pause branch.
                radarPlayButton.setBackgroundResource(R.drawable.radar_stop);
                radarPlaying = true;
                final MainActivity self = this;

                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        try {
                            radarPlaying = true;
                            boolean hasChanged = true;
                            try {
                                if (lastCameraPosition != null) {
                                    CameraPosition current = googleMap.getCameraPosition();
                                    // Bearing, zoom, tilt and target are compared with exact
                                    // floating-point equality, so any difference counts as a move.
                                    // With no earlier position, as on the first play, the camera
                                    // counts as moved.
                                    if (lastCameraPosition.bearing == current.bearing && lastCameraPosition.zoom == current.zoom && lastCameraPosition.tilt == current.tilt && lastCameraPosition.target.latitude == current.target.latitude && lastCameraPosition.target.longitude == current.target.longitude) {
                                        hasChanged = false;
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            lastCameraPosition = googleMap.getCameraPosition();
                            // Give the tiles time to load when the camera has moved
                            final long delay = hasChanged ? 3 : 0;

                            // During the 3 second wait the radar loading bar stays visible, which
                            // also makes onUpdate postpone any radar change until the delayed step
                            // hides it.
                            if (delay > 0) {
                                try {
                                    radarLoadingBar.setVisibility(View.VISIBLE);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            Handler handler = new Handler(Looper.getMainLooper());
                            // The delay is given in seconds and converted here: 3 becomes 3000 ms,
                            // and 0 runs on the next pass of the main looper.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // While adPending is false, the spinner is hidden and
                                    // loadRadarFrames starts playback. Otherwise playback does not
                                    // start and the activity is passed to
                                    // AdsManager.onActivityDestroy.
                                    if (!adPending) {
                                        try {
                                            radarLoadingBar.setVisibility(View.GONE);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        loadRadarFrames();
                                    } else {
                                        adPending = true;
                                        AdsManager ads = AdsManager.getInstance(self);
                                        ads.onActivityDestroy(self);
                                    }
                                }
                            }, delay * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the selected frame at transparency 0.2, which is 80 percent opaque, and every other
     * frame at 1.0, which is fully transparent. All overlays stay on the map with their tiles
     * cached, so changing frames needs no reload. If no frame matches selectedFrameTime, every
     * frame is hidden and the label is left unchanged.
     */
    final void showSelectedFrame() {
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        for (RadarFrameOverlay u : radarFrames) {
            // selectedFrameTime is in seconds and frame timestamps are in milliseconds, hence the
            // division by 1000. AppState.getRadarTime() is compared the same way, so it is also
            // treated as seconds.
            if (u.getFrame().getTimestamp().getTime() / 1000 == selectedFrameTime) {
                u.getOverlay().setTransparency(0.2f);

                // When the selected frame is the current radar time the label reads "now"; any
                // older frame shows its time in the locale's short format.
                if (selectedFrameTime == AppState.getRadarTime()) {
                    radarTimeLabel.setText(R.string.now);
                } else {
                    radarTimeLabel.setText(timeFormat.format(u.getFrame().getTimestamp()));
                }

            } else {
                u.getOverlay().setTransparency(1.0f);
            }
        }
    }

    /**
     * Builds a 512 px tile URL from the frame's own path, followed by zoom, x and y and a fixed
     * trailing segment. A malformed URL is rethrown as an AssertionError, because getTileUrl
     * cannot throw a checked exception.
     */
    private URL buildFrameTileUrl(int x, int y, int zoom, final RadarFrame frame) {
        String path = "https://tilecache.rainviewer.com" + frame.getPath()+"/512/" + zoom + "/" + x + "/" + y + "/6/1_1.png";
        try {
            return new URL(path);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new AssertionError(e);
        }
    }

    /**
     * Chooses one of three sources. With a positive radar time and radar enabled, it uses the tile
     * cache keyed by radar time. Otherwise it uses an XYZ tile source for countryCode "us", with
     * nowMillis appended as a query so every request has a distinct URL. Any other country code
     * gets a WMS GetMap request for the tile's Web Mercator box.
     */
    private URL buildRadarTileUrl(int x, int y, int zoom, long nowMillis) {
        String mapUrl = "";
        if (AppState.getRadarTime() > 0 && AppState.isRadarEnabled()) {
            // The radar time is embedded in the path, so each new radar time yields new tile URLs.
            mapUrl = "https://tilecache.rainviewer.com/v2/radar/" + AppState.getRadarTime() + "/512/" + zoom + "/" + x + "/" + y + "/6/1_1.png";
        } else if (countryCode.equals("us")) {
            float[] b = tileBounds(x, y, zoom);
            mapUrl = "http://mesonet.agron.iastate.edu/cache/tile.py/1.0.0/nexrad-n0q-900913/" + zoom + "/" + x + "/" + y + ".png?" + nowMillis;
        } else {
            float[] b = tileBounds(x, y, zoom);
            // tileBounds returns minX, maxX, minY, maxY, and BBOX needs minX, minY, maxX, maxY,
            // hence the index order 0, 2, 1, 3. For zoom 1, x 1, y 0 this gives about 0, 0,
            // 20037508, 20037508: the north-east quarter of the world.
            mapUrl = "https://geo.weather.gc.ca/geomet/?service=WMS&LAYERS=GDPS.ETA_RT&FORMAT=image%2Fpng&CRS=EPSG%3A900913&TRANSPARENT=TRUE&SERVICE=WMS&VERSION=1.3.0&REQUEST=GetMap&STYLES=&BBOX="+b[0]+","+b[2]+","+b[1]+","+b[3]+"&WIDTH=512&HEIGHT=512";
        }

        try {
            return new URL(mapUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the strike fetch, then clears the map on the UI thread if a reload is pending. onResume
     * calls it directly, and the refresh timer calls it every 10 seconds.
     */
    private void reloadStrikes() {
        try {
            LightningFetcher.fetchCurrent(MainActivity.this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The spinner and clearing run only while AppState reports a reload pending. The
                // fetch above is attempted every time, on the calling thread, which is the timer
                // thread when run from the refresh timer.
                if (AppState.isReloadPending()) {
                    if (loadingBar != null) {
                        loadingBar.setVisibility(View.VISIBLE);
                    }

                    // The clear runs on a worker thread, so the wait inside claimRefresh never
                    // blocks the UI thread. The clearing itself is posted back to the UI thread.
                    Thread worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            claimRefresh();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Dropping both sets and clearing the cluster manager removes
                                    // the old strikes before fresh data arrives. cluster() redraws
                                    // the now empty map.
                                    recentStrikes = null;
                                    strikeItems = null;
                                    if (clusterManager != null) {
                                        clusterManager.clearItems();
                                        clusterManager.cluster();
                                    }

                                    // The flag is released only after the clear has run, so the
                                    // next caller of claimRefresh waits until this clear is done.
                                    refreshing = false;
                                }
                            });
                        }
                    });
                    worker.start();
                }
            }
        });
    }

    /**
     * Waits, polling every 0 to 9 ms (the cast truncates), until no other refresh runs, then claims
     * the flag. Whoever claims it releases it when its refresh is done.
     */
    void claimRefresh() {
        double sleep = Math.random() * 10.0;
        synchronized (refreshLock) {
            // The loop waits while holding refreshLock, so only one claimant polls at a time and
            // any others block on the monitor. The release writes refreshing without the lock; the
            // field is volatile, so the write is seen by the polling thread.
            while (refreshing) {
                try {
                    Thread.sleep((long) sleep);
                } catch (Exception ex) {

                }
            }
            refreshing = true;
        }
    }

    /**
     * Fits the camera once around the user's location and the nearest strike within the age limit.
     * On every call that gets that far, it also resolves the country code in the background.
     */
    final void focusOnNearestStrike() {
        if (mapView == null) return;
        Location location = null;

        // A fixed location, when set, takes precedence over the device's last location.
        if (LocationHelper.getFixedLocation(MainActivity.this) != null) {
            location = new Location("");
            location.setLatitude(LocationHelper.getFixedLocation(MainActivity.this).getLatitude());
            location.setLongitude(LocationHelper.getFixedLocation(MainActivity.this).getLongitude());
        } else {
            location = LocationHelper.getLastLocation();
        }

        if (recentStrikes == null) return;
        // Returns early when there are no strikes, no location, or the camera was already fitted.
        // A later onReset call can then try again.
        if (recentStrikes.size() == 0 || location == null || cameraFitted) {
            return;
        }

        final MainActivity self = this;

        final Location target = location;
        // Geocoding runs on its own thread because Geocoder.getFromLocation blocks. It starts
        // before the zoom-setting check, so the country code is resolved even when the camera will
        // not move. A geocoder failure is logged and leaves countryCode as it was.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> foundAdresses = new Geocoder(self, Locale.getDefault()).

                            getFromLocation(target.getLatitude(), target.getLongitude(), 1);
                    if (foundAdresses.size() > 0) {
                        Address address = foundAdresses.get(0);

                        if (address.getCountryCode() != null) {
                            if (address.getCountryCode().equals("US")) {
                                countryCode = "us";
                            } else if (address.getCountryCode().equals("CA")) {
                                countryCode = "ca";
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        t.start();

        // With zoom-to-latest off, the fit is marked done without moving the camera, so later
        // calls return at the early check.
        if (!SettingsPrefs.isZoomToLatest(MainActivity.this)) {
            cameraFitted = true;
            return;
        }

        try {
            ArrayList<LightningStrike> sortedStrikes = new ArrayList<>(recentStrikes);
            cameraFitted = true;
            // Sorting by distance from the target puts the nearest strike first, so the loop below
            // takes the nearest strike that is still within the age limit.
            Collections.sort(sortedStrikes, new Comparator<LightningStrike>() {

                @Override
                public int compare(LightningStrike lhs, LightningStrike rhs) {
                    double distanceLhs = lhs.getLocation().distanceTo(target);
                    double distanceRhs = rhs.getLocation().distanceTo(target);
                    return Double.valueOf(distanceLhs).compareTo(Double.valueOf(distanceRhs));
                }
            });

            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
            int age = SettingsPrefs.getMaximumAge(MainActivity.this);

            // Only one strike is included, because of the break. If the nearest strike is too old
            // and the second nearest is recent, the bounds span the location and that second
            // strike. If no strike qualifies, the bounds hold only the location.
            for (LightningStrike strike : sortedStrikes) {
                if ((long) Math.floor((ServerClock.getServerTimeMillis() - strike.getTime().getTime()) / 1000) < (age * 60)) {
                    builder.include(new LatLng(strike.getLocation().getLatitude(), strike.getLocation().getLongitude()));
                    break;
                }
            }

            final LatLngBounds bounds = builder.build();

            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    try {
                        // Padding is 160 px. Building or applying a bounds update can throw, for
                        // example before the map view has a size; in that case the catch retries
                        // with 20 px. The camera animates only above API 21 and moves instantly
                        // otherwise.
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 160);
                        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {

                            googleMap.animateCamera(cu);
                        } else {
                            googleMap.moveCamera(cu);
                        }
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                        try {
                            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 20);
                            // In the fallback, the camera animates only when the maximum age is 15
                            // minutes or less as well as above API 21; otherwise it moves
                            // instantly.
                            if (SettingsPrefs.getMaximumAge(self) <= 15 && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {

                                googleMap.animateCamera(cu);
                            } else {
                                googleMap.moveCamera(cu);
                            }
                        } catch (Exception ex3) {
                            ex3.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Web Mercator bounds of a tile in meters: minX, maxX, minY, maxY
    protected float[] tileBounds(int x, int y, int zoom) {
        float tileSize = (float) (20037508.34789244 * 2 / Math.pow(2, zoom));
        double minx = mercatorExtent[0];
        double maxy = mercatorExtent[1];

        float swLat = (float) (x * tileSize + minx);
        float swLon = (float) (maxy - (y + 1) * tileSize);
        float neLat = (float) (minx + (x + 1) * tileSize);
        float neLon = (float) (maxy - y * tileSize);
        float[] bounds = new float[]{swLat, neLat, swLon, neLon};

        return bounds;
    }

    /**
     * Offsets the centre by radius × √2 toward headings 225 and 45, which gives the south-west and
     * north-east corners of a square with half-side about equal to the radius. For 60000 m the
     * diagonal is about 84853 m, so the square reaches roughly 60 km from the centre in each
     * direction.
     */
    public LatLngBounds boundsAround(LatLng center, double radiusMeters) {
        double diag = radiusMeters * Math.sqrt(2);
        LatLng sw = SphericalUtil.computeOffset(center, diag, 225);
        LatLng ne = SphericalUtil.computeOffset(center, diag, 45);
        return new LatLngBounds(sw, ne);
    }

    /**
     * Below Android 10 (API 29), shows the notification dialog through AppRater on the UI thread.
     * On Android 10 and later it does nothing.
     */
    @Override
    public void onClear() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            final MainActivity self = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppRater.showNotificationDialog(self);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Shows the coverage warning if needed, then updates the radius circle and the my-location
     * layer once the map is ready, and finally tries the one-time camera fit.
     */
    @Override
    public void onReset() {
        if (mapView == null) return;
        final Location location;

        location = LocationHelper.getLastLocation();

        if (location != null) {
            // The warning fires for longitude above 32 unless longitude is at least 95 and
            // latitude is at most −10. It also fires for longitude below −20 together with
            // latitude below 15. For example, latitude −30 with longitude 150 gets no warning,
            // while latitude 40 with longitude 100 does.
            try {
                // Warn once when the current location lies outside the covered region
                if (!coverageWarningShown && (
                        (location.getLongitude() > 32.0 && !((location.getLongitude() >= 95.0 || location.getLongitude() <= -177.0) && (location.getLatitude() <= -10.0 && location.getLongitude() >= -52.0)))
                                || (location.getLongitude() < -20.0 && location.getLatitude() < 15.0))) {
                    coverageWarningShown = true;
                    final MainActivity self = this;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder((Activity) self);
                                builder.setTitle(R.string.coverage_area);
                                builder.setMessage(R.string.coverage_area_description).setCancelable(true).setPositiveButton(R.string.ok, null);
                                Dialog dialog = builder.create();
                                // The dialog is skipped while the activity is finishing, because
                                // showing a dialog on a closing window fails.
                                if (!isFinishing()) {
                                    dialog.show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        final MainActivity self = this;

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // The circle is centred on the device location when no fixed location is set, and
                // on the fixed location otherwise. An existing circle is moved and resized rather
                // than redrawn. With the setting off, any circle is removed.
                if (SettingsPrefs.isRadiusOnMainScreen(self)) {
                    try {
                        if (location != null && LocationHelper.getFixedLocation(self) == null) {
                            if (radiusCircle == null) {
                                radiusCircle = googleMap.addCircle(new CircleOptions()
                                        .center(new LatLng(location.getLatitude(), location.getLongitude()))
                                        .radius(SettingsPrefs.getRadius(self))
                                        .strokeColor(Color.parseColor("#ffff3b"))
                                        .fillColor(Color.parseColor("#40ffff3b")));
                            } else {
                                radiusCircle.setCenter(new LatLng(location.getLatitude(), location.getLongitude()));
                                radiusCircle.setRadius(SettingsPrefs.getRadius(self));
                            }
                        } else if (LocationHelper.getFixedLocation(self) != null) {
                            Location fixedLocation = new Location("");
                            fixedLocation.setLatitude(LocationHelper.getFixedLocation(self).getLatitude());
                            fixedLocation.setLongitude(LocationHelper.getFixedLocation(self).getLongitude());
                            if (radiusCircle == null) {
                                radiusCircle = googleMap.addCircle(new CircleOptions()
                                        .center(new LatLng(fixedLocation.getLatitude(), fixedLocation.getLongitude()))
                                        .radius(SettingsPrefs.getRadius(self))
                                        .strokeColor(Color.parseColor("#ffff3b"))
                                        .fillColor(Color.parseColor("#40ffff3b")));
                            } else {
                                radiusCircle.setCenter(new LatLng(fixedLocation.getLatitude(), fixedLocation.getLongitude()));
                                radiusCircle.setRadius(SettingsPrefs.getRadius(self));
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (radiusCircle != null) {
                    try {
                        radiusCircle.remove();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    radiusCircle = null;
                }

                try {
                    // Fails with SecurityException when location permission is missing. The
                    // failure is caught, so the listener and camera fit below still run.
                    googleMap.setMyLocationEnabled(true);
                } catch (SecurityException ex2) {
                    ex2.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Every fix from the my-location layer is passed to LocationHelper, where onReset,
                // onUpdate and focusOnNearestStrike read it.
                googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

                    @Override
                    public void onMyLocationChange(Location loc) {
                        try {
                            LocationHelper.updateLocation(loc);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                // Runs inside the map callback, so the camera fit only happens once the map
                // exists.
                focusOnNearestStrike();
            }
        });
    }

    /**
     * Refreshes the radar layers if the radar time or the hide-animated setting changed, picks the
     * best known location, and starts a filter thread on the new strikes.
     */
    @Override
    public void onUpdate(HashSet<LightningStrike> lightningStrikes) {
        final MainActivity self = this;

        try {
            // The labelled block runs only when the radar time or the hide setting differs from
            // the last refresh; break radarUpdate leaves it early. The stored values are updated
            // only after the spinner check, so a postponed refresh is retried on the next update.
            radarUpdate:
            if (AppState.getRadarTime() != lastRadarTime || SettingsPrefs.isHideAnimatedRadar(this) != lastFlagSetting) {
                // Leave the radar alone while a radar or strike load is in progress
                try {
                    if (radarLoadingBar.getVisibility() == View.VISIBLE || tapLoadingBar.getVisibility() == View.VISIBLE) {
                        break radarUpdate;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                lastRadarTime = AppState.getRadarTime();
                lastFlagSetting = SettingsPrefs.isHideAnimatedRadar(this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Outside radar mode nothing is rebuilt, although lastRadarTime has
                            // already been stored. Entering radar mode later builds the layers
                            // from the navigation listener instead.
                            if (currentMode.equals("radar")) {
                                mapView.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(GoogleMap googleMap) {
                                        // The single radar overlay is removed on every refresh,
                                        // and playback is paused before the layers change.
                                        if (radarOverlay != null) {
                                            radarOverlay.remove();
                                        }

                                        radarOverlay = null;

                                        try {
                                            synchronized (lock) {
                                                radarPaused = true;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        try {

                                            // Animated frames are used only with radar frames, a
                                            // positive radar time, radar enabled and the hide
                                            // setting off. Otherwise the single radar overlay is
                                            // shown.
                                            if (AppState.getRadarFrames().size() > 0 && AppState.getRadarTime() > 0 && AppState.isRadarEnabled() && !SettingsPrefs.isHideAnimatedRadar(self)) {
                                                // For example, if frames A, B and C are shown and
                                                // AppState now lists B, C and D, then A's overlay is
                                                // removed, B and C keep theirs, and D gets a new
                                                // fully transparent overlay.
                                                ArrayList<RadarFrameOverlay> toRemove = new ArrayList<>();
                                                for (RadarFrameOverlay u : radarFrames) {
                                                    boolean keep = false;
                                                    for (RadarFrame r : AppState.getRadarFrames()) {
                                                        if (u.getFrame().getTimestamp().getTime() == r.getTimestamp().getTime()) {
                                                            keep = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!keep) {
                                                        u.getOverlay().remove();
                                                        toRemove.add(u);
                                                    }
                                                }

                                                radarFrames.removeAll(toRemove);

                                                // New radar frames get a hidden overlay each.
                                                // Frames already present keep their overlay and tile
                                                // cache.
                                                for (RadarFrame toAdd : AppState.getRadarFrames()) {
                                                    boolean exists = false;
                                                    for (RadarFrameOverlay u : radarFrames) {
                                                        if (toAdd.getTimestamp().getTime() == u.getFrame().getTimestamp().getTime()) {
                                                            exists = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!exists) {
                                                        FrameTileProvider animatedRadarProv = new FrameTileProvider(512, 512, toAdd) {
                                                            @Override
                                                            public URL getTileUrl(int x, int y, int zoom) {
                                                                try {
                                                                    return self.buildFrameTileUrl(x, y, zoom, getFrame());
                                                                } catch (Exception exc) {
                                                                    throw new AssertionError(exc);
                                                                }
                                                            }
                                                        };
                                                        TileOverlay overlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(animatedRadarProv));
                                                        overlay.setTransparency(1.0f);
                                                        overlay.setVisible(true);
                                                        RadarFrameOverlay newFrame = new RadarFrameOverlay(overlay, toAdd);
                                                        radarFrames.add(newFrame);
                                                    }
                                                }
                                                selectedFrameTime = AppState.getRadarTime();

                                                // An array is used so the values can be read inside
                                                // the end-action runnable. Index 1 counts positions
                                                // in radarFrames order, which lists surviving
                                                // overlays before newly added ones. Index 0 keeps
                                                // the position of the last frame whose time equals
                                                // the radar time, and stays 0 if none does.
                                                int[] selectedPosition = {0, 0};

                                                for (RadarFrameOverlay u : radarFrames) {
                                                    if (u.getFrame().getTimestamp().getTime() / 1000 == AppState.getRadarTime()) {
                                                        selectedPosition[0] = selectedPosition[1];
                                                    }

                                                    selectedPosition[1]++;
                                                }
                                                // The controls fade out over 500 ms, the slider and
                                                // frame are updated while they are hidden, and the
                                                // controls then fade back in over 500 ms.
                                                radarLayout.animate().alpha(0.0f).setDuration(500).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // With 7 frames the step is 100/6, about 16.67, so
                                                            // position 6 gives 100 and position 3 gives 50. The
                                                            // result is clamped to the slider's 0 to 100 range.
                                                            double increment = 1.0/(AppState.getRadarFrames().size() - 1);
                                                            radarSlider.incrementProgressBy((int)(increment * 100.0F));
                                                            double prog = increment * 100 * selectedPosition[0];
                                                            if (prog > 100)
                                                            {
                                                                prog = 100;
                                                            }
                                                            if (prog < 0)
                                                            {
                                                                prog = 0;
                                                            }
                                                            radarSlider.setProgress((int)prog);
                                                            showSelectedFrame();
                                                            radarLayout.setVisibility(View.VISIBLE);
                                                            radarLayout.animate().alpha(1.0f).setDuration(500).setInterpolator(new AccelerateInterpolator()).start();

                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }).start();

                                            } else {
                                                // Without animation, every frame overlay is removed
                                                // and the single radar overlay is shown at
                                                // transparency 0.2. clearTileCache makes the map
                                                // request tiles again, so the new radar time takes
                                                // effect. The animation controls are hidden.
                                                for (RadarFrameOverlay u : radarFrames) {
                                                    u.getOverlay().remove();
                                                }

                                                radarFrames = new ArrayList<>();

                                                radarOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(radarTileProvider));
                                                radarOverlay.setTransparency(0.2f);
                                                radarOverlay.setVisible(true);
                                                radarOverlay.clearTileCache();
                                                radarLayout.setVisibility(View.INVISIBLE);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The location falls back in order from the fixed location to the last live fix, the last
        // known location and the cached location, and stays null if none exists.
        Location location = null;

        if (LocationHelper.getFixedLocation(MainActivity.this) != null) {
            location = new Location("");
            location.setLatitude(LocationHelper.getFixedLocation(MainActivity.this).getLatitude());
            location.setLongitude(LocationHelper.getFixedLocation(MainActivity.this).getLongitude());
        } else if (LocationHelper.getLastLocation() != null) {
            location = LocationHelper.getLastLocation();
        } else if (LocationHelper.getLastKnownLocation(MainActivity.this) != null) {
            location = LocationHelper.getLastKnownLocation(MainActivity.this);
        } else if (LocationHelper.getCachedLocation(MainActivity.this) != null) {
            location = LocationHelper.getCachedLocation(MainActivity.this);
        }

        String region = SettingsPrefs.getShowRegion(MainActivity.this);

        // Each update starts a new thread that receives the region setting, the location (which
        // may be null) and the strikes.
        Thread t = new Thread(new NearbyStrikeFilterRunnable(this, region, location, this, lightningStrikes));
        t.start();
    }

    /**
     * Inflates the layout, wires the info dialog, the radar controls, the tile providers and the
     * bottom navigation, then sets up the map, billing, listener registration and the permission
     * prompt.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The portrait_only resource decides whether the screen is locked to portrait. A
            // failure is logged and leaves the orientation unchanged.
            boolean isPortrait = this.getResources().getBoolean(R.bool.portrait_only);

            if (isPortrait) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        setContentView(R.layout.activity_main);

        final MainActivity self = this;
        infoButton = (ImageButton) findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The four strings are joined without separators, so any spacing between them
                    // has to be inside the string resources.
                    String message = "";
                    message = message + self.getString(R.string.latest);
                    message = message + self.getString(R.string.latest_description);
                    message = message + self.getString(R.string.hotspots);
                    message = message + self.getString(R.string.hotspots_description);

                    new AlertDialog.Builder(self).setCancelable(true).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        radarLayout = (RelativeLayout)findViewById(R.id.animatedRadarView);

        radarPlayButton = (Button)findViewById(R.id.animatedRadarPlayButton);
        radarTimeLabel = (TextView)findViewById(R.id.animatedRadarTimeLabel);
        radarSlider = (SeekBar)findViewById(R.id.animatedRadarSlider);
        radarSlider.setMax(100);

        radarPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRadarPlayback();
            }
        });

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.lightning_nav);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_more_vert_black_24dp));
        setSupportActionBar(toolbar);

        if (savedInstanceState != null) {
            try {
                // "Restart" is written by onSaveInstanceState. Its presence means the activity was
                // recreated, so data is marked unloaded and a reload pending to force a fresh
                // fetch.
                if (savedInstanceState.containsKey("Restart")) {
                    LightningFetcher.dataLoaded = false;
                    AppState.setReloadPending(true);

                    savedInstanceState.remove("Restart");
                }
            } catch (Exception ex) {

            }
        }

        // The server time is passed on every tile request, so the "us" source receives a fresh
        // query value for each tile.
        radarTileProvider = new UrlTileProvider(512, 512) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {
                try {
                    return self.buildRadarTileUrl(x, y, zoom, ServerClock.getServerTimeMillis());
                } catch (Exception exc) {
                    throw new AssertionError(exc);
                }
            }
        };

        hotspotTileProvider = new UrlTileProvider(256, 256) {
            // Checks only the zoom; x and y are ignored.
            private boolean isValidZoom(int x, int y, int zoom) {
                return zoom >= 0 && zoom <= 9;
            }

            @Override
            public URL getTileUrl(int x, int y, int zoom) {
                // Tiles use TMS numbering, so the y axis is flipped
                int newYNumber = (1 << zoom) - y - 1;
                // Example: at zoom 3, y 2 becomes 8 − 2 − 1 = 5.
                String urlPath = "";
                try {
                    // A tile server index of exactly 2 switches to the backup host. Any other index
                    // uses the primary host.
                    if (AppState.getTileServerIndex() == 2) {
                        // Any failure in reading the server index falls back to the primary host
                        // pattern in the catch below.
                        urlPath = String.format(Locale.US, "https://www.tiles-backup.example/map-tiles/lightning/%d/%d/%d.png", zoom, x, newYNumber);
                    } else {
                        urlPath = String.format(Locale.US, "https://www.tiles.example/map-tiles/lightning/%d/%d/%d.png", zoom, x, newYNumber);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    urlPath = String.format(Locale.US, "https://www.tiles.example/map-tiles/lightning/%d/%d/%d.png", zoom, x, newYNumber);
                }
                // A null URL means the map requests no tile for that zoom. Hotspots mode caps map
                // zoom at 8, which is inside the allowed range.
                if (!isValidZoom(x, newYNumber, zoom)) {
                    return null;
                }
                try {
                    return new URL(urlPath);
                } catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
            }
        };

        radarSlider.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            // Maps the slider position to the nearest radar frame

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                try {
                    synchronized (lock) {
                        radarPaused = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {

                try {
                    double increment = 1.0/(AppState.getRadarFrames().size() - 1);
                    increment = increment * 100.0F;
                    // The slider runs from 0 to 100 and snaps to evenly spaced stops, one per
                    // radar frame. With 5 frames the step is 25, so progress 60 snaps to 50,
                    // which gives 0.5 and then index round(0.5 * 4) = 2. The division is done in
                    // doubles, so a single frame gives an infinite step rather than an exception.
                    double positioned = Math.round(progress / increment) * increment;
                    if (positioned > 100.0) {
                        positioned = 100.0;
                    }
                    positioned = positioned / 100.0;
                    int count = 0;
                    // The index is rounded from the snapped fraction: with 5 frames, 0.5 × 4 gives
                    // index 2.
                    int index = (int)Math.round(positioned * (AppState.getRadarFrames().size() - 1));

                    // The frame is chosen from the order of AppState's list, and its time is
                    // stored in seconds to match showSelectedFrame.
                    for (RadarFrame frame : AppState.getRadarFrames()) {
                        if (count == index) {
                            selectedFrameTime = frame.getTimestamp().getTime() / 1000;
                        }

                        count++;
                    }
                    showSelectedFrame();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        adContainer = (RelativeLayout)findViewById(R.id.ads);

        loadingBar = (ProgressBar)findViewById(R.id.progress_bar_loading);

        radarLoadingBar = (ProgressBar)findViewById(R.id.progress_bar_loading_radar);

        tapLoadingBar = (ProgressBar)findViewById(R.id.progress_bar_loading_lightning_tap);

        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        // Each selection is handled on the UI thread inside a map callback, so the overlays can be
        // changed only once the map exists.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                // Every selection pauses playback and removes the radar, hotspot
                                // and frame overlays before building the new mode, so no layer
                                // from the previous mode remains.
                                try {
                                    synchronized (lock) {
                                        radarPaused = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    if (radarOverlay != null) {
                                        radarOverlay.remove();
                                    }
                                    if (hotspotOverlay != null) {
                                        hotspotOverlay.remove();
                                    }

                                    radarOverlay = null;
                                    hotspotOverlay = null;
                                    radarLayout.setVisibility(View.INVISIBLE);
                                    selectedFrameTime = 0;
                                    for (RadarFrameOverlay u : radarFrames) {
                                        u.getOverlay().remove();
                                    }

                                    radarFrames = new ArrayList<>();

                                    // The order values come from the navigation menu: 0 is the
                                    // strike view, 1 is hotspots and 2 is radar.
                                    if (item.getOrder() == 0) {
                                        currentMode = "main";
                                        googleMap.setMaxZoomPreference(20.0f);

                                    } else if (item.getOrder() == 1) {
                                        currentMode = "hotspots";
                                        // The hotspot layer is drawn at transparency 0.3 with a
                                        // fresh tile cache. The map is capped at zoom 8 and zoomed
                                        // out to 3.
                                        hotspotOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(hotspotTileProvider));
                                        hotspotOverlay.setTransparency(0.3f);
                                        hotspotOverlay.setVisible(true);
                                        hotspotOverlay.clearTileCache();
                                        googleMap.setMaxZoomPreference(8.0f);
                                        googleMap.animateCamera(CameraUpdateFactory.zoomTo(3.0f));
                                    } else if (item.getOrder() == 2) {
                                        currentMode = "radar";
                                        googleMap.setMaxZoomPreference(20.0f);
                                        // radarFrames was emptied just above, so the removal pass
                                        // here removes nothing and every AppState frame gets a new
                                        // overlay.
                                        if (AppState.getRadarFrames().size() > 0 && AppState.getRadarTime() > 0 && AppState.isRadarEnabled() && !SettingsPrefs.isHideAnimatedRadar(self)) {
                                            ArrayList<RadarFrameOverlay> toRemove = new ArrayList<>();
                                            for (RadarFrameOverlay u : radarFrames) {
                                                boolean keep = false;
                                                for (RadarFrame r : AppState.getRadarFrames()) {
                                                    if (u.getFrame().getTimestamp().getTime() == r.getTimestamp().getTime()) {
                                                        keep = true;
                                                        break;
                                                    }
                                                }
                                                if (!keep) {
                                                    u.getOverlay().remove();
                                                    toRemove.add(u);
                                                }
                                                }

                                                radarFrames.removeAll(toRemove);

                                            for (RadarFrame toAdd : AppState.getRadarFrames()) {
                                                boolean exists = false;
                                                for (RadarFrameOverlay u : radarFrames) {
                                                    if (toAdd.getTimestamp().getTime() == u.getFrame().getTimestamp().getTime()) {
                                                        exists = true;
                                                        break;
                                                    }
                                                }
                                                if (!exists) {
                                                    FrameTileProvider animatedRadarProv = new FrameTileProvider(512, 512, toAdd) {
                                                        @Override
                                                        public URL getTileUrl(int x, int y, int zoom) {
                                                            try {
                                                                return self.buildFrameTileUrl(x, y, zoom, getFrame());
                                                            } catch (Exception exc) {
                                                                throw new AssertionError(exc);
                                                            }
                                                        }
                                                    };
                                                    TileOverlay overlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(animatedRadarProv));
                                                    overlay.setTransparency(1.0f);
                                                    overlay.setVisible(true);
                                                    RadarFrameOverlay newFrame = new RadarFrameOverlay(overlay, toAdd);
                                                    radarFrames.add(newFrame);
                                                }
                                            }
                                            // The newest radar time is selected, so the slider
                                            // starts at the current frame.
                                            selectedFrameTime = AppState.getRadarTime();

                                            int[] selectedPosition = {0, 0};

                                            for (RadarFrameOverlay u : radarFrames) {
                                                if (u.getFrame().getTimestamp().getTime() / 1000 == AppState.getRadarTime()) {
                                                    selectedPosition[0] = selectedPosition[1];
                                                }

                                                selectedPosition[1]++;
                                            }
                                            // With 5 frames and the current frame at position 4,
                                            // prog = 400 / 4 = 100; position 2 gives 50. The
                                            // slider value is set directly, without fading.
                                            double increment = 1.0/(AppState.getRadarFrames().size() - 1) * 100.0;
                                            radarSlider.incrementProgressBy((int)increment);
                                            double prog = (double)(100 * selectedPosition[0]) / (radarFrames.size() - 1);
                                            radarSlider.setProgress((int)prog);
                                            showSelectedFrame();
                                            radarLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            for (RadarFrameOverlay u : radarFrames) {
                                                u.getOverlay().remove();
                                            }

                                            radarFrames = new ArrayList<>();

                                            radarOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(radarTileProvider));
                                            radarOverlay.setTransparency(0.2f);
                                            radarOverlay.setVisible(true);
                                            radarOverlay.clearTileCache();
                                        }
                                        }
                                    } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                    }
                });
                // Returning true marks the tapped item as selected.
                return true;
            }
        });

        mapView = (MapView) findViewById(R.id.map);

        // Created empty here; it stays in step with the cluster manager until a reset sets it to
        // null.
        strikeItems = new HashSet<>();

        // The map is created and configured only when Play Services is available.
        if (PlayServices.isAvailable(MainActivity.this)) {
            if (mapView != null) {
                mapView.onCreate(savedInstanceState);
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        try {
                            googleMap.getUiSettings().setCompassEnabled(false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            googleMap.getUiSettings().setMapToolbarEnabled(false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            Location selectedLocation = null;

                            if (LocationHelper.getFixedLocation(self) != null) {
                                selectedLocation = new Location("");
                                selectedLocation.setLatitude(LocationHelper.getFixedLocation(self).getLatitude());
                                selectedLocation.setLongitude(LocationHelper.getFixedLocation(self).getLongitude());

                                // A marker is placed only when a fixed location exists; onResume
                                // later moves or removes it.
                                fixedMarker = googleMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()))
                                        .title(getString(R.string.fixed_location_for_notifications)));

                                if (SettingsPrefs.isRadiusOnMainScreen(self)) {
                                    if (radiusCircle == null) {
                                        radiusCircle = googleMap.addCircle(new CircleOptions()
                                                .center(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()))
                                                .radius(SettingsPrefs.getRadius(self))
                                                .strokeColor(Color.parseColor("#ffff3b"))
                                                .fillColor(Color.parseColor("#40ffff3b")));
                                    } else {
                                        radiusCircle.setCenter(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()));
                                        radiusCircle.setRadius(SettingsPrefs.getRadius(self));
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Dark uses the normal map type with the raw style resource, and hybrid
                        // and standard clear the style. Any other value leaves the map type
                        // unchanged.
                        if (SettingsPrefs.getMapType(self).equals("dark")) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            MapStyleOptions styleOptions = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.map_style);

                            googleMap.setMapStyle(styleOptions);
                        } else if (SettingsPrefs.getMapType(self).equals("hybrid")) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            googleMap.setMapStyle(null);
                        } else if (SettingsPrefs.getMapType(self).equals("standard")) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            googleMap.setMapStyle(null);
                        }

                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        // The clustering algorithm is sized to the screen in pixels. The cluster
                        // manager receives camera-idle events and marker clicks, so it reclusters
                        // whenever the camera stops.
                        clusterManager = new ClusterManager<>(self, googleMap);
                        clusterManager.setAlgorithm(new NonHierarchicalViewBasedAlgorithm<>(metrics.widthPixels, metrics.heightPixels));
                        googleMap.setOnCameraIdleListener(clusterManager);
                        googleMap.setOnMarkerClickListener(clusterManager);
                        clusterRenderer = new StrikeRenderer(self, googleMap, clusterManager);
                        clusterManager.setRenderer(clusterRenderer);

                        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<StrikeItem>() {
                            @Override
                            public boolean onClusterItemClick(StrikeItem item) {
                                try {
                                    Bundle bundle = new Bundle();
                                    // The detail sheet reads the strike from this argument key.
                                    // Returning false lets the map also run its default handling
                                    // of a marker click.
                                    bundle.putSerializable("com.evlalor.mylightningtracker.controllers.lightning", item.getStrike());
                                    final LightningDetailSheet rateSheet = new LightningDetailSheet();
                                    rateSheet.setArguments(bundle);

                                    try {
                                        rateSheet.show(getSupportFragmentManager(), rateSheet.getTag());
                                    } catch (Exception ex2) {
                                        ex2.printStackTrace();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return false;
                            }
                        });

                        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<StrikeItem>() {
                            @Override
                            public boolean onClusterClick(Cluster<StrikeItem> cluster) {
                                mapView.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(GoogleMap googleMap) {
                                        // The camera fits every item in the tapped cluster with
                                        // 100 px padding, or 20 px if that throws. Returning true
                                        // stops any further handling of the click.
                                        final LatLngBounds.Builder builder = LatLngBounds.builder();
                                        for (ClusterItem item : cluster.getItems()) {
                                            builder.include(item.getPosition());
                                        }
                                        final LatLngBounds bounds = builder.build();

                                        try {
                                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                                        } catch (Exception ex) {
                                            ex.printStackTrace();

                                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                                        }
                                    }
                                });
                                return true;
                            }
                        });

                        // The initial camera uses the fixed location, or else the last known
                        // location; with neither, the camera is not moved.
                        Location selectedLocation = null;
                        if (LocationHelper.getFixedLocation(self) != null) {
                            selectedLocation = new Location("");
                            selectedLocation.setLatitude(LocationHelper.getFixedLocation(self).getLatitude());
                            selectedLocation.setLongitude(LocationHelper.getFixedLocation(self).getLongitude());
                        } else {
                            selectedLocation = LocationHelper.getLastKnownLocation(self);
                        }

                        if (selectedLocation != null) {
                            try {
                                // With zoom-to-latest on, the camera centres on the location at
                                // zoom 7, and focusOnNearestStrike refits it later.
                                if (SettingsPrefs.isZoomToLatest(self)) {
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()), 7));
                                } else {
                                    final Location fixedLocation = selectedLocation;
                                    mapView.getMapAsync(new OnMapReadyCallback() {
                                        @Override
                                        public void onMapReady(GoogleMap googleMap) {
                                            int radius = SettingsPrefs.getRadius(self);
                                            // A radius below 100 m is replaced by 60000 m before
                                            // the square from boundsAround is fitted with 150 px
                                            // padding, or 20 px if that throws.
                                            if (radius < 100) {
                                                radius = 60000;
                                            }
                                            LatLng rVal = new LatLng(fixedLocation.getLatitude(), fixedLocation.getLongitude());
                                            LatLngBounds bounds = MainActivity.this.boundsAround(rVal, radius);

                                            try {
                                                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
                                            } catch (Exception ex2) {

                                                try {
                                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        try {
                            // Reselecting the current item runs the navigation listener again, so
                            // the current mode's overlays are built on the map that is now ready.
                            bottomNavigation.setSelectedItemId(bottomNavigation.getSelectedItemId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Tapping the my-location dot zooms to the nearest recent strike and opens
                        // its detail sheet.
                        googleMap.setOnMyLocationClickListener(new GoogleMap.OnMyLocationClickListener() {
                            @Override
                            public void onMyLocationClick(final Location clickLocation) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try
                                        {
                                            if (strikeItems != null && strikeItems.size() > 0)
                                            {

                                                // Sorting is by distance from the tapped location. A
                                                // comparison that throws returns −1, so the sort
                                                // still completes.
                                                ArrayList<StrikeItem> sortedStrikes = new ArrayList<>(strikeItems);
                                                cameraFitted = true;
                                                Collections.sort(sortedStrikes, new Comparator<StrikeItem>() {

                                                    @Override
                                                    public int compare(StrikeItem lhs, StrikeItem rhs) {
                                                        try {
                                                            double distanceLhs = lhs.getStrike().getLocation().distanceTo(clickLocation);
                                                            double distanceRhs = rhs.getStrike().getLocation().distanceTo(clickLocation);
                                                            return Double.valueOf(distanceLhs).compareTo(Double.valueOf(distanceRhs));
                                                        } catch (Exception ex) {
                                                            return -1;
                                                        }
                                                    }
                                                });

                                                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                                builder.include(new LatLng(clickLocation.getLatitude(), clickLocation.getLongitude()));
                                                int age = SettingsPrefs.getMaximumAge(self);

                                                StrikeItem nearestStrike = null;
                                                for (StrikeItem strike : sortedStrikes) {
                                                    try {
                                                        // Uses the same age rule as addRecentStrikes: the
                                                        // elapsed time in whole seconds must be below the
                                                        // age in minutes times 60.
                                                        if ((long) Math.floor((ServerClock.getServerTimeMillis() - strike.getStrike().getTime().getTime()) / 1000) < (age * 60)) {
                                                            nearestStrike = strike;
                                                            builder.include(new LatLng(strike.getStrike().getLocation().getLatitude(), strike.getStrike().getLocation().getLongitude()));
                                                            break;
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    }

                                                    // With no strike inside the age limit, neither the
                                                    // camera nor the sheet changes.
                                                    if (nearestStrike == null)
                                                    {
                                                        return;
                                                    }

                                                final LatLngBounds bounds = builder.build();

                                                    try {
                                                        // Same camera fit as in focusOnNearestStrike: 160 px
                                                        // padding, then a 20 px retry if that throws.
                                                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 160);
                                                        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {

                                                            googleMap.animateCamera(cu);
                                                        } else {
                                                            googleMap.moveCamera(cu);
                                                        }
                                                    } catch (Exception ex2) {
                                                        ex2.printStackTrace();
                                                        try {
                                                            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 20);
                                                            if (SettingsPrefs.getMaximumAge(self) <= 15 && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {

                                                                googleMap.animateCamera(cu);
                                                            } else {
                                                                googleMap.moveCamera(cu);
                                                            }
                                                        } catch (Exception ex3) {
                                                            ex3.printStackTrace();
                                                        }
                                                    }

                                                    final StrikeItem target = nearestStrike;

                                                    // This Handler is created on the UI thread inside
                                                    // runOnUiThread, so the sheet opens there 1000 ms
                                                    // after the camera move starts.
                                                    Handler h = new Handler();
                                                    h.postDelayed(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            Bundle bundle = new Bundle();
                                                            bundle.putSerializable("com.evlalor.mylightningtracker.controllers.lightning", target.getStrike());
                                                            final LightningDetailSheet rateSheet = new LightningDetailSheet();
                                                            rateSheet.setArguments(bundle);

                                                            try
                                                            {
                                                                rateSheet.show(getSupportFragmentManager(), rateSheet.getTag());
                                                            } catch (Exception ex)
                                                            {
                                                                ex.printStackTrace();
                                                            }
                                                        }
                                                    }, 1000);
                                            }
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }

        // Sets up billing with the product id used on this screen.
        BillingManager.getInstance(this, "mlt_donation_main");

        // From here on, the ListenerRegistry callbacks can reach this activity.
        ListenerRegistry.register(this);

        try {
            AppRater.trackLaunch(MainActivity.this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Opens the consent screen when location permission is missing, at most once per process.
        if (!PermissionHelper.hasLocationPermission(MainActivity.this) && !permissionPromptShown) {
            permissionPromptShown = true;
            Intent intent = new Intent(MainActivity.this, PermissionConsentActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        MenuItem upgradeItem = menu.findItem(R.id.action_pro);
        // The upgrade item is inflated but always hidden.
        upgradeItem.setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        // Drops references to the overlays, item sets and strikes, and destroys the map view.
        // mapView is null afterwards, so later calls into it throw and are caught.
        super.onDestroy();
        try {
            hotspotOverlay = null;

            strikeItems = null;

            recentStrikes = null;

            if (mapView != null) {
                mapView.onDestroy();
            }

            mapView = null;
        } catch (Exception ex) {

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            if (mapView != null) {
                mapView.onLowMemory();
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_pro) {
            try {
                // userInitiated marks the upgrade screen as opened from the menu.
                Intent intent = new Intent(this, ProUpgradeActivity.class);
                intent.putExtra("userInitiated", true);
                startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if (item.getItemId() == R.id.settingsButton) {
            // Snapshots the age, region and hide setting before opening settings. onResume
            // compares against them when the activity comes back, and onUpdate compares against
            // the stored hide setting.
            settingsChanged = true;
            lastMinutes = SettingsPrefs.getMaximumAge(MainActivity.this);
            lastProvider = SettingsPrefs.getShowRegion(MainActivity.this);
            lastFlagSetting = SettingsPrefs.isHideAnimatedRadar(MainActivity.this);
            try {
                synchronized (lock) {
                    radarPaused = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Intent intent = new Intent(this, SettingsActivity.class);
            this.startActivity(intent);
        }
        return true;
    }

    @Override
    public void onPause() {
        // Stops the refresh timer, pauses the map view and pauses radar playback. onResume starts
        // a new timer.
        super.onPause();
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception ex) {

        }

        try {
            if (mapView != null) {
                mapView.onPause();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            synchronized (lock) {
                radarPaused = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A failure here, for example when mapView is null, is ignored.
        try {
            mapView.onResume();
        } catch (Exception ex) {

        }
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }

            boolean locationChanged = false;

            try {
                // The fixed location counts as changed when it was added or removed, or when its
                // latitude or longitude differs from the snapshot.
                if ((LocationHelper.getFixedLocation(MainActivity.this) == null && lastFixedLocation != null) || (LocationHelper.getFixedLocation(MainActivity.this) != null && lastFixedLocation == null) || (LocationHelper.getFixedLocation(MainActivity.this) != null && lastFixedLocation != null && (LocationHelper.getFixedLocation(MainActivity.this).getLatitude() != lastFixedLocation.getLatitude() || LocationHelper.getFixedLocation(MainActivity.this).getLongitude() != lastFixedLocation.getLongitude()))) {
                    locationChanged = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            boolean radiusChanged = false;

            try {
                // The radius is compared on every resume, and lastRadius is updated immediately,
                // even when settings were not opened.
                if (SettingsPrefs.getRadius(MainActivity.this) != lastRadius) {
                    radiusChanged = true;
                    lastRadius = SettingsPrefs.getRadius(MainActivity.this);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (settingsChanged) {
                // A reload is triggered only by a change in age, region, fixed location or radius.
                // Other settings just update the map below.
                if ((SettingsPrefs.getMaximumAge(MainActivity.this) != lastMinutes) ||
                        (!SettingsPrefs.getShowRegion(MainActivity.this).equals(lastProvider)) ||
                        locationChanged == true || radiusChanged == true) {

                    lastMinutes = SettingsPrefs.getMaximumAge(MainActivity.this);
                    lastProvider = SettingsPrefs.getShowRegion(MainActivity.this);
                    lastFixedLocation = LocationHelper.getFixedLocation(MainActivity.this);

                    // Cleared here as in onCreate after a recreation, so the next fetch starts
                    // again.
                    LightningFetcher.dataLoaded = false;

                    // Same claim-then-clear pattern as reloadStrikes, except that the loading bar
                    // is shown after the clear.
                    Thread worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            claimRefresh();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    recentStrikes = null;
                                    strikeItems = null;
                                    if (clusterManager != null) {
                                        clusterManager.clearItems();
                                        clusterManager.cluster();
                                    }

                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.VISIBLE);
                                    }

                                    refreshing = false;
                                }
                            });
                        }
                    });
                    worker.start();
                }
                try {
                    // Mirrors the circle logic in onReset, except that with neither a device nor a
                    // fixed location the circle is removed.
                    if (SettingsPrefs.isRadiusOnMainScreen(MainActivity.this)) {
                        if (LocationHelper.getLastLocation() != null && LocationHelper.getFixedLocation(MainActivity.this) == null) {
                            if (radiusCircle == null) {
                                final MainActivity owner = this;
                                mapView.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(final GoogleMap googleMap) {
                                        try {
                                            radiusCircle = googleMap.addCircle(new CircleOptions()
                                                    .center(new LatLng(LocationHelper.getLastLocation().getLatitude(), LocationHelper.getLastLocation().getLongitude()))
                                                    .radius(SettingsPrefs.getRadius(owner))
                                                    .strokeColor(Color.parseColor("#ffff3b"))
                                                    .fillColor(Color.parseColor("#40ffff3b")));
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                radiusCircle.setCenter(new LatLng(LocationHelper.getLastLocation().getLatitude(), LocationHelper.getLastLocation().getLongitude()));
                                radiusCircle.setRadius(SettingsPrefs.getRadius(MainActivity.this));
                            }
                        } else if (LocationHelper.getFixedLocation(MainActivity.this) != null) {
                            Location fixedLocation = new Location("");
                            fixedLocation.setLatitude(LocationHelper.getFixedLocation(MainActivity.this).getLatitude());
                            fixedLocation.setLongitude(LocationHelper.getFixedLocation(MainActivity.this).getLongitude());
                            if (radiusCircle == null) {
                                final MainActivity owner = this;
                                mapView.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(final GoogleMap googleMap) {
                                        try {
                                            radiusCircle = googleMap.addCircle(new CircleOptions()
                                                    .center(new LatLng(fixedLocation.getLatitude(), fixedLocation.getLongitude()))
                                                    .radius(SettingsPrefs.getRadius(owner))
                                                    .strokeColor(Color.parseColor("#ffff3b"))
                                                    .fillColor(Color.parseColor("#40ffff3b")));
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                radiusCircle.setCenter(new LatLng(fixedLocation.getLatitude(), fixedLocation.getLongitude()));
                                radiusCircle.setRadius(SettingsPrefs.getRadius(MainActivity.this));
                            }
                        } else if (LocationHelper.getFixedLocation(MainActivity.this) == null && LocationHelper.getLastLocation() == null) {
                            try {
                                radiusCircle.remove();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            radiusCircle = null;
                        }
                    } else if (radiusCircle != null) {
                        try {
                            radiusCircle.remove();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        radiusCircle = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                final MainActivity self = this;

                // Applies the current map type and moves, adds or removes the fixed-location
                // marker to match the setting.
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if (SettingsPrefs.getMapType(self).equals("dark")) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            MapStyleOptions styleOptions = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.map_style);
                            googleMap.setMapStyle(styleOptions);
                        } else if (SettingsPrefs.getMapType(self).equals("hybrid")) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            googleMap.setMapStyle(null);
                        } else if (SettingsPrefs.getMapType(self).equals("standard")) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            googleMap.setMapStyle(null);
                        }

                        try {
                            Location selectedLocation = null;

                            if (LocationHelper.getFixedLocation(self) != null) {
                                selectedLocation = new Location("");
                                selectedLocation.setLatitude(LocationHelper.getFixedLocation(self).getLatitude());
                                selectedLocation.setLongitude(LocationHelper.getFixedLocation(self).getLongitude());

                                if (fixedMarker != null) {
                                    fixedMarker.setPosition(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()));
                                } else {
                                    fixedMarker = googleMap.addMarker(new MarkerOptions()
                                            .position(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()))
                                            .title(getString(R.string.fixed_location_for_notifications)));
                                }
                            } else if (fixedMarker != null) {
                                fixedMarker.remove();
                                fixedMarker = null;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                settingsChanged = false;
            }

            // Reloads once right away. The timer below then repeats the call every 10 seconds,
            // with its first run 10 seconds from now.
            reloadStrikes();

            refreshTimer = new Timer();
            // At a fixed rate, runs that start late are followed by catch-up runs in quick
            // succession, which keeps the average at one every 10 seconds.
            refreshTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    reloadStrikes();
                }
            }, 10000, 10000);

        } catch (Exception ex) {

        }

        // Saves all preferences on every resume.
        PrefsBackup.backupAllPrefs(MainActivity.this);
        try {
            EmptyHooks.onAppStart(MainActivity.this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        boolean adsOnResume = true;

        try {
            // The first time ads are ready, the banner and ad resume run after 100 ms on the main
            // looper, and the immediate path below is skipped. Every other resume runs them right
            // away.
            if (PermissionHelper.isAdsReady() && !adsStarted) {
                adsStarted = true;
                adsOnResume = false;
                final MainActivity self = this;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                adContainer = (RelativeLayout)findViewById(R.id.ads);
                                try {
                                    AdsManager ads = AdsManager.getInstance(self);
                                    ads.hideBanner(adContainer, self, R.id.adViewAppodealMain);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                try {
                                    AdsManager ads = AdsManager.getInstance(self);
                                    ads.onActivityResume(self);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        },
                        100);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!adsOnResume) {
            return;
        }

        try {
            adContainer = (RelativeLayout)findViewById(R.id.ads);
            try {
                AdsManager ads = AdsManager.getInstance(this);
                ads.hideBanner(adContainer, this, R.id.adViewAppodealMain);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                AdsManager ads = AdsManager.getInstance(this);
                ads.onActivityResume(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // "Restart" is written before the map state is saved, so onCreate can recognise a
        // recreated activity.
        outState.putString("Restart", "1");

        try {
            mapView.onSaveInstanceState(outState);
        } catch (Exception ex) {

        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts location updates, refreshes the push id, attaches the ads manager and starts the
        // map view. Failures in starting the map view are ignored.
        LocationHelper.startLocationUpdates(this);
        PushIdStore.refreshPushId(MainActivity.this);
        AdsManager.getInstance(MainActivity.this).attachContext(this);
        try {
            mapView.onStart();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Stops geocoding through the SmartLocation library and stops the map view. Each
            // failure is caught separately, so the map view is always stopped.
            SmartLocation.with(this).geocoding().stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            mapView.onStop();
        } catch (Exception ex) {

        }
    }
}
