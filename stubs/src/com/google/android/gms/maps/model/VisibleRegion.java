// Stand-in for Google Play services maps' visible region: the top corners and the bounds a camera shows.
package com.google.android.gms.maps.model;

/**
 * Lacks the nearLeft and nearRight corners of the maps class.
 */
public final class VisibleRegion {

    public final LatLng farLeft;
    public final LatLng farRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng farLeft, LatLng farRight, LatLngBounds latLngBounds) {
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }
}
