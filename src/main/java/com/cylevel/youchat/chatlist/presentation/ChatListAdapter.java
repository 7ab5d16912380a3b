/*
 * Presents a list of ConversationItem objects in a RecyclerView, using each item's layout id as
 * its view type so group conversations get a MucChatViewHolder and others a SingleChatViewHolder,
 * both built with the shared PrettyTime and theme. The list is replaced wholesale through setChats
 * and read back through getChats or positionOf. A long press on a row records that row's item for
 * a context menu, which getSelectedChat then returns; ordinary clicks go to the listener passed
 * in.
 */
package com.cylevel.youchat.chatlist.presentation;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chats.list.ConversationItem;

import java.util.ArrayList;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class ChatListAdapter extends RecyclerView.Adapter<ChatViewHolder> {
    private List<ConversationItem> chats = new ArrayList<>();
    private final View.OnClickListener clickListener;
    private int theme;
    /**
     * Null until a row is long-pressed, and reset to null when the pressed holder no longer has a
     * valid position.
     */
    private ConversationItem selectedChat;
    private PrettyTime prettyTime = new PrettyTime();

    ChatListAdapter(int theme, View.OnClickListener clickListener) {
        this.theme = theme;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    public int positionOf(ConversationItem chat) {
        return chats.indexOf(chat);
    }

    @Override
    public void onViewRecycled(final ChatViewHolder holder) {
        // Pending work of the holder is cancelled before the holder is handed to another item.
        holder.cancelPendingTasks();
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final ChatViewHolder holder, int position) {
        holder.bind(chats.get(position));
        //keep chat for context menu
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // getAdapterPosition gives -1 for a holder that is being removed or not yet laid
                // out; the size check covers a list shortened since the holder was bound.
                int position = holder.getAdapterPosition();
                if (position != -1 && position < chats.size())
                    selectedChat = chats.get(position);
                else
                    selectedChat = null;
                // Returning false leaves the long click unconsumed, so the row's context menu
                // still opens after the item is recorded.
                return false;
            }
        });
        holder.itemView.setOnClickListener(clickListener);
    }

    public void setChats(List<ConversationItem> chats) {
        this.chats.clear();
        this.chats.addAll(chats);
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChatViewHolder holder;
        // viewType is the layout id returned by getItemViewType, so it is inflated directly.
        if (viewType == R.layout.item_chat_list_muc) {
            View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            holder = new MucChatViewHolder(v, prettyTime, theme);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            holder = new SingleChatViewHolder(v, prettyTime, theme);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return chats.get(position).isGroup() ?
                R.layout.item_chat_list_muc :
                R.layout.item_chat_list_private;
    }

    ConversationItem getSelectedChat() {
        return selectedChat;
    }

    public List<ConversationItem> getChats() {
        return chats;
    }
}
