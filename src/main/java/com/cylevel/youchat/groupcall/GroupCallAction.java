/*
 * Actions read from the group call screen's intent action extra.
 */
package com.cylevel.youchat.groupcall;

public enum GroupCallAction
{
	PICK_USERS,
	INITIATE,
	RECEIVE,
	OPEN,
	ANSWER,
	INVITE
}
