/*
 * Stand-in for the sticker ("emoticon") model of the emojicon library variant the app was built
 * against, which Maven Central doesn't serve: a sticker's id, the path of its image once it is
 * stored on this device (empty until then), and its name.
 */
package com.rockerhieu.emojicon.emoticon;

public class Emoticon {

    private final String id;
    private String path;
    private final String name;

    public Emoticon(String id, String path, String name) {
        this.id = id;
        this.path = path;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }
}
