/* Stand-in for the Google Maps SDK, which needs Google Play services (absent here): see README. */
package com.google.android.gms.maps.model;

/** Supplies the tiles of a tile overlay. */
public interface TileProvider {
}
