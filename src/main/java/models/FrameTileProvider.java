package models;

import com.google.android.gms.maps.model.UrlTileProvider;

/**
 * Tile provider for one radar frame. Subclasses build the tile URLs from the frame.
 */
public abstract class FrameTileProvider extends UrlTileProvider {
    private final RadarFrame frame;

    public FrameTileProvider(int width, int height, RadarFrame frame) {
        super(width, height);
        this.frame = frame;
    }

    public RadarFrame getFrame() {
        return frame;
    }
}
