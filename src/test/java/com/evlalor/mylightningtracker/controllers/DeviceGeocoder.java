/*
 * Replaces Geocoder's lookups under Robolectric with searches over one static list of addresses
 * that tests fill through knows. The list is static, so every Geocoder instance sees the same
 * places, and reset empties it between tests. isPresent reports a geocoder, so app code that
 * checks for one goes on to use the two lookups.
 */
package com.evlalor.mylightningtracker.controllers;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The device's geocoder in tests: it knows the places a test gives it, for every Geocoder. */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    /**
     * Results come back in the order places were added.
     */
    static final List<Address> places = new ArrayList<>();

    static void knows(String locality, String adminArea, String countryName, String countryCode, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setLocality(locality);
        address.setAdminArea(adminArea);
        address.setCountryName(countryName);
        address.setCountryCode(countryCode);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        places.add(address);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** The known places within half a degree. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : places) {
            // Example: a place at 40.0, -100.0 matches a query at 40.3, -100.4, with differences
            // of 0.3 and 0.4, but not one at 40.6. Once found holds maxResults, the loop keeps
            // running but adds nothing.
            if (Math.abs(place.getLatitude() - latitude) < 0.5 && Math.abs(place.getLongitude() - longitude) < 0.5 && found.size() < maxResults) {
                found.add(place);
            }
        }
        return found;
    }

    /** The known places whose name starts the given text, as in "Springfield, IL". */
    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : places) {
            // This is a prefix test on the whole query, so the locality must fit inside the query
            // and not the other way round.
            if (name.startsWith(place.getLocality()) && found.size() < maxResults) {
                found.add(place);
            }
        }
        return found;
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
