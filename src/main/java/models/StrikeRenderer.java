package models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;
import com.evlalor.mylightningtrackerpro.R;

/**
 * Draws strikes with icons by age and draws clusters as an oval inside a ring. Cluster bitmaps are
 * cached per bucket.
 */
public class StrikeRenderer extends DefaultClusterRenderer<StrikeItem> {
    private final IconGenerator iconGenerator;
    private final float density;
    /**
     * Each icon is loaded on first use, then shared by every marker of that age.
     */
    private BitmapDescriptor newIcon;
    private BitmapDescriptor mediumIcon;
    private BitmapDescriptor oldIcon;
    private GoogleMap map;
    private ClusterManager<StrikeItem> clusterManager;
    private ShapeDrawable innerOval;
    
    /**
     * Keyed by getBucket(cluster). Each bucket's bitmap is built once, so the style and background must be
     * set before the first cluster renders.
     */
    private SparseArray<BitmapDescriptor> iconCache = new SparseArray<>();


    public StrikeRenderer(Context context, GoogleMap map, ClusterManager<StrikeItem> clusterManager) {
        super(context, map, clusterManager);
        this.map = map;

        density = context.getResources().getDisplayMetrics().density;
        iconGenerator = new IconGenerator(context);
        iconGenerator.setContentView(createClusterTextView(context));
        iconGenerator.setTextAppearance(R.style.amu_ClusterIcon_TextAppearance);
        iconGenerator.setBackground(createClusterBackground());
        // The minimum cluster size depends on the API level: 8 up to 19, 12 for 20–21, 14 for 22–23 and 16 from 24.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            setMinClusterSize(8);
        } else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            setMinClusterSize(12);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setMinClusterSize(16);
        } else {
            setMinClusterSize(14);
        }
        // Converts dp to pixels; at density 2.0 this is 16 px.
        int padding = (int)(8 * density);
        iconGenerator.setContentPadding(padding, padding, padding, padding);
        this.clusterManager = clusterManager;
    }

    @Override
    protected void onBeforeClusterItemRendered(StrikeItem item, MarkerOptions markerOptions) {
        // Age in seconds. Under 900 gets the new icon, under 1800 the medium one, and older the
        // old one. A future strike time gives a negative age and the new icon.
        long timeElapsed = (System.currentTimeMillis() - item.getStrike().getTime().getTime()) / 1000L;
        if(timeElapsed < (15L * 60L)) {
            if (this.newIcon == null) {
                this.newIcon = BitmapDescriptorFactory.fromResource(R.drawable.lightning_new);
            }
            markerOptions.icon(this.newIcon);
        } else if(timeElapsed < (30L * 60L)) {
            if (this.mediumIcon == null) {
                this.mediumIcon = BitmapDescriptorFactory.fromResource(R.drawable.lightning_medium);
            }
            markerOptions.icon(this.mediumIcon);
        } else  {
            if (this.oldIcon == null) {
                this.oldIcon = BitmapDescriptorFactory.fromResource(R.drawable.lightning_old);
            }
            markerOptions.icon(this.oldIcon);
        }
        super.onBeforeClusterItemRendered(item, markerOptions);
    }

    /**
     * Re-applies the age-based icon to an item already on the map. An item with no marker is left
     * alone.
     */
    public void updateMarker(StrikeItem item) {
        Marker marker = getMarker(item);
        boolean markerCreated = false;

        if(marker != null && getClusterItem(marker) != null) {
            markerCreated = true;
        }

        if(marker != null) {
            // Builds options from the live marker and lets onBeforeClusterItemRendered set the
            // icon. The options are then written back to the same marker.
            MarkerOptions markerOptions = markerToOptions(marker);
            if (markerCreated) {
                onBeforeClusterItemRendered(getClusterItem(marker), markerOptions);
            } else {
                onBeforeClusterItemRendered(item, markerOptions);
            }

            applyOptions(marker, markerOptions);
        }
    }

    @Override
    public int getColor(int clusterSize) {
        // Every cluster size gets the same fill colour.
        return Color.parseColor("#FFEB3B");
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<StrikeItem> cluster, MarkerOptions markerOptions) {
        // Clusters share a bitmap per bucket rather than per exact size.
        final int bucket = getBucket(cluster);
        BitmapDescriptor descriptor = iconCache.get(bucket);
        if (descriptor == null) {
            descriptor = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(getClusterText(bucket)));
            iconCache.put(bucket, descriptor);
        }
        markerOptions.icon(descriptor);
    }

    private SquareTextView createClusterTextView(Context context) {
        SquareTextView squareTextView = new SquareTextView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        squareTextView.setLayoutParams(layoutParams);
        squareTextView.setId(R.id.amu_text);
        int twelveDpi = (int) (12 * density);
        squareTextView.setTextColor(Color.BLACK);
        squareTextView.setPadding(twelveDpi, twelveDpi, twelveDpi, twelveDpi);
        return squareTextView;
    }

    /**
     * The inner oval, filled with getColor, sits inset over the outer oval, leaving a ring.
     */
    private LayerDrawable createClusterBackground() {
        innerOval = new ShapeDrawable(new OvalShape());
        innerOval.getPaint().setColor(getColor(10));
        ShapeDrawable outerOval = new ShapeDrawable(new OvalShape());
        outerOval.getPaint().setColor(0xFFF6D234);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{outerOval, innerOval});
        int whiteSpace = (int) (3 * density);
        layerDrawable.setLayerInset(1, whiteSpace, whiteSpace, whiteSpace, whiteSpace);
        return layerDrawable;
    }

    /**
     * Pairs with applyOptions, which writes these values back onto a marker.
     */
    private MarkerOptions markerToOptions(Marker marker) {
        MarkerOptions option = new MarkerOptions();
        option.title(marker.getTitle());
        option.snippet(marker.getSnippet());
        option.position(marker.getPosition());
        option.alpha(marker.getAlpha());
        option.draggable(marker.isDraggable());
        option.flat(marker.isFlat());
        option.visible(marker.isVisible());
        option.rotation(marker.getRotation());
        option.zIndex(marker.getZIndex());
        return option;
    }
    private void applyOptions(Marker marker, MarkerOptions option) {
        marker.setTitle(option.getTitle());
        marker.setSnippet(option.getSnippet());
        marker.setPosition(option.getPosition());
        marker.setAlpha(option.getAlpha());
        marker.setDraggable(option.isDraggable());
        marker.setFlat(option.isFlat());
        marker.setVisible(option.isVisible());
        marker.setRotation(option.getRotation());
        marker.setZIndex(option.getZIndex());
        marker.setIcon(option.getIcon());
        marker.setAnchor(option.getAnchorU(), option.getAnchorV());
        marker.setInfoWindowAnchor(option.getInfoWindowAnchorU(), option.getInfoWindowAnchorV());
    }
}
