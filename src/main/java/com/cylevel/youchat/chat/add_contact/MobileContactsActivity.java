/*
 * Lists the phone's address-book contacts that the server matched to chat users, lets the user
 * filter them with the search box, and lets them add a contact with one tap. loadContacts fetches
 * the matched list through a LiveData use case, sorts it by nick, marks people already in the
 * roster as active, and re-applies the current filter. A refresh first asks for the contacts
 * permission, then runs ContactsSyncTask, which reads the device contacts, uploads them and
 * reloads the list on success. The activity and its adapter share the contacts list, the loading
 * and refreshing flags and the search view's query, which decides both which rows show and what
 * gets highlighted. A vCard subscription lives from onStart to onStop, and a sync-finished
 * broadcast receiver lives from onResume to onPause.
 */
package com.cylevel.youchat.chat.add_contact;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ChatApiService;
import com.cylevel.youchat.api.http.ResponseCallback;
import app.storage.CacheDirsHolder;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.callback.ContactInfo;
import com.cylevel.youchat.callback.ContactsReader;
import com.cylevel.youchat.chat.add_contact.contacts.ContactListLoader;
import com.cylevel.youchat.chat.usecase.ChatUseCaseFactory;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.ContactSetItem;
import com.cylevel.youchat.messenger.domain.workers.PresenceItem;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.KeyboardUtils;
import com.cylevel.youchat.util.PermissionGrantDispatcher;
import com.cylevel.youchat.util.PermissionHelper;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.view.CoordinatorSwipeLayout;
import com.cylevel.youchat.vcard2.VCardRepository;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;
import com.cylevel.youchat.roster.RosterManager;
import com.cylevel.youchat.roster.manager.RosterHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class MobileContactsActivity extends BaseActivity {

    /**
     * Holds the activity's starting list until filterContacts hands it a filtered list through
     * setContacts.
     */
    private ContactsAdapter adapter;
    private RecyclerView contactsList;
    private PermissionHelper.PermissionCallback permissionCallback;
    /**
     * Tracks what the swipe indicator shows, so setLoading only touches the views when the
     * requested state differs from this one.
     */
    private boolean refreshing;
    private MenuItem refreshMenuItem;
    /**
     * The full sorted list from the last successful load; it is replaced as a whole rather than
     * edited, and every search runs against it.
     */
    private ArrayList<ContactInfo> contacts = new ArrayList<>();
    private SearchView searchView;
    private LinearLayout emptyView;
    private CoordinatorSwipeLayout swipeLayout;
    /**
     * Guard set at the start of loadContacts and cleared on the main thread once a result is
     * handled, so overlapping calls do not attach a second observer.
     */
    private boolean loading;
    /**
     * vCard update subscription, created in onStart and disposed in onStop.
     */
    private Disposable syncDisposable;

    /**
     * Registered only between onResume and onPause for the "contacts.sync.finished" action, so a
     * finished sync reloads the list only while the screen is in the foreground.
     */
    private final BroadcastReceiver contactsSyncReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // runOnUiThread keeps loadContacts and its view updates on the main thread, and runs
            // it at once if the broadcast already arrives there.
            runOnUiThread(MobileContactsActivity.this::loadContacts);
        }
    };

    /**
     * Passes an empty query, but filterContacts reads the search view's text whenever that view
     * exists, so the list still follows any query the user has typed.
     */
    private void resetFilter()
    {
        filterContacts("");
    }

    /**
     * Builds the start intent with no member id extra.
     */
    public static Intent getStartIntent()
    {
        return newIntent(null);
    }

    /**
     * Returns at once while a load is in flight. Otherwise it shows the spinner and observes the
     * use case's LiveData until the first non-null result, then updates the list on success or
     * shows an error toast on failure.
     */
    private void loadContacts()
    {
        if (loading)
        {
            return;
        }

        loading = true;
        setLoading(true);

        final ContactListLoader useCase = new ChatUseCaseFactory().createAddContactUseCase();
        final LiveData<ApiResult<List<ContactInfo>>> liveData = useCase.executeLiveData(null);
        liveData.observe(MobileContactsActivity.this,
                new Observer<ApiResult<List<ContactInfo>>>()
                {
                    @Override
                    public void onChanged(final ApiResult<List<ContactInfo>> result)
                    {
                        // A null value is skipped without removing the observer, so the observer
                        // keeps waiting for a real result.
                        if (result == null)
                        {
                            return;
                        }
                        // Detaching after the first real result means later emissions are ignored;
                        // each loadContacts call attaches its own new observer.
                        liveData.removeObserver(this);

                        if (result.isSuccess())
                        {
                            // Copies the result into a new list, so the adapter keeps showing the
                            // old list until filterContacts passes it the new one.
                            contacts = new ArrayList<ContactInfo>(result.getValue());
                            Collections.sort(contacts, new Comparator<ContactInfo>()
                            {
                                @Override
                                public int compare(final ContactInfo first, final ContactInfo second)
                                {
                                    // Case-insensitive ordering, so "anna" sorts before "Bob".
                                    // getNick must not return null here.
                                    return first.getNick().compareToIgnoreCase(second.getNick());
                                }
                            });

                            // Contacts already in the roster get their phone cleared and are
                            // marked active. Their rows then show the added label instead of the
                            // add button, and a search by phone number no longer matches them.
                            final RosterManager roster = RosterHolder.getRoster();
                            for (final ContactInfo info : contacts)
                            {
                                if (roster.getContact(info.getUser()) != null)
                                {
                                    info.setPhoneNumber("");
                                    info.setActive(true);
                                }
                            }

                            // The view work is posted to the main thread. The isDestroyed check
                            // stops it from touching views of an activity that finished while the
                            // result was pending.
                            ThreadUtils.runOnMainThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (isDestroyed())
                                    {
                                        return;
                                    }
                                    loading = false;

                                    setLoading(false);
                                    adapter.notifyDataSetChanged();
                                    // Re-applies the query the user has typed so the fresh list
                                    // stays filtered. With no query, the whole list is shown.
                                    if (searchView != null && searchView.getQuery().length() > 0)
                                    {
                                        filterContacts(searchView.getQuery().toString());
                                    }
                                    else
                                    {
                                        resetFilter();
                                    }
                                }
                            });
                        }
                        else
                        {
                            ThreadUtils.runOnMainThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (isDestroyed())
                                    {
                                        return;
                                    }

                                    // The loading flag and the spinner are cleared before any
                                    // early return, so a failed load can be retried.
                                    loading = false;
                                    setLoading(false);
                                    resetFilter();
                                    // No toast when there is no error object, or when the window
                                    // lacks focus, for example while a dialog is on top.
                                    if (result.getError() == null)
                                    {
                                        return;
                                    }
                                    if (!hasWindowFocus())
                                    {
                                        return;
                                    }
                                    // The error's message resource id may not exist, so a missing
                                    // resource falls back to the generic error text.
                                    try
                                    {
                                        Toast.makeText(MobileContactsActivity.this, result.getError().getMessageResourceId(), Toast.LENGTH_LONG).show();
                                    }
                                    catch (final Resources.NotFoundException e)
                                    {
                                        Toast.makeText(MobileContactsActivity.this, R.string.error_generic, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Subscribes to vCard updates on the main thread and passes each one to the adapter, which
     * refreshes that contact's row if it is on screen.
     */
    private void subscribeVCards()
    {
        syncDisposable = RosterHolder.getVCardManager().getVCardUpdates().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<VCard>()
        {
            @Override
            public void accept(final VCard vCard) throws Exception
            {
                adapter.updateAvatar(vCard);
            }
        });
    }

    /**
     * Uploads the device address book in the background. The static instance allows one upload at
     * a time across activity instances. The static activity reference is replaced by start and
     * attach and cleared by detach, so a recreated activity can reattach in onCreate and still
     * receive the result.
     */
    private static class ContactsSyncTask extends AsyncTask<Void, Void, Void>
    {

        @SuppressLint("StaticFieldLeak")
        private static MobileContactsActivity activity;
        private static ContactsSyncTask instance;

        /**
         * Always points the task at the given activity, but launches a new upload only when none
         * is running. A second refresh during an upload just reattaches.
         */
        static void start(final MobileContactsActivity activity)
        {
            ContactsSyncTask.activity = activity;
            if (instance == null)
            {
                instance = new ContactsSyncTask();
                instance.execute();
            }
        }

        static ContactsSyncTask getInstance()
        {
            return instance;
        }

        @Override
        protected Void doInBackground(final Void... params)
        {
            try
            {
                // Reads the phone's contacts as a set of field maps. An empty set takes the branch
                // that uploads nothing.
                final Set<Map<String, String>> contacts = ContactsReader.readContacts();
                if (contacts.size() > 0)
                {
                    // The device id is sent with the contacts in the upload request.
                    final String phoneDeviceId = AppPreferences.getInstance().getDeviceId();

                    // Each response callback posts its work to the main thread before it clears
                    // instance or touches the activity.
                    final com.cylevel.youchat.api.http.ChatApiService.UploadContactsRequest call =
                            ServiceLocator.getHttpRequestFactory().new UploadContactsRequest(phoneDeviceId, contacts, new ResponseCallback<Void>()
                            {
                                @Override
                                public void onError(final ApiError e)
                                {
                                    ThreadUtils.runOnMainThread(() -> {
                                        // instance is cleared before the activity check, so a
                                        // later refresh can start a new task even when no activity
                                        // is attached.
                                        instance = null;
                                        if (activity != null)
                                        {
                                            activity.setLoading(false);
                                            activity.resetFilter();
                                            if (activity.hasWindowFocus()) {
                                                try
                                                {
                                                    Toast.makeText(App.getAppContext(), e.getMessageResourceId(), Toast.LENGTH_LONG).show();
                                                }
                                                catch (final Resources.NotFoundException notFound)
                                                {
                                                    Toast.makeText(App.getAppContext(), R.string.error_generic, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            ContactsSyncTask.this.detach();
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(final Void s)
                                {
                                    // The sync time is saved before the main-thread step, so it is
                                    // recorded even when no activity is attached.
                                    final AppPreferences preferences = AppPreferences.getInstance();
                                    preferences.setLastContactSync(new Date());
                                    preferences.saveAll();

                                    ThreadUtils.runOnMainThread(() -> {
                                        instance = null;
                                        if (activity != null)
                                        {
                                            // On success the spinner is not cleared here;
                                            // loadContacts clears it once the reloaded list
                                            // arrives.
                                            activity.loadContacts();
                                            ContactsSyncTask.this.detach();
                                        }
                                    });
                                }
                            });
                    // The request is executed from doInBackground, off the main thread.
                    call.execute();
                }
                else
                { //no contacts in user's phone
                    // The phone has no contacts: stop the spinner and restore the list without
                    // uploading anything.
                    ThreadUtils.runOnMainThread(() -> {
                        instance = null;
                        if (activity != null)
                        {
                            activity.setLoading(false);
                            activity.resetFilter();
                            ContactsSyncTask.this.detach();
                        }
                    });
                }
            }
            catch (final Exception e)
            {
                // Any exception from reading contacts or building the request ends up here, with a
                // short toast shown only while the window has focus.
                ThreadUtils.runOnMainThread(() -> {
                    instance = null;
                    if (activity != null)
                    {
                        activity.setLoading(false);
                        activity.resetFilter();
                        if (activity.hasWindowFocus()) {
                            Toast.makeText(App.getAppContext(), R.string.error_request_failed, Toast.LENGTH_SHORT).show();
                        }
                        ContactsSyncTask.this.detach();
                    }
                });
            }

            return null;
        }

        /**
         * Points the running task at a new activity instance, as onCreate does after recreation.
         */
        void attach(final MobileContactsActivity activity)
        {
            ContactsSyncTask.activity = activity;
        }

        /**
         * Clears the shared activity reference so later callbacks skip all UI work.
         */
        void detach()
        {
            ContactsSyncTask.activity = null;
        }
    }

    /**
     * Shown only with window focus, so the toast does not appear over another window.
     */
    private void showUploadDeniedMessage()
    {
        if (hasWindowFocus()){
            Toast.makeText(this, R.string.error_could_not_upload_contacts_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the spinner before asking for permission. A grant starts or reattaches the sync task,
     * and a denial hides the spinner and shows the denied toast.
     */
    private void refreshContacts()
    {
        setLoading(true);
        requestPermissions(new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                ContactsSyncTask.start(MobileContactsActivity.this);
            }

            @Override
            public void onRequestResult(int[] grantResults) {
                // Hands the raw grant results to PermissionGrantDispatcher together with this
                // callback.
                PermissionGrantDispatcher.handleRequestResult(this, grantResults);
            }

            @Override
            public void onDenied() {
                setLoading(false);
                showUploadDeniedMessage();
            }
        });
    }

    /**
     * Opens the system app-details screen for this package. FLAG_ACTIVITY_NEW_TASK lets it start
     * as its own task, and SINGLE_TOP avoids stacking a duplicate on top.
     */
    private void openAppSettings(final Activity activity)
    {
        final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    private void setLayoutManager(final RecyclerView contactsList)
    {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        contactsList.setLayoutManager(layoutManager);
    }

    /**
     * Stores the callback so onRequestPermissionsResult can route the results. A later request
     * replaces the earlier callback.
     */
    private void requestPermissions(PermissionHelper.PermissionCallback permissionCallback)
    {
        this.permissionCallback = permissionCallback;
        PermissionHelper.requestContactsPermission(this, permissionCallback);
    }

    /**
     * The empty-view decision uses searchText, while the rows given to the adapter come from the
     * search view's current query once the menu has created that view, and from searchText before
     * then.
     */
    private void filterContacts(final String searchText)
    {
        if (findMatches(searchText).size() == 0)
        {
            contactsList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            contactsList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        // compose what to show in list
        if (searchView != null)
            adapter.setContacts(findMatches(searchView.getQuery().toString()));
        else
            adapter.setContacts(findMatches(searchText));

        adapter.notifyDataSetChanged();
    }

    /**
     * Adds the "param.memberId" extra only for a non-empty member id.
     */
    public static Intent newIntent(String memberId)
    {
        final Intent intent = new Intent(App.getAppContext(), MobileContactsActivity.class);
        if (!StringUtils.isEmpty(memberId))
        {
            intent.putExtra("param.memberId", memberId);
        }
        return intent;
    }

    /**
     * Posted to the UI thread because sync callbacks and LiveData results call it too. The refresh
     * menu item is disabled while loading so a second sync cannot be triggered from it.
     */
    private void setLoading(boolean loading)
    {
        runOnUiThread(() -> {
            if (loading != refreshing)
            {
                refreshing = loading;
                swipeLayout.setRefreshing(refreshing);
                if (refreshMenuItem != null)
                    refreshMenuItem.setEnabled(!loading);
            }
        });
    }

    /**
     * Non-cancelable dialog. The positive button opens app settings unless the activity is already
     * destroyed, and the neutral button just dismisses it.
     */
    private void showPermissionDialog(int messageResId) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (!isDestroyed()) {
                            openAppSettings(MobileContactsActivity.this);
                        }
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        dialog.dismiss();
                        break;
                }
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_needed).setMessage(messageResId)
                .setPositiveButton(R.string.welcome_pop_up_go_to_settings, listener)
                .setNeutralButton(R.string.action_close, listener)
                .setCancelable(false).show();
    }

    /**
     * Bolds the first case-insensitive occurrence of key in the view's text. An 8-character
     * "youchat:" prefix is skipped, so the label prefix itself is never highlighted. For example,
     * with "YouChat: anna" and key "an" the search starts at index 8 and finds index 9, so
     * characters 9 to 11 are bolded.
     */
    public void highlightMatch(final TextView view, final String key)
    {
        if (TextUtils.isEmpty(key)) return;
        final String query = key.toLowerCase();

        final String text = view.getText().toString().toLowerCase();
        int pos = 0;
        if (text.length() > 7 && "youchat:".equalsIgnoreCase(text.substring(0, 8)))
            pos = 8;
        pos = text.indexOf(query, pos);
        if (pos == -1) return;

        // Spans are applied to a copy of the view's current text, which keeps its original casing.
        final Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(view.getText());
        wordToSpan.setSpan(new StyleSpan(Typeface.BOLD),
                pos,
                pos + query.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(wordToSpan);
    }

    /**
     * An empty query returns the contacts field itself. Otherwise it builds a new list of contacts
     * whose nick or phone contains the query, ignoring case. For example, "55" matches a phone "+1
     * 555 0100" but not a roster contact whose phone was cleared.
     */
    public ArrayList<ContactInfo> findMatches(final String query)
    {
        final ArrayList<ContactInfo> results = new ArrayList<ContactInfo>();
        if (TextUtils.isEmpty(query)) return contacts;

        final String expr = query.toLowerCase();
        for (final ContactInfo contactInfo : contacts)
        {
            final String name = contactInfo.getNick();
            final String phone = contactInfo.getPhoneNumber();
            if ((!TextUtils.isEmpty(name) && name.toLowerCase().contains(expr))
                    || (!TextUtils.isEmpty(phone) && phone.toLowerCase().contains(expr)))
            {
                results.add(contactInfo);
            }
        }
        return results;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mobile_contacts);

        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.mobile_contacts_activity_title);

        // Pull-to-refresh runs the same permission-then-sync path as the menu item, and also hides
        // the keyboard.
        swipeLayout = (CoordinatorSwipeLayout) findViewById(R.id.swipeLayout);
        swipeLayout.setColorSchemeColors(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContacts();
                KeyboardUtils.hideKeyboard(MobileContactsActivity.this);
            }
        });

        // The adapter starts with the empty list field; loadContacts fills it later through
        // filterContacts.
        adapter = new ContactsAdapter(this, contacts);
        contactsList = (RecyclerView) findViewById(R.id.contacts_list);
        contactsList.setAdapter(adapter);
        setLayoutManager(contactsList);

        // Sticky letter headers are cached by the decoration, so they are invalidated on each full
        // data change. Only onChanged is overridden, so notifyItemChanged does not reset them.
        final com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration headersDecor = new com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration(adapter);
        contactsList.addItemDecoration(headersDecor);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });

        emptyView = (LinearLayout) findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);

        // If a sync task outlived an earlier instance of this activity, reattach and show the
        // spinner instead of loading; the task's completion reloads the list.
        ContactsSyncTask task = ContactsSyncTask.getInstance();
        if (task == null) {
            loadContacts();
        } else {
            task.attach(this);
            setLoading(true);
        }

        // Asks for the contacts permission on every create. A grant does nothing more here. On a
        // denial from Android M onward, the settings dialog appears only when the system says no
        // rationale should be shown and the window has focus; on older systems a toast is shown
        // instead.
        requestPermissions(new PermissionHelper.PermissionCallback() { // ask permission to read phone contacts
            @Override
            public void onGranted()
            {

            }

            @Override
            public void onRequestResult(int[] grantResults)
            {
                PermissionGrantDispatcher.handleRequestResult(this, grantResults);
            }

            @Override
            public void onDenied()
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) && hasWindowFocus()) {
                        showPermissionDialog(R.string.permission_explanation_contacts_enable_manually);
                    }
                } else {
                    showUploadDeniedMessage();
                }

            }

        });

        // Clears the invite-friends flag and saves preferences right away.
        AppPreferences.getInstance().setContactsShowInviteFriends(false);
        AppPreferences.getInstance().saveAll();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_address_book, menu);
        // The search view starts collapsed and iconified. Every keystroke and every submit
        // re-filters the list.
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.collapseActionView();
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setIconified(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String query)
            {
                filterContacts(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String newText)
            {
                filterContacts(newText);
                return true;
            }
        });

        // The menu can be created after a load began, so the refresh item takes its enabled state
        // from the current refreshing flag.
        refreshMenuItem = menu.findItem(R.id.action_refresh_contacts);
        refreshMenuItem.setEnabled(!refreshing);

        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Detaching stops the running sync from calling into this destroyed instance.
        final ContactsSyncTask task = ContactsSyncTask.getInstance();
        if (task != null)
        {
            task.detach();
        }
        // shutdown stops the avatar executor from taking new lookups and lets queued ones finish.
        if (adapter != null)
        {
            ((ExecutorService) adapter.executor).shutdown();
        }
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
            {
                supportFinishAfterTransition();
                return true;
            }
            case R.id.action_refresh_contacts:
            {
                refreshContacts();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(contactsSyncReceiver);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults)
    {
        // Results with request code 10 go to the stored callback when there is one; anything else
        // goes to the default handling.
        if (10 == requestCode && permissionCallback != null)
        {
            permissionCallback.onRequestResult(grantResults);
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(contactsSyncReceiver, new IntentFilter("contacts.sync.finished"));
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Subscribes again on each start, because onStop disposes the previous subscription.
        subscribeVCards();
    }

    @Override
    protected void onStop()
    {
        if (syncDisposable != null && !syncDisposable.isDisposed())
        {
            syncDisposable.dispose();
        }

        super.onStop();
    }

    /**
     * Binds contact rows and letter headers, looks up each row's avatar and chat nick on a
     * background executor, and applies live vCard updates to visible rows.
     */
    public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> implements com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter<ContactsAdapter.HeaderViewHolder> {
        private ArrayList<ContactInfo> contacts;
        private VCardRepository avatarLoader = VCardRepositoryProvider.get();
        /**
         * A single thread runs the avatar lookups in order, off the main thread.
         */
        private Executor executor = Executors.newSingleThreadExecutor();
        private final MobileContactsActivity activity;

        public ContactsAdapter(final MobileContactsActivity activity, final ArrayList<ContactInfo> contacts)
        {
            this.activity = activity;
            this.contacts = contacts;
        }

        @Override
        public int getItemCount()
        {
            return contacts.size();
        }

        @Override
        public long getHeaderId(int position) {
            // Groups rows by the upper-cased first letter of the nick, and by '#' for any other
            // first character. For example, "bob" and "Bill" both map to 'B', which is 66. Nicks
            // must not be empty.
            char name = contacts.get(position).getNick().charAt(0);
            if (!Character.isLetter(name)) {
                name = '#';
            }
            return Character.toUpperCase(name);
        }

        @Override
        public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_header_view, parent, false);
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {
            // The header title must match the grouping in getHeaderId, so the same letter-or-'#'
            // rule is used.
            char name = contacts.get(position).getNick().charAt(0);
            boolean isLetter = Character.isLetter(name);
            holder.titleView.setText(isLetter ? Character.toString(Character.toUpperCase(name)) : "#");
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public final TextView titleView;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    itemView.setClipToOutline(false);
                }
                titleView = (TextView) itemView.findViewById(R.id.textView);
            }
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position)
        {
            final ContactInfo contactInfo = contacts.get(position);
            // Records which contact this holder shows; the background avatar work checks it so it
            // does not draw onto a holder that was recycled for someone else.
            holder.contact = contactInfo;
            holder.nameView.setText(contactInfo.getNick());
            // The phone number fills the status line until a vCard lookup replaces it with
            // "YouChat: <nick>".
            holder.statusView.setText(contactInfo.getPhoneNumber());

            holder.addContainer.setVisibility(View.VISIBLE);
            if (contactInfo.isActive())
            {
                holder.addButton.setVisibility(View.GONE);
                holder.addedLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.addButton.setVisibility(View.VISIBLE);
                holder.addedLabel.setVisibility(View.GONE);
                // Marks the contact active at once so the row switches to the added label. It then
                // enqueues a roster add and a subscribe presence, plus a subscribed presence when
                // the sync manager reports a pending subscription from that user.
                holder.addButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        contactInfo.setActive(true);
                        adapter.notifyItemChanged(holder.getAdapterPosition());
                        App.getCacheManager().trackAddContactMobile();
                        WorkerProvider.getMessageWorker().enqueue(ContactSetItem.create(contactInfo.getUser(), null));
                        WorkerProvider.getMessageWorker().enqueue(PresenceItem.create(contactInfo.getUser(), Presence.Type.subscribe));
                        // A request from them that is waiting is approved too.
                        if (ServiceLocator.getSyncManager().findSubscription(contactInfo.getUser()) != null)
                            WorkerProvider.getMessageWorker().enqueue(PresenceItem.create(contactInfo.getUser(), Presence.Type.subscribed));
                    }
                });
            }

            // Reset to the placeholder first, so a recycled holder does not show the previous
            // contact's avatar while the lookup runs.
            holder.avatarView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
            // Weak references keep queued lookups from holding the activity or the holder alive.
            final WeakReference<Activity> activityRef = new WeakReference<>(MobileContactsActivity.this);
            final WeakReference<ContactViewHolder>  holderRef = new WeakReference<>(holder);
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    final Activity activity = activityRef.get();
                    if (activity == null)
                    {
                        return;
                    }
                    // A null contact means no vCard is known, and the row keeps its phone number
                    // and placeholder.
                    final Contact contact = avatarLoader.getContact(contactInfo.getUser());
                    if (contact == null)
                    {
                        return;
                    }
                    final String path = contact.getAvatarPath();
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final ContactViewHolder holder = holderRef.get();
                            // Skips the update when the holder is gone or now shows a different
                            // contact.
                            if (holder == null || holder.contact != contactInfo)
                            {
                                return;
                            }
                            holder.statusView.setText(String.format("YouChat: %s", contact.getNickName()));
                            // Glide loads the avatar only when the path is set and the file
                            // exists; otherwise the placeholder stays.
                            if (!Strings.isEmptyOrWhitespace(path) && new File(path).exists())
                            {
                                com.bumptech.glide.Glide.with(holder.itemView.getContext()).load(new File(path)).asBitmap().into(holder.avatarView);
                            }
                            else
                            {
                                holder.avatarView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
                            }
                        }
                    });
                }
            });
            // Highlighting uses the search view's query and applies to the text set during this
            // bind.
            if (searchView != null && searchView.getQuery().length() > 0)
            {
                final String key = searchView.getQuery().toString();

                highlightMatch(holder.nameView, key);
                highlightMatch(holder.statusView, key);
            }
        }

        /**
         * Swaps in a new backing list; callers must notify the adapter afterwards.
         */
        public synchronized void setContacts(ArrayList<ContactInfo> contacts)
        {
            this.contacts = contacts;
        }

        /**
         * Finds the first contact whose user equals the vCard sender and updates its row only if
         * that row is bound on screen; rows off screen are left for the next bind. The avatar path
         * comes from the cache directories rather than the repository.
         */
        void updateAvatar(VCard vCard)
        {
            final String jid = vCard.getFrom();
            for (ListIterator<ContactInfo> iterator = this.contacts.listIterator(); iterator.hasNext(); )
            {
                if (!iterator.next().getUser().equals(jid))
                {
                    continue;
                }

                // After next(), previousIndex() gives the index of the element that just matched.
                final int position = iterator.previousIndex();
                final MobileContactsActivity.ContactsAdapter.ContactViewHolder holder = (MobileContactsActivity.ContactsAdapter.ContactViewHolder)contactsList.findViewHolderForAdapterPosition(position);
                // An off-screen match has no holder, and the loop stops because only the first
                // match is ever updated.
                if (holder == null)
                {
                    break;
                }

                holder.statusView.setText(String.format("YouChat: %s", vCard.getNickName()));
                final String path = CacheDirsHolder.getInstance().getAvatarPath(jid);
                if (!Strings.isEmptyOrWhitespace(path) && new File(path).exists())
                {
                    com.bumptech.glide.Glide.with(holder.itemView.getContext()).load(new File(path)).asBitmap().into(holder.avatarView);
                }
                else
                {
                    holder.avatarView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
                }
                break;
            }
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_mobile_contact_info, parent, false);
            return new ContactViewHolder(v, activity);
        }

        public class ContactViewHolder extends RecyclerView.ViewHolder
        {
            public final TextView nameView;
            public final TextView statusView;
            public final ImageView avatarView;
            public final FrameLayout addContainer;
            public final ImageButton addButton;
            public final TextView addedLabel;
            public ContactInfo contact;

            /**
             * The activity argument is not stored by the holder.
             */
            public ContactViewHolder(final View view, final MobileContactsActivity activity)
            {
                super(view);

                nameView = (TextView) view.findViewById(R.id.content);
                statusView = (TextView) view.findViewById(R.id.status);
                addContainer = (FrameLayout) view.findViewById(R.id.add_contact_container);
                addButton = (ImageButton) view.findViewById(R.id.add_contact_button);
                addedLabel = (TextView) view.findViewById(R.id.contact_added_label);
                avatarView = (ImageView) view.findViewById(R.id.imageView);

                // Tints the add button's background with a fixed colour in MULTIPLY mode.
                addButton.getBackground().setColorFilter(0xFF00B3FF, PorterDuff.Mode.MULTIPLY);
            }
        }
    }
}
