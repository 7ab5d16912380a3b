/*
 * Shows one category of favorites as a list, lets the user select up to five of them, and sends
 * them to chats picked in PickerActivity or deletes one after confirmation. Arguments or saved
 * state fix the category and chat id in onCreate. onCreateView builds the adapter, and
 * onViewCreated wires LiveData from two FavoritesViewModel instances: items from a fragment-scoped
 * one, plus selection and errors from an activity-scoped one. Selection state lives in the
 * adapter, and this fragment keeps its own selectionMode flag and the send menu item in step with
 * it. Picker results come back through onActivityResult, which turns each favorite into a
 * ChatMessage for every chosen contact.
 */
package com.cylevel.youchat.favorites.view;

import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.ChatRepository2;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.favorites.data.FavoritesService;
import com.cylevel.youchat.favorites.data.FavoritesServiceFactory;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.domain.sending.FavoriteMessageBuilder;
import com.cylevel.youchat.favorites.presentation.FavoritesViewModel;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.muc.repository.MucRepository;
import com.cylevel.youchat.picker.PickerMode;
import com.cylevel.youchat.picker.view.PickerActivity;
import com.cylevel.youchat.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FavoritesListFragment extends Fragment {

  /**
   * Stays null until onCreateView; clearSelection checks this to return early when called before
   * the view exists.
   */
  private RecyclerView recyclerView;
  private FavoritesAdapter adapter;
  /**
   * Activity-scoped instance shared with other fragments of the same activity; it supplies
   * selection, errors and deletion, but not the item list.
   */
  private FavoritesViewModel viewModel;
  /**
   * Kept so onViewCreated can detach the previous observers before subscribing again after the
   * view is recreated.
   */
  private LiveData<List<Favorite>> itemsLiveData;
  /**
   * Null until onCreateOptionsMenu runs, so callers that can run earlier check it first.
   */
  private MenuItem sendMenuItem;
  /**
   * Mirrors the adapter's selection mode; setSelectionMode writes both so they cannot drift apart.
   */
  private boolean selectionMode;
  private String queryText = null;
  private String chatId;
  /**
   * Tab index passed in by FavoritesTabsFragment: 0 to 5, or -1 when neither arguments nor saved
   * state supply it.
   */
  private int category;
  /**
   * Upper bound used by updateSendMenuItem; selecting more items than this hides the send action.
   */
  private int maxSelectable = 5;
  private View emptyView;
  private TextView emptyStateText;

  public FavoritesListFragment() {
    super();
    selectionMode = false;
  }

  public static FavoritesListFragment newInstance() {
    return new FavoritesListFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_favorites_list, container, false);
    recyclerView = view.findViewById(R.id.favorites_recycler_view);
    emptyView = view.findViewById(R.id.favorites_empty_view);
    emptyStateText = view.findViewById(R.id.favorites_empty_state_textView);
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layoutManager);
    // chatId is read here, so it has to be set in onCreate before the view is built.
    adapter = new FavoritesAdapter(chatId);
    recyclerView.setAdapter(adapter);

    return view;
  }

  /**
   * Request code 2 sends every selected item to each picked contact; code 1 sends only the
   * adapter's current item and does nothing if there is none. Any OK result then leaves selection
   * mode, and cancelled results change nothing.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      ArrayList<String> contactIds = PickerActivity.getSelectedContacts(data);
      if (requestCode == 2) {
        for (Favorite item : adapter.getSelectedItems()) {
          addFavoritesToChats(item, contactIds);
        }
      } else if (requestCode == 1) {
        Favorite item = adapter.getSelectedItem();
        if (item == null) {
          return;
        }
        addFavoritesToChats(item, contactIds);
      }
      clearSelection();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Flips one item in or out of the selection and updates the checkbox of the adapter's selected
   * row directly instead of rebinding the list. It does nothing when the adapter has no selected
   * view.
   */
  private void toggleSelection(Favorite item) {
    View view = adapter.getSelectedView();
    if (view == null) {
      return;
    }
    CheckBox checkBox = view.findViewById(R.id.favorite_item_check_box);
    if (adapter.isSelected(item)) {
      adapter.removeSelectedItem(item);
    } else {
      adapter.addSelectedItem(item);
    }
    checkBox.setChecked(adapter.isSelected(item));
    refreshSelection();
  }

  /**
   * Builds one message per contact id; ids containing "conference.youchat" go to the MUC
   * repository and are sent at once, and all other ids are stored through the chat repository's
   * saveMessage. A contact whose builder returns null is skipped and the loop goes on.
   */
  private void addFavoritesToChats(Favorite favorite, List<String> chats) {
    if (favorite == null) {
      return;
    }
    for (String chatId : chats) {
      if (chatId.contains("conference.youchat")) {
        MucRepository repository = MucProvider.getRepository();
        FavoriteMessageBuilder builder = new FavoriteMessageBuilder(favorite.getId());
        builder.setJid(chatId);
        builder.resolveRecipient();
        ChatMessage favoriteMessage = builder.build();
        if (favoriteMessage == null) {
          continue;
        }
        repository.sendMessageNow(favoriteMessage);
      } else {
        ChatRepository2 chatRepository = ServiceLocator.getChatService();
        FavoriteMessageBuilder builder = new FavoriteMessageBuilder(favorite.getId());
        builder.setJid(chatId);
        builder.resolveRecipient();
        ChatMessage favoriteMessage = builder.build();
        if (favoriteMessage == null) {
          continue;
        }
        chatRepository.saveMessage(favoriteMessage);
      }
    }
  }

  /**
   * The search item is set up but kept hidden and disabled. The send item opens the picker in
   * multi-favorite mode, and its result lands in onActivityResult with every selected item.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_favorites_list, menu);
    MenuItem menuItem = menu.findItem(R.id.app_bar_search_favorites);
    setupSearch(menuItem);
    menuItem.setVisible(false);
    menuItem.setEnabled(false);
    sendMenuItem = menu.findItem(R.id.app_bar_send_favorites);
    sendMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        PickerActivity.startPickerFromFragment(FavoritesListFragment.this, PickerMode.SEND_MULTIPLE_FAVORITE, new ArrayList<String>());
        return false;
      }
    });
    // updateSendMenuItem runs next and overrides this visibility with the selection-count rule.
    sendMenuItem.setVisible(selectionMode);
    updateSendMenuItem();
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * If a query was saved, this expands the search view and submits it again. When the view already
   * holds text, it returns before attaching the listener, so a recreated menu keeps the listener
   * it already had.
   */
  private void setupSearch(MenuItem menuItem) {
    SearchView searchView = (SearchView) menuItem.getActionView();
    if (searchView.getQuery().length() > 0) {
      return;
    }
    if ((queryText != null) && (queryText.length() > 0)) {
      menuItem.expandActionView();
      searchView.setQuery(this.queryText, true);
      searchView.requestFocus();
      onQueryChanged();
    }
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextChange(String s) {
        // Stored so onSaveInstanceState can keep the query across recreation.
        queryText = s;
        onQueryChanged();
        return true;
      }

      @Override
      public boolean onQueryTextSubmit(String s) {
        onQueryChanged();
        return true;
      }
    });
  }

  private void onQueryChanged() {

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The context menu is registered on the whole RecyclerView, so onCreateContextMenu cannot tell
    // rows apart and relies on the adapter's selected item.
    registerForContextMenu(recyclerView);
    if (getActivity() == null) {
      return;
    }

    viewModel = ViewModelProviders.of(getActivity()).get(FavoritesViewModel.class);
    ArrayList<String> ids = new ArrayList<>();
    // Ids saved by onSaveInstanceState, reapplied once the first non-empty list arrives.
    if (savedInstanceState != null) {
      ids = savedInstanceState.getStringArrayList("yc:SAVE_INSTANCE_SELECTED_ITEMS");
    }
    final ArrayList<String> restoredIds = ids;
    observeErrors(viewModel);

    FavoritesService service = new FavoritesServiceFactory().createService();


    // Guards against stacking a second items observer when the view is created again for the same
    // fragment instance.
    if (itemsLiveData != null) {
      itemsLiveData.removeObservers(this);
    }
    // The items ViewModel is scoped to this fragment and built with the service factory, so each
    // tab gets its own list for its category.
    itemsLiveData = ViewModelProviders.of(this, new FavoritesViewModel.FavoritesViewModelFactory(service)).get(FavoritesViewModel.class)
            .getItems(FavoriteCategory.valueOf(category));
    itemsLiveData.observe(this, new Observer<List<Favorite>>() {
              @Override
              public void onChanged(List<Favorite> items) {
                if (items == null) {
                  return;
                }
                showEmptyState(items.isEmpty());
                if (!items.isEmpty()) {
                  adapter.setItems(items);
                  // Restored ids are applied to the first non-empty list only; clearing them stops
                  // later emissions from reselecting. enterSelectionMode refreshes the adapter, so
                  // no separate notify is needed on this path.
                  if (restoredIds != null && restoredIds.size() > 0) {
                    adapter.selectItemsByIds(restoredIds);
                    restoredIds.clear();
                    enterSelectionMode();
                    return;
                  }
                  adapter.notifyDataSetChanged();
                }
              }
            });

    // Selection changes pushed through the shared ViewModel only count while in selection mode;
    // outside it they are ignored.
    viewModel.getSelectedItem().removeObservers(this);
    viewModel.getSelectedItem().observe(this, new Observer<Favorite>() {
      @Override
      public void onChanged(Favorite item) {
        if (!selectionMode) {
          return;
        }
        if (item != null) {
          if (adapter.isSelected(item)) {
            adapter.removeSelectedItem(item);
          } else {
            adapter.addSelectedItem(item);
          }
          refreshSelection();
        }
      }
    });

    // Consumes the back press to leave selection mode; when nothing is selected it returns false
    // so back works as usual.
    FavoritesActivity.registerBackInterceptor(this, new FavoritesActivity.BackInterceptor() {
      @Override
      public boolean handleBack() {
        if (selectionMode) {
          clearSelection();
          return true;
        }
        return false;
      }
    });
  }

  private void showEmptyState(boolean shouldShow) {
    if (shouldShow) {
      emptyView.setVisibility(View.VISIBLE);
      emptyStateText.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
      emptyStateText.setText(getEmptyMessage());
    } else {
      emptyView.setVisibility(View.GONE);
      emptyStateText.setVisibility(View.GONE);
      recyclerView.setVisibility(View.VISIBLE);
    }
  }

  private void setSelectionMode(boolean selectionMode) {
    this.selectionMode = selectionMode;
    adapter.setSelectionMode(selectionMode);
    adapter.notifyDataSetChanged();
  }

  /**
   * A selection that drops to zero items leaves selection mode altogether.
   */
  private void refreshSelection() {
    if (adapter.getSelectedCount() < 1) {
      clearSelection();
    }
    updateSendMenuItem();
  }

  /**
   * The send action shows only for 1 to maxSelectable items: with 3 selected it is shown, and with
   * 0 or 6 it is hidden and disabled.
   */
  private void updateSendMenuItem() {
    int selectedItems = adapter.getSelectedCount();
    boolean bothCorrected = selectedItems <= maxSelectable && selectedItems > 0;
    sendMenuItem.setEnabled(bothCorrected);
    sendMenuItem.setVisible(bothCorrected);
  }

  private void enterSelectionMode() {
    if (selectionMode) {
      return;
    }
    // The options menu may not exist yet, for example when a restored selection is applied before
    // the menu is created.
    if (sendMenuItem != null) {
      updateSendMenuItem();
    }
    setSelectionMode(true);
  }

  /**
   * Deletion goes through the activity-scoped ViewModel and only after the positive button; the
   * negative button just closes the dialog.
   */
  private void confirmDelete(final String itemId) {
    if (getContext() == null) {
      return;
    }
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
    builder.setTitle(R.string.favorites_dialog_title_delete);
    builder.setMessage(R.string.favorites_dialog_message_delete);
    builder.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        viewModel.deleteItem(itemId);
        dialogInterface.dismiss();
      }
    });
    builder.setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
      }
    });
    android.support.v7.app.AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Any non-null message shows the same generic toast; the message text itself is not displayed.
   */
  private void observeErrors(FavoritesViewModel viewModel) {
    viewModel.getErrorMessage().removeObservers(this);
    viewModel.getErrorMessage().observe(this, new Observer<String>() {
      @Override
      public void onChanged(String errorMessage) {
        if (errorMessage == null) {
          return;
        }
        Toast.makeText(getContext(), R.string.error_generic, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Maps the category index to the empty-state text: 0 means all, 1 to 5 fill the category name
   * into a shared template. Any other value, such as the -1 default, gives an empty string.
   */
  private String getEmptyMessage() {
    switch (category) {
      case 0:
        return getResources().getString(R.string.favorites_empty_state_all_message);
      case 1:
        return getResources().getString(R.string.favorites_empty_state_category_message, getString(R.string.favorites_empty_state_media));
      case 2:
        return getResources().getString(R.string.favorites_empty_state_category_message, getString(R.string.favorites_empty_state_text));
      case 3:
        return getResources().getString(R.string.favorites_empty_state_category_message, getString(R.string.favorites_empty_state_audio));
      case 4:
        return getResources().getString(R.string.favorites_empty_state_category_message, getString(R.string.favorites_empty_state_files));
      case 5:
        return getResources().getString(R.string.favorites_empty_state_category_message, getString(R.string.favorites_empty_state_locations));
    }
    return "";
  }

  /**
   * Each fragment instance gets this callback, so hidden tabs return false first. Items outside
   * group 1973, the group used in onCreateContextMenu, go to the default handling.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    if (!getUserVisibleHint()) {
      return false;
    }
    if (menuItem.getGroupId() != 1973) {
      return super.onContextItemSelected(menuItem);
    }
    int id = menuItem.getItemId();

    Favorite item = adapter.getSelectedItem();
    if (item == null) {
      return true;
    }
    switch (id) {
      case R.id.favorites_list_context_delete:
        confirmDelete(item.getId());
        return true;
      // Selecting from the context menu both toggles the item and switches the list into selection
      // mode.
      case R.id.favorites_list_context_select:
        toggleSelection(item);
        enterSelectionMode();
        return true;
      case R.id.favorites_list_context_send:
        PickerActivity.startPickerFromFragment(this, PickerMode.SEND_FAVORITE, new ArrayList<String>());
        return true;
      default:
        return super.onContextItemSelected(menuItem);
    }
  }

  /**
   * Arguments are read only on first creation; after recreation the saved bundle supplies the
   * query, chat id and category instead.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null && savedInstanceState == null) {
      this.category = getArguments().getInt("yc:favorites:selectedTab", -1);
      this.chatId = getArguments().getString("yc:chatId", null);
    }
    if (savedInstanceState != null) {
      queryText = savedInstanceState.getString("yc:SAVE_INSTANCE_QUERY_TEXT");
      this.chatId = savedInstanceState.getString("yc:chatId", null);
      this.category = savedInstanceState.getInt("yc:SAVE_INSTANCE_PAGE_NO", -1);
    }
    setHasOptionsMenu(true);
  }

  /**
   * The selection is saved only when the list has items and at least one is selected;
   * onViewCreated restores it.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    bundle.putString("yc:SAVE_INSTANCE_QUERY_TEXT", queryText);
    bundle.putString("yc:chatId", this.chatId);
    bundle.putInt("yc:SAVE_INSTANCE_PAGE_NO", this.category);
    if (this.adapter == null) {
      return;
    }
    if (this.adapter.getItemCount() > 0) {
      ArrayList<String> selectedItems = this.adapter.getSelectedIds();
      if (selectedItems != null && selectedItems.size() > 0) {
        bundle.putStringArrayList("yc:SAVE_INSTANCE_SELECTED_ITEMS", selectedItems);
      }
    }
  }



  /**
   * Send and select are offered only when no chat id is set; delete is always added.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (StringUtils.isNullOrEmpty(chatId)) {
      menu.add(1973, R.id.favorites_list_context_send, 0, R.string.action_send);
      menu.add(1973, R.id.favorites_list_context_select, 0, R.string.action_select);
    }
    menu.add(1973, R.id.favorites_list_context_delete, 0, R.string.action_delete);
  }

  /**
   * When the framework passes true while in selection mode, the selection is dropped.
   */
  @Override
  public void onHiddenChanged(boolean isVisibleToUser) {
    super.onHiddenChanged(isVisibleToUser);
    if (isVisibleToUser && selectionMode) {
      clearSelection();
    }
  }

  /**
   * Visible rows are unchecked and their checkboxes hidden directly, because bound rows are not
   * redrawn until the adapter refresh in setSelectionMode. The adapter's selection is then cleared
   * and the send action hidden.
   */
  void clearSelection() {
    if (recyclerView == null) {
      return;
    }
    for (int i = 0; i < recyclerView.getChildCount(); i++) {
      CheckBox selectCheckBox = recyclerView.getChildAt(i).findViewById(R.id.favorite_item_check_box);
      selectCheckBox.setChecked(false);
      selectCheckBox.setVisibility(View.GONE);
    }
    adapter.clearSelection();
    setSelectionMode(false);
    if (sendMenuItem != null) {
      sendMenuItem.setVisible(false);
    }
  }
}
