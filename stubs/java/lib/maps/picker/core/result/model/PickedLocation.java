/*
 * Stand-in for lib.maps.picker.core.result.model.PickedLocation (the result model of a map
 * location picker with no public coordinate): the point the user picked.
 */
package lib.maps.picker.core.result.model;

public class PickedLocation {

    private final Position position;

    public PickedLocation(double latitude, double longitude) {
        this.position = new Position(latitude, longitude);
    }

    public Position getPosition() {
        return position;
    }

    /**
     * A point on the map in degrees.
     */
    public static final class Position {

        public final double latitude;
        public final double longitude;

        public Position(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
