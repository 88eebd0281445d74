/* Stand-in for the Google Maps SDK, which needs Google Play services (absent here): see README. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/** A tile overlay on the stand-in map, which draws its provider's tiles; every change asks the map to redraw. */
public final class TileOverlay {
    private final TileProvider tileProvider;
    private final Runnable onChange;
    private final java.util.function.Consumer<TileOverlay> onRemove;
    /** The tiles the map fetched for this overlay by "zoom/x/y", null while fetching or where there is none. */
    public final Map<String, Bitmap> tiles = new HashMap<>();
    private float transparency;
    private boolean visible = true;

    public TileOverlay(TileOverlayOptions options, Runnable onChange, java.util.function.Consumer<TileOverlay> onRemove) {
        this.tileProvider = options.getTileProvider();
        this.onChange = onChange;
        this.onRemove = onRemove;
    }

    public TileProvider getTileProvider() { return tileProvider; }
    public void remove() { onRemove.accept(this); }
    public void clearTileCache() {
        tiles.clear();
        onChange.run();
    }
    public float getTransparency() { return transparency; }
    public void setTransparency(float transparency) {
        this.transparency = transparency;
        onChange.run();
    }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) {
        this.visible = visible;
        onChange.run();
    }
}
