/* Stand-in for the smart-location library (not served): location fixes and geocoding handed on to the Android framework. See README. */
package io.nlopez.smartlocation;

import android.location.Address;
import android.location.Location;

import java.util.List;

public interface OnReverseGeocodingListener {
    void onAddressResolved(Location original, List<Address> results);
}
