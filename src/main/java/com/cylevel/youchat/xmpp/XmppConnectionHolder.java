package com.cylevel.youchat.xmpp;

public class XmppConnectionHolder {
	private static XmppConnectionManager instance;

	/**
	 * Only the first call's credentials are used. Later calls get that same instance; calls from
	 * other threads wait while it is created (at the start, the socket client and a worker ask at
	 * once, and a second instance would replace the one that logs in).
	 */
	public static synchronized XmppConnectionManager getManager(String userName, String password) {
		if (instance == null) {
			instance = XmppConnectionManager.create(userName, password);
		}
		return instance;
	}
}
