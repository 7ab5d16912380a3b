/*
 * Binds one chat row to a ChatInfo: the checkbox takes isArchived(), the name view takes
 * getTitle(), the avatar takes getType() through AvatarLoader, and the status icon's visibility
 * follows isGroupChat(). setChat sets dirty bit 0x1 and invalidateAll sets bit 0x2, and each then
 * requests a rebind. executeBindings later takes and clears those bits under the lock and writes
 * every view when either bit is set.
 */
package com.cylevel.youchat.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.CompoundButtonBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.ChatInfo;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.util.AvatarLoader;

import de.hdodenhof.circleimageview.CircleImageView;

public class ChatItemBinding extends ChatMemberBaseBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;

    /**
     * The status view is found by its id and stored in slot 5 of the bindings array.
     */
    private static final SparseIntArray viewsWithIds;
    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.status, 5);
    }
    private final LinearLayout root;

    public ChatItemBinding(DataBindingComponent component, View view) {
        // mapBindings fills six slots from the inflated view; slot 0 is the root layout and the
        // private constructor casts the rest.
        this(component, view, mapBindings(component, view, 6, includes, viewsWithIds));
    }
    private ChatItemBinding(DataBindingComponent root, View view, Object[] bindings) {
        super(root, view, 0
            , (CheckBox) bindings[4]
            , (TextView) bindings[3]
            , (CircleImageView) bindings[1]
            , (ImageView) bindings[2]
            , (TextView) bindings[5]
            );
        // Clears the tags that mapBindings used to find these views; setRootTag then ties the root
        // view to this binding.
        this.checkBox.setTag(null);
        this.nameView.setTag(null);
        this.avatarView.setTag(null);
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);
        this.statusIconView.setTag(null);
        setRootTag(view);
        // Marks everything dirty so the first pass writes all views, even before any chat is set.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    // Whether any bound value changed since the last binding pass.
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
                return dirtyFlags != 0;
        }
    }

    // Copies the chat's values into the bound views.
    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Taking and resetting the flags under the lock means a setChat during the pass sets a
            // new bit and schedules another pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        boolean isEncrypted = false;
        String roomName = null;
        int statusIconViewInviteVisible = 0;
        Attachment roomAvatar = null;
        boolean directChat = false;

        final ChatInfo chatItem = this.mChatItem;
        long dirtyFlags2 = dirtyFlags & 0x3L;
        if (dirtyFlags2 != 0L) {
            // With a null chat the defaults stand: the box is unchecked, there is no name or
            // avatar, and directChat false hides the status icon.
            if (chatItem != null) {
                // read chatItem.isInvite
                directChat = chatItem.isGroupChat();
                // read chatItem.name
                roomName = chatItem.getTitle();
                // read chatItem.attachment
                roomAvatar = chatItem.getType();
                // read chatItem.isSelected
                isEncrypted = chatItem.isArchived();
            }
            if (dirtyFlags2 != 0L) {
                dirtyFlags |= ((directChat) ? 0x8L : 0x4L);
            }
            // 0 is View.VISIBLE and 8 is View.GONE, so the icon shows only when isGroupChat()
            // returned true.
            if (directChat) {
                statusIconViewInviteVisible = 0;
            } else {
                statusIconViewInviteVisible = 8;
            }
        }
        if ((0x3L & dirtyFlags) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.checkBox, isEncrypted);
            TextViewBindingAdapter.setText(this.nameView, roomName);
            AvatarLoader.loadAvatar(this.avatarView, roomAvatar, null);
            this.statusIconView.setVisibility(statusIconViewInviteVisible);
        }
    }
    /* Flag for invalidate */
    private long dirtyFlags = -1;

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so only setChat and invalidateAll ever schedule a
        // rebind.
        return false;
    }

        @Override
        public boolean setVariable(int variableId, Object variable)  {
            boolean variableSet = false;
        // Only variable id 20 is routed to setChat; any other id returns false.
        if (20 == variableId) {
            variableSet = true;
            setChat((ChatInfo) variable);
        }
        return variableSet;
    }


    @Override
    public void setChat(ChatInfo Chat) {
        this.mChatItem = Chat;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }

}
