/* Stand-in for the Google Maps SDK, which needs Google Play services (absent here): see README. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Web Mercator between the camera's view in pixels and coordinates; world x and y run 0..1. */
public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double scale;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.scale = 256 * density * Math.pow(2, camera.zoom);
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng toLatLng(double x, double y) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }

    /**
     * Tilt and bearing of the camera are ignored here and in the other methods, unlike the real
     * Projection, which accounts for both.
     */
    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - worldX(camera.target.longitude);
        if (dx > 0.5) dx -= 1;
        if (dx < -0.5) dx += 1;
        double dy = worldY(location.latitude) - worldY(camera.target.latitude);
        return new Point((int) Math.round(width / 2.0 + dx * scale), (int) Math.round(height / 2.0 + dy * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(camera.target.longitude) + (point.x - width / 2.0) / scale;
        double y = worldY(camera.target.latitude) + (point.y - height / 2.0) / scale;
        return toLatLng(((x % 1.0) + 1.0) % 1.0, Math.max(0, Math.min(1, y)));
    }

    /**
     * Gives only bounds; the real VisibleRegion also holds the four corner points.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng northwest = fromScreenLocation(new Point(0, 0));
        LatLng southeast = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(new LatLngBounds(new LatLng(southeast.latitude, northwest.longitude), new LatLng(northwest.latitude, southeast.longitude)));
    }
}
