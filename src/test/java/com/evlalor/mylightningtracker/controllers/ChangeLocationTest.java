/*
 * Robolectric tests for the screen that picks a fixed location, with the geocoder shadowed by
 * DeviceGeocoder, which answers for places registered through knows. Helpers open the activity and
 * idle, get the map through getMapAsync, read the map's private markers list through Harness.get,
 * and drive the search field through its editor action. The tests cover opening on a saved place,
 * searching and saving with Done, a place the geocoder cannot find, a long press that must wait
 * for its name, and leaving by Home without saving.
 */
package com.evlalor.mylightningtracker.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evlalor.mylightningtrackerpro.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.seatgeek.placesautocomplete.PlacesAutocompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.lightning.LocationHelper;
import models.GeoPoint;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ChangeLocationTest {
    static ChangeLocationActivity open() throws Exception {
        ChangeLocationActivity activity = Robolectric.buildActivity(ChangeLocationActivity.class).setup().get();
        // Idles so work started by onCreate, such as map setup, can settle before a test inspects
        // the screen.
        Harness.idleFor(200);
        return activity;
    }

    static GoogleMap map(ChangeLocationActivity activity) {
        // A one-element array, because the lambda can only assign into an effectively final
        // holder.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Running the main looper lets the getMapAsync callback fill map[0] before it is returned.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return map[0];
    }

    static Marker onlyMarker(ChangeLocationActivity activity) throws Exception {
        // Asserts exactly one marker, so every test also checks that the screen keeps a single
        // pin.
        List<?> markers = (List<?>) Harness.get(map(activity), "markers");
        assertEquals(1, markers.size());
        return (Marker) markers.get(0);
    }

    static MenuItem done(ChangeLocationActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done);
    }

    static void search(ChangeLocationActivity activity, String place) throws Exception {
        PlacesAutocompleteTextView field = activity.findViewById(R.id.places_autocomplete);
        field.setText(place);
        // Sends IME_ACTION_SEARCH as the keyboard's search key would, then idles so the lookup can
        // answer.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Harness.idleFor(300);
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" when no dialog has been shown, so the assertion compares text instead of
        // failing on null.
        return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void opensWithTheSavedPlaceAndASearchedPlaceIsSavedByDone() throws Exception {
        GeoPoint saved = new GeoPoint();
        saved.setLatitude(40.0);
        saved.setLongitude(-105.0);
        saved.setDescription("Boulder, CO");
        // Saved before opening, so the field text and the marker title both start as "Boulder,
        // CO".
        LocationHelper.saveFixedLocation(RuntimeEnvironment.getApplication(), saved);
        // Registers Springfield with state, country and coordinates; the search "Springfield, IL"
        // should then place the marker at 39.78, -89.65.
        DeviceGeocoder.knows("Springfield", "IL", "United States", "US", 39.78, -89.65);
        ChangeLocationActivity activity = open();
        assertEquals("Boulder, CO", ((TextView) activity.findViewById(R.id.places_autocomplete)).getText().toString());
        assertEquals("Boulder, CO", onlyMarker(activity).getTitle());

        search(activity, "Springfield, IL");
        assertEquals(new LatLng(39.78, -89.65), onlyMarker(activity).getPosition());
        assertTrue(done(activity).isVisible());
        activity.onOptionsItemSelected(done(activity));
        assertTrue(activity.isFinishing());
        // The saved description is the search text as typed, "Springfield, IL".
        assertEquals("Springfield, IL", LocationHelper.getFixedLocation(activity).getDescription());
        assertEquals(39.78, LocationHelper.getFixedLocation(activity).getLatitude(), 0);
    }

    @Test
    public void aPlaceTheGeocoderCannotFindShowsTheError() throws Exception {
        ChangeLocationActivity activity = open();
        // No place is registered in this test, so the search finds nothing and the error dialog
        // shows.
        search(activity, "Nowhere at all");
        assertEquals("Unable to find this location.", dialogText());
    }

    @Test
    public void aLongPressNamesThePlaceAndDoneWaitsForTheName() throws Exception {
        DeviceGeocoder.knows("Lyon", null, "France", "FR", 45.76, 4.84);
        ChangeLocationActivity activity = open();
        // The long-click listener is read from the map's private field and called directly with a
        // point.
        GoogleMap.OnMapLongClickListener longPress = (GoogleMap.OnMapLongClickListener) Harness.get(map(activity), "mapLongClickListener");
        longPress.onMapLongClick(new LatLng(45.7, 4.8));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // Pressing Done before the reverse lookup has named the place asks to wait.
        activity.onOptionsItemSelected(done(activity));
        assertFalse(activity.isFinishing());
        assertEquals("Still looking up the name of this place. Please try again in a moment.", dialogText());
        // With a null admin area the expected name is city and country, "Lyon, France"; waits up
        // to 5000.
        Harness.idleUntil(() -> "Lyon, France".equals(onlyMarkerTitle(activity)), 5000);
        assertEquals("Lyon, France", ((TextView) activity.findViewById(R.id.places_autocomplete)).getText().toString());
    }

    /**
     * Wraps any exception as AssertionError so the check can run inside the idleUntil condition.
     */
    static String onlyMarkerTitle(ChangeLocationActivity activity) {
        try {
            return onlyMarker(activity).getTitle();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void homeLeavesWithoutSaving() throws Exception {
        DeviceGeocoder.knows("Springfield", "IL", "United States", "US", 39.78, -89.65);
        ChangeLocationActivity activity = open();
        search(activity, "Springfield, IL");
        // A menu item with android.R.id.home stands in for the toolbar's up arrow.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        // Nothing was saved in this test, so no fixed location is stored.
        assertNull(LocationHelper.getFixedLocation(activity));
    }
}
