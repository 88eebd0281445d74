/* Stand-in for play-services-location, a client of Google Play services (absent here): fixes come from the framework LocationManager. See README. */
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {
    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
