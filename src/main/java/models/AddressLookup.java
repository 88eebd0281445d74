/*
 * Both lookups pass straight through to one Geocoder made at construction, run on the caller's
 * thread, and may throw IOException when the geocoder fails.
 */
package models;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Forward and reverse geocoding through the device's Geocoder. Both calls block.
 */
public class AddressLookup {
    private final Geocoder geocoder;

    public AddressLookup(Context context) {
        // The locale is read once here, so a later change of the default locale does not affect
        // this instance.
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    public List<Address> forwardLookup(String place, int maxResults) throws IOException {
        return geocoder.getFromLocationName(place, maxResults);
    }

    public List<Address> reverseLookup(double latitude, double longitude, int maxResults) throws IOException {
        return geocoder.getFromLocation(latitude, longitude, maxResults);
    }
}
