/*
 * Three plain constants that name a menu kind, with no fields or behavior.
 */
package com.cylevel.youchat.chat;

public enum MenuType {
	CHATS,
	CONTACTS,
	EMPTY
}
