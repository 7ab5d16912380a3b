/*
 * Holds the message date in a package-visible field that ChatMessage reads and replaces.
 */
package com.cylevel.youchat.data.chat;

import java.util.Date;

public abstract class MessageBase {

    Date date;

    MessageBase(Date date) {
        this.date = date;
    }
}
