/* Stand-in for the smart-location library (not served): location fixes and geocoding handed on to the Android framework. See README. */
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);
}
