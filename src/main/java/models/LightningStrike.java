package models;

import android.location.Location;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

/**
 * One lightning strike. Location is transient, so plain latitude and longitude fields carry it
 * through serialisation.
 */
public class LightningStrike implements Serializable {
    private long id = 0L;
    private double latitude;
    private double longitude;
    private transient Location location;
    private Date time;
    private String locationName;


    /**
     * With null json, time and location stay null.
     */
    public LightningStrike(JSONObject json) {
        if(json != null) {
            id = json.optLong("id");
            // Missing keys give NaN for lat/lng and 0 for id and t.
            final double lat  = json.optDouble("lat");
            final double lng = json.optDouble("lng");
            // t is in seconds; t = 1,500,000,000 becomes 1,500,000,000,000 ms.
            long t = json.optLong("t");
            this.time = new Date(t * 1000L);
            this.location = new Location("");
            this.location.setLatitude(lat);
            this.location.setLongitude(lng);
            this.latitude = lat;
            this.longitude = lng;
            locationName = json.optString("loc");
        }
    }

    public long getId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }

    public Date getTime() {
        return time;
    }

    public String getLocationName() {
        return locationName;
    }
    public void setLocationName(final String locationName) {
        this.locationName = locationName;
    }

    /**
     * Copied just before writing, since only these fields are written.
     */
    private void writeObject(ObjectOutputStream os) throws IOException {
        latitude = this.location.getLatitude();
        longitude = this.location.getLongitude();
        os.defaultWriteObject();
    }

    /**
     * Location is rebuilt from the restored fields with an empty provider name.
     */
    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        is.defaultReadObject();
        this.location = new Location("");
        this.location.setLatitude(latitude);
        this.location.setLongitude(longitude);
    }

	/**
	 * Equal when id, the stored coordinates and time all match. Time must be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final LightningStrike strike = (LightningStrike) o;
		return id == strike.id &&
				Double.compare(strike.latitude, latitude) == 0 &&
				Double.compare(strike.longitude, longitude) == 0 &&
				time.equals(strike.time);
	}

	@Override
	public int hashCode() {
		int result = (int) (id ^ (id >>> 32));
		final long latitude_bits = Double.doubleToLongBits(latitude);
		result = 31 * result + (int) (latitude_bits ^ (latitude_bits >>> 32));

		final long longitude_bits = Double.doubleToLongBits(longitude);
		result = 31 * result + (int) (longitude_bits ^ (longitude_bits >>> 32));

		result = 31 * result + time.hashCode();
		result = 31 * result + (int) (longitude_bits ^ (longitude_bits >>> 32));
		return result;
	}
}
