// Stand-in for Place of Google's places-compat library
// (com.google.android.libraries.places:places-compat), which no registry serves. It holds only
// what the app reads: the picked location.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    private final LatLng latLng;

    public Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
