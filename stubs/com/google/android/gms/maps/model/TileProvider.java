/* Stand-in for the Google Maps SDK, which needs Google Play services (absent here): see README. */
package com.google.android.gms.maps.model;

/** Supplies the tiles of a tile overlay; the stand-in map draws no tiles. */
public interface TileProvider {
}
