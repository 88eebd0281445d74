/* Stand-in for the Google Maps SDK, which needs Google Play services (absent here): see README. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    /**
     * The factory can be used before any map is ready here; the real one throws until the maps SDK
     * is initialised.
     */
    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((current, width, height, density) -> new CameraPosition(current.target, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, width, height, density) -> new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, width, height, density) -> {
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0.");
            }
            double west = Projection.worldX(bounds.southwest.longitude);
            double east = Projection.worldX(bounds.northeast.longitude);
            double north = Projection.worldY(bounds.northeast.latitude);
            double south = Projection.worldY(bounds.southwest.latitude);
            double spanX = east >= west ? east - west : east + 1 - west;
            double spanY = south - north;
            double tile = 256 * density;
            double zoomX = spanX == 0 ? 21 : Math.log(Math.max(1, width - 2 * padding) / (spanX * tile)) / Math.log(2);
            double zoomY = spanY == 0 ? 21 : Math.log(Math.max(1, height - 2 * padding) / (spanY * tile)) / Math.log(2);
            float zoom = (float) Math.max(0, Math.min(21, Math.min(zoomX, zoomY)));
            LatLng center = Projection.toLatLng((west + spanX / 2) % 1.0, (north + south) / 2);
            return new CameraPosition(center, zoom, current.tilt, current.bearing);
        });
    }
}
