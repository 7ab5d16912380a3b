/*
 * Declares an empty generic interface with no members; its type parameter is unused here.
 */
package com.cylevel.youchat.chatlist.presentation;

public interface ChatListItemType<T> {
}
