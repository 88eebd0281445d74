/* Stand-in for the Google Maps SDK, which needs Google Play services (absent here): see README. */
package com.google.android.gms.maps.model;

/** A marker on the stand-in map; every change asks the map to redraw. */
public final class Marker {
    /**
     * No id or tag here, unlike the real Marker, which has getId, setTag and getTag.
     */
    private final Runnable onChange;
    private final java.util.function.Consumer<Marker> onRemove;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float alpha;
    private float anchorU;
    private float anchorV;
    private boolean draggable;
    private boolean flat;
    private boolean visible;
    private float rotation;
    private float zIndex;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Runnable onChange, java.util.function.Consumer<Marker> onRemove) {
        this.onChange = onChange;
        this.onRemove = onRemove;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        alpha = options.getAlpha();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        draggable = options.isDraggable();
        flat = options.isFlat();
        visible = options.isVisible();
        rotation = options.getRotation();
        zIndex = options.getZIndex();
    }

    private void changed() {
        onChange.run();
    }

    public void remove() { onRemove.accept(this); }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; changed(); }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; changed(); }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; changed(); }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; changed(); }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; changed(); }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    public void setAnchor(float anchorU, float anchorV) { this.anchorU = anchorU; this.anchorV = anchorV; changed(); }
    /**
     * Ignored here; the real Marker moves its info window's anchor.
     */
    public void setInfoWindowAnchor(float anchorU, float anchorV) { }
    public boolean isDraggable() { return draggable; }
    public void setDraggable(boolean draggable) { this.draggable = draggable; }
    public boolean isFlat() { return flat; }
    public void setFlat(boolean flat) { this.flat = flat; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; changed(); }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; changed(); }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; changed(); }
    public boolean isInfoWindowShown() { return infoWindowShown; }
    /**
     * Only sets the flag and asks for no redraw; the real Marker opens the info window.
     */
    public void showInfoWindow() { infoWindowShown = true; }
}
