/*
 * Lets the user pick contacts, and for forwarding or sharing also group chats, and returns the
 * picked IDs to the caller as a string array. Boolean intent extras set the mode, and the mode
 * shapes the Realm query, the label of the done button and the selection caps. The adapter lists
 * the Realm contact results first and the group list after them, and each row click toggles one ID
 * in selectedUsernames. A Realm change listener is attached only between onResume and onPause, and
 * on each data change it refreshes the list, the empty view and the menu.
 */
package com.cylevel.youchat.chat;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.binding.ChatMemberBaseBinding;
import com.cylevel.youchat.contacts.GroupChatFinder;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.message.Session;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.view.recyclerviewdivider.DividerDecoration;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;

public class ContactsSelectionActivity extends BaseActivity implements GroupChatFinder.Host {
	/**
	 * Intent extra keys. EXTRA_SELECTED is read as the incoming selection and is also the key
	 * under which the result is written back.
	 */
	private static final String EXTRA_ACTION_FORWARD = "EXTRA_ACTION_FORWARD";
	private static final String EXTRA_ACTION_INVITE = "EXTRA_ACTION_INVITE";
	private static final String EXTRA_ACTION_SHARE = "EXTRA_ACTION_SHARE";
	private static final String EXTRA_ACTION_SEND_CONTACT = "EXTRA_ACTION_SEND_CONTACT";
	private static final String EXTRA_FILTER_SELECTED = "EXTRA_FILTER_SELECTED";
	private static final String EXTRA_SELECTED = "EXTRA_SELECTED";

	private boolean isInviteAction;
	private boolean isForwardAction;
	private boolean isShareAction;
	private boolean isSendContactAction;
	private boolean isFilterSelected;

	private Menu optionsMenu;
	private SearchView searchView;

	private TextView emptyTextView;
	private View emptyView;

	private RecyclerView recyclerView;
	private Realm realm;
	private RealmResults<Session> contacts;
	private ArrayList<Conversation> groups;
	private GroupChatFinder presenter;
	/**
	 * selectedUsernames holds what the user picked and is the only list returned.
	 * preselectedUsernames holds the IDs that filter mode hides from the list, and they count only
	 * toward the caps.
	 */
	private ArrayList<String> selectedUsernames, preselectedUsernames;

	private final RealmChangeListener changeListener = new RealmChangeListener() {
		@Override
		public void onChange(Object element) {
			refreshUi();
		}
	};

	private final RecyclerView.Adapter<ContactViewHolder> adapter = new RecyclerView.Adapter<ContactViewHolder>() {
		@Override
		public int getItemViewType(final int position) {
            // Rows below contacts.size() are contacts (type 1) and the rest are groups (type 0).
            // With 3 contacts and 2 groups, positions 3 and 4 map to groups 0 and 1.
            return (position < contacts.size()) ? 1 : 0;
		}

		@Override
		public ContactViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			final View v =
				LayoutInflater.from(parent.getContext()).inflate(R.layout.item_forward_group_chat, parent, false);

			return new ContactViewHolder(v);
		}

		@Override
		public void onBindViewHolder(final ContactViewHolder holder, final int position) {
			final ChatInfo clickedInfo;

			if (holder.getItemViewType() == 1) {
				final Session session = contacts.get(position);

				// Contacts are matched against the selection by username and groups by JID, so
				// both kinds of ID share one list.
				clickedInfo = ChatInfo.fromMessage(session, selectedUsernames.contains(session.getUsername()));
			} else {
				final Conversation conversation = groups.get(position - contacts.size());

				clickedInfo = ChatInfo.fromConversation(conversation, selectedUsernames.contains(conversation.getJid()));
			}
			holder.bind(clickedInfo,
						view -> {
							toggleSelection(clickedInfo.getPeerId());
							adapter.notifyItemChanged(position);
							onPrepareOptionsMenu(optionsMenu);
						});
		}

