// Stand-in for PlacePicker of Google's places-compat library
// (com.google.android.libraries.places:places-compat), which no registry serves. The real picker
// is a Google map screen; here IntentBuilder.build gives an Intent with the action
// ACTION_PICK_PLACE, and whatever answers it (a host or a test) puts the picked latitude and
// longitude into the result Intent under EXTRA_LATITUDE and EXTRA_LONGITUDE, which getPlace
// reads back.
package com.google.android.libraries.places.compat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.Place;

public class PlacePicker {
    public static final String ACTION_PICK_PLACE = "com.google.android.libraries.places.compat.ui.PICK_PLACE";
    public static final String EXTRA_LATITUDE = "com.google.android.libraries.places.compat.ui.EXTRA_LATITUDE";
    public static final String EXTRA_LONGITUDE = "com.google.android.libraries.places.compat.ui.EXTRA_LONGITUDE";

    private PlacePicker() {
    }

    /**
     * The place in a picker's result, or null when the result holds no location.
     */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_LATITUDE) || !intent.hasExtra(EXTRA_LONGITUDE))
            return null;
        return new Place(new LatLng(
                intent.getDoubleExtra(EXTRA_LATITUDE, 0),
                intent.getDoubleExtra(EXTRA_LONGITUDE, 0)));
    }

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        /**
         * The exceptions are those the real builder declares when Google Play services are
         * missing or need an update; this stand-in needs neither.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_PICK_PLACE);
        }
    }
}
