/* Stand-in for the Google Maps SDK, which needs Google Play services (absent here): see README. */
package com.google.android.gms.maps.model;

/** A circle on the stand-in map, radius in metres; every change asks the map to redraw. */
public final class Circle {
    private final Runnable onChange;
    private final java.util.function.Consumer<Circle> onRemove;
    private LatLng center;
    private double radius;
    private final int strokeColor;
    private final int fillColor;
    private boolean visible = true;

    public Circle(CircleOptions options, Runnable onChange, java.util.function.Consumer<Circle> onRemove) {
        this.onChange = onChange;
        this.onRemove = onRemove;
        center = options.getCenter();
        radius = options.getRadius();
        strokeColor = options.getStrokeColor();
        fillColor = options.getFillColor();
    }

    public void remove() { onRemove.accept(this); }
    public LatLng getCenter() { return center; }
    public void setCenter(LatLng center) { this.center = center; onChange.run(); }
    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; onChange.run(); }
    public int getStrokeColor() { return strokeColor; }
    public int getFillColor() { return fillColor; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; onChange.run(); }
}
