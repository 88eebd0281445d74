/* Stand-in for play-services-location, a client of Google Play services (absent here): fixes come from the framework LocationManager. See README. */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
