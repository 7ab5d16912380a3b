package com.cylevel.youchat.chat.events;

/**
 * Marker interface
 */
public interface EventSource {

}
