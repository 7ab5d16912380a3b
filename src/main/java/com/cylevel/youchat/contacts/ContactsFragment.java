/*
 * Shows the roster as a RecyclerView list: optional header rows for a new-friends count and a
 * support entry, then the contacts, then a count footer, with a separate empty view swapped in
 * when there are no rows. A Flowable of roster changes is subscribed in onResume and cancelled in
 * onPause. Each change (add, update, move, remove, reload or append) is applied to the local
 * contacts list one item at a time, followed by the matching adapter notification. While a search
 * query is set, the list holds results from searchContacts, and only updates and removals from the
 * stream are applied. A subscription registry listener, added in onStart and removed in onStop,
 * keeps the new-friends row count current. Every mapping from adapter position to the contacts
 * list subtracts getHeaderCount().
 */
package com.cylevel.youchat.contacts;

import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.common.util.Strings;
import app.storage.CacheDirsHolder;

import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.callback.subscription.SubscriptionListener;
import com.cylevel.youchat.callback.subscription.SubscriptionRegistry;
import com.cylevel.youchat.callback.subscription.SubscriptionRequest;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.chat.MainMenuViewModel;
import com.cylevel.youchat.chat.NewFriendsActivity;
import com.cylevel.youchat.chat.add_contact.InviteActivity;
import com.cylevel.youchat.chat.add_contact.MobileContactsActivity;
import com.cylevel.youchat.chat.add_contact.QRScanMember;
import com.cylevel.youchat.chat.add_contact.SearchUserActivity;
import com.cylevel.youchat.chat.usecase.ChatUseCaseFactory;
import com.cylevel.youchat.domain.Result;
import com.cylevel.youchat.privacy.PrivacyListState;
import com.cylevel.youchat.privacy.PrivacyProvider;
import com.cylevel.youchat.roster.decoration.ContactSectionDecoration;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.roster.RosterChange;
import com.cylevel.youchat.roster.RosterContact;
import com.cylevel.youchat.roster.RosterManager;
import com.cylevel.youchat.roster.data.loader.ContactRemover;
import com.cylevel.youchat.roster.data.loader.FavouriteRepository;
import com.cylevel.youchat.support.model.TicketManager;
import com.cylevel.youchat.support.view.TicketCreateView.SupportTicketCreateActivity;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;
import com.cylevel.youchat.view.recyclerviewdivider.DividerDecoration;
import com.cylevel.youchat.view.recyclerviewdivider.FlexibleDividerDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

public class ContactsFragment extends Fragment {

	/**
	 * Bundle keys written by onSaveInstanceState; restoreSearchQuery reads
	 * SAVE_INSTANCE_QUERY_TEXT.
	 */
	private static final String SAVE_INSTANCE_QUERY_TEXT = "SAVE_INSTANCE_QUERY_TEXT";
	private static final String SAVE_INSTANCE_SEARCH_VIEW_VISIBLE = "SAVE_INSTANCE_SEARCH_VIEW_VISIBLE";
	private static final String IS_CHANGING_CONFIGURATION = "IS_CHANGING_CONFIGURATION";

	/**
	 * Request codes passed to startActivityForResult by the floating menu buttons; the user search
	 * and mobile contacts buttons share REQUEST_ADD_CONTACT.
	 */
	private static final int INVITE_REQUEST_CODE = 2;
	private static final int REQUEST_SCAN_QR_CODE_MEMBER = 3;
	private static final int REQUEST_ADD_CONTACT = 4;

	/**
	 * Set as the group of every item ContactHolder adds to the context menu; onContextItemSelected
	 * passes items from any other group straight to the superclass.
	 */
	private static final int CONTEXT_ITEMS_GROUP_ID = 77281;

	/**
	 * Returned by getItemViewType and switched on in onCreateViewHolder.
	 */
	private static final int VIEW_TYPE_CONTACT = 0;
	private static final int VIEW_TYPE_FOOTER = 1;
	private static final int VIEW_TYPE_NEW_FRIENDS = 2;
	private static final int VIEW_TYPE_SUPPORT = 3;

	private RecyclerView recyclerView;
	/**
	 * Holds only contacts, not header or footer rows, so adapter position equals list index plus
	 * getHeaderCount(). It is changed only from main-thread callbacks: the stream observed on the
	 * main thread, LiveData observers and main-thread runnables.
	 */
	private List<RosterContact> contacts = new ArrayList<>();
	private ContactsAdapter adapter;
	private SearchView searchView;
	/**
	 * Last text passed to onQueryTextChange; written to the saved state so the search can be
	 * replayed.
	 */
	private String queryText = null;
	private AppBarLayout appBarLayout;
	/**
	 * Subscription to the roster change stream; assigned in onSubscribe, asked for one change at a
	 * time, cancelled in onPause.
	 */
	private org.reactivestreams.Subscription subscription;
	private LinearLayoutManager layoutManager;
	private boolean privacyEnabled;
	private FloatingActionsMenu fabMenu;
	private View emptyView;

	private FavouriteRepository favouriteRepository;
	private ContactRemover contactRemover;
	private SubscriptionListener cacheListener;

