package com.cylevel.youchat.api.xmpp.packet.extensions;

/**
 * The sticker of a data extension: the stickerId attribute of its sticker info element.
 */
public class StickerData {
    private final String code;

    public StickerData(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
