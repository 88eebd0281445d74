/* Stand-in for play-services-location, a client of Google Play services (absent here): fixes come from the framework LocationManager. See README. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }
        };
        removeLocationUpdates(callback);
        listeners.put(callback, listener);
        // Each enabled framework provider is asked at the request's interval, with no minimum
        // distance; the real client fuses sources and returns a Task.
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, request.interval, 0, listener, looper);
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
    }
}
