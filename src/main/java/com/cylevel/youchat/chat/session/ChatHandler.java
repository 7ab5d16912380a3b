/*
 * Empty interface that ChatManager implements; it declares no methods.
 */
package com.cylevel.youchat.chat.session;

public interface ChatHandler {
}
