/*
 * Lets the user choose the fixed location the app saves, either by searching for a city or by
 * long-pressing the map. A chosen suggestion is forward-geocoded and a long press is
 * reverse-geocoded on a background thread, and each result is posted back to the UI thread, which
 * replaces the shared location, redraws the single marker and shows the Done action. The location,
 * marker and optionsMenu fields are shared by these callbacks, so a newer pick overwrites an older
 * one. Done saves the point through LocationHelper and closes, the home button closes without
 * saving, and the MapView is driven by forwarding the activity's lifecycle calls to it.
 */
package com.evlalor.mylightningtracker.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.lightning.AdsManager;
import app.lightning.ListenerRegistry;
import app.lightning.LocationHelper;
import helpers.PlayServices;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evlalor.mylightningtrackerpro.R;
import com.seatgeek.placesautocomplete.OnPlaceSelectedListener;
import com.seatgeek.placesautocomplete.PlacesAutocompleteTextView;
import com.seatgeek.placesautocomplete.model.AutocompleteResultType;
import com.seatgeek.placesautocomplete.model.Place;

import models.AddressLookup;
import models.GeoPoint;
import models.LightningStrike;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ChangeLocationActivity extends AppCompatActivity implements ListenerRegistry.Listener {

    /**
     * Hosts the map; it needs the activity's lifecycle calls, which the overrides below forward to
     * it.
     */
    MapView mapView;
    /**
     * Set only in onCreateOptionsMenu, so it is null until the menu has been inflated; every use
     * of it sits inside a try for that reason.
     */
    Menu optionsMenu;
    /**
     * The one marker on the map; each new pick removes it before adding its own.
     */
    Marker marker;
    /**
     * The point being edited, starting as the saved fixed location, which may be null. Searches
     * and long presses replace it with a new object rather than editing it, and the long-press
     * lookup relies on that change of identity.
     */
    GeoPoint location;
    private PlacesAutocompleteTextView placesAutocomplete;
    /**
     * Dismissed, when set, before the error dialog is shown.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the builder of the last error dialog made by showLocationError.
     */
    private androidx.appcompat.app.AlertDialog.Builder errorDialog;
    /**
     * Container of the banner that AdsManager is asked to hide on create and on each resume.
     */
    private RelativeLayout adsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A resource flag can lock the screen to portrait; if reading it fails, the error is only
        // logged and the default orientation stays.
        try {
            Resources r = getResources();
            if(r.getBoolean(R.bool.portrait_only)){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_changelocation);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mapView = findViewById(R.id.map);

        placesAutocomplete = (PlacesAutocompleteTextView)findViewById(R.id.places_autocomplete);
        placesAutocomplete.setLanguageCode(getString(R.string.notification_language));
        // Suggestions start after a single typed character.
        placesAutocomplete.setThreshold(1);
        // The saved location, if any, fills the search box so the current choice shows, and focus
        // is taken off the box.
        location = LocationHelper.getFixedLocation(this);
        if(location != null){
            placesAutocomplete.setText(location.getDescription());
            placesAutocomplete.clearFocus();
        }
        placesAutocomplete.setHint(getString(R.string.search_for_location));
        // Suggestions are limited to cities.
        placesAutocomplete.setResultType(AutocompleteResultType.CITIES_ONLY);
        placesAutocomplete.setOnPlaceSelectedListener(
                new OnPlaceSelectedListener() {
                    @Override
                    public void onPlaceSelected(final Place place) {
                        try {
                            // Done is hidden while the lookup runs and shown again only once a
                            // usable result has been applied on the UI thread.
                            optionsMenu.findItem(R.id.action_done).setVisible(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AddressLookup geocoder = new AddressLookup(ChangeLocationActivity.this);
                                    // The suggestion text is geocoded off the UI thread, asking
                                    // for at most one address.
                                    final List<Address> results = geocoder.forwardLookup(place.description, 1);
                                    if(results.size() > 0){
                                        final Address result = results.get(0);
                                        // A result whose latitude or longitude is exactly 0.0 is
                                        // treated as failed and shows the error dialog, as does an
                                        // empty list or any exception thrown during the lookup.
                                        if(result.getLatitude() != 0.0 && result.getLongitude() != 0.0){
                                            // Fields and views are changed only on the UI thread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A new GeoPoint replaces the old one, so a
                                                    // long-press lookup still pending sees that its
                                                    // point is no longer current and drops its text.
                                                    location = new GeoPoint();
                                                    location.setDescription(place.description);
                                                    location.setLatitude(result.getLatitude());
                                                    location.setLongitude(result.getLongitude());
                                                    try {
                                                        // The keyboard is hidden from whichever view has
                                                        // focus; with no focused view nothing is done.
                                                        View view = ChangeLocationActivity.this.getCurrentFocus();
                                                        if (view != null) {
                                                            InputMethodManager imm = (InputMethodManager) ChangeLocationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                                        }
                                                    } catch (Exception e) { e.printStackTrace(); }
                                                    // The old marker goes now, but the new one is added
                                                    // in the map callback, which reads the location
                                                    // field when it runs; zoom 8 centres the camera on
                                                    // the chosen place.
                                                    if(marker != null){
                                                        marker.remove();
                                                    }
                                                    mapView.getMapAsync(new OnMapReadyCallback() {
                                                        @Override
                                                        public void onMapReady(GoogleMap map) {
                                                            marker = map.addMarker(new MarkerOptions()
                                                                    .title(location.getDescription())
                                                                    .position(new LatLng(location.getLatitude(), location.getLongitude())));
                                                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 8));
                                                        }
                                                    });
                                                    try {
                                                        optionsMenu.findItem(R.id.action_done).setVisible(true);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }else {
                                            showLocationError(ChangeLocationActivity.this);
                                        }
                                    }else {
                                        showLocationError(ChangeLocationActivity.this);
                                    }
                                }catch (Exception e){e.printStackTrace(); showLocationError(ChangeLocationActivity.this);}
                            }
                        })).start();
                    }
                });

        getWindow().setStatusBarColor(Color.LTGRAY);

        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Without Play Services the map is never set up and no long-press listener exists, so only
        // the search box can pick a location.
        if (PlayServices.isAvailable(this)) {
            // check if map is created successfully or not
            if (mapView != null) {
                Bundle mapBundle = null;
                // The map's own saved state sits under the key that onSaveInstanceState writes.
                if (savedInstanceState != null) mapBundle = savedInstanceState.getBundle("mapViewSaveState");
                mapView.onCreate(mapBundle);
                final Activity activity = this;
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                            // On first load the saved point, if any, gets a marker and the camera
                            // moves to it at zoom 8.
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            if(marker != null){
                                marker.remove();
                            }
                            if(location != null) {
                                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                                marker = map.addMarker(new MarkerOptions()
                                        .title(location.getDescription())
                                        .position(latLng));
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8));
                            }
                            // A long press becomes the new point at once with a loading title, and
                            // its address text is filled in later by a reverse lookup.
                            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                                @Override
                                public void onMapLongClick(final LatLng point) {
                                    if(marker != null){
                                        marker.remove();
                                    }
                                    // The map is fetched again through getMapAsync on the same
                                    // MapView rather than reusing the outer map reference.
                                    mapView.getMapAsync(new OnMapReadyCallback() {
                                        @Override
                                        public void onMapReady(GoogleMap googleMap) {
                                            marker = googleMap.addMarker(new MarkerOptions()
                                                    .title(getString(R.string.loading))
                                                    .position(point));
                                            // The description is left unset here; Done refuses to
                                            // save a point with both coordinates nonzero and a
                                            // null description, so the user is asked to wait for
                                            // the lookup below.
                                            location = new GeoPoint();
                                            location.setLatitude(point.latitude);
                                            location.setLongitude(point.longitude);
                                            // Captured so the UI-thread step can tell whether this
                                            // point is still the current one.
                                            final GeoPoint pressed = location;
                                            final AddressLookup geocoder = new AddressLookup(activity);
                                            (new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // If this throws, the point gets the fallback text
                                                        // below, as when no address comes back, so Done can
                                                        // save it.
                                                        List<Address> found = new ArrayList<>();
                                                        try {
                                                            // At most one address is asked for; on an exception
                                                            // the empty list stands and the fallback text is
                                                            // used.
                                                            found = geocoder.reverseLookup(point.latitude, point.longitude, 1);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        // Copied into a final local so the UI-thread
                                                        // runnable can capture it.
                                                        final List<Address> addresses = found;
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // A newer long press or search has replaced this
                                                                // point, so its text is not written over it.
                                                                if (location != pressed) {
                                                                    return;
                                                                }
                                                                try {
                                                                    // Starts as the generic fallback text and stays so
                                                                    // when no address comes back.
                                                                    String locationText = getString(R.string.the_set_location);
                                                                    if (addresses.size() > 0) {
                                                                        String city = addresses.get(0).getLocality();
                                                                        String state = addresses.get(0).getAdminArea();
                                                                        String country = addresses.get(0).getCountryName();
                                                                        locationText = "";
                                                                        // Missing parts become empty strings so the joins
                                                                        // below can simply test their lengths.
                                                                        if (city == null) {
                                                                            city = "";
                                                                        }
                                                                        if (state == null) {
                                                                            state = "";
                                                                        }
                                                                        if (country == null) {
                                                                            country = "";
                                                                        }
                                                                        if(city.length() > 0){
                                                                            locationText = String.format("%s", city);
                                                                        }
                                                                        // State is appended after the city, and the country
                                                                        // only when there is no state. For example, Austin,
                                                                        // Texas and United States give Austin, Texas, while
                                                                        // Paris with no state and France give Paris, France.
                                                                        if(state.length() > 0){
                                                                            locationText = String.format("%s, %s", locationText, state);
                                                                        }
                                                                        if(country.length() > 0 && state.length() == 0){
                                                                            locationText = String.format("%s, %s", locationText, country);
                                                                        }
                                                                        // With no city the joins begin with a comma: an
                                                                        // empty city and state Texas give ", Texas", cut
                                                                        // here to "Texas"; likewise a lone country France
                                                                        // ends as "France".
                                                                        if(locationText.startsWith(", ")){
                                                                            locationText = locationText.substring(2);
                                                                        }
                                                                        // All three parts empty leave nothing, so the
                                                                        // fallback text is used.
                                                                        if(locationText.length() == 0){
                                                                            locationText = getString(R.string.the_set_location);
                                                                        }
                                                                    }
                                                                    // The same text goes to the marker, the point and
                                                                    // the search box, and then Done becomes available.
                                                                    marker.setTitle(locationText);
                                                                    location.setDescription(locationText);
                                                                    placesAutocomplete.setText(locationText);
                                                                    placesAutocomplete.clearFocus();
                                                                    try {
                                                                        optionsMenu.findItem(R.id.action_done).setVisible(true);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            })).start();
                                        }
                                    });
                                }
                            });
                    }
                });
            }
        }

        try {
            adsLayout = (RelativeLayout) findViewById(R.id.ads);
            // Once the layout exists, the banner in this screen's ad container is hidden and the
            // ad manager released; any failure is only logged.
            AdsManager.getInstance(this).hideBanner(adsLayout, this, R.id.adViewAppodealChangeLocation);
            AdsManager.getInstance(this).release();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_changelocation, menu);
        // Kept so the search and long-press callbacks can show or hide Done later.
        optionsMenu = menu;
        return true;
    }

    @Override
    public void onDestroy() {
        // Forwarded to the MapView; any exception is ignored so teardown continues.
        super.onDestroy();
        try {
            if (mapView != null) {
                mapView.onDestroy();
            }
        } catch (Exception e) {}
    }

    @Override
    public void onLowMemory() {
        // Forwarded to the MapView so it can free memory; errors are ignored.
        super.onLowMemory();
        try {
            if (mapView != null) {
                mapView.onLowMemory();
            }
        }catch (Exception e){}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home leaves without saving; the activity is removed from the listener registry before
        // finishing, as on every exit here.
        if (id == android.R.id.home)  {
            ListenerRegistry.removeListener(this);
            finish();
        }else if ((id == R.id.action_done)) {
            // With no location at all, Done just closes.
            if(location != null){
                // Both coordinates nonzero and a null description mean a long-pressed point still
                // awaiting its address text, so a please-wait dialog shows instead of saving. If
                // either coordinate is exactly 0.0, the point is saved even with no description.
                if(location.getLatitude() != 0.0 && location.getLongitude() != 0.0 && location.getDescription() == null){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(getString(R.string.please_wait));
                    dialog.setMessage(getString(R.string.attempting_to_locate_location)).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                }else {
                    // Saves the point, then leaves.
                    LocationHelper.saveFixedLocation(this, location);
                    ListenerRegistry.removeListener(this);
                    finish();
                }
            }else {
                ListenerRegistry.removeListener(this);
                finish();
            }
        }
        // Super is called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mapView != null) {
                // The MapView is paused before the ad manager is told of the pause; each step has
                // its own try so one failing does not skip the other.
                mapView.onPause();
            }
        }catch (Exception e){}
        try{
            AdsManager.getInstance(this).onActivityPause(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * These registry callbacks are left empty, so registry events do not change this screen.
     */
    @Override
    public void onReset() { }

    @Override
    public void onClear() { }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // The banner is hidden again on each resume and the MapView resumed; a failure here is
            // swallowed so the ad manager is still told of the resume below.
            adsLayout = (RelativeLayout) findViewById(R.id.ads);
            try {
                AdsManager.getInstance(this).hideBanner(adsLayout, this, R.id.adViewAppodealChangeLocation);
            }catch (Exception e) {
                e.printStackTrace();
            }
            if (mapView != null) {
                mapView.onResume();
            }
        }catch (Exception e){ }
        try{
            AdsManager.getInstance(this).onActivityResume(this);
        }catch (Exception e){
            e.printStackTrace();
        }
   }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A copy of outState is handed to the MapView to fill, and the result is stored under the
        // key that onCreate reads back.
        Bundle mapViewSaveState = new Bundle(outState);
        mapView.onSaveInstanceState(mapViewSaveState);
        outState.putBundle("mapViewSaveState", mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onUpdate(HashSet<LightningStrike> strikes) { }

    @Override
    public void onStart() {
        super.onStart();
        try {
            if (mapView != null) {
                // Forwarded to the MapView; errors are ignored.
                mapView.onStart();
            }
        } catch (Exception e) {}
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (mapView != null) {
                // Forwarded to the MapView; errors are ignored.
                mapView.onStop();
            }
        } catch (Exception e) {}
    }

    /**
     * Called from background lookup threads: the progress dialog, if set, is dismissed first, then
     * the error dialog is built and shown on the UI thread through runOnUiThread, and its builder
     * kept in errorDialog. Each step logs and swallows its own exceptions.
     */
    final void showLocationError(Activity activity){
        try{
            if(progressDialog != null){
                progressDialog.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        errorDialog = new androidx.appcompat.app.AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.error))
                                .setCancelable(true)
                                .setMessage(getString(R.string.unable_to_download_location))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        errorDialog.show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
