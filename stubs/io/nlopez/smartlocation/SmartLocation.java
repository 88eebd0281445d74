/* Stand-in for the smart-location library (not served): location fixes and geocoding handed on to the Android framework. See README. */
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SmartLocation {
    private static final List<LocationListener> active = new ArrayList<>();
    private static volatile boolean geocodingStopped;
    private final Context context;

    private SmartLocation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    /**
     * The provider argument is ignored: fixes always come from the framework's LocationManager,
     * unlike the real library, which locates through the given provider.
     */
    public LocationControl location(LocationGooglePlayServicesWithFallbackProvider provider) {
        return new LocationControl();
    }

    public LocationControl location() {
        return new LocationControl();
    }

    public GeocodingControl geocoding() {
        return new GeocodingControl();
    }

    /**
     * Fixes from every enabled provider of the framework; with oneFix, only the first, which may
     * be the newest fix a provider already holds.
     */
    public class LocationControl {
        private boolean oneFix;

        public LocationControl oneFix() {
            oneFix = true;
            return this;
        }

        public void start(final OnLocationUpdatedListener listener) {
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            LocationListener updates = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (oneFix) {
                        manager.removeUpdates(this);
                        synchronized (active) {
                            if (!active.remove(this)) return;
                        }
                    }
                    listener.onLocationUpdated(location);
                }
            };
            synchronized (active) {
                active.add(updates);
            }
            Location known = null;
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, 0, 0, updates, Looper.getMainLooper());
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (known == null || last.getTime() > known.getTime())) known = last;
            }
            if (oneFix && known != null) {
                final Location fix = known;
                new Handler(Looper.getMainLooper()).post(() -> updates.onLocationChanged(fix));
            }
        }

        public void stop() {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            synchronized (active) {
                for (LocationListener listener : active) {
                    manager.removeUpdates(listener);
                }
                active.clear();
            }
        }
    }

    /** Reverse geocoding through the framework's Geocoder, answered on the main thread. */
    public class GeocodingControl {
        public void reverse(final Location location, final OnReverseGeocodingListener listener) {
            geocodingStopped = false;
            new Thread(() -> {
                List<Address> results = new ArrayList<>();
                try {
                    results = new Geocoder(context, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final List<Address> found = results;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!geocodingStopped) listener.onAddressResolved(location, found);
                });
            }).start();
        }

        public void stop() {
            geocodingStopped = true;
        }
    }
}
