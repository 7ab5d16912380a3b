/*
 * Searches users on the server by text of at least three trimmed characters, lists the matches,
 * and lets the user add a listed user as a contact. search sends the request, and its success
 * callback builds ContactInfo objects, marks users already in the roster as active with their
 * display name, replaces mUsers and posts updateResults to the main thread. Each row's avatar is
 * loaded on a single background executor, and vCard updates received between onStart and onStop
 * reload the avatar of a matching row on screen. queriedText survives recreation through the saved
 * state and is reused by pull-to-refresh and the refresh menu item.
 */
package com.cylevel.youchat.chat.add_contact;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ChatApiService;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.callback.ContactInfo;
import com.cylevel.youchat.callback.subscription.SubscriptionRequest;
import com.cylevel.youchat.chat.ProfileViewActivity;
import com.cylevel.youchat.chat.usecase.ChatUseCaseFactory;
import com.cylevel.youchat.domain.Result;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.ContactSetItem;
import com.cylevel.youchat.messenger.domain.workers.PipelineScheduler;
import com.cylevel.youchat.messenger.domain.workers.PresenceItem;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.KeyboardUtils;
import com.cylevel.youchat.view.CoordinatorSwipeLayout;
import com.cylevel.youchat.view.recyclerviewdivider.DividerDecoration;
import com.cylevel.youchat.vcard2.VCardRepository;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.roster.RosterContact;

