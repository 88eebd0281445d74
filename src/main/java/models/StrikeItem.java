package models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Map cluster item for one strike. getPosition() returns the fixed position, while the title,
 * snippet and z-index are null.
 */
public class StrikeItem implements ClusterItem {
    private final LatLng position;
    private final LightningStrike strike;

    public StrikeItem(double lat, double lng, final LightningStrike strike) {
        position = new LatLng(lat, lng);
        this.strike = strike;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public LightningStrike getStrike() {
        return strike;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    @Override
    public Float getZIndex() {
        return null;
    }
}
