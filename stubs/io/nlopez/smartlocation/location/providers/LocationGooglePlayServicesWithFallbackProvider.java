/* Stand-in for the smart-location library (not served): location fixes and geocoding handed on to the Android framework. See README. */
package io.nlopez.smartlocation.location.providers;

import android.content.Context;

/** Without Play services the fallback, the framework's LocationManager, is what remains. */
public class LocationGooglePlayServicesWithFallbackProvider {
    public LocationGooglePlayServicesWithFallbackProvider(Context context) {
    }
}
