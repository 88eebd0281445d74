/* Stand-in for play-services-location, a client of Google Play services (absent here): fixes come from the framework LocationManager. See README. */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
