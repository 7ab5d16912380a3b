/*
 * Shows a profile in a ProfileViewFragment that fills the whole content area, and opens a private
 * chat whenever the fragment's username LiveData emits.
 */
package com.cylevel.youchat.chat;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;

import com.cylevel.youchat.base.BaseActivity;

public class ProfileViewActivity extends BaseActivity {

    /**
     * Packs the username, and whether the launch came from a chat, as extras. Neither extra is
     * read in this class.
     */
    public static void start(Context context, String username, boolean startedFromChat) {

        Intent intent = new Intent(context, ProfileViewActivity.class);
        intent.putExtra("extra.username", username);
        intent.putExtra("extra.started.from.chat", startedFromChat);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // A new fragment is created on every onCreate and replaces any restored one. The observer
        // is tied to this activity's lifecycle.
        ProfileViewFragment fragment = new ProfileViewFragment();
        fragment.getUsernameLiveData().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                // Uses the same extra key as PrivateChatActivity, but unlike its createIntent this
                // intent sets no CLEAR_TOP flag.
                Intent intent = new Intent(getApplicationContext(), PrivateChatActivity.class);
                intent.putExtra("extra.open_chat.username", s);
                startActivity(intent);
            }
        });
        fragmentTransaction.replace(android.R.id.content, fragment);
        fragmentTransaction.commit();
    }
}
