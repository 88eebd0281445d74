/*
 * Holds one visit record as public fields (identifiers, network names, a date string, coordinates
 * with accuracy, app and SDK details and custom events) and makes it Parcelable so it can pass
 * between Android components. writeToParcel and the private Parcel constructor must handle the
 * same fields in the same order and with the same types. CREATOR is what the framework calls to
 * reach that constructor.
 */
package io.huq.sourcekit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class HIVisitData implements Parcelable {

    public String identifier;
    public String advertisingId;
    public String SSID;
    public String BSSID;
    public String huqInternal;
    public String dateString;
    public double latitude;
    public double longitude;
    public int accuracy;

    public String bundleId;
    public String os;
    public String sdkVersion;
    public String apiKey;

    /**
     * On unparcelling this always becomes a new ArrayList, whatever list type was written.
     */
    public List<String> customEvents;


    @Override
    public String toString() {
        return "[HISourceData Object]: identifier: " + this.identifier + ", advertisingId: " + this.advertisingId + ", SSID: " + this.SSID + ", BSSID: " + this.BSSID + ", huqInternal: " + this.huqInternal + ", date: " + this.dateString + ", latitude: " + this.latitude + ", longitude: " + this.longitude + ", accuracy: " + this.accuracy + ", bundleId: " + this.bundleId + ", os: " + this.os + ", sdkVersion: " + this.sdkVersion + ", apiKey: " + this.apiKey + ", customEvents: " + this.customEvents;
    }

    public HIVisitData() {}

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(identifier);
        out.writeString(advertisingId);
        out.writeString(SSID);
        out.writeString(BSSID);
        out.writeString(huqInternal);
        out.writeString(dateString);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeInt(accuracy);
        out.writeString(bundleId);
        out.writeString(os);
        out.writeString(sdkVersion);
        out.writeString(apiKey);
        // Written last, so it must also be read last.
        out.writeList(customEvents);
    }


    /**
     * Reads must mirror writeToParcel exactly. Swapping the latitude and longitude reads would
     * still run, since both are doubles, but would silently swap the coordinates.
     */
    private HIVisitData(Parcel in){
        identifier = in.readString();
        advertisingId = in.readString();
        SSID = in.readString();
        BSSID = in.readString();
        huqInternal = in.readString();
        dateString = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        accuracy = in.readInt();
        bundleId = in.readString();
        os = in.readString();
        sdkVersion = in.readString();
        apiKey = in.readString();
        // readList adds into an existing list, so the list is created first.
        customEvents = new ArrayList<String>();
        in.readList(customEvents, null);
    }

    public static final Creator<HIVisitData> CREATOR
            = new Creator<HIVisitData>() {
        public HIVisitData createFromParcel(Parcel in) {
            return new HIVisitData(in);
        }

        // Used by the framework when unparcelling arrays of this type.
        public HIVisitData[] newArray(int size) {
            return new HIVisitData[size];
        }
    };


}
