/*
 * Renders a group-call message as an icon, a description line, up to five participant avatars and
 * a join button, and starts or rejoins group calls from it. Each call path reads the current
 * GroupCall from GroupCallProvider and compares its call id with the message id as a string.
 * Joining first checks the network and any active one-to-one CallSession. It then returns to the
 * running group call, refuses with a busy toast when another group call is running, or starts
 * GroupCallBaseActivity to answer. initiateGroupCall applies the same checks before starting a new
 * call.
 */
package com.cylevel.youchat.chat.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.signature.MediaStoreSignature;
import com.cylevel.youchat.R;
import com.cylevel.youchat.calls.service.CallSession;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.data.chat.CallMessage;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.groupcall.GroupCallAction;
import com.cylevel.youchat.groupcall.GroupCallBaseActivity;
import com.cylevel.youchat.groupcall.domain.GroupCall;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.muc.MucMember;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.NetworkUtil;
import com.cylevel.youchat.vcard2.VCardRepository;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GroupCallMessageHolder extends BaseMessageBinder<CallMessage> {

    private MessageAdapter.GroupCallViewHolder binding;
    /**
     * Looks up participant vCards for the avatar row; taken from the provider when the holder is
     * created.
     */
    private VCardRepository avatarLoader = VCardRepositoryProvider.getRepository();

    public GroupCallMessageHolder(MessageAdapter.GroupCallViewHolder binding) {
        super(binding);
        this.binding = binding;
        this.binding.setBinder(this);
    }

    /**
     * When the flag is false and this message's id matches the running group call, the tap goes
     * back to that call's screen; otherwise only the base handling runs.
     */
    @Override
    public void onItemClicked(Fragment fragment, ChatMessage chatMessage, boolean clicked) {
        super.onItemClicked(fragment, chatMessage, clicked);
        if (!clicked && isCurrentCall(String.valueOf(chatMessage.getId()))) {
            GroupCall session = GroupCallProvider
                    .getCallService()
                    .getCall();
            openCallScreen(fragment.getContext(), session);
        }
    }

    /**
     * Returns false only when no group call is running, so the caller can answer this message
     * instead. With a call running it either reopens that call's screen, when roomJid matches, or
     * shows a busy toast, and returns true in both cases.
     */
    private boolean handleCallClick(Context context, String roomJid){
        GroupCall session = GroupCallProvider
                .getCallService()
                .getCall();
        if (session == null) {
            return false;
        }
        if (isCurrentCall(roomJid)) {
            openCallScreen(context, session);
        } else {
            final String callBusy = context.getString(R.string.group_call_p2p_call_busy);
            Toast.makeText(context, callBusy, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Starts a new group call for this message's thread, inviting every occupant by the local part
     * of their JID, e.g. "alice@host" becomes "alice". It refuses with a toast when offline, when
     * a one-to-one session is active, or when any group call already exists, even in this room.
     * The current user's key is sent as the initiator.
     */
    public void initiateGroupCall(Context context, CallMessage message){

        if (!NetworkUtil.isNetworkConnected()) {
            Toast.makeText(context, R.string.message_internet_connection_offline, Toast.LENGTH_LONG).show();
            return;
        }

        if (CallSession.hasActiveSessions()) {
            Toast.makeText(context, R.string.call_busy_message, Toast.LENGTH_LONG).show();
            return;
        }

        GroupCall session = GroupCallProvider
                .getCallService()
                .getCall();
        if (session != null) {
            final String callBusy = context.getString(R.string.group_call_p2p_call_busy);
            Toast.makeText(context, callBusy, Toast.LENGTH_SHORT).show();
            return;
        }

        List<MucMember> memberList = message.getContent().getOccupants();
        ArrayList<String> members = new ArrayList<>();
        for (MucMember member : memberList) {
            members.add(org.jxmpp.util.XmppStringUtils.parseLocalpart(member.getJid()));
        }

        Intent intent = new Intent(context, GroupCallBaseActivity.class);
        intent.putStringArrayListExtra("users", members);
        intent.putExtra("groupId", message.getThreadId());
        intent.putExtra("action", GroupCallAction.INITIATE.name());
        intent.putExtra("initiator", AppPreferences.getInstance().getUserKey());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }

    /**
     * Brings the running call's screen forward through MainChatActivity's group-call intent,
     * marked as a MAIN launcher intent; a null session is ignored.
     */
    private void openCallScreen(Context context, GroupCall session) {
        if (session == null) {
            return;
        }
        Intent intent = MainChatActivity.createGroupCallIntent(context, session);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        context.startActivity(intent);
    }

    /**
     * The join listener is replaced on each bind so it refers to the message now shown. Its checks
     * run in order: network, one-to-one session, then handleCallClick, and it answers this call
     * only when no group call is running.
     */
    @Override
    public void bind(final CallMessage message, boolean isPrevious) {
        super.bind(message, isPrevious);

        final String chatId = String.valueOf(message.getId());

        binding.icon.setBackgroundResource(message.getIconResId());
        binding.messageText.setText(message.describe(binding.messageText.getContext()));

        binding.joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!NetworkUtil.isNetworkConnected()) {
                    Toast.makeText(v.getContext(), R.string.message_internet_connection_offline, Toast.LENGTH_LONG).show();
                    return;
                }

                if (CallSession.hasActiveSessions()) {
                    Toast.makeText(v.getContext(), R.string.call_busy_message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!handleCallClick(v.getContext(), chatId)) {
                    answerGroupCall(v.getContext(), message);
                }

            }
        });

        // limit counts every occupant, but loadAvatarAt fills only indexes that hold a
        // CircleImageView child, so members past the container's avatar slots get none. Occupant
        // ids that are not bare JIDs go through completeJidFrom with the fixed domain before the
        // lookup.
        List<MucMember> memberList = message.getContent().getOccupants();
        int limit = 0;
        for (MucMember member : memberList) {
            boolean isBare = org.jxmpp.util.XmppStringUtils.isBareJid(member.getJid());
            Contact vCard = avatarLoader.fetch(isBare ? member.getJid() : org.jxmpp.util.XmppStringUtils.completeJidFrom(member.getJid(), "youchat"));
            loadAvatarAt(vCard, limit++);
        }

        if (limit < 5) {
            //Hide the avatar slots left over from a previous binding
            hideAvatarsFrom(limit);
        }
    }

    /**
     * A blank or whitespace room id never matches, and nothing matches when no call is running.
     */
    private boolean isCurrentCall(String roomId){
        GroupCall currentSession = GroupCallProvider
                .getCallService()
                .getCall();
        if (currentSession == null || com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(roomId)) {
            return false;
        }
        return roomId.equals(currentSession.getCallId());
    }

    /**
     * getChildAt returns null past the last child, so the instanceof check also skips indexes
     * beyond the container.
     */
    private void loadAvatarAt(Contact vCard, int limit) {
        View view = binding.participantsContainer.getChildAt(limit);
        if (!(view instanceof CircleImageView)) {
            return;
        }
        CircleImageView avatar = (CircleImageView) view;
        avatar.setVisibility(View.VISIBLE);
        loadAvatar(vCard, avatar);
    }

    /**
     * Shows the placeholder when there is no vCard, or when it has neither a local avatar file nor
     * a URL. A local file wins over the URL, and its Glide signature includes the file's
     * modification time, so a rewritten avatar file is loaded again instead of served from cache.
     */
    private void loadAvatar(Contact vCard, CircleImageView avatarView) {
        boolean usePlaceHolder = vCard == null || (!new File(vCard.getAvatarPath()).exists()
                && com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(vCard.getAvatarUrl()));
        if (usePlaceHolder) {
            avatarView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
            return;
        }
        File outputFileLocal = new File(vCard.getAvatarPath());
        if (outputFileLocal.exists()) {
            com.bumptech.glide.BitmapRequestBuilder builder = com.bumptech.glide.Glide.with(avatarView.getContext())
                    .load(outputFileLocal)
                    .asBitmap();
            builder.signature(new MediaStoreSignature("jpg", outputFileLocal.lastModified(), 1));
            builder.into(avatarView);
        } else {
            com.bumptech.glide.BitmapRequestBuilder builder = com.bumptech.glide.Glide.with(avatarView.getContext())
                    .load(vCard.getAvatarUrl())
                    .asBitmap();
            builder.placeholder(Drawable.createFromPath(vCard.getAvatarPath()));
            builder.into(avatarView);
        }
    }

    /**
     * INVISIBLE keeps the hidden slots' space so the row keeps its width; the loop stops at the
     * first child that is not an avatar.
     */
    private void hideAvatarsFrom(int limit) {
        for (int i = limit; i < 5; i++) {
            View view = binding.participantsContainer.getChildAt(i);
            if (!(view instanceof CircleImageView)) {
                return;
            }
            CircleImageView avatar = (CircleImageView) view;
            avatar.setVisibility(View.INVISIBLE);
        }
    }

    public void setButtonEnabled(boolean isEnabled) {
        binding.joinButton.setEnabled(isEnabled);
    }

    /**
     * Returns the whole row as the content view, unlike the file holder, which returns its bubble.
     */
    @Override
    public View getContentView() {
        return binding.itemView;
    }

    /**
     * Answers the call in this message's room. Like initiateGroupCall it sends the occupants'
     * local parts, but marks the action ANSWER, names the message sender as initiator, and passes
     * the room name and room subject as sessionId and joinKey.
     */
    private void answerGroupCall(Context context, CallMessage message) {
        List<MucMember> memberList = message.getContent().getOccupants();
        ArrayList<String> members = new ArrayList<>();
        for (MucMember member : memberList) {
            members.add(org.jxmpp.util.XmppStringUtils.parseLocalpart(member.getJid()));
        }

        Intent intent = new Intent(context, GroupCallBaseActivity.class);
        intent.putStringArrayListExtra("users", members);
        intent.putExtra("groupId", message.getThreadId());
        intent.putExtra("action", GroupCallAction.ANSWER.name());
        intent.putExtra("initiator", message.getSender());
        intent.putExtra("sessionId", message.getContent().getRoomName());
        intent.putExtra("joinKey", message.getContent().getRoomSubject());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }
}
