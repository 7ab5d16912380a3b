/*
 * Shows the user's conversations and keeps that list in step with a shared chat-list manager
 * obtained from TaskHolder.getInstance(). When the view exists, the adapter is filled with the
 * manager's current items. After that, ChatTarget events from the manager's stream are applied one
 * at a time on the main thread: getKey() picks an update or move, an insert, a removal, a full
 * reload or an append, and -1 marks the initial load. Typing in the search field replaces the
 * adapter contents with the manager's search results, and a non-empty query also changes how later
 * events and the empty message are handled. The floating menu opens the room-creation and QR-scan
 * screens, and their results, like row taps and successful deletions, are handed to the activity's
 * MainMenuViewModel. Deleting a chat or leaving a room asks for confirmation first, then runs a
 * task and reloads the list through the view model.
 */
package com.cylevel.youchat.chatlist.presentation;

import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.chat.MainMenuViewModel;
import com.cylevel.youchat.chat.usecase.ChatUseCaseFactory;
import com.cylevel.youchat.roster.task.ChatTarget;
import com.cylevel.youchat.roster.task.ContactExistsTask;
import com.cylevel.youchat.roster.task.LoadContactsTask;
import com.cylevel.youchat.roster.task.MucRemoveTask;
import com.cylevel.youchat.roster.task.PrivateChatDeleteTask;
import com.cylevel.youchat.roster.task.TaskHolder;
import com.cylevel.youchat.chats.list.ChatListManager;
import com.cylevel.youchat.chats.list.ConversationItem;
import com.cylevel.youchat.muc.muccreate.MucCreateActivity;
import com.cylevel.youchat.muc.view.ScanMucQRActivity;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.view.recyclerviewdivider.DividerDecoration;

import java.util.List;

public class ChatListFragment extends Fragment {

    /**
     * Built in onCreate with the manager and contact tasks, and survives configuration changes
     * through ViewModelProviders. It reports error message resource ids and reloads or deletes
     * chats.
     */
    private ChatListViewModel viewModel;
    /**
     * Runs the private-chat deletion for deleteConversation.
     */
    private PrivateChatDeleteTask conversationRepository;
    /**
     * Runs the room removal for leaveRoom.
     */
    private MucRemoveTask roomRepository;

    private RecyclerView chatsRecyclerView;
    private ChatListAdapter chatListAdapter;
    private LinearLayoutManager layoutManager;
    private View emptyView;
    private TextView noChatsTextView;
    private SearchView searchView;
    private AppBarLayout appBar;
    /**
     * Created once per fragment instance and kept across view recreation. A second observeChats
     * call then only refills the adapter and does not subscribe again.
     */
    private io.reactivex.FlowableSubscriber<ChatTarget> chatsObserver;
    /**
     * Set in onSubscribe. onNext uses it to ask for the next event, and onDestroy cancels it.
     */
    private org.reactivestreams.Subscription subscription;

    /**
     * Last text typed into the search field. collapseSearch sets it to "", and an empty or blank
     * value makes onResume clear the field.
     */
    private String searchQuery = null;
    /**
     * True until an event with a key other than -1 arrives. While it is true, updateEmptyState
     * keeps the empty view hidden so an unloaded list does not show "no chats".
     */
    private boolean initialLoad = true;
    /**
     * Saved and restored across recreation, and must be set before onCreateView to take effect. It
     * both hides the floating menu and suppresses the room-creation tutorial.
     */
    private boolean hideFabMenu = false;
    /**
     * When true, tapping a row drops search focus through collapseSearch. Saved across recreation.
     */
    private boolean shouldCancelSearch = true;
    /**
     * Remembered so setToolbarVisible can be called before the view exists. onViewCreated applies
     * it.
     */
    private boolean toolbarVisible = true;
    private FloatingActionsMenu fabMenu;

    public static ChatListFragment newInstance() {
        return new ChatListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState. The defaults apply when a key is absent.
            hideFabMenu = savedInstanceState.getBoolean("YC:HIDE_FAB_MENU", false);
            shouldCancelSearch = savedInstanceState.getBoolean("YC:SHOULD_CANCEL_SEARCH", true);
        }