import app.storage.CacheDirsHolder;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class SearchUserActivity extends BaseActivity
{

	/**
	 * A single thread runs the avatar fetches one at a time, in the order they were queued; it is
	 * shut down in onDestroy.
	 */
	private Executor avatarExecutor;
	private RecyclerView mResultsList;
	private UserAdapter mUserAdapter;
	private LinearLayout mEmptyView;
	private EditText mSearchEditText;
	/**
	 * Replaced by a new list on each successful search, not edited in place; the adapter keeps its
	 * own reference, which updateResults updates.
	 */
	private ArrayList < ContactInfo > mUsers;
	private CoordinatorSwipeLayout swipeLayout;
	/**
	 * Stays null until a query passes the checks in search, so refreshing before then only stops
	 * the spinner.
	 */
	private String queriedText = null;
	private Disposable vcardLoadSubscription;

	public SearchUserActivity()
	{
		mUsers = new ArrayList < >();
		avatarExecutor = Executors.newSingleThreadExecutor();
	}

	private void refreshSearch()
	{
		if(queriedText == null)
		{
			setRefreshing(false);
			return;
		}
		search(queriedText);
	}

	private void observeVCards()
	{
		// Created in onStart and disposed in onStop.
		vcardLoadSubscription = RosterHolder.getVCardManager().getVCardUpdates()
				.subscribe(new Consumer < VCard >()
				{
					@Override
					public void accept(VCard vcard)
					{
						// Only the first row whose user equals the vCard's sender is handled;
						// every path through the loop body ends the loop.
						for(int i = 0; i < mUsers.size(); i++)
						{
							if(!mUsers.get(i).getUser().equals(vcard.getFrom()))
								continue;

							// A row that is not laid out on screen gives null and is skipped; it
							// gets its avatar from loadAvatar when it is next bound.
							UserAdapter.UserViewHolder viewHolder = (UserAdapter.UserViewHolder) mResultsList.findViewHolderForAdapterPosition(i);
							if(viewHolder == null)
								break;

							String avatarPath = CacheDirsHolder.getInstance().getFilePath(vcard.getFrom());
							final File avatarFile = new File(avatarPath);
							if(!avatarFile.exists())
								break;

							ThreadUtils.runOnMainThread(new Runnable()
							{
								@Override
								public void run()
								{
									com.bumptech.glide.BitmapRequestBuilder loader = Glide.with(mResultsList.getContext())
											.load(avatarPath)
											.asBitmap();
									// The last-modified time in the signature makes Glide load the
									// file again after it changes, not a cached copy.
									loader.signature(new com.bumptech.glide.signature.MediaStoreSignature(".jpg", avatarFile.lastModified(), 1));
									loader.into(viewHolder.avatar);
								}
							});

							break;
						}
					}
				});
	}

	private void updateResults()
	{
		// Must run on the main thread: it hands the current list to the adapter, redraws every row
		// and shows the empty view when the list has no entries.
		setRefreshing(false);
		mUserAdapter.setUsers(mUsers);
		mUserAdapter.notifyDataSetChanged();
		if(mUsers.size() > 0)
		{
			mResultsList.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		}
		else
		{
			mResultsList.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		}
	}

	private void setupLayoutManager(RecyclerView recyclerView)
	{
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
	}

	private void loadAvatar(final String userId, ImageView imageView)
	{
		VCardRepository vCardRepository = VCardRepositoryProvider.get();
		// The user id is tagged on the view before the fetch is queued, so the main-thread check
		// below can tell if the row now shows someone else.
		imageView.setTag(R.id.imageView, userId);
		// The queued task holds only a weak reference, so it does not keep a recycled or detached
		// view from being garbage collected.
		final WeakReference < ImageView > imageReference = new WeakReference < >(imageView);
		avatarExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final Contact contact = vCardRepository.fetch(userId);
				// Each early return leaves the placeholder set by onBindViewHolder: no contact, a
				// blank avatar path, a missing file or a collected view.
				if(contact == null)
					return;

				final String path = contact.getAvatarPath();
				if(Strings.isEmptyOrWhitespace(path))
					return;

				final File file = new File(path);
				if(!file.exists())
					return;

				final ImageView imageView = imageReference.get();
				if(imageView == null)
					return;

				ThreadUtils.runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The row may have been rebound to another user since this fetch was queued.
						if(!TextUtils.equals(userId, (CharSequence) imageView.getTag(R.id.imageView)))
							return;
						com.bumptech.glide.BitmapRequestBuilder imageLoader = Glide.with(mResultsList.getContext())
								.load(path)
								.asBitmap();
						imageLoader.signature(new com.bumptech.glide.signature.MediaStoreSignature(".jpg", file.lastModified(), 1));
						imageLoader.into(imageView);
					}
				});
			}
		});
	}

	private void showMessage(String message, boolean shouldShowEmptyView)
	{
		setRefreshing(false);
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
		// The list is left as it was unless the empty view is asked for; only errors from the
		// server ask for it.
		if(shouldShowEmptyView)
		{
			mEmptyView.setVisibility(View.VISIBLE);
			mResultsList.setVisibility(View.GONE);
		}
	}

	private void search(String text)
	{
		// A null query is ignored without any message.
		if(text == null)
			return;

		// Length is checked after trimming: "  ab " trims to "ab", which has 2 characters and is
		// rejected, while "abc" passes.
		if(text.trim().length() < 3)
		{
			showMessage(getString(R.string.error_please_provide_at_least_chars, 3), false);
			return;
		}

		AppPreferences preferences = AppPreferences.getInstance();
		String currentUserId = preferences.getMemberId();
		// The untrimmed text is compared with the signed-in member id, so a search for one's own
		// id is refused before any request is sent.
		if(currentUserId.equals(text))
		{
			showMessage(getString(R.string.error_cannot_search_yourself), false);
			return;
		}
		// Stored only after the checks pass, so a refresh repeats the last accepted query.
		queriedText = text;
		setRefreshing(true);
		ChatApiService apiService = ServiceLocator.getHttpRequestFactory();

		ChatApiService.SearchUsersRequest request = apiService.new SearchUsersRequest(queriedText,
				new ResponseCallback < List < HashMap < String, String > > >()
		{
			@Override
			public void onError(final ApiError error)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Falls back to the generic error text, and showErrorMessage also swaps
						// the list for the empty view.
						showErrorMessage(getString(error.getMessageResourceId() != ApiError.NO_MESSAGE
								? error.getMessageResourceId() : R.string.error_generic));
					}
				});
			}

			@Override
			public void onSuccess(List < HashMap < String, String > > hashMaps)
			{
				// Each map's "user" and "nick" entries become one ContactInfo, in the server's
				// order.
				ArrayList < ContactInfo > users = new ArrayList < >(hashMaps.size());
				for(HashMap < String, String > map : hashMaps)
				{
					String user = map.get("user");
					String nick = map.get("nick");
					users.add(new ContactInfo(user, nick));
				}

				for(ContactInfo contact : users)
				{
					RosterContact rosterContact = RosterHolder.getRoster()
							.getContact(contact.getUser());
					// Roster members are marked active so their row shows the added label, and
					// their roster display name is stored in the field the row shows.
					if(rosterContact != null)
					{
						contact.setActive(true);
						contact.setPhoneNumber(rosterContact.getDisplayName());
					}
				}

				// Assigned on the callback thread; the adapter only sees the new list when
				// updateResults runs on the main thread.
				mUsers = users;

				ThreadUtils.runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						updateResults();
					}
				});
			}
		});

		request.execute();
	}

	private void showErrorMessage(String message)
	{
		showMessage(message, true);
	}

	private void setRefreshing(final boolean refreshing)
	{
		if(swipeLayout == null)
			return;

		// Posting to the swipe layout runs the change on its UI thread, so this method can be
		// called from the network callbacks.
		swipeLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				swipeLayout.setRefreshing(refreshing);
			}
		});
	}

	/**
	 * Bolds only the first case-insensitive match: for the query "ann" on the text "Joanne" the
	 * lowercase text is "joanne", the match starts at 2 and the span covers 2 to 5. An empty query
	 * or no match leaves the text unchanged.
	 */
	public void highlightMatch(TextView textView, String query)
	{
		if(TextUtils.isEmpty(query))
			return;

		String normalizedText = query.toLowerCase();
		int start = textView.getText().toString().toLowerCase().indexOf(normalizedText, 0);
		if(start == -1)
			return;

		Spannable spannable = Spannable.Factory.getInstance().newSpannable(textView.getText());
		CharacterStyle styleStart = new StyleSpan(Typeface.BOLD);
		spannable.setSpan(styleStart, start, start + normalizedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		textView.setText(spannable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_member);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mSearchEditText = findViewById(R.id.search_edit_text);
		// The keyboard shows a search action and keeps the field inline instead of opening a
		// full-screen editor.
		mSearchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				if(actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					String text = view.getText().toString();
					search(text);
				}
				// Returns true for every action, so the field consumes all editor actions, not
				// only search.
				return true;
			}
		});
		ImageView searchImageButton = findViewById(R.id.search_image_view);
		searchImageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				search(mSearchEditText.getText().toString());
			}
		});
		KeyboardUtils.showKeyboard(mSearchEditText);

		swipeLayout = findViewById(R.id.swipeLayout);
		swipeLayout.setColorSchemeColors(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				refreshSearch();
			}
		});

		mUserAdapter = new UserAdapter(this, mUsers);
		mResultsList = findViewById(R.id.recyclerview);
		DividerDecoration.DividerBuilder decorationBuilder = new DividerDecoration.DividerBuilder(this);
		// Divider margins are 56dp and 4dp, converted to pixels.
		decorationBuilder.setMargins((int) DeviceUtils.dpToPx(56.0f), (int) DeviceUtils.dpToPx(4.0f));
		decorationBuilder.setSize(2);
		DividerDecoration decoration = decorationBuilder.build();
		mResultsList.addItemDecoration(decoration);
		mResultsList.setAdapter(mUserAdapter);
		setupLayoutManager(mResultsList);

		mEmptyView = findViewById(R.id.emptyView);
		mEmptyView.setVisibility(View.GONE);

		// A restored query is searched again right away, since the results themselves are not
		// saved.
		if(savedInstanceState != null)
		{
			queriedText = savedInstanceState.getString("SAVE_INSTANCE_QUERIED_TEXT");
			if(queriedText != null)
				search(queriedText);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_search_user, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		// Same behaviour as the pull-to-refresh gesture.
		case R.id.action_refresh: refreshSearch(); return true;
		case android.R.id.home: supportFinishAfterTransition(); return true; }
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores null when no query was accepted, and onCreate then skips the new search.
		outState.putString("SAVE_INSTANCE_QUERIED_TEXT", queriedText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		observeVCards();
	}

	@Override
	protected void onStop()
	{
		// Set in onStart, so it is not null here.
		if(!vcardLoadSubscription.isDisposed())
			vcardLoadSubscription.dispose();
		super.onStop();
	}

	/**
	 * shutdown lets avatar fetches already queued run but refuses new ones; the cast holds because
	 * the constructor creates a single-thread ExecutorService.
	 */
	@Override
	protected void onDestroy()
	{
		((ExecutorService) avatarExecutor).shutdown();
		super.onDestroy();
	}

	/**
	 * Holds its own list reference, starting with the activity's list, and setUsers replaces it on
	 * each successful search.
	 */
	public class UserAdapter extends RecyclerView.Adapter < UserAdapter.UserViewHolder >
	{
		private final SearchUserActivity mActivity;
		private ArrayList < ContactInfo > mUsers;

		public UserAdapter(SearchUserActivity mActivity, ArrayList < ContactInfo > mUsers)
		{
			this.mActivity = mActivity;
			this.mUsers = mUsers;
		}

		/**
		 * The name and the avatar both open the same profile screen.
		 */
		private void bindOpenProfile(final UserViewHolder holder, final String userId)
		{
			View.OnClickListener listener = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					ProfileViewActivity.start(holder.itemView.getContext(),
							userId,
							false);
				}
			};

			holder.nameText.setOnClickListener(listener);
			holder.avatar.setOnClickListener(listener);
		}

		@Override
		public int getItemCount()
		{
			return mUsers.size();
		}

		@Override
		public void onBindViewHolder(final UserViewHolder holder, int position)
		{
			final ContactInfo contact = mUsers.get(position);

			holder.user = contact;
			// Shows the phoneNumber field trimmed; for roster members search() puts the roster
			// display name there.
			holder.nameText.setText(contact.getPhoneNumber().trim());

			// Active rows get the added label and no new listener; their add button is hidden.
			if(contact.isActive())
			{
				holder.addButton.setVisibility(View.GONE);
				holder.addedLabel.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.addButton.setVisibility(View.VISIBLE);
				holder.addedLabel.setVisibility(View.GONE);

				holder.addButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The observer detaches after the first non-null result; on failure it
						// clears the active flag, redraws and shows the error in a snackbar.
						final LiveData liveData = ChatUseCaseFactory.createContactsLoader().execute(contact.getUser());

						liveData.observeForever(new Observer < Result < Boolean > >()
						{
							@Override
							public void onChanged(Result < Boolean > result)
							{
								if(result == null)
									return;
								liveData.removeObserver(this);

								if(!result.isSuccess())
								{
									contact.setActive(false);
									notifyDataSetChanged();
									Snackbar.make(swipeLayout,
											result.getError().getMessageResourceId(),
											Snackbar.LENGTH_SHORT)
											.show();
								}
							}
						});

						// The contact is marked active right away, before the loader's result
						// comes in, so the row shows the added label at once.
						contact.setActive(true);

						// Approve a pending subscription request from this user, then add them to the roster.
						SubscriptionRequest subscriptionRequest = ServiceLocator
								.getSyncManager().findSubscription(contact.getUser());
						PipelineScheduler pipeline = WorkerProvider.getMessageWorker();
						ContactSetItem contactSetItem = ContactSetItem.create(contact.getUser(), null);

						if(subscriptionRequest != null)
						{
							pipeline.enqueue(PresenceItem.create(contact.getUser(),
									Presence.Type.subscribed));
						}

						// After the optional subscribed presence, the contact set item is always
						// queued last.
						pipeline.enqueue(contactSetItem);

						notifyDataSetChanged();
						App.getCacheManager().trackAddContactSearch();
					}
				});
			}

			// The placeholder is set first, so a recycled row does not show the previous user's
			// avatar while the fetch runs.
			holder.avatar.setImageResource(R.drawable.ic_contact_placeholder_avatar);
			loadAvatar(contact.getUser(), holder.avatar);
			// The highlight is applied after the name text is set, because it wraps the view's
			// current text.
			highlightMatch(holder.nameText, queriedText);
			bindOpenProfile(holder, contact.getUser());
		}

		/**
		 * Only replaces the reference; the caller must call notifyDataSetChanged for the rows to
		 * change.
		 */
		public synchronized void setUsers(ArrayList < ContactInfo > contacts)
		{
			mUsers = contacts;
		}

		@Override
		public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.fragment_searchuser_list_item, parent, false);
			return new UserViewHolder(view, mActivity);
		}

		public class UserViewHolder extends RecyclerView.ViewHolder
		{

			public final TextView nameText;
			public final ImageButton addButton;
			public final TextView addedLabel;
			public final ImageView avatar;
			/**
			 * The contact last bound to this row, set in onBindViewHolder.
			 */
			public ContactInfo user;

			public UserViewHolder(View view, SearchUserActivity activity)
			{
				super(view);
				nameText = (TextView) view.findViewById(R.id.name);
				addButton = (ImageButton) view.findViewById(R.id.add_button);
				addedLabel = (TextView) view.findViewById(R.id.added_label);
				avatar = (ImageView) view.findViewById(R.id.imageView);
			}
		}
	}
}
