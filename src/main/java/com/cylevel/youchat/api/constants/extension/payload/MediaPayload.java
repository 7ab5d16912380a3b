package com.cylevel.youchat.api.constants.extension.payload;

/**
 * One item of the media element of a data extension, with its attributes as sent: uid, type
 * (the MediaItem TYPE_ codes 1 to 5), url, and lat and lng for locations. The path is the text of
 * the item's thumbnail element. Numbers are read when asked for, and a missing one reads as 0.
 */
public class MediaPayload {
    private final String id;
    private final String type;
    private final String url;
    private final String path;
    private final String latitude;
    private final String longitude;

    public MediaPayload(String id, String type, String url, String path, String latitude, String longitude) {
        this.id = id;
        this.type = type;
        this.url = url;
        this.path = path;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getId() {
        return id;
    }

    /**
     * A type that is not a number throws NumberFormatException.
     */
    public int getType() {
        return type == null ? 0 : Integer.parseInt(type);
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public double getLatitude() {
        return latitude == null ? 0d : Double.parseDouble(latitude);
    }

    public double getLongitude() {
        return longitude == null ? 0d : Double.parseDouble(longitude);
    }
}