        // This same manager instance is the source of the items and events read in observeChats
        // and of the search in setupSearch.
        ChatListManager chatListManager = TaskHolder.getInstance();
        ChatUseCaseFactory usecaseFactory = new ChatUseCaseFactory();
        LoadContactsTask loadContacts = usecaseFactory.createLoadContactsTask();
        ContactExistsTask contactExists = usecaseFactory.createContactExistsTask();
        conversationRepository = usecaseFactory.createPrivateChatDeleteTask();
        roomRepository = usecaseFactory.createMessageSender();

        // Lets this fragment take part in the options menu.
        setHasOptionsMenu(true);

        ChatListViewModel.Factory factory = new ChatListViewModel.Factory(chatListManager, loadContacts, contactExists);
        viewModel = ViewModelProviders.of(this, factory).get(ChatListViewModel.class);
        // Errors are observed with the fragment as lifecycle owner, so snackbars stop once it is
        // destroyed.
        observeErrors(viewModel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chats, container, false);

        // The recycler view must be set up before observeChats runs in onViewCreated, because the
        // observer writes into chatListAdapter and chatsRecyclerView.
        setupRecyclerView(v);
        bindEmptyViews(v);
        setupFabMenu(v);
        // maybeShowTutorial reads hideFabMenu, which onCreate restored earlier in the lifecycle.
        maybeShowTutorial(v);
        setupSearch(v);
        // Runs after setupSearch so searchView and appBar are already bound.
        restoreSearchState(savedInstanceState);

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentActivity parent = getActivity();
        // Results that arrive with no data, or when getActivity() is null, are dropped.
        if(parent == null || data == null) return;

        // Cancelled or failed screens are ignored.
        if(resultCode != Activity.RESULT_OK) return;

        Bundle extras = data.getExtras();
        if(extras == null) return;

        // Request code 8 is the one setupFabMenu uses for the room-creation screen. The returned
        // room id gets a conference suffix before it becomes the display name on the
        // activity-scoped MainMenuViewModel.
        if(requestCode == 8) {
            String mucId = extras.getString("INTENT_RESULT_CREATE_MUC_ID");

            if(StringUtils.isEmpty(mucId)) {
                return;
            }

            ViewModelProviders.of(parent).get(MainMenuViewModel.class).setDisplayName(mucId + "@conference.youchat");
        } else if(requestCode == 9) {
            String roomAddress = extras.getString("extra.open_chat.id");

            if(StringUtils.isEmpty(roomAddress)) {
                return;
            }

            ViewModelProviders.of(parent).get(MainMenuViewModel.class).setDisplayName(roomAddress);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Long-press menus on the list rows are answered by onContextItemSelected.
        registerForContextMenu(chatsRecyclerView);

        fabMenu = view.findViewById(R.id.chats_floating_menu);
        // setToolbarVisible may have been called while appBar was still null, so the saved
        // toolbarVisible flag is applied here.
        if (appBar != null) appBar.setVisibility(toolbarVisible ? View.VISIBLE : View.GONE);

        observeChats();
    }

    @Override
    public void onDestroy() {
        // Stops the event stream so no more events reach an adapter whose fragment is gone.
        // subscription stays null if onSubscribe never ran.
        if(subscription != null) {
            subscription.cancel();
        }

        super.onDestroy();
    }

