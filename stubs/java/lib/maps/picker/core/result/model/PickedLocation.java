/*
 * Stand-in for lib.maps.picker.core.result.model.PickedLocation (the result model of a map
 * location picker with no public coordinate): the point the user picked.
 */
package lib.maps.picker.core.result.model;

import com.google.android.gms.maps.model.LatLng;

public class PickedLocation {

    private final LatLng position;

    public PickedLocation(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
