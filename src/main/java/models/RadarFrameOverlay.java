package models;

import com.google.android.gms.maps.model.TileOverlay;

/**
 * A radar frame with the map overlay that shows it.
 */
public class RadarFrameOverlay {
    private final TileOverlay overlay;
    private final RadarFrame frame;

    public RadarFrameOverlay(TileOverlay overlay, RadarFrame frame) {
        this.overlay = overlay;
        this.frame = frame;
    }

    public TileOverlay getOverlay() {
        return overlay;
    }

    public RadarFrame getFrame() {
        return frame;
    }
}