    public void clearSearch() {
        if(searchView == null) return;

        // Passing false empties the field without submitting. The query listener may still run
        // with the empty text and refill the list.
        searchView.setQuery(null, false);

        // Focus is dropped only when the field or a child holds it, which also hides the keyboard.
        if(searchView.hasFocus() || searchView.isFocused()) {
            searchView.clearFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // If no query is stored, for example after collapseSearch, any leftover text in the field
        // is cleared when the page returns.
        if(Strings.isEmptyOrWhitespace(searchQuery)) {
            clearSearch();
        }
    }

    public void collapseSearch() {
        if(searchView == null) return;

        if(searchView.hasFocus() || searchView.isFocused()) {
            searchView.clearFocus();
        }

        // The text stays in the field, but the stored query is reset, so the next onResume will
        // clear the field.
        searchQuery = "";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("YC:HIDE_FAB_MENU", hideFabMenu);
        outState.putBoolean("YC:SHOULD_CANCEL_SEARCH", shouldCancelSearch);

        // The query is stored only once the search view exists. restoreSearchState reads this key
        // in onCreateView.
        if(searchView != null) {
            outState.putString("SAVE_INSTANCE_QUERY_TEXT", searchQuery);
        }
    }

    public void setShouldCancelSearch(boolean flag) {
        shouldCancelSearch = flag;
    }

    private void observeErrors(ChatListViewModel model) {
        model.getErrorMessage().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer messageRes) {
                // A null id or a missing view means nothing is shown.
                if(messageRes != null && getView() != null) {
                    Snackbar.make(getView(), messageRes.intValue(), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void maybeShowTutorial(View container) {
        FloatingActionsMenu floatingActionsMenu = container.findViewById(R.id.chats_floating_menu);

        // The tutorial is considered only when the page is visible to the user. The preference is
        // set even when the menu is hidden, so the tutorial can appear at most once and never
        // later on a device where the menu was hidden.
        if(getUserVisibleHint()) {
            if (!AppPreferences.getInstance().isMucCreateDisplayed()) {
                if (!hideFabMenu) {
                    showMucCreateTutorial(floatingActionsMenu);
                }

                AppPreferences.getInstance().setMucCreateDisplayed(true);
            }
        }
    }

    private void showMucCreateTutorial(final FloatingActionsMenu floatingActionsMenu) {
        if(getActivity() == null) return;

        FragmentActivity parent = getActivity();

        // The spotlight points at the first child view of the floating menu.
        com.getkeepsafe.taptargetview.TapTarget button = com.getkeepsafe.taptargetview.TapTarget.forView(floatingActionsMenu.getChildAt(0),
                getString(R.string.feature_disc_muc_create_title),
                getString(R.string.feature_disc_muc_create_description));
        button.targetRadius(30);
        button.outerCircleAlpha(0.96f);
        button.tintTarget(true);
        button.drawShadow(true);

        com.getkeepsafe.taptargetview.TapTargetView.showFor(parent, button, new com.getkeepsafe.taptargetview.TapTargetView.Listener() {

            @Override
            public void onTargetCancel(com.getkeepsafe.taptargetview.TapTargetView tapTargetView) {
                super.onTargetCancel(tapTargetView);

                floatingActionsMenu.collapse();
            }

            @Override
            public void onTargetClick(com.getkeepsafe.taptargetview.TapTargetView tapTargetView) {
                super.onTargetClick(tapTargetView);

                floatingActionsMenu.expand();
            }
        });

        AppPreferences.getInstance().setMucCreateDisplayed(true);
    }

    private void setupFabMenu(View v) {
        final FloatingActionsMenu floatingActionsMenu = v.findViewById(R.id.chats_floating_menu);

        // A hidden menu keeps its space (INVISIBLE, not GONE), and its buttons get no click
        // listeners.
        if(hideFabMenu) {
            floatingActionsMenu.setVisibility(View.INVISIBLE);
        } else {
            floatingActionsMenu.setVisibility(View.VISIBLE);

            FloatingActionButton mucCreateFab = floatingActionsMenu.findViewById(R.id.muc_create_floatingActionButton);
            // The menu collapses before navigating so it is closed on return. Request code 8 is
            // matched in onActivityResult.
            mucCreateFab.setOnClickListener(view -> {
                floatingActionsMenu.collapse();
                Intent intent = new Intent(getContext(), MucCreateActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 8);
            });

            FloatingActionButton mucEnterQRCodeFab = floatingActionsMenu.findViewById(R.id.muc_enter_qr_fab);
            mucEnterQRCodeFab.setOnClickListener(view -> {
                floatingActionsMenu.collapse();
                Intent qrIntent = new Intent(getContext(), ScanMucQRActivity.class);
                // Request code 9 is matched in onActivityResult.
                startActivityForResult(qrIntent, 9);
            });
        }
    }

    /*
     * Recyclerview stuff
     */
    private int getSelectableItemBackground() {
        // Resolves the theme's selectable-background attribute to a drawable resource id that the
        // adapter uses for row backgrounds. Without a context, or if the attribute does not
        // resolve to a resource, the result is 0.
        if (getContext() == null) return 0;

        TypedValue typedValue = new TypedValue();
        Context context = getContext();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
        return typedValue.resourceId;
    }

    private void bindEmptyViews(View v) {
        emptyView = v.findViewById(R.id.empty_view);
        noChatsTextView = v.findViewById(R.id.no_chats_text_view);
    }

    private void setupRecyclerView(View v) {
        chatsRecyclerView = v.findViewById(R.id.list);

        //Show dividers between the rows
        DividerDecoration.DividerBuilder builder = new DividerDecoration.DividerBuilder(getActivity());
        // Both margins are converted from dp to pixels before being handed to the divider builder.
        builder.setMargins((int) DeviceUtils.dpToPx(72), (int) DeviceUtils.dpToPx(4));
        builder.setSize(1);

        DividerDecoration decor = builder.build();
        chatsRecyclerView.addItemDecoration(decor);

        layoutManager = new LinearLayoutManager(getContext());

        chatsRecyclerView.setLayoutManager(layoutManager);

        // The row click handler turns the tapped view back into a position in the adapter's
        // current list, which may be the filtered search results.
        chatListAdapter = new ChatListAdapter(getSelectableItemBackground(), view -> {
            int position = chatsRecyclerView.getChildAdapterPosition(view);
            List<ConversationItem> chats = chatListAdapter.getChats();

            // Ignores taps on views no longer bound to a valid row, such as NO_POSITION (-1)
            // during an animation, or an index at or beyond the list size.
            if (position < 0 || position > chats.size() - 1) return;

            final ConversationItem item = chats.get(position);

            FragmentActivity parent = getActivity();
            if (parent == null) return;

            if (shouldCancelSearch) {
                collapseSearch();
            }

            // Opening the chat is left to the activity: the item goes to the activity-scoped
            // MainMenuViewModel.
            ViewModelProviders.of(parent).get(MainMenuViewModel.class).setProfile(item);
        });

        chatsRecyclerView.setAdapter(chatListAdapter);
        // Row changes do not resize the list itself, so changes to item content do not force a
        // full relayout of the list.
        chatsRecyclerView.setHasFixedSize(true);
    }

    private void observeChats() {
        // The first call builds and subscribes the observer. Later calls, made after the view is
        // recreated, only reload the adapter from the manager.
        if(chatsObserver == null) {

            chatsObserver = new io.reactivex.FlowableSubscriber<ChatTarget>() {
                @Override
                public void onSubscribe(org.reactivestreams.Subscription s) {
                    // The subscription starts with a full snapshot of the manager's items. The
                    // redraw is posted so it runs after the current layout pass.
                    List<ConversationItem> conversations = TaskHolder.getInstance().getItems();
                    chatListAdapter.setChats(conversations);
                    chatsRecyclerView.post(() -> chatListAdapter.notifyDataSetChanged());

                    updateEmptyState();

                    subscription = s;

                    // Events are pulled one at a time, and onNext asks for the next only after it
                    // has applied the current one. This keeps the adapter list and its
                    // notifications in order.
                    s.request(1);
                }

                @Override
                public void onNext(ChatTarget chatTarget) {
                    // getKey() picks the change: 0 update or move, 1 insert, 2 remove, 3 full
                    // reload, 4 append. getKind() carries the target position for a move.
                    // getRecord() is the item concerned.
                    int dest = chatTarget.getKey();
                    List<ConversationItem> targetList = TaskHolder.getInstance().getItems();
                    ConversationItem copiedItem = chatTarget.getRecord();

                    List<ConversationItem> chats = chatListAdapter.getChats();

                    // Any event other than -1 ends the initial-load state, and the empty view may
                    // appear from then on.
                    initialLoad = dest == -1;

                    // While a query is typed, the adapter holds filtered results. Only updates and
                    // removals are applied then. Inserts, reloads and appends are not applied
                    // until the list is refilled.
                    if(searchView != null && searchView.getQuery().length() > 0) {
                        if(dest ==  0) {
                            int pos = chatListAdapter.positionOf(copiedItem);

                            if(pos != -1) {
                                int filteredIndex = chats.indexOf(copiedItem);

                                // The update is applied only if the item is absent from the list
                                // or sits at the position the adapter reports. A non-zero
                                // getKind() replaces it in place. A getKind() of 0 moves it to the
                                // top, for example from row 3 to row 0.
                                if (filteredIndex == -1 || pos == filteredIndex) {
                                    if (chatTarget.getKind() != 0) {
                                        chats.set(pos, copiedItem);
                                        chatListAdapter.notifyItemChanged(pos);
                                    } else {
                                        int newPos = chatTarget.getKind();
                                        chats.remove(pos);
                                        chats.add(newPos, copiedItem);
                                        chatListAdapter.notifyItemMoved(pos, newPos);
                                        chatListAdapter.notifyItemChanged(newPos);

                                        if (newPos == 0) {
                                            int first = layoutManager.findFirstVisibleItemPosition();

                                            // Scrolls to show the moved item only when the user
                                            // was already at the top, so a user reading further
                                            // down is not pulled away.
                                            if (first == 0) {
                                                chatsRecyclerView.scrollToPosition(0);
                                            }
                                        }
                                    }
                                }
                            }

                        } else if(dest == 2) {
                            // Within a search, the row to remove is found through the adapter's
                            // positionOf, not through indexOf on the list.
                            int filtered = chatListAdapter.positionOf(copiedItem);

                            if(filtered != -1) {
                                chats.remove(filtered);
                                chatListAdapter.notifyItemRemoved(filtered);
                            }
                        }
                    } else {
                        if (dest == 0) {
                            int pos = chats.indexOf(copiedItem);

                            if (pos != -1) {
                                int newPos = chatTarget.getKind();

                                // getKind() of -1 or the current index means the item keeps its
                                // place and only its row is redrawn. Otherwise, with the item at 5
                                // and getKind() 0, it is removed at 5, inserted at 0, and the move
                                // and the new content are both notified.
                                if (newPos == -1 || newPos == pos) {
                                    chats.set(pos, copiedItem);
                                    chatListAdapter.notifyItemChanged(pos);
                                } else {
                                    // The first visible row is read before the move, because the
                                    // move itself changes what is at the top.
                                    int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();

                                    chats.remove(pos);
                                    chats.add(newPos, copiedItem);
                                    chatListAdapter.notifyItemMoved(pos, newPos);
                                    chatListAdapter.notifyItemChanged(newPos);

                                    if (newPos == 0) {
                                        if (firstVisiblePos == 0) {
                                            chatsRecyclerView.scrollToPosition(0);
                                        }
                                    }
                                }
                            } else {
                                //Item to be updated wasn't found, update the list by force!
                                chatListAdapter.setChats(targetList);
                                chatListAdapter.notifyDataSetChanged();
                            }
                        } else if (dest == 1) {
                            // The insert index comes from the item's place in the manager's full
                            // list. Any index from 0 to chats.size() is valid for List.add.
                            int newIdx = targetList.indexOf(copiedItem);

                            if (newIdx <= chats.size() && newIdx >= 0) {
                                int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();

                                if (newIdx == 0 && firstVisiblePos == 0) {
                                    chats.add(newIdx, copiedItem);
                                    chatListAdapter.notifyItemInserted(newIdx);
                                    chatsRecyclerView.scrollToPosition(0);
                                } else {
                                    chats.add(newIdx, copiedItem);
                                    chatListAdapter.notifyItemInserted(newIdx);
                                }
                            } else {
                                // An index outside that range, including -1 when the item is not
                                // in the manager's list, appends instead. For example, with 3
                                // chats and an index of 5, the item lands at 3.
                                newIdx = chats.size();
                                chats.add(copiedItem);
                                chatListAdapter.notifyItemInserted(newIdx);
                            }

                        } else if (dest == 2) {
                            int pos = chats.indexOf(copiedItem);

                            if (pos != -1) {
                                chats.remove(pos);
                                chatListAdapter.notifyItemRemoved(pos);
                            }
                        } else if (dest == 3) {
                            // A full reload copies the manager's items into the adapter's list in
                            // place rather than swapping the list.
                            chats.clear();
                            chats.addAll(targetList);
                            chatListAdapter.notifyDataSetChanged();
                        } else if (dest == 4) {
                            chats.add(copiedItem);
                            chatListAdapter.notifyItemInserted(chats.size() - 1);
                        }
                    }

                    updateEmptyState();

                    // Asks for the next event now that this one has been applied.
                    subscription.request(1);
                }

                @Override
                public void onError(Throwable t) {}
                @Override
                public void onComplete() {}
            };

            ChatListManager chatListManager = TaskHolder.getInstance();

            // Events are delivered on the main thread because every handler above touches views
            // and the adapter.
            chatListManager.getEvents()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(chatsObserver);
        } else {
            // The observer already exists, so the new adapter built in onCreateView gets the
            // current snapshot directly, and the existing subscription keeps feeding events.
            chatListAdapter.setChats(TaskHolder.getInstance().getItems());
            chatListAdapter.notifyDataSetChanged();

            updateEmptyState();
        }
    }

    private void updateEmptyState() {
        boolean isAdapterEmpty = chatListAdapter.getChats().isEmpty();
        // The empty view shows only when the list is empty after loading has begun. It becomes
        // INVISIBLE rather than GONE when hidden.
        boolean visible = isAdapterEmpty && !initialLoad;
        emptyView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        if(!visible) return;

        // The message depends on whether an active query returned nothing or there are no chats at
        // all.
        if(searchView != null && searchView.getQuery().length() > 0) {
            noChatsTextView.setText(R.string.chats_fragment_no_chats_found);
        } else {
            noChatsTextView.setText(R.string.chats_fragment_no_chats);
        }
    }
    
    /*
    * Chat deletion
    */
    public void deleteConversation(final ConversationItem item) {
       // The same listener handles both dialog buttons, and which tells them apart.
       showDeleteDialog(new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                   case DialogInterface.BUTTON_POSITIVE:
                       // The deletion task receives the chat's jid and name as a pair.
                       Pair<String, String> dependencies = new Pair<>(item.getJid(), item.getName());

                       final LiveData<Boolean> data = conversationRepository.executeLiveData(dependencies);

                       data.observe(ChatListFragment.this, new Observer<Boolean>() {
                           @Override
                           public void onChanged(Boolean success) {
                               // A null value means there is no result yet, so the observer waits.
                               // It removes itself on the first real result, so it reacts once.
                               if(success == null) return;

                               data.removeObservers(ChatListFragment.this);

                               if(!success) {
                                   if(getView() != null) {
                                       Snackbar.make(getView(), R.string.error_generic, Snackbar.LENGTH_SHORT)
                                               .show();
                                   }
                               }

                               if(success) {
                                   // On success, the list is reloaded and the activity's
                                   // MainMenuViewModel is told the chat's name.
                                   viewModel.loadChats(ChatListFragment.this);

                                   FragmentActivity parent = getActivity();

                                   if(parent == null) return;

                                   ViewModelProviders.of(parent).get(MainMenuViewModel.class).setEmail(item.getName());
                               }
                           }
                       });

                       // The dialog closes at once, while the deletion is still running. Its
                       // result arrives through the observer above.
                       dialog.dismiss();
                       break;
                   case DialogInterface.BUTTON_NEGATIVE:
                       dialog.cancel();
                       break;
               }
           }
       });
    }

    public void leaveRoom(final ConversationItem item) {
        showDeleteDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // Removes the room identified by the item's jid. The result handling
                        // matches deleteConversation.
                        final LiveData<Boolean> data = roomRepository.executeLiveData(item.getJid());

                        data.observe(ChatListFragment.this, success -> {
                            // A null value means there is no result yet. The observer removes
                            // itself after the first real result.
                            if(success == null) return;

                            data.removeObservers(ChatListFragment.this);

                            if(!success) {
                                if(getView() != null) {
                                    Snackbar.make(getView(), R.string.error_generic, Snackbar.LENGTH_SHORT)
                                            .show();
                                }
                            }

                            if(success) {
                                viewModel.loadChats(ChatListFragment.this);

                                FragmentActivity parent = getActivity();

                                if(parent == null) return;

                                ViewModelProviders.of(parent).get(MainMenuViewModel.class).setEmail(item.getName());
                            }
                        });

                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        });
    }

    public void showDeleteDialog(final DialogInterface.OnClickListener listener) {
        // Without an attached context, no dialog is shown and the listener is never called.
        if(getContext() == null) return;

        final Context ctx = getContext();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setMessage(ctx.getString(R.string.chats_fragment_delete_chat_dialog_message));
        alertDialog.setPositiveButton(R.string.action_delete, listener);
        alertDialog.setNegativeButton(R.string.action_cancel, listener);

        alertDialog.show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries outside this menu group are left to the superclass.
        if (item.getGroupId() != 2304)
            return super.onContextItemSelected(item);

        int itemId = item.getItemId();

        // The target is the row the adapter reports as selected. If none is selected, the event is
        // consumed with no action.
        final ConversationItem conversation = chatListAdapter.getSelectedChat();

        if (conversation == null)
            return true;

        switch (itemId) {
            // The move-on-top and remove-from-top entries both call the view model's deleteChat
            // with the chat's jid.
            case R.id.chat_list_context_move_on_top:
            case R.id.chat_list_context_remove_from_top:
                viewModel.deleteChat(this, conversation.getJid());
                return true;
            case R.id.chat_list_context_delete_conversation:
                deleteConversation(conversation);
                return true;
            case R.id.chat_list_context_delete_room_and_leave:
                leaveRoom(conversation);
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /* Utils */
    private void setupSearch(View container) {
        appBar = container.findViewById(R.id.chats_appbar);
        // The app bar starts collapsed. The focus listener below expands it.
        appBar.setExpanded(false);

        searchView = container.findViewById(R.id.search_chats);
        searchView.setQueryHint(getString(R.string.action_search_chat));

        /*
         * When the search view gains focus inside MainChatActivity,
         * the window is switched to SOFT_INPUT_ADJUST_RESIZE.
         */
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            private boolean hasAppBarHeight() {
                // A bottom edge above 0 means the app bar is already laid out with some height.
                return appBar.getBottom() > 0;
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The bar expands on focus only when it is already laid out or a query is present.
                if (hasFocus && (hasAppBarHeight() || searchView.getQuery().length() > 0)) {
                    appBar.setExpanded(true);
                }

                // The soft input mode is set only when hosted by MainChatActivity, and only if it
                // is not already ADJUST_RESIZE.
                if(hasFocus && isMainChatActivity(getActivity())) {
                    Window window = getActivity().getWindow();

                    if(getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false keeps the SearchView's default close behaviour.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Each change starts a new search on the manager. The observer applies the first
                // non-null result and then removes itself, so every query fills the list at most
                // once.
                final LiveData<List<ConversationItem>> results = TaskHolder.getInstance().searchChats(query);

                results.observe(ChatListFragment.this, new Observer<List<ConversationItem>>() {
                    @Override
                    public void onChanged(List<ConversationItem> items) {
                        if(items == null) return;

                        chatListAdapter.setChats(items);
                        chatListAdapter.notifyDataSetChanged();

                        updateEmptyState();

                        results.removeObserver(this);
                    }
                });

                // The query is stored right away, before results arrive, so onResume and
                // onSaveInstanceState see the latest text.
                searchQuery = query;

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds nothing, because results already follow each keystroke.
                return false;
            }
        });
    }

    private void restoreSearchState(Bundle savedInstance) {
        if(savedInstance == null) return;

        String queryText = savedInstance.getString("SAVE_INSTANCE_QUERY_TEXT");

        // A blank saved query leaves the field as it is.
        if(Strings.isEmptyOrWhitespace(queryText)) {
            return;
        }

        // Setting the saved text refills the field, and the bar is expanded and focused so the
        // restored search is visible.
        searchView.setQuery(queryText, true);
        searchView.requestFocus();
        appBar.setExpanded(true);
    }

    private boolean isMainChatActivity(Activity parent) {
        return parent instanceof MainChatActivity;
    }

    public void hideFabMenuNow() {
        // Has the same effect as enableTabletLayout: it takes effect on the next onCreateView and
        // is saved across recreation.
        hideFabMenu = true;
    }

    /**
     * Tablet layout: new rooms and room QR codes are reached from the main menu's toolbar, so
     * the floating menu is not shown. Call before the view is created.
     */
    public void enableTabletLayout() {
        hideFabMenu = true;
    }

    /**
     * Shows or hides the list's own search bar (the app bar). On tablets the main menu's toolbar
     * takes its place. Applies at once when the view exists, else when it is created.
     */
    public void setToolbarVisible(boolean visible) {
        toolbarVisible = visible;
        if (appBar != null) appBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The pager is moving to or away from this page: an open floating menu closes, and the
     * search field gives up focus (and with it the keyboard); the typed query stays.
     */
    public void onPageSwitched() {
        // fabMenu is null until onViewCreated runs.
        if (fabMenu != null) fabMenu.collapse();
        collapseSearch();
    }
}
