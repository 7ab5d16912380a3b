/*
 * Empty interface with no methods; implementers gain only the type itself.
 */
package com.cylevel.youchat.chat.messages;

public interface ChatHolderMarker {}
