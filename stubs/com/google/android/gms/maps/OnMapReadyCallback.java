/* Stand-in for the Google Maps SDK, which needs Google Play services (absent here): see README. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
