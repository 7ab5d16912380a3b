/*
 * Call-history entry whose content is a ChatRoomInfo. The room type picks both the text from
 * describe and the drawable from getIconResId. Types 0 to 4, 6 and 7 map to fixed resources. Type
 * 5, or any other value, falls back on comparing the sender with the stored user key, so a record
 * sent by this user reads as outgoing and any other as incoming.
 */
package com.cylevel.youchat.data.chat;

import android.content.Context;
import android.util.Log;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.forward.ForwardItem;
import com.cylevel.youchat.util.AppPreferences;

import java.util.Date;
import java.util.UUID;

public class CallMessage extends ChatMessage<ChatRoomInfo> {

    public CallMessage(UUID id, String threadId, Date date, String sender, String recipient, ChatRoomInfo content) {
        super(id, threadId, date, sender, recipient, content);
    }

    @Override
    public ChatMessage<ChatRoomInfo> copy() {
        // The copy reuses the same ChatRoomInfo object and carries over status, archive id,
        // archive number and the group flag; read date, outgoing, thread name and lifetime keep
        // their defaults.
        ChatMessage<ChatRoomInfo> copy = new CallMessage(getId(), getThreadId(), getDate(), getSender(), getRecipient(), getContent());
        copy.setStatus(getStatus());
        copy.setArchiveId(getArchiveId());
        copy.setArchiveNumber(getArchiveNumber());
        copy.setGroup(isGroup());
        return copy;
    }

    @Override
    public String describe(Context context) {
        // getContent() must be non-null here. Type 5 has no case, so it is treated like an unknown
        // value.
        switch (getContent().getRoomType()){
            case 0:
                return context.getString(R.string.call_incoming_call);
            case 1:
                return context.getString(R.string.call_outgoing_call);
            case 2:
                return context.getString(R.string.call_missed_call);
            case 3:
                return context.getString(R.string.call_declined_call);
            case 4:
                return context.getString(R.string.call_canceled_call);
            case 6:
                return context.getString(R.string.group_call_accepted_on_another_device);
            case 7:
                return context.getString(R.string.group_call_declined_on_another_device);
            default:
                // The sender must be non-null, or equals throws before the default text is chosen.
                if(getSender().equals(AppPreferences.getInstance().getUserKey())){
                    return context.getString(R.string.call_outgoing_call);
                }
                return context.getString(R.string.call_incoming_call);
        }
    }

    @Override
    public <T extends ForwardItem> void apply(T item) {
        // Call records are not forwarded: the item is left untouched and only a warning is logged.
        Log.w(TAG, "Unsupported operation for this class");
    }

    /** Group call records are saved with the group flag set (CallHistoryRecorder). */
    public boolean isGroupCall() {
        return isGroup();
    }

    public int getIconResId(){
        // Types 6 and 7 reuse the icons of 2 and 3, so a group call handled on another device
        // shows the missed or rejected icon while describe gives its own text.
        switch (getContent().getRoomType()){
            case 0: return R.drawable.ic_call_received;
            case 1: return R.drawable.ic_call_outgoing;
            case 2:
            case 6: return R.drawable.ic_call_missed;
            case 3:
            case 7: return R.drawable.ic_call_rejected;
            case 4: return R.drawable.ic_call_outgoing_declined;
            default:
                if(getSender().equals(AppPreferences.getInstance().getUserKey())){
                    return R.drawable.ic_call_outgoing;
                }
                return R.drawable.ic_call_received;
        }
    }
}
