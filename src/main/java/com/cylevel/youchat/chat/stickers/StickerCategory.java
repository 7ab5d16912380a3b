package com.cylevel.youchat.chat.stickers;

/**
 * One category of the sticker store: its id, its name and the URL of its image.
 */
public class StickerCategory {

    private final String id;
    private final String title;
    private final String imageUrl;

    public StickerCategory(String id, String title, String imageUrl) {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
