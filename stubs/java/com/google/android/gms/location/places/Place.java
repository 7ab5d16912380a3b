/*
 * Stand-in for com.google.android.gms.location.places.Place (play-services-places, not served): a
 * place the user picked.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    LatLng getLatLng();
}
