/*
 * Models one lightning strike parsed from a JSON object with the keys id, lat, lng, t and loc.
 * Location is transient, so the coordinates are also kept in the plain latitude and longitude
 * fields. writeObject refreshes those fields from location before default serialization, and
 * readObject uses them to rebuild location. equals and hashCode use the id, those coordinate
 * fields and time, not location.
 */
package com.evlalor.mylightningtracker.models;

import android.location.Location;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class LightningStrike implements Serializable {
    private long lightningId;
    /**
     * The constructor never sets this field, so it stays 0 until setDistanceFromUser is called.
     */
    private double distanceFromUser;
    private transient Location location;
    private double latitude;
    private double longitude;
    private Date time;
    private String locationText;

    /**
     * A null object leaves every field at its default, so time and location stay null. Missing
     * keys give 0 for id and t, NaN for lat and lng, and an empty string for loc.
     */
    public LightningStrike(JSONObject jsonObject) {
        if (jsonObject != null) {
            this.lightningId = jsonObject.optLong("id");
            double lat = jsonObject.optDouble("lat");
            double lng = jsonObject.optDouble("lng");
            long timeInSeconds = jsonObject.optLong("t");

            // t is in seconds and Date expects milliseconds, so 1500000000 becomes 1500000000000
            // ms.
            this.time = new Date(timeInSeconds * 1000);

            this.location = new Location("");
            this.location.setLatitude(lat);
            this.location.setLongitude(lng);
            this.latitude = lat;
            this.longitude = lng;

            this.locationText = jsonObject.optString("loc");
        }
    }

    public long getLightningID() {
        return lightningId;
    }

    public void setLightningID(long lightningID) {
        this.lightningId = lightningID;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * latitude and longitude are not updated here, so equals and hashCode keep seeing the old
     * coordinates until the object is serialized.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getLocationText() {
        return locationText;
    }

    public void setLocationText(String locationText) {
        this.locationText = locationText;
    }

    public double getDistanceFromUser() {
        return distanceFromUser;
    }

    public void setDistanceFromUser(double distance) {
        this.distanceFromUser = distance;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Allows us to serialize the object
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        oos.defaultWriteObject();
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Allows us to deserialize the object
        ois.defaultReadObject();

        location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LightningStrike that = (LightningStrike) o;

        // Compares the latitude and longitude fields, not location. They are set when parsed and
        // again by writeObject and readObject.
        if (lightningId != that.lightningId) return false;
        if (Double.compare(that.latitude, latitude) != 0) return false;
        if (Double.compare(that.longitude, longitude) != 0) return false;
        // If this strike's time is null, as after construction from a null object, this call
        // throws NullPointerException.
        return time.equals(that.time);

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Folds the 64-bit id into 32 bits by XORing its upper and lower halves, the same as
        // Long.hashCode. Each later field is mixed in with the multiplier 31.
        result = (int) (lightningId ^ (lightningId >>> 32));
        temp = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + time.hashCode();
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
