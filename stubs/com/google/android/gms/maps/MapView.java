/* Stand-in for the Google Maps SDK, which needs Google Play services (absent here): see README. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A plain map: a background in the map type's colour with the tile overlays, circles, markers and
 * my-location dot drawn on it (no base map). Tiles are fetched off the main thread through the
 * "lightning.server" setting, as the app's requests are (the original host in X-Original-Host).
 * A tap hits the my-location dot or the nearest marker, a long press reports the point. The map is
 * handed out, on the main thread, after onCreate.
 */
public class MapView extends FrameLayout {
    private static final ExecutorService fetcher = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "map-tiles");
        thread.setDaemon(true);
        return thread;
    });
    private final GoogleMap map = new GoogleMap(this);
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean created;
    private final GestureDetector gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A marker is hit within 24 dp of its position, whatever its icon's size or anchor,
            // not by its icon's bounds as on the real map.
            float reach = 24 * getResources().getDisplayMetrics().density;
            Projection projection = map.getProjection();
            if (map.myLocation != null && map.myLocationClickListener != null
                    && distance(projection.toScreenLocation(new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude())), e) < reach) {
                map.myLocationClickListener.onMyLocationClick(map.myLocation);
                return true;
            }
            Marker nearest = null;
            for (Marker marker : new ArrayList<>(map.markers)) {
                double d = distance(projection.toScreenLocation(marker.getPosition()), e);
                if (marker.isVisible() && d < reach && (nearest == null || d < distance(projection.toScreenLocation(nearest.getPosition()), e))) {
                    nearest = marker;
                }
            }
            if (nearest != null && (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(nearest))) {
                nearest.showInfoWindow();
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(nearest.getPosition(), map.getCameraPosition().zoom));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (map.mapLongClickListener != null) {
                map.mapLongClickListener.onMapLongClick(map.getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
            }
        }
    });

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    private static double distance(Point point, MotionEvent e) {
        return Math.hypot(point.x - e.getX(), point.y - e.getY());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (created) {
            handler.post(() -> callback.onMapReady(map));
        } else {
            pending.add(callback);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        for (OnMapReadyCallback callback : pending) {
            getMapAsync(callback);
        }
        pending.clear();
    }

    /**
     * These lifecycle calls do nothing here; only onCreate and onDestroy have any effect, while
     * the real view needs each one forwarded.
     */
    public void onStart() { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }
    public void onLowMemory() { }
    public void onSaveInstanceState(Bundle outState) { }

    public void onDestroy() {
        map.release();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean dark = map.style != null;
        // Any style object gives the same dark colour, whatever it holds, and hybrid only a
        // different plain colour.
        canvas.drawColor(dark ? Color.rgb(0x24, 0x2f, 0x3e) : map.mapType == GoogleMap.MAP_TYPE_HYBRID ? Color.rgb(0x3a, 0x4a, 0x2e) : Color.rgb(0xe8, 0xe4, 0xd8));
        drawTiles(canvas);
        Projection projection = map.getProjection();
        double metresPerPixel = 156543.03392 * Math.cos(Math.toRadians(map.getCameraPosition().target.latitude))
                / Math.pow(2, map.getCameraPosition().zoom) / getResources().getDisplayMetrics().density;
        for (Circle circle : map.circles) {
            if (!circle.isVisible()) continue;
            Point center = projection.toScreenLocation(circle.getCenter());
            float radius = (float) (circle.getRadius() / metresPerPixel);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(center.x, center.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(circle.getStrokeColor());
            // The stroke uses the paint's own width, never set here, rather than a width taken
            // from the circle.
            canvas.drawCircle(center.x, center.y, radius, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        // Markers are drawn flat and unrotated in the order added, and onDraw draws no info
        // window, though a tap calls showInfoWindow.
        for (Marker marker : map.markers) {
            if (!marker.isVisible()) continue;
            Point at = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getContext());
            if (icon != null) {
                paint.setAlpha((int) (255 * marker.getAlpha()));
                canvas.drawBitmap(icon, at.x - icon.getWidth() * marker.getAnchorU(), at.y - icon.getHeight() * marker.getAnchorV(), paint);
                paint.setAlpha(255);
            } else {
                // A marker with no icon bitmap is drawn as a plain red dot just above its point,
                // not the real default pin.
                paint.setColor(Color.RED);
                canvas.drawCircle(at.x, at.y - 12, 10, paint);
            }
        }
        if (map.myLocation != null) {
            Point at = projection.toScreenLocation(new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude()));
            paint.setColor(Color.WHITE);
            canvas.drawCircle(at.x, at.y, 10, paint);
            paint.setColor(Color.rgb(0x21, 0x96, 0xf3));
            canvas.drawCircle(at.x, at.y, 7, paint);
        }
    }

    /** Each visible overlay's tiles at the camera's zoom, rounded, that cover the view. */
    private void drawTiles(Canvas canvas) {
        CameraPosition camera = map.getCameraPosition();
        int zoom = Math.round(camera.zoom);
        int count = 1 << zoom;
        double size = 256 * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom - zoom);
        double left = Projection.worldX(camera.target.longitude) * count - getWidth() / 2.0 / size;
        double top = Projection.worldY(camera.target.latitude) * count - getHeight() / 2.0 / size;
        for (TileOverlay overlay : new ArrayList<>(map.tileOverlays)) {
            // Overlays whose provider is not a UrlTileProvider are skipped, where the real map
            // draws tiles from any TileProvider.
            if (!overlay.isVisible() || overlay.getTransparency() >= 1 || !(overlay.getTileProvider() instanceof UrlTileProvider)) continue;
            paint.setAlpha((int) (255 * (1 - overlay.getTransparency())));
            for (int x = (int) Math.floor(left); x < left + getWidth() / size; x++) {
                for (int y = Math.max(0, (int) Math.floor(top)); y < Math.min(count, top + getHeight() / size); y++) {
                    Bitmap tile = tile(overlay, Math.floorMod(x, count), y, zoom);
                    if (tile != null) {
                        canvas.drawBitmap(tile, null, new RectF((float) ((x - left) * size), (float) ((y - top) * size),
                                (float) ((x + 1 - left) * size), (float) ((y + 1 - top) * size)), paint);
                    }
                }
            }
        }
        paint.setAlpha(255);
    }

    private Bitmap tile(final TileOverlay overlay, int x, int y, int zoom) {
        final String key = zoom + "/" + x + "/" + y;
        if (!overlay.tiles.containsKey(key)) {
            overlay.tiles.put(key, null);
            final URL url = ((UrlTileProvider) overlay.getTileProvider()).getTileUrl(x, y, zoom);
            if (url != null) {
                fetcher.execute(() -> {
                    final Bitmap image = fetch(url);
                    handler.post(() -> {
                        if (image != null && overlay.tiles.containsKey(key)) {
                            overlay.tiles.put(key, image);
                            invalidate();
                        }
                    });
                });
            }
        }
        return overlay.tiles.get(key);
    }

    private static Bitmap fetch(URL url) {
        try {
            String server = System.getProperty("lightning.server", "");
            HttpURLConnection connection = (HttpURLConnection) (server.isEmpty() ? url : new URL(new URL(server), url.getFile())).openConnection();
            if (!server.isEmpty()) connection.setRequestProperty("X-Original-Host", url.getHost());
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
