/*
 * Names two origins of an event: an XMPP event and a push notification.
 */
package com.cylevel.youchat.muc.repository;

public enum MucEventSource {
    XmppEvent,
    PushNotification
}
