/*
 * Shows a group chat's info screen: a collapsing header with the room's name and cover image, the
 * member list, and actions to invite, edit, leave, report-and-leave and make the room public.
 * onCreate restores saved state, reads the room JID, builds the views, creates a MucInfoPresenter
 * and requests the room's vCard on a background executor; when that Contact arrives through the
 * loader stream it is forwarded to the presenter. updateHeader and updateRole redraw the screen
 * from presenter state and return early once onDestroy has started. The nested MemberAdapter lists
 * members, redraws avatars from the same loader stream, and builds each row's context menu from
 * the user's own affiliation. onDestroy shuts down the executors owned by the activity, the
 * presenter and the adapter.
 */
package com.cylevel.youchat.muc.view.mucInfo;

import android.app.ActivityOptions;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.chat.ProfileViewActivity;
import com.cylevel.youchat.chat.files.FilesActivity;
import com.cylevel.youchat.chat.media.ImageViewActivity;
import com.cylevel.youchat.muc.MucMember;
import com.cylevel.youchat.picker.PickerMode;
import com.cylevel.youchat.picker.view.PickerActivity;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;
import com.cylevel.youchat.vcard2.VCardRepository;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MucInfoActivity extends BaseActivity {
    /**
     * Static, so the value read from the launching intent is shared by every instance;
     * MemberAdapter's row click reads it to choose between returning the member as a result and
     * opening a profile.
     */
    public static boolean isTabletLayout = false;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private ImageView coverImage;
    private RecyclerView affiliationsRecyclerView;
    private MucInfoPresenter presenter;
    private MemberAdapter membersAdapter;
    private FloatingActionButton fab;
    private ProgressBar progressBar;
    private ProgressBar contactsProgressBar;
    private String mucJid = "";
    /**
     * True when the user's own affiliation is 0 or 1 (set in updateRole). It drives the FAB, the
     * edit menu item, the leave dialog title and the public controls, and it survives recreation
     * through the saved state.
     */
    private boolean isInviteKickVisible = false;
    /**
     * Set while a leave or report-and-leave request is pending. onCreateOptionsMenu then puts a
     * spinner on the leave item and hides report-and-leave.
     */
    private boolean isLeaving = false;
    /**
     * Backs the isDestroyed override below. It is set at the very start of onDestroy, so any
     * updateRole or updateHeader call from then on returns early.
     */
    private boolean isDestroyed = false;
    /**
     * Current member search text. It is saved in onSaveInstanceState and re-applied to the
     * SearchView whenever the menu is rebuilt.
     */
    private String queryText = "";
    private int ownRole;
    /**
     * Set once any activity returns a result and never cleared here. It is passed to
     * presenter.refresh in onStart.
     */
    private boolean hasActivityResult = false;
    /**
     * True when a non-empty query was restored from saved state. It is passed to presenter.refresh
     * in onStart.
     */
    private boolean hasPendingQuery = false;
    /**
     * Single-thread executor, so vCard requests run one at a time, in submission order, off the
     * main thread. onDestroy casts it to ExecutorService to shut it down.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Created in initViews; the same instance is also handed to MemberAdapter.
     */
    private VCardLoader mucRepository;
    private Toolbar toolbar;
    private io.reactivex.disposables.Disposable subscription;
    /**
     * What a tap on the cover image opens full screen. Null means the tap does nothing.
     */
    private String avatarPath;
    private LinearLayout makePublicContainer;
    private Switch makePublicSwitch;
    private Button getQrCodeButton;

    private void setupFab() {
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> exclude = new ArrayList<>();
                // presenter is created in loadMembers, which runs after setupFab, so the presenter
                // is read at click time rather than captured when the listener is set.
                List<MucMember> members = presenter.getMembers();

                // Until the member list is known, the click does nothing.
                if (members == null) {
                    return;
                }

                // Current members are excluded, so the picker offers only people who are not yet
                // in the room.
                for (MucMember member : members) {
                    exclude.add(member.getJid());
                }
                PickerActivity.startPicker(MucInfoActivity.this, PickerMode.INVITE, exclude);
            }
        });
        // Initial visibility comes from the restored flag. When setInviteKickVisible hides the FAB
        // later, it uses INVISIBLE rather than GONE.
        fab.setVisibility(isInviteKickVisible ? View.VISIBLE : View.GONE);
    }

    private void setupFilesButton() {
        findViewById(R.id.files_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MucInfoActivity.this, FilesActivity.class);
                // The room JID is passed both as the chat id and as the peer JID.
                intent.putExtra("CHAT_ID_KEY", mucJid);
                intent.putExtra("WITH_JID_KEY", mucJid);
                startActivity(intent);
            }
        });
    }

    private void readMucJid() {
        String jid = getIntent().getStringExtra("fragment_muc_info_key");
        if (jid == null) {
            finish();
        }
        mucJid = jid;
    }

    /**
     * Hands the new presenter to the adapter, then requests the room's own vCard off the main
     * thread. The result comes back through the subscription made in initViews, which runs earlier
     * in onCreate.
     */
    private void loadMembers() {
        presenter = new MucInfoPresenter(mucJid, this);
        membersAdapter.setPresenter(presenter);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                mucRepository.request(mucJid);
            }
        });
    }

    private void initViews() {
        collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        coverImage = findViewById(R.id.imageView);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        affiliationsRecyclerView = (RecyclerView) findViewById(R.id.affiliations_recyclerView);
        affiliationsRecyclerView.setNestedScrollingEnabled(false);

        // This one loader instance is shared: the adapter receives it below, and both the activity
        // and the adapter subscribe to its observe() stream.
        mucRepository = VCardLoaderFactory.create();

        membersAdapter = new MemberAdapter(mucRepository);

        // The adapter keeps the activity so that, in tablet layout, a row click can set this
        // activity's result and finish it.
        membersAdapter.setActivity(this);
        // Item ids come from the member JIDs
        membersAdapter.setHasStableIds(true);

        affiliationsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        affiliationsRecyclerView.setAdapter(membersAdapter);

        progressBar = findViewById(R.id.progressBar);
        contactsProgressBar = findViewById(R.id.contacts_progressBar);

        makePublicContainer = findViewById(R.id.muc_info_make_public_container);
        makePublicSwitch = findViewById(R.id.muc_info_make_public_switch);
        getQrCodeButton = findViewById(R.id.muc_info_get_qr_code_button);

        // Subscribed here, before loadMembers issues the first request. presenter is assigned in
        // loadMembers before that request is queued.
        subscription = mucRepository.observe().subscribe(new io.reactivex.functions.Consumer<Contact>() {
            @Override
            public void accept(Contact contact) {
                if (contact == null)
                    return;

                // The stream also carries member vCards requested by refreshContacts and by the
                // adapter, so only the room's own contact reaches the presenter.
                if (contact.getJid().equals(mucJid))
                    presenter.postRoomInfo(contact);
            }
        });

        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StringUtils.isEmpty(avatarPath)) {
                    return;
                }

                Intent intent = ImageViewActivity.createIntent(avatarPath);
                // The zoom starts from the cover image's full bounds, from 0,0 to its current
                // width and height.
                ActivityOptions options = ActivityOptions.makeScaleUpAnimation(
                        coverImage, 0, 0, coverImage.getWidth(), coverImage.getHeight());

                view.getContext().startActivity(intent, options.toBundle());
            }
        });
    }

    private void readTabletFlag() {
        // Defaults to false when the intent has no such extra.
        isTabletLayout = getIntent().getBooleanExtra("IS_TABLET_LAYOUT", false);
    }

    /**
     * The order of steps matters. The saved query and admin flag are restored before setupFab and
     * the menu read them. readMucJid must run before initViews and loadMembers, which use mucJid.
     * initViews creates the loader and adapter that loadMembers relies on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_muc_info);

        if (savedInstanceState != null) {
            queryText = savedInstanceState.getString("SAVE_INSTANCE_QUERY_TEXT");
            isInviteKickVisible = savedInstanceState.getBoolean("SAVE_INSTANCE_INVITE_KICK_VISIBLE", false);

            // A non-empty restored query is marked as pending for the first refresh in onStart.
            if (queryText != null && queryText.length() > 0) {
                hasPendingQuery = true;
            }
        }

        readTabletFlag();

        readMucJid();

        initViews();
        setupFab();
        loadMembers();
        setupFilesButton();

        isDestroyed = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // presenter is never null here, because onCreate always calls loadMembers before onStart.
        presenter.refresh(hasActivityResult, hasPendingQuery);
    }

    @Override
    protected void onStop() {
        // The room cache is cleared before super.onStop() runs.
        presenter.clearRoomCache();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set first, so updateRole and updateHeader calls made during teardown return early.
        isDestroyed = true;
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();

        ((ExecutorService) executor).shutdown();
        ((ExecutorService) presenter.executor).shutdown();
        // shutdown() lets requests that are already queued finish but accepts no new ones. The
        // adapter's own loader subscription is disposed separately, in onDetachedFromRecyclerView.
        if (membersAdapter != null)
            ((ExecutorService) membersAdapter.executor).shutdown();

        super.onDestroy();
    }

    /**
     * Called from setInviteKickVisible with presenter.isPublished. For a user without invite/kick
     * rights, the whole container is hidden and nothing else changes.
     */
    void updatePublicControls(boolean isChecked){
        if (!isInviteKickVisible){
            makePublicContainer.setVisibility(View.GONE);
            return;
        }

        makePublicContainer.setVisibility(View.VISIBLE);
        makePublicSwitch.setEnabled(isInviteKickVisible);

        // The switch is changed only when its state differs from the given one. This happens
        // before this call attaches its new listener.
        if(makePublicSwitch.isChecked() != isChecked)
            makePublicSwitch.setChecked(isChecked);

        // Each call sets a fresh listener. A user toggle passes the new state to presenter.publish
        // and shows the QR button only while the switch is on.
        makePublicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                presenter.publish(isChecked);

                getQrCodeButton.setVisibility(isChecked? View.VISIBLE : View.GONE);
            }
        });

        // The QR button's initial visibility follows the given state. For example, isChecked false
        // hides it even though the switch is enabled.
        getQrCodeButton.setVisibility(isChecked? View.VISIBLE : View.GONE);

        getQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.showQrCode();
            }
        });
    }

    /**
     * Only the search text and the admin flag are kept. Members come back through
     * presenter.refresh in onStart.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SAVE_INSTANCE_QUERY_TEXT", queryText);
        outState.putBoolean("SAVE_INSTANCE_INVITE_KICK_VISIBLE", isInviteKickVisible);
    }

    /**
     * This runs again on every invalidateOptionsMenu call. Edit is shown only with invite/kick
     * rights. While a leave is pending, the leave item shows a spinner tinted with the normal
     * control color.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_group_chat_info, menu);
        menu.findItem(R.id.action_edit).setVisible(isInviteKickVisible);

        if (isLeaving) {
            int tint = getResources().getColor(R.color.colorControlNormal);
            ProgressBar progressBar = new ProgressBar(this);
            progressBar.getIndeterminateDrawable().setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            menu.findItem(R.id.action_leave).setActionView(progressBar);
            menu.findItem(R.id.action_report_and_leave).setVisible(false);
        }

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // A restored or still-active query re-expands the search and runs it again, so the
        // filtered list survives menu rebuilds and recreation.
        if (queryText != null && queryText.length() > 0) {
            searchItem.expandActionView();
            searchView.setQuery(queryText, true);

            if (membersAdapter == null)
                return false;

            // searchMembers returns LiveData observed with the activity as owner. Null results are
            // ignored; any other list replaces the adapter's rows.
            presenter.searchMembers(queryText).observe(this, new Observer<List<MucMember>>() {
                @Override
                public void onChanged(List<MucMember> contacts) {
                    if (contacts == null) {
                        return;
                    }
                    membersAdapter.setMembers(contacts);
                }
            });
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Returning false leaves submit handling to the SearchView; filtering happens per
                // keystroke below.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (membersAdapter == null)
                    return false;

                // Each text change starts a new search. queryText is updated afterwards, so this
                // text is what gets saved and restored.
                presenter.searchMembers(query).observe(MucInfoActivity.this, new Observer<List<MucMember>>() {
                    @Override
                    public void onChanged(List<MucMember> contacts) {
                        if (contacts == null) {
                            return;
                        }
                        membersAdapter.setMembers(contacts);
                    }
                });
                queryText = query;
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            // Disabled while the dialog is open, so it cannot open a second dialog. Cancel,
            // dismiss or a failed request enables it again.
            case R.id.action_leave: {
                item.setEnabled(false);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marks the leave as pending and rebuilds the menu so the spinner shows
                        // before the request is made.
                        isLeaving = true;
                        invalidateOptionsMenu();
                        String groupName = presenter.getDisplayName();
                        // A missing display name is passed on as an empty string.
                        if (groupName == null) {
                            groupName = "";
                        }
                        String jid = mucJid;
                        // A bare JID such as room@host is cut to its local part, room, before
                        // being passed to presenter.createRoom.
                        if (org.jxmpp.util.XmppStringUtils.isBareJid(jid)) {
                            jid = org.jxmpp.util.XmppStringUtils.parseLocalpart(jid);
                        }
                        // The outcome arrives as LiveData. Null or false shows the failure toast
                        // and restores the menu; true returns RESULT_OK and closes the screen.
                        final MutableLiveData result = presenter.createRoom(groupName, jid);
                        result.observe(MucInfoActivity.this, new Observer<Boolean>() {
                            @Override
                            public void onChanged(Boolean aBoolean) {
                                if (aBoolean == null || !aBoolean) {
                                    Toast.makeText(MucInfoActivity.this, getResources().getString(R.string.group_chat_info_activity_leaving_failed), Toast.LENGTH_SHORT).show();
                                    isLeaving = false;
                                    item.setEnabled(true);
                                    invalidateOptionsMenu();
                                } else {
                                    setResult(RESULT_OK, new Intent());
                                    finish();
                                }
                                // The observer removes itself after the first value, so later
                                // emissions cannot toast or finish again.
                                result.removeObserver(this);
                            }
                        });
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setPositiveButton(android.R.string.yes, dialogClickListener);
                builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        item.setEnabled(true);
                    }
                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        item.setEnabled(true);
                    }
                });
                android.support.v7.app.AlertDialog dialog = builder.create();
                // Users with invite/kick rights see a different title from ordinary members.
                dialog.setTitle(
                        isInviteKickVisible
                                ? R.string.group_chat_delete_and_close_title
                                : R.string.group_chat_info_dialog_leave_title);
                dialog.show();
                return true;
            }
            case R.id.action_report_and_leave: {
                item.setEnabled(false);
                dialogLogic(item);

                return true;
            }
            case R.id.action_edit: {
                Intent editIntent = new Intent(this, MucEditActivity.class);
                editIntent.putExtra("fragment_muc_info_key", mucJid);
                // The edit screen receives the room JID. Whatever result comes back,
                // onActivityResult refreshes the view.
                startActivityForResult(editIntent, 322);
                return true;
            }
        }

        return false;
    }

    /**
     * Confirmation for report-and-leave. It follows the same flow as leave, but observes
     * presenter.getPublishResult and shows the generic error toast on null or false.
     */
    private void dialogLogic(final MenuItem item) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isLeaving = true;
                invalidateOptionsMenu();
                final MutableLiveData result = presenter.getPublishResult();
                result.observe(MucInfoActivity.this, new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean aBoolean) {
                        if (aBoolean == null || !aBoolean) {
                            Toast.makeText(MucInfoActivity.this, getResources().getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
                            isLeaving = false;
                            invalidateOptionsMenu();
                            item.setEnabled(true);
                        } else {
                            setResult(RESULT_OK, new Intent());
                            finish();
                        }
                        // Removed after the first value, as in the leave flow.
                        result.removeObserver(this);
                    }
                });
            }
        };

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setPositiveButton(android.R.string.yes, dialogClickListener);
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                item.setEnabled(true);
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                item.setEnabled(true);
            }
        });
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.dialog_report_and_leave_confirmation_message);
        dialog.show();
    }

    /**
     * Every returning activity sets hasActivityResult and refreshes the view. Picker selections
     * are invited only when the result is OK and the request code is 442.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        hasActivityResult = true;
        presenter.refreshView(false, true);

        if (resultCode == RESULT_OK && requestCode == 442) {
            ArrayList<String> selected = PickerActivity.getSelectedContacts(data);
            presenter.inviteMembers(selected);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Queues one vCard request per member on the single-thread executor. Results reach both
     * subscriptions; the adapter's subscription redraws the matching visible row.
     */
    private void refreshContacts(List<MucMember> participants) {
        for (final MucMember member : participants) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    mucRepository.request(member.getJid());
                }
            });
        }
    }

    private void setAvatarPath(String path) {
        // Empty strings are stored as null, so the cover tap check treats empty and missing the
        // same way.
        avatarPath = StringUtils.isEmpty(path) ? null : path;
    }

    /**
     * Applies the invite/kick state to the FAB, to the adapter's admin mode and kick callback, to
     * the menu, and to the public controls.
     */
    private void setInviteKickVisible(boolean visible) {
        fab.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        isInviteKickVisible = visible;

        membersAdapter.setAdminMode(visible, new KickListener() {
            @Override
            public void kickUser(String memberJid) {
                // Builds a one-element list holding the member id that the adapter passed in.
                ArrayList<String> jids = new ArrayList<String>() {{
                    add(memberJid);
                }};

                String jid = mucJid;

                // A bare room JID is cut to its local part, as in the leave flow.
                if (org.jxmpp.util.XmppStringUtils.isBareJid(jid))
                    jid = org.jxmpp.util.XmppStringUtils.parseLocalpart(jid);

                // The emitted Integer is used as a string resource for the snackbar. Only
                // R.string.action_done also triggers a view refresh.
                final MutableLiveData result = presenter.updateMembers(jid, jids);

                result.observe(MucInfoActivity.this, new Observer<Integer>() {
                    @Override
                    public void onChanged(Integer value) {
                        // A null value is skipped without removing the observer, so the next value
                        // is still handled.
                        if (value == null) {
                            return;
                        }

                        View contentView = findViewById(android.R.id.content);

                        if (contentView == null) {
                            return;
                        }

                        Snackbar.make(contentView, value, Snackbar.LENGTH_SHORT).show();

                        if (value == R.string.action_done) {
                            presenter.refreshView(true, false);
                        }
                        // Removed after the first non-null value, unless it returned early because
                        // no content view was found.
                        result.removeObserver(this);
                    }
                });
            }
        });
        invalidateOptionsMenu();
        updatePublicControls(presenter.isPublished(mucJid));
    }

    /**
     * Finds the user's own entry by comparing each member JID with the stored user key. Its
     * affiliation sets the adapter role and admin mode: 0 or 1 turns invite/kick on, and 2 turns
     * it off. If the user is not listed, the list is still refreshed and the role stays as it was.
     */
    public void updateRole() {
        if (isDestroyed)
            return;

        List<MucMember> participants = presenter.getMembers();
        // vCards for every member are requested before the own-role lookup.
        refreshContacts(participants);

        boolean found = false;
        String myJid = AppPreferences.getInstance().getUserKey();

        for (MucMember member : participants) {
            if (!member.getJid().equals(myJid)) {
                continue;
            }

            found = true;

            ownRole = member.getAffiliation();
            membersAdapter.setRole(ownRole);

            if (member.getAffiliation() <= 1) {
                setInviteKickVisible(true);
            } else {
                setInviteKickVisible(false);
            }

            invalidateOptionsMenu();

            membersAdapter.setMembers(presenter.getMembers());
            break;
        }

        if (!found) {
            membersAdapter.setMembers(presenter.getMembers());
        }
    }

    /**
     * Redraws the title and cover image. presenter.getRoomDescription supplies the image source
     * and presenter.getTitle an optional local placeholder path.
     */
    public void updateHeader() {
        if (isDestroyed)
            return;

        // Cleared first, so the cover cannot be opened until a load succeeds or fails.
        setAvatarPath(null);
        collapsingToolbarLayout.setTitle(presenter.getDisplayName());
        String url = presenter.getRoomDescription();
        // A non-empty source loads as a URL when StringUtils.isUrl accepts it, and otherwise as a
        // file path.
        if (!StringUtils.isEmpty(url)) {
            BitmapDrawable localPlaceholder = null;
            final String localPath = presenter.getTitle();

            // The placeholder bitmap is decoded from the local path only when that path is
            // non-empty.
            if (!StringUtils.isEmpty(localPath))
                localPlaceholder = new BitmapDrawable(getResources(), localPath);

            com.bumptech.glide.BitmapRequestBuilder load;

            if (StringUtils.isUrl(url)) {
                load = Glide.with(MucInfoActivity.this).load(url).asBitmap();
                load.placeholder(localPlaceholder);
                load.listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                        // On failure, a tap opens the local placeholder path instead; that becomes
                        // null when the path was empty.
                        setAvatarPath(localPath);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        setAvatarPath(url);
                        return false;
                    }
                });
            } else {
                load = Glide.with(MucInfoActivity.this).load(url).asBitmap();
                // The file's last-modified time is part of Glide's cache key, so a replaced file
                // is reloaded rather than served from cache.
                load.signature(new com.bumptech.glide.signature.MediaStoreSignature("jpg", new File(url).lastModified(), 1));
                load.placeholder(localPlaceholder);
                load.listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                        setAvatarPath(localPath);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        setAvatarPath(url);
                        return false;
                    }
                });
            }

            load.into(coverImage);
        } else {
            // With no source, the default cover is shown and tapping it does nothing.
            Glide.with(MucInfoActivity.this).load(Integer.valueOf(R.drawable.default_group_cover)).asBitmap().into(coverImage);
            avatarPath = null;
        }
    }

    public void setTitle(String title) {
        collapsingToolbarLayout.setTitle(title);
    }

    /**
     * On false, the contacts spinner is hidden only once the adapter has rows, so an empty list
     * keeps it spinning.
     */
    void setLoading(boolean isLoading) {
        if (isLoading) {
            contactsProgressBar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            if (membersAdapter.getItemCount() > 0) {
                contactsProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports true from the start of onDestroy, using the flag set there.
     */
    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

    /**
     * The adapter calls this to run the kick action for a row. It passes the member JID's local
     * part, not the full JID.
     */
    interface KickListener {
        void kickUser(String jid);
    }

    /**
     * Static nested adapter; it reaches the activity only through the field set by setActivity.
     * Each row shows a name, a role label and an avatar. vCards are requested as rows bind, and a
     * loader subscription redraws the row whose JID matches each result.
     */
    static class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder> {
        MucInfoActivity activity;
        private ArrayList<MucMember> members = new ArrayList<>();
        private boolean isAdminMode = false;
        /**
         * Rows for this JID get no click listener and no context menu.
         */
        private String ownJid = AppPreferences.getInstance().getUserKey();
        // Affiliation values: 0 = owner, 1 = admin, 2 = member
        private int ownRole = 2;
        /**
         * Queried synchronously in onViewAttachedToWindow, so cached names and avatars show before
         * any request finishes.
         */
        private VCardRepository contactStore = VCardRepositoryProvider.getRepository();
        private Executor executor = Executors.newSingleThreadExecutor();
        private VCardLoader mucRepository;
        private KickListener kickListener;
        private MucInfoPresenter presenter;
        io.reactivex.disposables.Disposable subscription;
        /**
         * Shared with OwnerLookupTask and OwnerResultConsumer. A new owner lookup disposes the
         * previous subscription, and the first result disposes it too.
         */
        io.reactivex.disposables.Disposable ownerSubscription;
        private RecyclerView recyclerView;

        MemberAdapter(VCardLoader repo) {
            mucRepository = repo;

            subscription = mucRepository.observe().subscribe(new io.reactivex.functions.Consumer<Contact>() {
                @Override
                public void accept(Contact contact) {
                    // Results are ignored while the adapter is not attached to a RecyclerView.
                    if (contact == null || recyclerView == null)
                        return;

                    // Posted to the RecyclerView so that view updates run on the main thread,
                    // whichever thread the loader emits on.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the adapter can be detached between posting
                            // and running.
                            if (recyclerView == null)
                                return;
                            // indexOfJid returns -1 for JIDs not in the list. That position, like
                            // an off-screen row, yields no holder, so nothing is drawn.
                            MemberViewHolder viewHolder = (MemberViewHolder) recyclerView.findViewHolderForAdapterPosition(indexOfJid(contact.getJid()));

                            if (viewHolder == null)
                                return;

                            WeakReference<MemberViewHolder> viewHolderWeakReference = new WeakReference<>(viewHolder);
                            loadAvatar(viewHolderWeakReference, viewHolder, contact);
                        }
                    });
                }
            });
        }

        /**
         * Shown by OwnerResultConsumer with the member's display name. Confirm calls
         * presenter.renameRoom with the JID; cancel only closes the dialog.
         */
        void showOwnerConfirmDialog(Context context, final String jid, String name) {
            String title = context.getString(R.string.muc_dialog_owner_conf_title);
            String message = context.getString(R.string.muc_dialog_owner_conf_msg, name);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.confirm_activity_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    presenter.renameRoom(jid);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        }

        /**
         * Builds the menu from the user's own role. Role 2 gets no items. Role 1 can kick only
         * members whose affiliation is above 1. Role 0 can kick anyone, gets one admin action and
         * can set owner. For example, an admin long-pressing another admin sees an empty menu.
         */
        private void buildContextMenu(ContextMenu menu, View v, final MucMember member) {
            final Context context = v.getContext();

            if (ownRole == 2)
                return;

            else if (ownRole == 1
                    && member.getAffiliation() > 1) {
                menu.add(R.string.muc_user_kick).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The listener receives only the local part of the member's JID.
                        kickListener.kickUser(org.jxmpp.util.XmppStringUtils.parseLocalpart(member.getJid()));
                        Toast.makeText(context, R.string.group_chat_info_activity_user_kicked, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
            } else if (ownRole == 0) {
                menu.add(R.string.muc_user_kick).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        kickListener.kickUser(org.jxmpp.util.XmppStringUtils.parseLocalpart(member.getJid()));
                        Toast.makeText(context, R.string.group_chat_info_activity_user_kicked, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

                // An existing admin gets the remove-admin action, which passes a one-element list
                // with the full JID to presenter.kickMembers.
                if (member.getAffiliation() == 1) {
                    menu.add(R.string.muc_action_remove_admin).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            ArrayList<String> tmp = new ArrayList<>();
                            tmp.add(member.getJid());
                            presenter.kickMembers(tmp);
                            return true;
                        }
                    });
                } else {
                    menu.add(R.string.muc_action_set_admin).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Once presenter.getAdminCount() reaches 10, the admin action only shows
                            // muc_error_max_admins.
                            if (presenter.getAdminCount() >= 10) {
                                Toast.makeText(context, R.string.muc_error_max_admins, Toast.LENGTH_SHORT).show();
                                return true;
                            }

                            ArrayList<String> tmp = new ArrayList<>();
                            tmp.add(member.getJid());
                            // Passes a one-element list with the full JID.
                            presenter.banMembers(tmp);
                            return true;
                        }
                    });
                }

                // Set-owner first looks up the member's vCard through OwnerMenuListener, to get a
                // display name for the confirmation dialog.
                menu.add(R.string.muc_action_set_owner).setOnMenuItemClickListener(new OwnerMenuListener(this, member, context));
            }
        }

        /**
         * Outside admin mode, rows whose affiliation is at or below the user's own get a listener
         * that adds no items; for example, own role 2 with member 2. All other rows get the
         * role-based menu.
         */
        private void bindContextMenu(final MucMember member, MemberViewHolder vh) {
            if (!isAdminMode && member.getAffiliation() <= ownRole) {
                vh.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        menu.removeItem(R.string.muc_user_kick);
                    }
                });
            } else {
                vh.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        buildContextMenu(menu, v, member);
                    }
                });
            }
        }

        /**
         * Sets the name, then picks an avatar: the local file if it exists, then the avatar URL,
         * then the placeholder. Glide uses the application context, so the request is not bound to
         * the activity's lifecycle.
         */
        private void loadAvatar(WeakReference<MemberViewHolder> vhRef, MemberViewHolder vh, Contact contact) {
            if (vhRef.get() == null)
                return;

            vh.nameView.setText(contact.getName());

            File avatarFile = new File(contact.getAvatarPath());

            if (avatarFile.exists()) {
                com.bumptech.glide.BitmapRequestBuilder load = Glide.with(vh.itemView.getContext().getApplicationContext()).load(avatarFile).asBitmap();
                load.dontAnimate();
                load.placeholder(R.drawable.ic_contact_placeholder_avatar);
                // Last-modified time in the cache key makes a changed avatar file reload.
                load.signature(new com.bumptech.glide.signature.MediaStoreSignature("jpg", avatarFile.lastModified(), 1));
                load.into(vh.avatarView);
            } else {
                if (!StringUtils.isEmpty(contact.getAvatarUrl())) {
                    com.bumptech.glide.BitmapRequestBuilder load = Glide.with(vh.itemView.getContext().getApplicationContext()).load(contact.getAvatarUrl()).asBitmap();
                    load.dontAnimate();
                    load.into(vh.avatarView);
                } else
                    vh.avatarView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
            }
        }

        /**
         * Affiliation 0 shows the owner label, 1 the admin label, and 2 hides the label.
         */
        private void bindRole(MucMember member, MemberViewHolder vh) {
            if (member.getAffiliation() == 0) {
                vh.roleView.setText(R.string.group_chat_info_user_role_owner);
                vh.roleView.setVisibility(View.VISIBLE);
            } else if (member.getAffiliation() == 1) {
                vh.roleView.setText(R.string.group_chat_info_user_role_admin);
                vh.roleView.setVisibility(View.VISIBLE);
            } else if (member.getAffiliation() == 2) {
                vh.roleView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return members.size();
        }

        /**
         * Linear scan that returns the position of the first member with this JID, or -1 when none
         * matches.
         */
        int indexOfJid(String jid) {
            for (MucMember member : members)
                if (member.getJid().equals(jid))
                    return members.indexOf(member);

            return -1;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // Kept so that loader results can look up the holder for a given position.
            this.recyclerView = recyclerView;
        }

        /**
         * Fills the name and avatar from the cached vCard each time a row appears. Without a
         * cached entry it shows the JID local part in display form and the placeholder, until a
         * loader result redraws the row.
         */
        @Override
        public void onViewAttachedToWindow(MemberViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            int pos = holder.getAdapterPosition();

            final MucMember member = members.get(pos);
            Contact contact = contactStore.fetch(member.getJid());

            if (contact == null) {
                String jid = org.jxmpp.util.XmppStringUtils.parseLocalpart(member.getJid());
                holder.nameView.setText(StringUtils.toDisplayName(jid));
                holder.avatarView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
            } else {
                WeakReference<MemberViewHolder> vhRef = new WeakReference<>(holder);
                loadAvatar(vhRef, holder, contact);
            }
        }

        /**
         * Binds the role and context menu, then queues a background vCard request for the member
         * on every bind.
         */
        @Override
        public void onBindViewHolder(MemberViewHolder vh, int i) {
            final MucMember member = members.get(i);
            bindRole(member, vh);
            bindContextMenu(member, vh);

            // The user's own row has no click or context menu; this overrides what bindContextMenu
            // just set.
            if (member.getJid().equals(ownJid)) {
                vh.itemView.setOnClickListener(null);
                vh.itemView.setOnCreateContextMenuListener(null);
            } else {
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In tablet layout, the member JID is returned as this activity's result
                        // and the screen closes; otherwise the member's profile opens.
                        if (isTabletLayout) {
                            Intent data = new Intent();
                            data.putExtra("RESULT_SELECTED_USER_JID", member.getJid());
                            activity.setResult(RESULT_OK, data);
                            activity.finish();
                        } else
                            ProfileViewActivity.start(v.getContext(), member.getJid(), false);
                    }
                });
            }

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    mucRepository.request(member.getJid());
                }
            });
        }

        void setActivity(MucInfoActivity act) {
            this.activity = act;
        }

        void setPresenter(MucInfoPresenter presenter) {
            this.presenter = presenter;
        }

        /**
         * Clears the list, copies the given members into the adapter's own list, and redraws every
         * row.
         */
        void setMembers(List<MucMember> participants) {
            members.clear();
            members.addAll(participants);
            notifyDataSetChanged();
        }

        /**
         * Redraws all rows so that bindContextMenu sees the new mode.
         */
        void setAdminMode(boolean adminModeOn, KickListener kickListener) {
            isAdminMode = adminModeOn;
            this.kickListener = kickListener;
            notifyDataSetChanged();
        }

        static class MemberViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView roleView;
            CircleImageView avatarView;

            MemberViewHolder(View itemView) {
                super(itemView);

                nameView = (TextView) itemView.findViewById(R.id.name);
                roleView = (TextView) itemView.findViewById(R.id.chatRole);
                avatarView = (CircleImageView) itemView.findViewById(R.id.imageView);
            }
        }

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_group_info_contact_list_item, parent, false);
            return new MemberViewHolder(itemView);
        }

        /**
         * Disposes the loader subscription and drops the RecyclerView reference when the list
         * releases the adapter.
         */
        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            this.recyclerView = null;
            if (subscription != null && !subscription.isDisposed())
                subscription.dispose();
            super.onDetachedFromRecyclerView(recyclerView);
        }

        @Override
        public long getItemId(int i) {
            MucMember member = members.get(i);
            // The int hash of the JID widens to a long id, so the same JID maps to the same id
            // across refreshes.
            return member.getJid().hashCode();
        }

        /**
         * Redraws all rows so that the context menus use the new role.
         */
        void setRole(int role) {
            ownRole = role;
            notifyDataSetChanged();
        }
    }
}
