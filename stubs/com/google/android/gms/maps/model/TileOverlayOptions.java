/* Stand-in for the Google Maps SDK, which needs Google Play services (absent here): see README. */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    /** The stand-in map draws no tiles, so the provider is not kept. */
    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        return this;
    }
}
