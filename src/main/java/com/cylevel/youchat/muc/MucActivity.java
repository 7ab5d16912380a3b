/*
 * Opens the group chat screen for the room id carried by the launching intent. It builds the
 * repository, message pager, delete use case and remove task, and wires them into a
 * MucChatPresenter together with the screen's fragment. newIntent writes the id under the same
 * extra key that onCreate reads. When the activity is recreated, the fragment already in the
 * container is reused so its state survives; otherwise a new one is made.
 */
package com.cylevel.youchat.muc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.chat.datasource.ChatSourceFactory;
import com.cylevel.youchat.chat.delete.DeleteFacade;
import com.cylevel.youchat.chat.session.ChatProvider;
import com.cylevel.youchat.chat.domain.delete.DeleteInteractor;
import com.cylevel.youchat.chat.usecase.ChatUseCaseFactory;
import com.cylevel.youchat.messages.paging.MessagePager;
import com.cylevel.youchat.muc.repository.MucRepository;
import com.cylevel.youchat.muc.view.MucFragment;
import com.cylevel.youchat.roster.task.MucRemoveTask;

public class MucActivity extends BaseActivity {

    public static Intent newIntent(Context packageContext, String mucName) {
        Intent i = new Intent(packageContext, MucActivity.class);
        i.putExtra("extra.open_chat.id", mucName);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_muc);

        final String roomJid = getIntent().getStringExtra("extra.open_chat.id");
        if (roomJid == null) {
            finish();
        }

        MucRepository repository = MucProvider.getRepository();

        MessagePager messageSource = ChatSourceFactory.createChatSource(roomJid, roomJid, true);

        MucFragment mucFragment;
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager has already restored the fragment, so
        // it is looked up by container id before a new one is created.
        Fragment f = fm.findFragmentById(R.id.muc_container);
        DeleteInteractor deleteInteractor = createChatDelegate(roomJid);
        MucRemoveTask removeTask = new ChatUseCaseFactory().createMessageSender();
        if (f instanceof MucFragment) {
            mucFragment = (MucFragment) f;
            // A presenter is built in both branches, so the fragment, whether restored or new, is
            // always connected to new collaborators for this room.
            new MucChatPresenter(this, roomJid, mucFragment, repository, deleteInteractor, messageSource, removeTask);
        } else {
            mucFragment = MucFragment.newInstance();
            new MucChatPresenter(this, roomJid, mucFragment, repository, deleteInteractor, messageSource, removeTask);
        }

        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        fragmentTransaction.replace(R.id.muc_container, mucFragment);

        fragmentTransaction.commit();
    }

    /**
     * Builds the chat object for this JID through ChatProvider and passes the same facade as both
     * arguments of the delete use case.
     */
    DeleteInteractor createChatDelegate(String chatJid) {
        DeleteFacade deleteFacade = ChatProvider.getInstance().buildChat(chatJid, chatJid);
        return ChatUseCaseFactory.createDeleteChatUseCase(deleteFacade, deleteFacade);
    }
}
