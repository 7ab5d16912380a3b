package com.cylevel.youchat.favorites.domain;

public enum FavoriteItemType {
    TEXT("text"),
    IMAGE("image"),
    VIDEO("video"),
    AUDIO("audio"),
    LOCATION("location"),
    FILE("file");

    private String typeCode;

    FavoriteItemType(String typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * Maps a stored type code back to its constant. Unknown codes and codes in another case return
     * null, and a null code throws NullPointerException in the string switch.
     */
    public static FavoriteItemType valueForCode(String code) {
        switch (code) {
            case "text":
                return TEXT;
            case "image":
                return IMAGE;
            case "video":
                return VIDEO;
            case "audio":
                return AUDIO;
            case "location":
                return LOCATION;
            case "file":
                return FILE;
            default:
                return null;
        }
    }

    public String getTypeCode() {
        return typeCode;
    }

    /**
     * Whether a message sent from this favorite can delete itself after a lifetime. Only text,
     * image, video and file stanzas carry the self-destruct time; audio and location drop it.
     */
    public boolean isLifetimeSupported() {
        switch (this) {
            case TEXT:
            case IMAGE:
            case VIDEO:
            case FILE:
                return true;
            default:
                return false;
        }
    }
}