		@Override
		public int getItemCount() {
			// groups stays null outside forward and share mode, so here it counts as empty.
			return (contacts != null ? contacts.size() : 0) + (groups != null ? groups.size() : 0);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contacts_selection);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.contacts_selection_title);

		isInviteAction = getIntent().getBooleanExtra(EXTRA_ACTION_INVITE, false);
		isForwardAction = getIntent().getBooleanExtra(EXTRA_ACTION_FORWARD, false);
		isShareAction = getIntent().getBooleanExtra(EXTRA_ACTION_SHARE, false);
		isSendContactAction = getIntent().getBooleanExtra(EXTRA_ACTION_SEND_CONTACT, false);

		final String[] existingSelection = getIntent().getStringArrayExtra(EXTRA_SELECTED);

		selectedUsernames = new ArrayList<>();
		preselectedUsernames = new ArrayList<>();
		isFilterSelected = getIntent().getBooleanExtra(EXTRA_FILTER_SELECTED, false);

		realm = RealmUtil.getContactRealm();
		presenter = new GroupChatFinder(this, realm);

		getIntent().getBooleanExtra(EXTRA_FILTER_SELECTED, false);

		// Filter mode hides the already selected users instead of showing them checked. It records
		// them as preselected so the caps still count them, and invite mode also keeps only
		// contacts with contactState 2.
		if (isFilterSelected) {
			// leave out the own user and everyone already selected
			RealmQuery<Session> query = realm
					.where(Session.class);
			query.notEqualTo("username", AppPreferences.getInstance().getUserName());

			if (existingSelection != null) {
				for (final String selection : existingSelection) {
					query.notEqualTo("username", selection);
					preselectedUsernames.add(selection);
				}
			}

			if (isInviteAction) {
				query.equalTo("contactState", 2);
			}

			query.sort("displayName", Sort.ASCENDING);
			contacts = query.findAll();
		} else {
			// Otherwise the incoming selection starts checked and is returned again unless the
			// user unticks it. Only contacts in state 2 that have a vCard are listed.
			if (existingSelection != null) {
				Collections.addAll(selectedUsernames, existingSelection);
			}

			final RealmQuery<Session> query = realm
				.where(Session.class);
			query.notEqualTo("username", AppPreferences.getInstance().getUserName());
			query.isNotNull("vCard");

			query.equalTo("contactState", 2);

			query.sort("displayName", Sort.ASCENDING);
			contacts = query.findAll();

			if (isForwardAction || isShareAction) {
				// Group chats are loaded once here, with an empty search string, and only in
				// forward and share mode.
				setGroups(presenter.findGroupChats(""));
			}
		}

		recyclerView = (RecyclerView) findViewById(R.id.list);
		recyclerView.setAdapter(adapter);

		// add dividers between RecyclerView's row items
		final DividerDecoration divider = new DividerDecoration.DividerBuilder(this)
			.setMargins((int) DeviceUtils.dpToPx(72), (int) DeviceUtils.dpToPx(4))
			.setColor(R.color.black_50)
			.setSize(1)
			.build();
		recyclerView.addItemDecoration(divider);

		emptyView = findViewById(R.id.emptyView);
		emptyTextView = (TextView) findViewById(R.id.textView);
		if (isInviteAction) {
			emptyTextView.setText(R.string.contacts_no_free);
		}
		// Called after the adapter and empty view are set up, because refreshUi touches both.
		refreshUi();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The menu is kept so the row click handler can refresh the enabled state of the done
		// item.
		optionsMenu = menu;

		getMenuInflater().inflate(R.menu.menu_contacts_select_activity, menu);

		final MenuItem doneItem = menu.findItem(R.id.action_done);

		if (isForwardAction) {
			doneItem.setTitle(R.string.action_forward);
		} else if (isShareAction) {
			doneItem.setTitle(R.string.action_share);
		} else if (isInviteAction) {
			doneItem.setTitle(R.string.action_invite);
		} else if (isSendContactAction) {
			doneItem.setTitle(R.string.action_send);
		}

		menu.findItem(R.id.action_search);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		if (realm != null) {
			realm.close();
			realm = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_done:
			// Only selectedUsernames goes back, so in filter mode the preselected IDs are not part
			// of the result.
			final String[] result = selectedUsernames.toArray(new String[selectedUsernames.size()]);
			final Bundle data = new Bundle();
			data.putStringArray(EXTRA_SELECTED, result);

			final Intent intent = new Intent();

			intent.putExtras(data);
			setResult(RESULT_OK, intent);
			finish();
			return true;
		case android.R.id.home:
			// Finishing without calling setResult leaves the default RESULT_CANCELED.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (contacts != null) {
			// The listener and the presenter are paired with onResume, so no updates arrive while
			// the activity is paused.
			contacts.removeChangeListener(changeListener);
		}

		presenter.stop();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Preselected IDs do not count here, so the done item stays disabled until the user picks
		// at least one new entry.
		menu.findItem(R.id.action_done).setEnabled(selectedUsernames.size() > 0);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		contacts.addChangeListener(changeListener);
		presenter.start();
		refreshUi();
	}

	public void setGroups(final ArrayList<Conversation> groups) {
		this.groups = groups;
	}

	/**
	 * The cap checks use this sum, so IDs hidden from the list in filter mode still use up
	 * capacity.
	 */
	private int getSelectionCount() {
		return selectedUsernames.size() + preselectedUsernames.size();
	}

	private void refreshUi() {
		invalidateOptionsMenu();

		updateEmptyView();
	}

	private void toggleSelection(final String address) {
		if (selectedUsernames.contains(address)) {
			selectedUsernames.remove(address);
		} else {
			// Removal is never capped, but additions are. Invite refuses once 499 IDs are counted
			// and shows the 500-member toast, while 498 still allows one more. Send-contact stops
			// at 5 and forward stops at 10, both without a message, and share has no cap.
			if (isInviteAction && getSelectionCount() > 498) {
				Toast.makeText(getBaseContext(),
							   getResources().getString(R.string.group_chat_max_members, 500),
							   Toast.LENGTH_SHORT).show();
				return;
			}

			if (isSendContactAction && getSelectionCount() >= 5) {
				return;
			}
			if (isForwardAction && getSelectionCount() >= 10) {
				return;
			}

			selectedUsernames.add(address);
		}
	}

	private void updateEmptyView() {
		adapter.notifyDataSetChanged();

		// While the search view has focus, a visible empty view is hidden and the size check below
		// is skipped.
		if (searchView != null && searchView.hasFocus()) {
			if (emptyView.getVisibility() == View.VISIBLE) {
				emptyView.setVisibility(View.GONE);
				return;
			}
		}
		// The empty view shows only when no contacts are listed and groups is null or empty.
		if (contacts.size() > 0 || (groups != null && groups.size() > 0)) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Holds the data binding for one row. bind sets the click listener and the chat data, then
	 * executes pending bindings so the row updates at once rather than on the next frame.
	 */
	private static class ContactViewHolder extends RecyclerView.ViewHolder {
		ChatMemberBaseBinding binding;

		ContactViewHolder(final View view) {
			super(view);
			binding = DataBindingUtil.bind(view);
		}

		public void bind(final ChatInfo item, final View.OnClickListener listener) {
			binding.getRoot().setOnClickListener(listener);
			binding.setChat(item);
			binding.executePendingBindings();
		}
	}
}
