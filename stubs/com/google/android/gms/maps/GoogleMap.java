/* Stand-in for the Google Maps SDK, which needs Google Play services (absent here): see README. */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the map's markers, circles, tile overlays, camera and listeners, which its MapView draws
 * and feeds with taps. The my-location layer follows the framework's LocationManager.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnInfoWindowLongClickListener { void onInfoWindowLongClick(Marker marker); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMyLocationClickListener { void onMyLocationClick(Location location); }
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }

    private final MapView view;
    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final List<TileOverlay> tileOverlays = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private float maxZoom = 21;
    int mapType = MAP_TYPE_NORMAL;
    MapStyleOptions style;
    Location myLocation;
    OnMarkerClickListener markerClickListener;
    OnMapLongClickListener mapLongClickListener;
    OnMyLocationClickListener myLocationClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnCameraIdleListener cameraIdleListener;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationListener myLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setMyLocation(location);
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view::invalidate, m -> { markers.remove(m); view.invalidate(); });
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, view::invalidate, c -> { circles.remove(c); view.invalidate(); });
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, view::postInvalidate, o -> { tileOverlays.remove(o); view.postInvalidate(); });
        tileOverlays.add(overlay);
        view.postInvalidate();
        return overlay;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    /** Moves at once and reports the camera idle afterwards, as the real map does. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.move.apply(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
        camera = new CameraPosition(next.target, Math.min(next.zoom, maxZoom), next.tilt, next.bearing);
        view.invalidate();
        view.post(() -> {
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    /**
     * Jumps at once with no animation, unlike the real map; the idle call is then posted, as after
     * any move.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = maxZoomPreference;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    /**
     * Any style is accepted and never read, and only darkens the background MapView draws; the
     * real map parses the JSON and returns false when it fails.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        view.invalidate();
        return true;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Needs a location permission, like the real layer; fixes come from every enabled provider. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!enabled) {
            locationManager.removeUpdates(myLocationListener);
            myLocation = null;
            view.invalidate();
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) {
                setMyLocation(last);
            }
            locationManager.requestLocationUpdates(provider, 0, 0, myLocationListener, Looper.getMainLooper());
        }
    }

    private void setMyLocation(Location location) {
        myLocation = location;
        view.invalidate();
        if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
    }

    void release() {
        ((LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(myLocationListener);
    }

    /** The map is idle once loaded, so a new listener hears of it, as after a camera move. */
    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
        view.post(() -> {
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { mapLongClickListener = listener; }
    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) { myLocationClickListener = listener; }
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) { myLocationChangeListener = listener; }
    /**
     * These four setters drop their argument, so drags, info-window clicks and custom info windows
     * never reach app code, unlike the real map.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { }
    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) { }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { }
}
