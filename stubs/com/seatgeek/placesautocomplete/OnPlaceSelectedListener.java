/* Stand-in for the places autocomplete library (not served): a text field whose typed place is the selection. See README. */
package com.seatgeek.placesautocomplete;

import com.seatgeek.placesautocomplete.model.Place;

public interface OnPlaceSelectedListener {
    void onPlaceSelected(Place place);
}
