/*
 * Reads a chat id and partner JID from the intent, sets up a toolbar titled with the files string,
 * and places a FilesFragment for those values in the container. When a partner JID is given, the
 * toolbar subtitle shows that contact's display name. It is refreshed from TaskHolder events,
 * consumed one at a time on the main thread. The subscription is kept in a field so onDestroy can
 * cancel it.
 */
package com.cylevel.youchat.chat.files;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.chat.files.presentation.FilesFragment;
import com.cylevel.youchat.chats.list.ConversationItem;
import com.cylevel.youchat.roster.task.ChatTarget;
import com.cylevel.youchat.roster.task.TaskHolder;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

/**
 * Activity that shows a page with all the files of a specific chat.
 */
public class FilesActivity extends BaseActivity {

    /**
     * Set only in onSubscribe, so it stays null when no partner JID was given, hence the null
     * check in onDestroy.
     */
    private org.reactivestreams.Subscription subscription;
    private Toolbar toolbar;
    /**
     * Empty rather than null by default, so withJid.equals and the fragment arguments never get
     * null.
     */
    private String chatId = "";
    private String withJid = "";

    /**
     * Must run after setContentView because it looks the toolbar up in the inflated layout; with
     * an empty withJid no subtitle or subscription is set up.
     */
    private void setUpToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.files);

        if (!StringUtils.isNullOrEmpty(withJid)) {
            updateSubtitle();
            subscribeToFileEvents();
        }
    }

    private void subscribeToFileEvents() {
        TaskHolder.getInstance().getEvents()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.FlowableSubscriber<ChatTarget>() {
                    @Override
                    public void onSubscribe(org.reactivestreams.Subscription s) {
                        subscription = s;
                        // Asks for one event; each onNext asks for the next, so events are pulled
                        // one by one.
                        subscription.request(1);
                    }

                    @Override
                    public void onNext(ChatTarget target) {
                        final ConversationItem conversationItem = target.getRecord();
                        int key = target.getKey();
                        // Keys 0, 1, 2 and 4 refresh the subtitle only when the conversation name
                        // equals withJid; key 3 refreshes it unconditionally; other keys change
                        // nothing. Each path requests exactly one more event, since case 3
                        // requests before returning.
                        switch (key) {
                            case 0:
                            case 1:
                            case 2:
                            case 4:
                                if (conversationItem != null) {
                                    if (withJid.equals(conversationItem.getName()))
                                        updateSubtitle();
                                }
                                break;
                            case 3:
                                updateSubtitle();
                                subscription.request(1);
                                return;
                        }
                        subscription.request(1);
                    }

                    // Errors and completion end the stream silently, and the subtitle stops
                    // updating after either.
                    @Override
                    public void onError(Throwable t) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void showFilesFragment() {
        FilesFragment filesFragment = FilesFragment.newInstance(chatId, withJid);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container_frameLayout, filesFragment);
        transaction.commit();
    }

    /**
     * An unknown contact leaves the subtitle unchanged; otherwise the display name is formatted
     * into file_toolbar_with.
     */
    private void updateSubtitle() {
        Contact c = VCardRepositoryProvider.getInstance().getContact(withJid);

        if (c != null) {
            String subtitle = String.format(getString(R.string.file_toolbar_with), c.getDisplayName());
            toolbar.setSubtitle(subtitle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_container);

        Bundle b = getIntent().getExtras();

        if (b != null) {
            String id = b.getString("CHAT_ID_KEY");
            String jid = b.getString("WITH_JID_KEY");

            if (id != null)
                chatId = id;
            if (jid != null)
                withJid = jid;
        }

        setUpToolbar();
        showFilesFragment();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further onNext calls that would touch the toolbar of a finished
        // activity.
        if (subscription != null) subscription.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Up navigation just finishes the activity; other items are reported as not handled.
            case android.R.id.home:
                finish();

                return true;
        }

        return false;
    }
}
