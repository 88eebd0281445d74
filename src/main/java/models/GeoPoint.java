package models;

/**
 * A chosen place: coordinates and the text that names it. The description stays null until the
 * name is known.
 */
public class GeoPoint {
    private double latitude;
    private double longitude;
    private String description;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
