package com.cylevel.youchat.muc.view.mucInfo;

import android.content.Context;
import android.view.MenuItem;

import com.cylevel.youchat.muc.MucMember;
import com.cylevel.youchat.util.StringUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * "Set owner" menu action. It looks up the member's vCard to get a display name before asking for
 * confirmation.
 */
class OwnerMenuListener implements MenuItem.OnMenuItemClickListener {

    private static final Executor LOOKUP_EXECUTOR = Executors.newSingleThreadExecutor();

    final MucInfoActivity.MemberAdapter adapter;
    final MucMember member;
    final Context context;

    /**
     * Creates an instance with the given values.
     *
     * @param adapter The value to set for the adapter field.
     * @param member  The value to set for the member field.
     * @param context The value to set for the context field.
     */
    OwnerMenuListener(MucInfoActivity.MemberAdapter adapter, MucMember member, Context context) {
        this.adapter = adapter;
        this.member = member;
        this.context = context;
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String jid = member.getJid();

        // With an empty JID nothing happens, but the click is still reported as handled.
        if (!StringUtils.isEmpty(jid)) {
            // A shared single-thread executor is used for all clicks. The lookup and its vCard request
            // both run on it, in that order.
            Executor executor = LOOKUP_EXECUTOR;

            executor.execute(new OwnerLookupTask(this, jid, executor));
        }

        return true;
    }
}
