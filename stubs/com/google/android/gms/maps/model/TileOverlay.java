/* Stand-in for the Google Maps SDK, which needs Google Play services (absent here): see README. */
package com.google.android.gms.maps.model;

/** A tile overlay on the stand-in map, which keeps its state but draws no tiles. */
public final class TileOverlay {
    private final java.util.function.Consumer<TileOverlay> onRemove;
    private float transparency;
    private boolean visible = true;

    public TileOverlay(TileOverlayOptions options, java.util.function.Consumer<TileOverlay> onRemove) {
        this.onRemove = onRemove;
    }

    public void remove() { onRemove.accept(this); }
    public void clearTileCache() { }
    public float getTransparency() { return transparency; }
    public void setTransparency(float transparency) { this.transparency = transparency; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
