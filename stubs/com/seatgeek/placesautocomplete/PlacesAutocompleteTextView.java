/* Stand-in for the places autocomplete library (not served): a text field whose typed place is the selection. See README. */
package com.seatgeek.placesautocomplete;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.seatgeek.placesautocomplete.model.AutocompleteResultType;
import com.seatgeek.placesautocomplete.model.Place;

/** Offers no suggestions: the place typed and confirmed with the keyboard's action is selected. */
public class PlacesAutocompleteTextView extends AutoCompleteTextView {
    private OnPlaceSelectedListener listener;

    public PlacesAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        setOnEditorActionListener((view, actionId, event) -> {
            String typed = getText().toString().trim();
            if (listener != null && typed.length() > 0) {
                listener.onPlaceSelected(new Place(typed));
            }
            return true;
        });
    }

    public void setLanguageCode(String languageCode) {
    }

    public void setResultType(AutocompleteResultType resultType) {
    }

    public void setOnPlaceSelectedListener(OnPlaceSelectedListener listener) {
        this.listener = listener;
    }
}
