/*
 * Lists the attachment kinds that the attachment panel buttons can emit.
 */
package com.cylevel.youchat.keyboard.view;

public enum AttachmentKey {
    GALLERY,
    PHOTO,
    VIDEO,
    LOCATION,
    CONTACT,
    FILE,
    FAVORITES;
}
