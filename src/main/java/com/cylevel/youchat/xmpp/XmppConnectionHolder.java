package com.cylevel.youchat.xmpp;

public class XmppConnectionHolder {
	private static XmppConnectionManager instance;

	/**
	 * Only the first call's credentials are used. Later calls get that same instance.
	 */
	public static XmppConnectionManager getManager(String userName, String password) {
		if (instance == null) {
			instance = XmppConnectionManager.create(userName, password);
		}
		return instance;
	}
}
