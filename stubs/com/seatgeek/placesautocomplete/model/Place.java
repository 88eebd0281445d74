/* Stand-in for the places autocomplete library (not served): a text field whose typed place is the selection. See README. */
package com.seatgeek.placesautocomplete.model;

public class Place {
    public final String description;

    public Place(String description) {
        this.description = description;
    }
}
