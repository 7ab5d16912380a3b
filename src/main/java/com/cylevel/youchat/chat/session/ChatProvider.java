/*
 * Lazily creates one shared ChatManager. It is wired with a new ChatRemover, Placeholder and
 * MessageBuilder, the main Realm thread and the HTTP clients from ServiceLocator.
 */
package com.cylevel.youchat.chat.session;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.holder.Placeholder;
import com.cylevel.youchat.chat.send.MessageBuilder;
import com.cylevel.youchat.realmthread.RealmThreads;

public class ChatProvider {

	private static ChatManager instance;

	public static ChatManager getInstance() {
		// Built on the first call only; later calls return the same instance.
		if (instance == null) {
			ChatManager.Builder builder = new ChatManager.Builder();
			builder.setRemover(new ChatRemover());
			builder.setForwardItems(new Placeholder());
			builder.setRealmExecutor(RealmThreads.getMainThread());
			builder.setBatchHttpClient(ServiceLocator.getHttpClient());
			builder.setMessageBuilder(new MessageBuilder());
			builder.setHttpClient(ServiceLocator.getHttpRequestFactory());
			instance = builder.build();
		}
		return instance;
	}

}
