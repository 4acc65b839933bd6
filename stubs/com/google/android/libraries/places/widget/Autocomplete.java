// Stand-in for Google Places (Google's place search server, not reachable here): the Intent that opens
// the search, and the place or error status that it returns.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public class Autocomplete {

    static final String ADDRESS = "places.address";
    static final String LATITUDE = "places.latitude";
    static final String LONGITUDE = "places.longitude";
    static final String STATUS = "places.status";

    public static Place getPlaceFromIntent(Intent data) {
        return new Place(data.getStringExtra(ADDRESS),
                new LatLng(data.getDoubleExtra(LATITUDE, 0), data.getDoubleExtra(LONGITUDE, 0)));
    }

    public static Status getStatusFromIntent(Intent data) {
        return new Status(data.getIntExtra(STATUS, 0));
    }

    public static class IntentBuilder {
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