	/**
	 * Observed with the fragment as lifecycle owner, so delivery follows its lifecycle. Null
	 * values are skipped; each other value is stored and the options menu is invalidated so it is
	 * rebuilt with the new flag.
	 */
	private void observePrivacyState(PrivacyListState privacyListState) {
		privacyListState.getEmptyState().observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(@Nullable Boolean privacyEnabled) {
				if (privacyEnabled == null) return;
				ContactsFragment.this.privacyEnabled = privacyEnabled;
				FragmentActivity activity = getActivity();
				if (activity == null) return;
				activity.invalidateOptionsMenu();
			}
		});
	}

	/**
	 * instanceof yields false for null, so a detached fragment counts as not hosted by
	 * MainChatActivity.
	 */
	private boolean isMainChatActivity(Activity activity) {
		return activity  instanceof MainChatActivity;
	}

	/**
	 * Supplies the label ContactSectionDecoration draws for an adapter position. Header rows
	 * (negative index) and the footer (index past the list) get "". Favourites get a star; others
	 * get their uppercased first letter, or "#" when it is not a letter. Example: one header row,
	 * position 3 maps to contacts[2]; a name starting with "ä" gives "Ä", one starting with "7"
	 * gives "#". charAt(0) needs a non-empty display name.
	 */
	private String getSectionTitle(int position) {
		int one = position - adapter.getHeaderCount();
		if (one < 0) return "";

		if (one >= contacts.size()) return "";

		RosterContact contact = contacts.get(one);

		if (contact.isFavorite()) return "\u2B50"; /* unicode for star character */

		char firstChar = contact.getDisplayName().charAt(0);
		if (Character.isLetter(firstChar)) return String.valueOf(firstChar).toUpperCase();
		return "#";
	}

	/**
	 * Uses the same header offset as getSectionTitle. A contact counts as online only when it has
	 * a presence that reports available; header and footer rows count as offline.
	 */
	private boolean isContactOnline(int position) {
		int contactIndex = position - adapter.getHeaderCount();
		if (contactIndex < 0) return false;

		if (contactIndex >= contacts.size()) return false;

		final Presence presence = contacts.get(contactIndex).getPresence();
		return presence != null && presence.isAvailable();
	}

	/**
	 * Decides whether a divider follows a position. One is shown after header rows, after the last
	 * contact and after the footer. Between two contacts it is hidden when both are favourites and
	 * shown when a favourite is followed by a non-favourite. Otherwise it is shown only where
	 * online state differs. Example: favourites A, B, then non-favourites online C and offline D:
	 * A|B no divider, B|C divider, C|D divider.
	 */
	private boolean shouldShowDivider(int position) {
		int contactIndex = position - adapter.getHeaderCount();

		if (contactIndex < 0) return true;

		if (contactIndex >= contacts.size() - 1) return true;

		RosterContact contact = contacts.get(contactIndex);
		RosterContact nextContact = contacts.get(contactIndex + 1);

		if (contact.isFavorite() && nextContact.isFavorite()) return false;

		if (contact.isFavorite() && !nextContact.isFavorite()) return true;

		boolean contactIsOnline = contact.getPresence() != null && contact.getPresence().isAvailable();
		boolean nextContactIsOnline = nextContact.getPresence() != null && nextContact.getPresence().isAvailable();

		return contactIsOnline != nextContactIsOnline;
	}

	/**
	 * Blank or whitespace-only saved text is skipped. setQuery changes the text and so fires the
	 * query listener, which runs the search again and sets queryText. It is called at the end of
	 * onCreateView because that listener needs the adapter.
	 */
	private void restoreSearchQuery(Bundle savedInstanceState) {
		if (savedInstanceState == null) return;
		String text = savedInstanceState.getString(SAVE_INSTANCE_QUERY_TEXT);
		if (Strings.isEmptyOrWhitespace(text)) return;
		searchView.setQuery(text, true);
		searchView.requestFocus();
	}

	public static ContactsFragment newInstance() {
		return new ContactsFragment();
	}

	/**
	 * The app bar starts collapsed, so the search field is hidden until the user scrolls it into
	 * view.
	 */
	private void setupSearch() {
		appBarLayout.setExpanded(false);
		searchView.setQueryHint(getString(R.string.action_search_contact));

		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			// The bar counts as visible while any part of it is below the top edge of its parent.
			private boolean isAppBarVisible() {
				return appBarLayout.getBottom() > 0;
			}
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus, the bar and the search view are expanded when the bar is already
				// partly shown or a query is present, so the field stays on screen while typing.
				if (hasFocus && (isAppBarVisible() || searchView.getQuery().length() > 0)) {
					appBarLayout.setExpanded(true);
					searchView.onActionViewExpanded();
				}

				// Resize the window while the soft keyboard is shown
				if (hasFocus && isMainChatActivity(getActivity())) {
					Window window = getActivity().getWindow();
					// The mode is written only when it differs, and only for a MainChatActivity
					// host.
					if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
						window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					}
				}
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			// Returning false lets SearchView run its default close handling.
			@Override
			public boolean onClose() {
				return false;
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(final String query) {
				// Each text change starts a new search on the roster. The observer uses the
				// fragment lifecycle and removes itself after the first non-null list, so each
				// query's LiveData fills the list once, with a full rebind.
				final LiveData<List<RosterContact>> results = RosterHolder.getRoster().searchContacts(query);

				results.observe(ContactsFragment.this, new Observer<List<RosterContact>>() {
					@Override
					public void onChanged(@Nullable List<RosterContact> list) {
						if (list == null) return;
						contacts.clear();
						contacts.addAll(list);
						adapter.notifyDataSetChanged();
						results.removeObserver(this);
					}
				});

				// Stored for onSaveInstanceState, whether or not results have arrived yet.
				queryText = query;
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String newText) {
				return false;
			}
		});
	}

	/**
	 * Runs from onStart, after onCreateView has created the adapter. The current count is applied
	 * at once. Later registry callbacks post their work to the main thread, so the adapter and
	 * views are only touched there, whichever thread the registry calls from.
	 */
	private void observeCache() {
		final SubscriptionRegistry registry = ServiceLocator.getSyncManager();
		final int count = registry.getCount();

		// The listener is created once and reused, so the registry receives the same instance that
		// onStop removes.
		if (cacheListener == null) {
			cacheListener = new SubscriptionListener() {

				private void reloadCount() {
					ThreadUtils.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							// The adapter may not exist yet when a callback arrives, so the count
							// update is skipped then.
							if (adapter != null) {
								adapter.setNewFriendsCount(registry.getCount());
							}

							// The new-friends row counts toward the item total, so it alone can
							// keep the list visible instead of the empty view.
							updateEmptyState();
						}
					});
				}

				@Override
				public void onSubscriptionAdded(SubscriptionRequest subscriptionRequest) {
					reloadCount();
				}

				@Override
				public void onSubscriptionRemoved(SubscriptionRequest subscriptionRequest) {
					reloadCount();
				}
			};
		}

		registry.addListener(cacheListener);
		adapter.setNewFriendsCount(count);
	}

	/**
	 * Changes are observed on the Android main thread, so every list edit and adapter notification
	 * runs there. Asking for one item in onSubscribe and one more at the end of each onNext means
	 * each change is fully applied before the next is delivered. Type codes used below: 0 updated,
	 * 1 added, 2 removed, 3 reload, 4 appended.
	 */
	private void subscribeContacts() {
		final RosterManager roster = RosterHolder.getRoster();

		roster.changeStream()
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new io.reactivex.FlowableSubscriber<RosterChange>() {
					@Override
					public void onSubscribe(org.reactivestreams.Subscription s) {
						// Unless a search is active, the current roster is copied before the first
						// change is requested. Later changes are then applied against this snapshot.
						final List<RosterContact> list = roster.getContacts();
						if (searchView == null || searchView.getQuery().length() == 0) {
							contacts.clear();
							contacts.addAll(list);
						}

						// The empty view is hidden here only when the snapshot has contacts.
						if (adapter != null && contacts.size() > 0) {
							recyclerView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						}
						if (adapter != null) adapter.notifyDataSetChanged();

						// Assigned before the first request because onNext calls
						// subscription.request(1) for each further item.
						subscription = s;
						subscription.request(1);
					}

					@Override
					public void onNext(RosterChange change) {
						int type = change.getType();
						RosterContact contact = change.getContact();

						// If we're currently searching
						if (searchView != null && searchView.getQuery().length() > 0) {
							switch (type) {
								case 0: // updated
									int oldPosition = contacts.indexOf(contact);

									if (oldPosition != -1) {
										int newPosition = roster.getContacts().indexOf(contact);
										// An update is written in place only when the contact is
										// absent from the full roster or sits at the same index
										// there as in the results. Example: results [A, X] with A
										// first in the roster rebinds row 0 plus headers;
										// otherwise the row keeps its old data.
										if (newPosition == -1 || oldPosition == newPosition) {
											contacts.set(oldPosition, contact);
											adapter.notifyItemChanged(oldPosition + adapter.getHeaderCount());
										}
									}
									break;
								case 2: // removed
									int position = contacts.indexOf(contact);

									if (position != -1) {
										contacts.remove(position);
										// Removing the last contact also drops the footer, so the
										// count falls by two. A full refresh is used instead of a
										// single removal notice.
										if (contacts.size() == 0) {
											adapter.notifyDataSetChanged();
										} else {
											adapter.notifyItemRemoved(position + adapter.getHeaderCount());
											// The footer shows the contact count and must be
											// rebound after any size change.
											refreshFooter();
										}
									}
									break;
							}
						} else {
							switch (type) {
								case 1: { // added
									// The new contact goes at its index in the full roster when
									// that fits the current list, and otherwise at the end.
									// Example: list [B, C], roster [A, B, C] gives index 0, so A
									// is inserted at 0.
									int index = roster.getContacts().indexOf(contact);
									boolean scrollToTop = false;
									if (index <= contacts.size()) {
										// True when the first visible adapter position is 0.
										boolean isScrolled = layoutManager.findFirstVisibleItemPosition() == 0;
										if (index == 0 && isScrolled) scrollToTop = true;
										contacts.add(index, contact);
									} else {
										index = contacts.size();
										contacts.add(contact);
									}
									adapter.notifyItemInserted(index + adapter.getHeaderCount());
									refreshFooter();
									// When a row is inserted at the very top while the list shows
									// position 0, it scrolls back to 0 so the new row is in view.
									if (scrollToTop) recyclerView.scrollToPosition(0);
									break;
								}
								case 0: { // updated
									int index = contacts.indexOf(contact);
									final List<RosterContact> all = roster.getContacts();

									/* Handle the data changes as efficiently as possible */

									if (index != -1) {

										/* The index of the RosterContact that should be modified exists in the data set */

										int flag = change.getFlag();
										int headerCount = adapter.getHeaderCount();

										// If a target position was given and differs from the current one
										if ( flag != -1 && index != flag) {
											boolean scroll = layoutManager.findFirstVisibleItemPosition() == 0;
											contacts.remove(index);
											int nextIndex = Math.min(flag, contacts.size());
											contacts.add(nextIndex, contact);
											adapter.notifyItemMoved(index + headerCount, nextIndex + headerCount);
											adapter.notifyItemChanged(nextIndex + headerCount);
											adapter.notifyItemChanged(nextIndex + headerCount + 1);
											adapter.notifyItemChanged(index + headerCount + 1);

											// Scrolls only when the list is at the top, there are
											// no header rows, and the move involved the first
											// contact.
											if (scroll && headerCount == 0 && (index == 0 || nextIndex == 0)) recyclerView.scrollToPosition(0);
										} else {
											// Unmoved contact: replace it and rebind it and the
											// row after it.
											contacts.set(index, contact);
											adapter.notifyItemChanged(index + headerCount);
											adapter.notifyItemChanged(index + headerCount + 1);
										}
									} else {
										/* The item should exist in the data set, but it doesn't */

										contacts.clear();
										contacts.addAll(all);
										adapter.notifyDataSetChanged();
									}

									break;
								}
								case 2: { // removed
									int index = contacts.indexOf(contact);
									if (index != -1) {
										contacts.remove(index);
										if (contacts.size() == 0) {
											adapter.notifyDataSetChanged();
										} else {
											adapter.notifyItemRemoved(index + adapter.getHeaderCount());
											refreshFooter();
										}
									}
									break;
								}
								case 3: { // reload
									final List<RosterContact> all = roster.getContacts();
									contacts.clear();
									contacts.addAll(all);
									adapter.notifyDataSetChanged();
									break;
								}
								case 4: { // appended at the end
									int currentSize = contacts.size();
									contacts.add(contact);
									// The appended row's adapter position is the old size plus the
									// header count.
									adapter.notifyItemInserted(currentSize + adapter.getHeaderCount());
									refreshFooter();
									break;
								}
							}

							// Empty view and list swap only when the visibility state actually
							// flips; this check runs only outside search.
							int itemCount = contacts.size() + adapter.getHeaderCount();
							if (itemCount > 0 && emptyView.getVisibility() == View.VISIBLE) {
								recyclerView.setVisibility(View.VISIBLE);
								emptyView.setVisibility(View.GONE);
							} else if (itemCount == 0 && emptyView.getVisibility() == View.GONE) {
								recyclerView.setVisibility(View.GONE);
								emptyView.setVisibility(View.VISIBLE);
							}
						}

						subscription.request(1);
					}

					// Stream errors and completion leave the list as it is.
					@Override
					public void onError(Throwable t) {

					}

					@Override
					public void onComplete() {

					}
				});
	}

	/**
	 * While there are contacts, the footer is always the last adapter position; rebinding it
	 * refreshes the count text.
	 */
	private void refreshFooter() {
		if (adapter == null) return;

		adapter.notifyItemChanged(adapter.getItemCount() - 1);
	}

	/**
	 * Header rows count toward the total, so a support or new-friends row keeps the list visible
	 * with no contacts. Uses the adapter without a null check, so it runs only after onCreateView.
	 */
	private void updateEmptyState() {
		if (emptyView == null) return;
		if (recyclerView == null) return;
		if (contacts.size() + adapter.getHeaderCount() > 0) {
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CoordinatorLayout root = (CoordinatorLayout) inflater.inflate(R.layout.view_contacts, container, false);

		recyclerView = (RecyclerView) root.findViewById(R.id.contacts_list);
		searchView = (SearchView) root.findViewById(R.id.search_contacts);
		appBarLayout = (AppBarLayout) root.findViewById(R.id.contacts_appbar);

		setupSearch();
		observePrivacyState(PrivacyProvider.provideComponent().getPrivacyState());

		// The listener is set only on contact rows. getChildAdapterPosition returns -1 for a view
		// without a position, which the guard turns away before indexing. The tapped contact goes
		// to the activity-scoped MainMenuViewModel so the host can respond.
		adapter = new ContactsAdapter(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = recyclerView.getChildAdapterPosition(view) - adapter.getHeaderCount();
				if (position <= -1) return;
				RosterContact contact = contacts.get(position);
				if (getActivity() == null) return;

				ViewModelProviders.of(getActivity())
						.get(MainMenuViewModel.class)
						.setItem(contact);
			}
		});

		// Stable ids come from getItemId: user hash codes for contacts and fixed values for header
		// and footer rows.
		adapter.setHasStableIds(true);

		// The contacts list outlives the view, so a recreated view can show already loaded entries
		// at once.
		if (contacts.size() > 0) {
			recyclerView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}

		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);

		final DividerDecoration.DividerBuilder dividerBuilder =
				new DividerDecoration.DividerBuilder(getActivity());

		dividerBuilder.setMargins((int) DeviceUtils.dpToPx(56.0F), (int) DeviceUtils.dpToPx(4.0F));
		dividerBuilder.setSize(2);
		// Dividers come from shouldShowDivider, which maps adapter positions to contacts with the
		// header offset.
		dividerBuilder.setVisibilityProvider(new FlexibleDividerDecoration.VisibilityProvider() {
			@Override
			public boolean shouldShowDivider(int position, RecyclerView recyclerView) {
				return ContactsFragment.this.shouldShowDivider(position);
			}
		});

		final DividerDecoration dividerDecoration = dividerBuilder.build();

		// Section titles and online state come from this fragment's contacts list, read through
		// the same position mapping.
		ContactSectionDecoration sectionDecoration = new ContactSectionDecoration(new ContactSectionDecoration.SectionTitleProvider() {
			@Override
			public String getSectionTitle(int position) {
				return ContactsFragment.this.getSectionTitle(position);
			}
		}, new ContactSectionDecoration.OnlineStatusProvider() {
			@Override
			public boolean isContactOnline(int position) {
				return ContactsFragment.this.isContactOnline(position);
			}
		});

		recyclerView.addItemDecoration(sectionDecoration);
		recyclerView.addItemDecoration(dividerDecoration);

		((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

		recyclerView.setAdapter(adapter);

		// The floating menu belongs to the host activity. When it is absent, none of its buttons
		// are wired.
		if (getActivity() != null) {
			fabMenu = (FloatingActionsMenu) getActivity().findViewById(R.id.floating_menu);
		}

		if (fabMenu != null) {
			FloatingActionButton searchUser = (FloatingActionButton) fabMenu.findViewById(R.id.search_button);
			searchUser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent startIntent = new Intent(getContext(), SearchUserActivity.class);
					startActivityForResult(startIntent, REQUEST_ADD_CONTACT);
					fabMenu.collapse();
				}
			});

			FloatingActionButton mobileContacts = (FloatingActionButton) fabMenu.findViewById(R.id.mobile_button);
			mobileContacts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent startIntent = MobileContactsActivity.getStartIntent();
					startActivityForResult(startIntent, REQUEST_ADD_CONTACT);
					fabMenu.collapse();
				}
			});

			FloatingActionButton qrCodeButton = (FloatingActionButton) fabMenu.findViewById(R.id.qr_button);
			qrCodeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent startIntent = new Intent(getContext(), QRScanMember.class);
					startActivityForResult(startIntent, REQUEST_SCAN_QR_CODE_MEMBER);
					fabMenu.collapse();
				}
			});

			FloatingActionButton smsInviteButton = (FloatingActionButton) fabMenu.findViewById(R.id.sms_button);
			smsInviteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent inviteIntent = new Intent(getContext(), InviteActivity.class);
					startActivityForResult(inviteIntent, INVITE_REQUEST_CODE);
					fabMenu.collapse();
				}
			});
		}

		// The empty view is inflated on its own and stacked with the list in a RelativeLayout;
		// root is added second and draws above it, and visibility decides which one shows.
		emptyView = inflater.inflate(R.layout.view_no_contacts, container, false);
		emptyView.findViewById(R.id.invite_friends_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(MobileContactsActivity.getStartIntent());
			}
		});

		// Initial visibility uses the same rule as updateEmptyState.
		if (contacts.size() + adapter.getHeaderCount() > 0) {
			emptyView.setVisibility(View.GONE);
		} else {
			recyclerView.setVisibility(View.GONE);
		}

		RelativeLayout relativeLayout = new RelativeLayout(getContext());
		relativeLayout.addView(emptyView);
		relativeLayout.addView(root);

		// Restored last, after the adapter is set, because the search observer notifies the
		// adapter.
		restoreSearchQuery(savedInstanceState);
		return relativeLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Context menus open from contact rows, which register ContactHolder as their menu
		// listener.
		registerForContextMenu(recyclerView);
	}


	/**
	 * Both dialog buttons use this one listener, which switches on the button pressed. On delete,
	 * the remove request's LiveData is observed with the fragment lifecycle and each non-null
	 * result shows a snackbar. The user id is passed to MainMenuViewModel.setStatus right away,
	 * without waiting for that result.
	 */
	public void confirmDelete(final RosterContact contact) {
		showDeleteDialog(contact.getDisplayName(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						contactRemover
								.deleteContact(contact.getUser())
								.observe(ContactsFragment.this, new Observer<Result<Boolean>>() {
									@Override
									public void onChanged(Result<Boolean> result) {
										if (result == null || getView() == null) return;
										final Snackbar snackbar;

										if (result.isSuccess()) {
											snackbar = Snackbar.make(getView(), R.string.action_done, Snackbar.LENGTH_SHORT);
										} else {
											snackbar = Snackbar.make(getView(), result.getError().getMessageResourceId(), Snackbar.LENGTH_SHORT);
										}

										snackbar.show();
									}
								});

						FragmentActivity activity = getActivity();

						if (isMainChatActivity(activity)) {
							ViewModelProviders.of((MainChatActivity) activity)
									.get(MainMenuViewModel.class)
									.setStatus(contact.getUser());
						}

						dialog.dismiss();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.cancel();
						break;
				}
			}
		});
	}

	/**
	 * The value is unboxed by setSupportVisible, so it must be non-null. The empty state is
	 * rechecked because the support row counts as a header.
	 */
	public void onPrivacyChanged(Boolean value) {
		ContactsAdapter adapter = this.adapter;
		if (adapter != null) {
			adapter.setSupportVisible(value);
		}

		updateEmptyState();
	}

	/**
	 * Returns without a dialog when the fragment has no context. The contact name is inserted into
	 * the message resource with String.format.
	 */
	public void showDeleteDialog(String contactName, DialogInterface.OnClickListener listener) {
		if (getContext() == null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(String.format(getContext().getString(R.string.contacts_delete_dialog_title), contactName));
		builder.setPositiveButton(R.string.action_delete, listener);
		builder.setNegativeButton(R.string.action_cancel, listener);
		builder.show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != CONTEXT_ITEMS_GROUP_ID) {
			return super.onContextItemSelected(item);
		}

		// The position comes from the last long press and already has the header offset removed;
		// -1 means no long press has been recorded.
		int position = adapter.getLongPressedPosition();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		final RosterContact contact = contacts.get(position);
		LiveData<Result<Boolean>> data;

		switch (item.getItemId()) {
			case R.id.contact_list_context_delete:
				confirmDelete(contact);
				break;
			case R.id.contact_list_context_mark_as_favourite:

				// Marks the contact as favourite. The observer removes itself after the first
				// non-null result, before the view check, so each request shows at most one
				// snackbar and the observer is detached even when the view is gone.
				data = favouriteRepository.execute(new Pair<>(contact.getUser(), true));

				final LiveData<Result<Boolean>> liveData = data;

				data.observe(this, new Observer<Result<Boolean>>() {
					@Override
					public void onChanged(@Nullable Result<Boolean> result) {
						if (result == null) return;
						liveData.removeObserver(this);
						if (getView() == null) return;
						final Snackbar snackbar;

						if (result.isSuccess()) {
							snackbar = Snackbar.make(getView(), R.string.action_done, Snackbar.LENGTH_SHORT);
						} else {
							snackbar = Snackbar.make(getView(), result.getError().getMessageResourceId(), Snackbar.LENGTH_SHORT);
						}

						snackbar.show();
					}
				});

				break;
			case R.id.contact_list_context_remove_from_favourite:
				// Same flow as marking a favourite, with false to clear the flag.
				data = favouriteRepository.execute(new Pair<>(contact.getUser(), false));

				final LiveData<Result<Boolean>> liveData2 = data;

				data.observe(this, new Observer<Result<Boolean>>() {
					@Override
					public void onChanged(@Nullable Result<Boolean> result) {
						if (result == null) return;
						liveData2.removeObserver(this);
						if (getView() == null) return;
						final Snackbar snackbar;

						if (result.isSuccess()) {
							snackbar = Snackbar.make(getView(), R.string.action_done, Snackbar.LENGTH_SHORT);
						} else {
							snackbar = Snackbar.make(getView(), result.getError().getMessageResourceId(), Snackbar.LENGTH_SHORT);
						}

						snackbar.show();
					}
				});

				break;
			case R.id.contact_list_remove_from_blocked:
				// Block and unblock calls are made without waiting for a result or showing any
				// feedback here.
				PrivacyProvider.provideComponent().unblock(contact.getUser());
				break;
			case R.id.contact_list_add_to_blocked:
				PrivacyProvider.provideComponent().block(contact.getUser());
				break;
			case R.id.contact_list_context_share:
				// The vCard is fetched here and handed on directly; a null contact leads to a
				// not-found snackbar.
				handleShareResult(VCardRepositoryProvider.getRepository().fetchContact(contact.getUser()));
				break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Sharing goes through MainChatActivity.pickContactToShare; under any other host nothing
	 * happens after a successful fetch.
	 */
	public void handleShareResult(Contact vCard) {
		if (vCard == null) {
			if (getView() == null) return;
			Snackbar.make(getView(), R.string.error_user_not_found, Snackbar.LENGTH_SHORT).show();
			return;
		}

		FragmentActivity activity = getActivity();
		if (isMainChatActivity(activity)) {
			((MainChatActivity) activity).pickContactToShare(vCard);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enables options menu callbacks; the privacy observer relies on this when it calls
		// invalidateOptionsMenu.
		setHasOptionsMenu(true);
		favouriteRepository = ChatUseCaseFactory.createAccountsLoader();
		contactRemover = ChatUseCaseFactory.createGroupsLoader();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops change delivery while paused. onResume subscribes again, and onSubscribe copies
		// the current roster, so changes missed while paused are picked up.
		subscription.cancel();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each call opens a new subscription, which replaces the one that onPause cancels.
		subscribeContacts();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SAVE_INSTANCE_QUERY_TEXT, queryText);
		// The visibility flag uses the same bottom > 0 test as the search focus listener.
		outState.putBoolean(SAVE_INSTANCE_SEARCH_VIEW_VISIBLE, appBarLayout.getBottom() > 0);
		if (getActivity() != null) {
			outState.putBoolean(IS_CHANGING_CONFIGURATION, getActivity().isChangingConfigurations());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Applies the support row state before observeCache so the header count is settled when
		// the new-friends count arrives.
		onPrivacyChanged(TicketManager.getCache().isEnabled());
		observeCache();
	}

	@Override
	public void onStop() {
		super.onStop();

		final SubscriptionRegistry registry = ServiceLocator.getSyncManager();
		// Removes the same listener instance that observeCache registered.
		registry.removeListener(cacheListener);
	}

	public void clearSearch() {
		final SearchView search = searchView;
		if (search == null) return;
		// Clearing focus lets the soft keyboard close once the query is emptied.
		search.setQuery(null, false);
		if (searchView.hasFocus() || searchView.isFocused()) {
			searchView.clearFocus();
		}
	}

	/**
	 * The host tells the page when the soft keyboard shows; the floating menu closes then.
	 */
	public void setKeyboardShown(boolean shown) {
		if (shown && fabMenu != null) fabMenu.collapse();
	}

	public void openNewFriends() {
		NewFriendsActivity.start(getActivity());
	}

	/**
	 * Row layout: [new-friends row if count > 0][support row if visible][contacts][footer if any
	 * contacts]. Example: count 3, support visible, 5 contacts gives 8 items: 0 new friends, 1
	 * support, 2 to 6 contacts, 7 footer.
	 */
	private class ContactsAdapter extends RecyclerView.Adapter {

		private RecyclerView recyclerView;
		private int newFriendsCount = 0;
		private boolean supportVisible = false;
		private final View.OnClickListener clickListener;
		private int longPressedPosition = -1;

		ContactsAdapter(View.OnClickListener click) {
			this.clickListener = click;
		}

		@Override
		public int getItemCount() {
			// The footer is added only when at least one contact exists.
			return contacts.size() + getHeaderCount() + (contacts.size() > 0 ? 1 : 0);
		}

		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);
			// Kept so ContactHolder.bind can give Glide a context.
			this.recyclerView = recyclerView;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// getItemViewType returns only these four types.
			switch (viewType) {
				case VIEW_TYPE_CONTACT:
					View contactListItem = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.fragment_contactinfo_list_item, parent, false);
					return new ContactHolder(contactListItem);
				case VIEW_TYPE_NEW_FRIENDS:
					View headerView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.activity_new_friends_header_item, parent, false);
					return new NewFriendsHolder(headerView);
				case VIEW_TYPE_SUPPORT:
					View supportView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.fragment_contactinfo_list_item, parent, false);
					return new SupportHolder(supportView);
				case VIEW_TYPE_FOOTER:
					View footerView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.fragment_contactinfo_footer, parent, false);
					return new FooterHolder(footerView);
			}

			return null;
		}

		/**
		 * Unchanged values return early. Otherwise every position shifts by one, so the whole list
		 * is refreshed.
		 */
		void setSupportVisible(boolean visible) {
			if (supportVisible == visible) return;
			supportVisible = visible;
			notifyDataSetChanged();
		}

		/**
		 * Follows the same position rules as getItemViewType. Fixed ids below NO_ID mark the
		 * support row and footer, the new-friends row has NO_ID, and contacts use their user
		 * string's hash code. At position 0 with no header rows, the contact index is the position
		 * itself.
		 */
		@Override
		public long getItemId(int position) {
			if (position == 0 && newFriendsCount > 0) {
				return RecyclerView.NO_ID;
			} else if (position == 0 && isSupportVisible()) {
				return RecyclerView.NO_ID - 1;
			} else if (position == 0) {
				return contacts.get(position).getUser().hashCode();
			} else if (position == 1 && newFriendsCount > 0 && isSupportVisible()) {
				return RecyclerView.NO_ID - 1;
			} else if (position == getItemCount() - 1) {
				return RecyclerView.NO_ID - 2;
			} else {
				return contacts.get(position - getHeaderCount()).getUser().hashCode();
			}
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

			if (holder instanceof ContactHolder) {
				position -= getHeaderCount();
				final ContactHolder contactHolder = (ContactHolder) holder;
				contactHolder.bind(contacts.get(position));
				// Pending contacts show the blocked icon, tinted with the online colour when
				// available and the primary colour otherwise; recycled holders hide it again for
				// other contacts.
				if (contacts.get(position).isPending()) {

					if (contacts.get(position).getPresence() != null
							&& contacts.get(position).getPresence().isAvailable()) {
						contactHolder.blockedIcon.setColorFilter(ContextCompat.getColor(contactHolder.itemView.getContext(), R.color.statusOnline));
					} else {
						contactHolder.blockedIcon.setColorFilter(ContextCompat.getColor(contactHolder.itemView.getContext(), R.color.colorPrimary));
					}

					contactHolder.blockedIcon.setVisibility(View.VISIBLE);
				} else {
					contactHolder.blockedIcon.setVisibility(View.GONE);
				}
				contactHolder.itemView.setOnClickListener(clickListener);
				contactHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Records the contact index for onContextItemSelected. Returning false
						// leaves the long click unconsumed, so the view goes on to show its
						// context menu.
						longPressedPosition = contactHolder.getAdapterPosition() - getHeaderCount();
						return false;
					}
				});
			} else if (holder instanceof FooterHolder) {
				FooterHolder footerHolder = (FooterHolder) holder;
				// The count includes the support row when it is shown. Example: 5 contacts plus
				// support shows 6.
				int count = isSupportVisible()
						? contacts.size() + 1
						: contacts.size();
				String text = holder.itemView.getContext().getResources().getQuantityString(R.plurals.numberOfContacts, count, count);
				footerHolder.countText.setText(text);
			} else if (holder instanceof NewFriendsHolder) {
				NewFriendsHolder newFriendsHolder = (NewFriendsHolder) holder;
				// Uses the plural resource with newFriendsCount both as quantity and as format
				// argument.
				String text = holder.itemView.getContext().getResources().getQuantityString(R.plurals.numberOfFriends, newFriendsCount, newFriendsCount);
				newFriendsHolder.countText.setText(text);
				newFriendsHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openNewFriends();
					}
				});
			} else if (holder instanceof SupportHolder) {
				SupportHolder supportHolder = (SupportHolder) holder;
				supportHolder.title.setText(R.string.support);
				supportHolder.avatar.setImageResource(R.drawable.support_contact);
				supportHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The support row opens the support ticket creation screen.
						Intent intent = new Intent(getContext(), SupportTicketCreateActivity.class);
						startActivity(intent);
					}
				});
			}
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0 && newFriendsCount > 0) {
				return VIEW_TYPE_NEW_FRIENDS;
			} else if (position == 0 && isSupportVisible()) {
				return VIEW_TYPE_SUPPORT;
			} else if (position == 0) {
				return VIEW_TYPE_CONTACT;
			} else if (position == 1 && newFriendsCount > 0 && isSupportVisible()){
				return VIEW_TYPE_SUPPORT;
			} else if (position == getItemCount() - 1) {
				return VIEW_TYPE_FOOTER;
			} else {
				return VIEW_TYPE_CONTACT;
			}
		}

		/**
		 * Views of one contact row. The contact stored by updateOnlineBubble is what
		 * onCreateContextMenu reads, so the menu reflects the last bound contact.
		 */
		class ContactHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
			final ImageView avatar;
			final TextView nameText;
			final TextView statusText;
			final View onlineBubble;
			final ImageView blockedIcon;
			private RosterContact contact;

			ContactHolder(View itemView) {
				super(itemView);

				avatar = (ImageView) itemView.findViewById(R.id.imageView);
				nameText = (TextView) itemView.findViewById(R.id.content);
				statusText = (TextView) itemView.findViewById(R.id.status);
				TextView pendingBubble = (TextView) itemView.findViewById(R.id.contact_pending_bubble);
				onlineBubble = itemView.findViewById(R.id.online_status_bubble);
				blockedIcon = (ImageView) itemView.findViewById(R.id.blocked_imageView);
				itemView.setOnCreateContextMenuListener(this);
			}

			void bind(RosterContact contact) {
				nameText.setText(contact.getDisplayName());

				final String jid = contact.getUser();
				// The avatar is looked up as a cache file named by the user id; without that file
				// a placeholder is loaded instead.
				final File drawable = new File(CacheDirsHolder.getInstance().getFilePath(jid));

				if (drawable.exists()) {
					com.bumptech.glide.BitmapRequestBuilder request = com.bumptech.glide.Glide
							.with(recyclerView.getContext())
							.load(drawable)
							.asBitmap();
					request.placeholder(R.drawable.ic_contact_placeholder_avatar);
					// The signature includes the file's last-modified time, so a replaced avatar
					// file bypasses Glide's cached bitmap for the old one.
					request.signature(new com.bumptech.glide.signature.MediaStoreSignature(".jpg", drawable.lastModified(), 1));
					request.into(avatar);
				} else {
					com.bumptech.glide.Glide.with(recyclerView.getContext())
							.load(Integer.valueOf(R.drawable.ic_contact_placeholder_avatar))
							.into(avatar);
				}

				updateOnlineBubble(contact);

				// A non-blank presence status is shown. Otherwise mutual contacts hide the line
				// and return early, while others show the pending label.
				final boolean hasStatus = contact.getPresence() != null && !Strings.isEmptyOrWhitespace(contact.getPresence().getStatus());

				if (hasStatus) {
					statusText.setText(contact.getPresence().getStatus());
				} else if (contact.isMutual()) {
					statusText.setText("");
					statusText.setVisibility(View.GONE);
					return;
				} else {
					statusText.setText(R.string.contacts_pending_status);
				}

				// Reset to visible because a recycled holder may still have the status line hidden
				// from an earlier bind.
				statusText.setVisibility(View.VISIBLE);
			}

			/**
			 * Stores the contact for the context menu as well as setting the online bubble, so
			 * bind must call it for each row.
			 */
			void updateOnlineBubble(RosterContact contact) {
				this.contact = contact;
				if (contact.getPresence() == null) {
					onlineBubble.setVisibility(View.GONE);
				} else if (contact.getPresence().isAvailable()) {
					onlineBubble.setVisibility(View.VISIBLE);
				} else {
					onlineBubble.setVisibility(View.GONE);
				}
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int id, title;

				// The first entry toggles favourite state according to the contact's current flag.
				if (!contact.isFavorite()) {
					id = R.id.contact_list_context_mark_as_favourite;
					title = R.string.action_mark_as_favorite;
				} else {
					id = R.id.contact_list_context_remove_from_favourite;
					title = R.string.action_mark_as_not_favorite;
				}

				menu.add(CONTEXT_ITEMS_GROUP_ID, id, 0, title);
				menu.add(CONTEXT_ITEMS_GROUP_ID, R.id.contact_list_context_share, 0, R.string.action_share);
				menu.add(CONTEXT_ITEMS_GROUP_ID, R.id.contact_list_context_delete, 0, R.string.action_delete);

				// Pending contacts get an unblock entry, all others a block entry; these are the
				// ids handled in onContextItemSelected.
				if (!contact.isPending()) {
					id = R.id.contact_list_add_to_blocked;
					title = R.string.action_block;
				} else {
					id = R.id.contact_list_remove_from_blocked;
					title = R.string.action_unblock;
				}

				menu.add(CONTEXT_ITEMS_GROUP_ID, id, 0, title);
			}
		}

		class FooterHolder extends RecyclerView.ViewHolder {
			TextView countText;

			FooterHolder(View view) {
				super(view);

				countText = (TextView) view.findViewById(R.id.contacts_count);
			}
		}

		class NewFriendsHolder extends RecyclerView.ViewHolder {
			final TextView countText;

			NewFriendsHolder(View view) {
				super(view);
				countText = (TextView) view.findViewById(R.id.new_friends_count);
			}
		}

		/**
		 * Reuses the contact row layout and hides every contact-only view in it.
		 */
		class SupportHolder extends RecyclerView.ViewHolder {
			final ImageView avatar;
			final TextView title;
			SupportHolder(View view) {
				super(view);

				avatar = (ImageView) view.findViewById(R.id.imageView);
				title = (TextView) view.findViewById(R.id.content);

				view.findViewById(R.id.status).setVisibility(View.GONE);
				view.findViewById(R.id.contact_pending_bubble).setVisibility(View.GONE);
				view.findViewById(R.id.online_status_bubble).setVisibility(View.GONE);
				view.findViewById(R.id.blocked_imageView).setVisibility(View.GONE);
			}
		}

		/**
		 * Not reset after a menu action, so it keeps the last long-pressed contact index.
		 */
		int getLongPressedPosition() {
			return longPressedPosition;
		}

		/**
		 * Ranges from 0 to 2: one for the new-friends row, one for the support row.
		 */
		int getHeaderCount() {
			return
					(newFriendsCount > 0 ? 1 : 0) +
							(isSupportVisible() ? 1 : 0)
					;
		}

		boolean isSupportVisible() {
			return supportVisible;
		}

		void setNewFriendsCount(int count) {
			// An unchanged count returns early and skips a full rebind. When the new friends row
			// first appears and findFirstVisibleItemPosition() is 0, the list scrolls to 0 so that the new header can be
			// seen.
			if (count == this.newFriendsCount) return;
			final boolean first = this.newFriendsCount == 0;
			final boolean scrolled = layoutManager.findFirstVisibleItemPosition() == 0;
			this.newFriendsCount = count;
			// A count moving to or from zero adds or removes a header row and shifts every
			// position, so the whole list is rebound.
			notifyDataSetChanged();
			if (first && scrolled) ContactsFragment.this.recyclerView.scrollToPosition(0);
		}
	}
}
