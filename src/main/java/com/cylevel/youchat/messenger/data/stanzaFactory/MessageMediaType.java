/*
 * Maps each media kind to the code that media stanzas write into the type attribute of their item
 * element.
 */
package com.cylevel.youchat.messenger.data.stanzaFactory;

enum MessageMediaType {
    MEDIA_TYPE_PHOTO("1"),
    MEDIA_TYPE_AUDIO("2"),
    MEDIA_TYPE_VIDEO("3"),
    MEDIA_TYPE_LOCATION("4"),
    MEDIA_TYPE_VOICE_RECORD("5");

    private String mElementCode;

    MessageMediaType(String elementCode) {
        mElementCode = elementCode;
    }

    String getElementCode() {
        return mElementCode;
    }

}
