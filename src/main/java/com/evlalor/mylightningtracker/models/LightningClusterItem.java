package com.evlalor.mylightningtracker.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Map cluster item for one strike. a() returns the fixed position, while b() and c() return null.
 */
public class LightningClusterItem implements ClusterItem {
    private final LatLng position;
    private final Strike strike;

    public LightningClusterItem(double lat, double lng, final Strike strike) {
        position = new LatLng(lat, lng);
        this.strike = strike;
    }

    @Override
    public LatLng a() {
        return position;
    }

    public Strike getStrike() {
        return strike;
    }

    @Override
    public String b() {
        return null;
    }

    @Override
    public String c() {
        return null;
    }
}
