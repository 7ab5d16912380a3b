/*
 * Opens a one-to-one chat for the username passed in the launch intent. onCreate builds its
 * collaborators from the chat service and the factories: a delete use case, a message pager, a
 * session API and a message facade. It hands them to a ChatPresenterImpl bound to the
 * PrivateChatFragment. A restored fragment is reused, and otherwise a new one is created and added
 * to the chat container.
 */
package com.cylevel.youchat.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.chat.datasource.ChatSourceFactory;
import com.cylevel.youchat.chat.delete.DeleteFacade;
import com.cylevel.youchat.chat.session.ChatProvider;
import com.cylevel.youchat.chat.domain.delete.DeleteInteractor;
import com.cylevel.youchat.chat.usecase.ChatUseCaseFactory;
import com.cylevel.youchat.messages.paging.ChatSessionApi;
import com.cylevel.youchat.messages.paging.MessageFacade;
import com.cylevel.youchat.messages.paging.MessagePager;
import com.cylevel.youchat.messages.paging.PagerFactory;

public class PrivateChatActivity extends BaseActivity {

	private static final String EXTRA_OPEN_CHAT_USERNAME = "extra.open_chat.username";

	public static Intent createIntent(final Context context, final String username) {
		final Intent intent = new Intent(context, PrivateChatActivity.class);
		intent.putExtra(EXTRA_OPEN_CHAT_USERNAME, username);
		// With CLEAR_TOP the activities above an existing instance are cleared, instead of stacking
		// a second chat, and that instance is created again for this username.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return intent;
	}

	/**
	 * Resolves the JID for the username, builds the chat facade from it, and passes that one
	 * facade as both arguments of the delete use case.
	 */
	DeleteInteractor buildChatModel(String username, ChatRepository2 chatRepository) {

		DeleteFacade facade = ChatProvider.getInstance().buildChat(chatRepository.resolveJid(username), username);
		return ChatUseCaseFactory.createDeleteChatUseCase(facade, facade);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle arguments = getIntent().getExtras();

		// With no extras there is no username to open, so the activity logs the problem and closes
		// before inflating its layout.
		if (arguments == null) {
			Log.e("PRIVATE_CHAT_ACTIVITY", "onCreate: missing arguments");
			finish();
			return;
		}

		final String username = arguments.getString(EXTRA_OPEN_CHAT_USERNAME);
		setContentView(R.layout.activity_private_chat);
		ChatRepository2 chatService = ServiceLocator.getChatService();
		FragmentManager fm = getSupportFragmentManager();
		PrivateChatFragment chatFragment = (PrivateChatFragment) fm.findFragmentById(R.id.chat_container);
		DeleteInteractor chatUseCase = buildChatModel(username, chatService);

		// The JID is resolved from the chat service here and again for the pager, so both use the
		// same lookup for this username.
		String jid = chatService.resolveJid(username);

		// The message source is always created with this flag set to false.
		boolean shouldResume = false;
		MessagePager itemsSource = ChatSourceFactory.createChatSource(jid, username, shouldResume);
		ChatSessionApi chatPager = PagerFactory.create(
		    this, chatService.resolveJid(username), username, itemsSource);

		MessageFacade session =
		    PagerFactory.createSession(jid, username, itemsSource);

		// A restored PrivateChatFragment gets a fresh presenter instead of a new fragment. The presenter
		// is not stored here, so it stays alive only through references it sets up itself.
		if (chatFragment != null) {
			new ChatPresenterImpl(this,
							username,
							chatFragment,
							chatService,
							chatUseCase,
							chatPager,
							session,
							itemsSource);
		} else {
			PrivateChatFragment fragment = PrivateChatFragment.newInstance();

			new ChatPresenterImpl(this,
							username,
							fragment,
							chatService,
							chatUseCase,
							chatPager,
							session,
							itemsSource);

			FragmentTransaction ft = fm.beginTransaction();
			// The tag lets the fragment be found by tag as well as by the container ID used above.
			ft.replace(R.id.chat_container, fragment, "PRIVATE_CHAT_ACTIVITY");
			ft.commit();
		}
	}
}
