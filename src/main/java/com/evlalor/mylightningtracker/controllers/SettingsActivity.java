/*
 * Screen where the user picks a notification radius, in metres from 0 to 320000, around either the
 * device's last known position or a saved fixed place. The radius is set by dragging a 0 to 100
 * seek bar, or by holding the minus, plus and end-label views. Their touch listeners drive a
 * repeating step through the shared handler and repeatRunnable fields and stopRepeat. Each change
 * goes through refreshViews, which picks miles or kilometres, writes the status text, enables or
 * disables the seek bar and resizes the map circle. The radius is saved on pause, on close and
 * before opening further settings. The circle and marker are created in onResume once a location
 * is known.
 */
package com.evlalor.mylightningtracker.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.evlalor.mylightningtrackerpro.R;

import java.text.DecimalFormat;
import java.util.Locale;

import app.lightning.AdsManager;
import app.lightning.LightningFetcher;
import app.lightning.LocationHelper;
import helpers.PlayServices;
import app.lightning.PrefsBackup;
import app.lightning.PushIdStore;
import app.lightning.SettingsPrefs;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Shared with the four press-and-hold touch listeners. Each touch down replaces the handler
     * and runnable here, and stopRepeat cancels pending posts and nulls the handler.
     */
    Handler handler;
    Runnable repeatRunnable;
    private SeekBar seekBar;
    private TextView notificationText, lowestValueText, highestValueText;
    private TextView minusButton, plusButton;
    /**
     * Notification radius in metres, kept within 0 to 320000 by onCreate and the step methods. The
     * seek bar maps it to 0 to 100, so one progress step is 3200 m.
     */
    private double radius;
    private Circle radiusCircle;
    /**
     * Centre for the circle: a copy of the saved fixed place, or the last known device location,
     * or null when neither exists.
     */
    private Location location;
    private Marker locationMarker;
    /**
     * True only while the user drags the seek bar. This keeps setProgress calls from the step
     * methods from overwriting the finer-grained radius.
     */
    private boolean isTrackingSeekBar;
    private MapView mapView;
    /**
     * Captured once at construction. Its country decides between miles and kilometres when the
     * unit preference is automatic.
     */
    private Locale locale = Locale.getDefault();

    /**
     * Ends any press-and-hold loop and drops the handler, so the next touch down builds a fresh
     * one. With no handler the call does nothing.
     */
    final void stopRepeat() {
        if (handler != null) {
            if (repeatRunnable != null) {
                handler.removeCallbacks(repeatRunnable);
            }

            // A null token clears everything posted to this handler, not just the repeat runnable.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Brings the status text, the seek bar's enabled state and the map circle in line with radius
     * and location. It is called after every radius change and after location changes; onResume
     * repeats the same text logic inline.
     */
    private void refreshViews() {
        boolean imperial;
        // Automatic means miles only for a US or GB locale country. Otherwise the stored value
        // must be exactly mi for miles, and anything else gives kilometres.
        if (SettingsPrefs.getDistanceMeasurement(this).equals("automatic")) {
            imperial = locale.getCountry().equals("US") || locale.getCountry().equals("GB");
        } else {
            imperial = SettingsPrefs.getDistanceMeasurement(this).equals("mi");
        }

        // Status checks run in priority order: no location and no provider, then notifications
        // turned off, then an empty push id. Any of them replaces the radius text and disables the
        // seek bar.
        if (location == null && LocationHelper.getLocationProvider(this) == null) {
            notificationText.setText(R.string.no_notifications_location_unknown);
            seekBar.setEnabled(false);
        } else if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            notificationText.setText(R.string.no_notifications_disabled_notifications);
            seekBar.setEnabled(false);
        } else if (PushIdStore.getPushId(this).length() == 0) {
            notificationText.setText(R.string.no_notifications_disabled_notifications);
            seekBar.setEnabled(false);
        } else {
            if (LocationHelper.getFixedLocation(this) == null) {
                if (imperial) {
                    // Metres to miles, shown as the 200 mile maximum near the top of the range
                    double miles = radius * 0.000621371;
                    // At the 320000 m maximum, 320000 * 0.000621371 = 198.84 miles, which becomes
                    // the 200 shown on the end label. Anything from about 319455 m upward displays
                    // 200.
                    if (miles >= 198.5) {
                        miles = 200.0;
                    }

                    // The 0 pattern prints whole numbers, so 60000 m shows as 37 miles (37.28
                    // rounded).
                    DecimalFormat miFormat = new DecimalFormat("0");
                    notificationText.setText(String.format(getString(R.string.you_will_be_notified_miles), miFormat.format(miles)));
                } else {
                    // For example, 60000 m becomes 60 km. Across 0 to 320000 m the text ranges
                    // from 0 to 320.
                    double km = radius / 1000.0;
                    DecimalFormat kmFormat = new DecimalFormat("0");
                    notificationText.setText(String.format(getString(R.string.you_will_be_notified_km), kmFormat.format(km)));
                }
            } else {
                // This local String shadows the location field for the rest of the block; only the
                // place's description text is used.
                String location = LocationHelper.getFixedLocation(this).getDescription();
                if (location == null) {
                    location = "";
                }
                // Only the part before the first comma is shown; for example, Town, Region becomes
                // Town.
                if (location.contains(",")) {
                    location = location.split(",")[0];
                }

                if (imperial) {
                    double miles = radius * 0.000621371;
                    if (miles >= 198.5) {
                        miles = 200.0;
                    }

                    DecimalFormat miFormat = new DecimalFormat("0");
                    notificationText.setText(String.format(getString(R.string.you_will_be_notified_custom_miles), miFormat.format(miles), location));
                } else {
                    double km = radius / 1000.0;
                    DecimalFormat kmFormat = new DecimalFormat("0");
                    notificationText.setText(String.format(getString(R.string.you_will_be_notified_custom_km), kmFormat.format(km), location));
                }
            }
            // Reached only when every status check passed, so dragging is allowed.
            seekBar.setEnabled(true);
        }

        // The circle exists only after onResume has added it to a ready map, and the location
        // dialog can remove it again. Until then only the text changes.
        if (radiusCircle != null) {
            radiusCircle.setRadius(radius);
            try {
                // Recentres on the location field, which the location dialog may have replaced.
                if (location != null) {
                    radiusCircle.setCenter(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The camera is refitted only for radii of 20 km or more; smaller circles keep the
            // current view.
            if (radius >= 20000) {
                // Bounds come from the circle's current centre now and are captured by the
                // callback below.
                LatLngBounds bounds = computeBounds(radiusCircle.getCenter(), radius);
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        try {
                            // Fits the circle with 150 px padding. If that call throws, it tries
                            // again with 20 px, and a second failure is only logged.
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);
                            googleMap.moveCamera(cu);
                        } catch (Exception ex) {
                            try {
                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 20);
                                googleMap.moveCamera(cu);
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Steps down once per call: one mile (1609 m) in imperial units, otherwise 1000 m, floored at
     * 0. The activity argument only feeds the unit preference lookup. Example: 60000 m in miles
     * gives 58391 m and progress (int)(58391 * 100 / 320000) = 18.
     */
    final void decreaseRadius(final Activity activity) {
        boolean imperial;
        if (SettingsPrefs.getDistanceMeasurement(activity).equals("automatic")) {
            imperial = locale.getCountry().equals("US") || locale.getCountry().equals("GB");
        } else {
            imperial = SettingsPrefs.getDistanceMeasurement(activity).equals("mi");
        }

        int modifier = imperial ? 1609 : 1000;

        radius -= modifier;
        if (radius < 0) {
            radius = 0;
        }
        // Text and circle are refreshed from the exact radius before the seek bar moves. The
        // coarse progress value does not flow back, because isTrackingSeekBar is false unless a
        // drag is in progress.
        refreshViews();

        seekBar.setProgress(
                (int) (radius * 100.0 / 320000.0)
        );
    }

    /**
     * Mirror of decreaseRadius, capped at 320000 m. Example: 319000 + 1609 = 320609, which is
     * clamped to 320000 and sets progress to 100.
     */
    final void increaseRadius(final Activity activity) {
        boolean imperial;
        if (SettingsPrefs.getDistanceMeasurement(activity).equals("automatic")) {
            imperial = locale.getCountry().equals("US") || locale.getCountry().equals("GB");
        } else {
            imperial = SettingsPrefs.getDistanceMeasurement(activity).equals("mi");
        }

        int modifier = imperial ? 1609 : 1000;

        radius += modifier;
        if (radius > 320000) {
            radius = 320000;
        }
        refreshViews();

        seekBar.setProgress(
                (int) (radius * 100.0 / 320000.0)
        );
    }

    /**
     * Stores the radius rounded to whole metres, then closes the screen; the toolbar close icon
     * uses this.
     */
    public void saveAndFinish() {
        SettingsPrefs.saveRadius(this, (int) Math.round(radius));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A boolean resource can lock the screen to portrait. A failed lookup is logged and
            // leaves orientation free.
            if (this.getResources().getBoolean(R.bool.portrait_only)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setContentView(R.layout.activity_settings);

        mapView = (MapView) findViewById(R.id.map);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
        setSupportActionBar(myToolbar);
        // The close icon saves the radius before finishing, so leaving this way keeps the change.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });

        // A stored 0 with no earlier notification setup is treated as unset and becomes the 60000
        // m (60 km) default. Any value at or above 320000 m is capped.
        radius = SettingsPrefs.getRadius(this);

        if (radius == 0 && !SettingsPrefs.hasSetNotifications(this)) {
            radius = 60000;
        }
        if (radius >= 320000) {
            radius = 320000;
        }

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        // Progress 0 to 100 maps linearly to 0 to 320000 m. For example, the 60000 m default gives
        // (int)18.75 = 18.
        seekBar.setMax(100);
        seekBar.setProgress(
                (int) (radius * 100.0 / 320000.0)
        );

        notificationText = (TextView) findViewById(R.id.mainTextView);
        lowestValueText = (TextView) findViewById(R.id.lowestValue);
        highestValueText = (TextView) findViewById(R.id.highestValue);
        minusButton = (TextView) findViewById(R.id.minusButton);
        plusButton = (TextView) findViewById(R.id.plusButton);

        // Same unit rule as refreshViews.
        boolean imperial;
        if (SettingsPrefs.getDistanceMeasurement(this).equals("automatic")) {
            imperial = locale.getCountry().equals("US") || locale.getCountry().equals("GB");
        } else {
            imperial = SettingsPrefs.getDistanceMeasurement(this).equals("mi");
        }

        // The end labels match the seek bar limits: 320000 m is labelled 200 miles, matching the
        // rounding in refreshViews, or 320 km.
        if (imperial) {
            DecimalFormat miFormat = new DecimalFormat("0");
            highestValueText.setText(String.format(getString(R.string.miles_number), miFormat.format(200)));

            DecimalFormat kmFormat = new DecimalFormat("0");
            lowestValueText.setText(String.format(getString(R.string.miles_number), kmFormat.format(0)));
        } else {
            DecimalFormat kmFormat = new DecimalFormat("0");
            highestValueText.setText(String.format(getString(R.string.km_number), kmFormat.format(320)));

            kmFormat = new DecimalFormat("0");
            lowestValueText.setText(String.format(getString(R.string.km_number), kmFormat.format(0)));
        }

        // A saved fixed place wins over the device. Only its latitude and longitude are copied
        // into a new Location with an empty provider name. Otherwise the last known device
        // location is used, which may be null.
        if (LocationHelper.getFixedLocation(this) != null) {
            location = new Location("");
            location.setLatitude(LocationHelper.getFixedLocation(this).getLatitude());
            location.setLongitude(LocationHelper.getFixedLocation(this).getLongitude());
        } else {
            location = LocationHelper.getLastLocation();
        }
        // The map is set up only when Play Services are available and the layout has a map view.
        // mapView.onCreate is forwarded before getMapAsync is requested.
        if (PlayServices.isAvailable(this)) {
            if (mapView != null) {
                mapView.onCreate(savedInstanceState);

                final Activity activity = this;

                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // Applies the stored map type. Dark uses the normal map with a bundled raw
                        // style, hybrid and standard clear any style, and any other value leaves
                        // the map as it is.
                        if (SettingsPrefs.getMapType(activity).equals("dark")) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                                    getApplicationContext(), R.raw.map_style));
                        } else if (SettingsPrefs.getMapType(activity).equals("hybrid")) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            googleMap.setMapStyle(null);
                        } else if (SettingsPrefs.getMapType(activity).equals("standard")) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            googleMap.setMapStyle(null);
                        }

                        // The my-location layer is shown only when following the device and is
                        // hidden for a fixed place. Without location permission, a
                        // SecurityException is thrown and logged.
                        if (LocationHelper.getFixedLocation(activity) == null) {
                            try {
                                googleMap.setMyLocationEnabled(true);
                            } catch (SecurityException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            try {
                                googleMap.setMyLocationEnabled(false);
                            } catch (SecurityException ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Once the map is ready, the views are redrawn if a centre is known.
                        if (location != null) {
                            refreshViews();
                        }
                    }
                });
            }
        }

        // Runs immediately, so the text and seek bar state are set without waiting for the map.
        refreshViews();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the radius; for example, progress 25 sets 80000 m. Calls
                // to setProgress from the step methods are ignored here.
                if (isTrackingSeekBar) {
                    radius = (progress / 100.0) * 320000;
                    refreshViews();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Set for the whole drag and cleared on release, bracketing the updates above.
                isTrackingSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isTrackingSeekBar = false;
            }
        });

        // Minus and the lowest label step down; plus and the highest label step up. All four share
        // the handler and runnable fields, so only one repeat loop runs at a time.
        minusButton.setOnTouchListener(new MinusButtonTouchListener(this, this));
        lowestValueText.setOnTouchListener(new LowestValueTouchListener(this, this));
        plusButton.setOnTouchListener(new PlusButtonTouchListener(this, this));
        highestValueText.setOnTouchListener(new HighestValueTouchListener(this, this));

        final Activity activity = this;
        // Tapping the status text asks whether to follow the current device location or to pick a
        // custom place.
        notificationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.location));
                builder.setMessage(getString(R.string.which_location))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.current_location), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                try {
                                    // Current location: the saved fixed place is cleared, and the
                                    // centre reverts to the last device location, which may be
                                    // null.
                                    LocationHelper.saveFixedLocation(activity, null);
                                    location = LocationHelper.getLastLocation();

                                    // The marker only marks a fixed place, so it is hidden. With
                                    // no device location the circle is removed and nulled, so
                                    // onResume can add a fresh one later.
                                    if (locationMarker != null) {
                                        locationMarker.setVisible(false);
                                    }
                                    if (radiusCircle != null) {
                                        if (location == null) {
                                            radiusCircle.setVisible(false);
                                            radiusCircle.remove();
                                            radiusCircle = null;
                                        } else {
                                            radiusCircle.setVisible(true);
                                        }
                                    }

                                    // Turns the my-location layer back on, now that the device
                                    // position is followed.
                                    mapView.getMapAsync(new OnMapReadyCallback() {
                                        @Override
                                        public void onMapReady(GoogleMap googleMap) {
                                            try {
                                                googleMap.setMyLocationEnabled(true);
                                            } catch (SecurityException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });

                                    refreshViews();

                                    dialog.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }).setNeutralButton(getString(R.string.custom), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            dialogInterface.dismiss();
                            // Custom opens ChangeLocationActivity. The chosen place is read back
                            // when onResume runs on return.
                            Intent intent = new Intent(activity, ChangeLocationActivity.class);
                            startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Starts device location updates through LocationHelper once the screen is built.
        LocationHelper.startLocationUpdates(SettingsActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Forwards destroy to the map view and drops the reference; failures are ignored.
        super.onDestroy();
        try {
            if (mapView != null) {
                mapView.onDestroy();
            }
            mapView = null;
        } catch (Exception ex) {
        }
    }

    @Override
    public void onLowMemory() {
        // Passes the low-memory signal on to the map view, ignoring failures.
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
        int id = item.getItemId();

        // Before MoreSettingsActivity opens, the radius is saved and LightningFetcher schedules a
        // notification update. A failure there is logged, and the screen still opens.
        if (id == R.id.moreSettingsButton) {
            try {
                SettingsPrefs.saveRadius(this, (int) Math.round(radius));
                LightningFetcher.scheduleNotificationUpdate(getApplicationContext(), false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Intent intent = new Intent(this, MoreSettingsActivity.class);
            startActivity(intent);
        }

        // Every item, matched or not, reports the selection as handled.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Pausing persists the current radius, rounded to whole metres, so any exit keeps it.
            SettingsPrefs.saveRadius(this, (int) Math.round(radius));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (mapView != null) {
                mapView.onPause();
            }
        } catch (Exception ex) {
        }

        try {
            // Ads are told the activity paused; errors are logged.
            AdsManager.getInstance(this).onActivityPause(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on first show and on every return, such as from ChangeLocationActivity or
     * MoreSettingsActivity. It reapplies map preferences, re-reads the centre, creates or moves
     * the circle and marker, and rewrites the labels and status text.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // Ads resume in a separate try, so an ad failure does not stop the map and text
            // updates below.
            AdsManager.getInstance(this).onActivityResume(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (mapView != null) {
                mapView.onResume();
            }

            final Activity activity = this;

            // The map type and fixed place are read again on each resume, so changes made on other
            // screens show on return.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (SettingsPrefs.getMapType(activity).equals("dark")) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                                getApplicationContext(), R.raw.map_style));
                    } else if (SettingsPrefs.getMapType(activity).equals("hybrid")) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        googleMap.setMapStyle(null);
                    } else if (SettingsPrefs.getMapType(activity).equals("standard")) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        googleMap.setMapStyle(null);
                    }

                    if (LocationHelper.getFixedLocation(activity) == null) {
                        try {
                            googleMap.setMyLocationEnabled(true);
                        } catch (SecurityException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            googleMap.setMyLocationEnabled(false);
                        } catch (SecurityException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception ex) {
        }

        try {
            // Same centre choice as onCreate, repeated so a place chosen on another screen takes
            // effect.
            if (LocationHelper.getFixedLocation(this) != null) {
                location = new Location("");
                location.setLatitude(LocationHelper.getFixedLocation(this).getLatitude());
                location.setLongitude(LocationHelper.getFixedLocation(this).getLongitude());
            } else {
                location = LocationHelper.getLastLocation();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // An existing marker is moved to the centre and shown only for a fixed place.
            if (locationMarker != null) {
                locationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));

                if (LocationHelper.getFixedLocation(this) == null) {
                    locationMarker.setVisible(false);
                } else {
                    locationMarker.setVisible(true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // With a centre, an existing circle is moved and shown. Without one, the circle is
            // hidden but kept.
            if (location != null) {
                if (radiusCircle != null) {
                    radiusCircle.setCenter(new LatLng(location.getLatitude(), location.getLongitude()));
                    radiusCircle.setVisible(true);
                } else {
                    // First time only: the circle and marker are added once the map is ready, and
                    // their fields keep them for later updates.
                    final Activity activity = this;
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            // The circle sits at the centre with the current radius. Its fill uses
                            // the stroke colour with alpha 0x40, so the map shows through.
                            radiusCircle = googleMap.addCircle(new CircleOptions()
                                    .center(new LatLng(location.getLatitude(), location.getLongitude()))
                                    .radius(radius)
                                    .strokeColor(Color.parseColor("#ffff3b"))
                                    .fillColor(Color.parseColor("#40ffff3b")));

                            locationMarker = googleMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                                    .title(getString(R.string.fixed_location_for_notifications)));

                            if (LocationHelper.getFixedLocation(activity) == null) {
                                locationMarker.setVisible(false);
                            } else {
                                locationMarker.setVisible(true);
                            }

                            // Unlike refreshViews, this fits the camera whatever the radius, so
                            // small circles are framed too.
                            LatLngBounds bounds = computeBounds(radiusCircle.getCenter(), radius);
                            try {
                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);
                                googleMap.moveCamera(cu);
                            } catch (Exception ex) {
                                try {
                                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 20);
                                    googleMap.moveCamera(cu);
                                } catch (Exception ex2) {
                                    ex2.printStackTrace();
                                }
                            }
                        }
                    });
                }
            } else {
                if (radiusCircle != null) {
                    radiusCircle.setVisible(false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The labels and status text below repeat the onCreate and refreshViews logic, so a unit
        // change made elsewhere shows on return.
        boolean imperial;
        if (SettingsPrefs.getDistanceMeasurement(this).equals("automatic")) {
            imperial = locale.getCountry().equals("US") || locale.getCountry().equals("GB");
        } else {
            imperial = SettingsPrefs.getDistanceMeasurement(this).equals("mi");
        }

        try {
            if (imperial) {
                DecimalFormat miFormat = new DecimalFormat("0");
                highestValueText.setText(String.format(getString(R.string.miles_number), miFormat.format(200)));

                DecimalFormat kmFormat = new DecimalFormat("0");
                lowestValueText.setText(String.format(getString(R.string.miles_number), kmFormat.format(0)));
            } else {
                DecimalFormat kmFormat = new DecimalFormat("0");
                highestValueText.setText(String.format(getString(R.string.km_number), kmFormat.format(320)));

                kmFormat = new DecimalFormat("0");
                lowestValueText.setText(String.format(getString(R.string.km_number), kmFormat.format(0)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Same priority order as refreshViews, so the notification permission and push id are
        // checked again on each return.
        if (location == null && LocationHelper.getLocationProvider(this) == null) {
            notificationText.setText(R.string.no_notifications_location_unknown);
            seekBar.setEnabled(false);
        } else if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            notificationText.setText(R.string.no_notifications_disabled_notifications);
            seekBar.setEnabled(false);
        } else if (PushIdStore.getPushId(this).length() == 0) {
            notificationText.setText(R.string.no_notifications_disabled_notifications);
            seekBar.setEnabled(false);
        } else {
            if (LocationHelper.getFixedLocation(this) == null) {
                if (imperial) {
                    double miles = radius * 0.000621371;
                    if (miles >= 198.5) {
                        miles = 200.0;
                    }

                    DecimalFormat miFormat = new DecimalFormat("0");
                    notificationText.setText(String.format(getString(R.string.you_will_be_notified_miles), miFormat.format(miles)));
                } else {
                    double km = radius / 1000.0;
                    DecimalFormat kmFormat = new DecimalFormat("0");
                    notificationText.setText(String.format(getString(R.string.you_will_be_notified_km), kmFormat.format(km)));
                }
            } else {
                // This local String again shadows the location field within the block.
                String location = LocationHelper.getFixedLocation(this).getDescription();
                if (location == null) {
                    location = "";
                }
                if (location.contains(",")) {
                    location = location.split(",")[0];
                }

                if (imperial) {
                    double miles = radius * 0.000621371;
                    if (miles >= 198.5) {
                        miles = 200.0;
                    }

                    DecimalFormat miFormat = new DecimalFormat("0");
                    notificationText.setText(String.format(getString(R.string.you_will_be_notified_custom_miles), miFormat.format(miles), location));
                } else {
                    double km = radius / 1000.0;
                    DecimalFormat kmFormat = new DecimalFormat("0");
                    notificationText.setText(String.format(getString(R.string.you_will_be_notified_custom_km), kmFormat.format(km), location));
                }
            }
            seekBar.setEnabled(true);
        }

        // Resizes an existing circle without recentring it. The camera refit again applies only
        // from 20 km.
        if (radiusCircle != null) {
            radiusCircle.setRadius(radius);
            if (radius >= 20000) {
                LatLngBounds bounds = computeBounds(radiusCircle.getCenter(), radius);
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        try {
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);
                            googleMap.moveCamera(cu);
                        } catch (Exception ex) {
                            try {
                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 20);
                                googleMap.moveCamera(cu);
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                        }
                    }
                });
            }
        }

        // All preferences are backed up through PrefsBackup on every resume.
        PrefsBackup.backupAllPrefs(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            if (mapView != null) {
                // The map view writes its state into outState before super saves the rest.
                mapView.onSaveInstanceState(outState);
            }
        } catch (Exception ex) {
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            if (mapView != null) {
                // Map view start and stop are forwarded here and in onStop; errors are ignored.
                mapView.onStart();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            if (mapView != null) {
                mapView.onStop();
            }
        } catch (Exception ex) {
        }
    }

    // Bounds whose corners lie radius * sqrt(2) away on the diagonals, so the whole circle fits
    public LatLngBounds computeBounds(LatLng center, double radius) {
        // Bearing 225 points south-west and 45 north-east. For a 20000 m radius each corner lies
        // about 28284 m out, roughly 20000 m south and 20000 m west of the centre for the first.
        LatLng southwest = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 225);
        LatLng northeast = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 45);
        return new LatLngBounds(southwest, northeast);
    }
}
