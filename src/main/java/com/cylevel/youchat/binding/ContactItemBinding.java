/*
 * Binds a call-history row to a CallHistoryItem and routes its four clickable views to a
 * CallItemClickHandler. setContact registers the item for change events and setPresenter stores
 * the handler; both OR bits into dirtyFlags and request a rebind. executeBindings applies text,
 * avatar, icons and action-button visibility for the bits that are set, and attaches listeners
 * only on a full refresh. Each listener carries a source id that onItemClick maps to one handler
 * method, passing the current item.
 */
package com.cylevel.youchat.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.cylevel.youchat.R;
import com.cylevel.youchat.calls.ui.history.CallHistoryItem;
import com.cylevel.youchat.calls.ui.history.CallItemClickHandler;
import com.cylevel.youchat.click.ItemClickListener;

public class ContactItemBinding extends ContactItemBaseBinding implements ItemClickListener.ItemClickCallback {

    private final static ViewDataBinding.IncludedLayouts INCLUDES = null;
    private final static SparseIntArray VIEWS_WITH_IDS = new SparseIntArray();
    static {
        // card_view is found by id in slot 9; all other views come from tags in slots 0 to 8.
        VIEWS_WITH_IDS.put(R.id.card_view, 9);
    }
    
    // listeners
    private final android.view.View.OnClickListener firstClickListener;
    private final android.view.View.OnClickListener secondClickListener;
    private final android.view.View.OnClickListener thirdClickListener;
        private final android.view.View.OnClickListener fourthClickListener;
    
    // views
    private final LinearLayout rootLayout;
    
    public ContactItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 10, INCLUDES, VIEWS_WITH_IDS));
    }
    private ContactItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot mapping: callButton 3, nameView 8, photoView 1, phoneView 4, card 9, type icon 5,
        // status icon 6, lock icon 7, actionButton 2.
        super(bindingComponent, root, 1
            , (android.widget.ImageButton) bindings[3]
            , (android.widget.TextView) bindings[8]
            , (de.hdodenhof.circleimageview.CircleImageView) bindings[1]
            , (android.widget.TextView) bindings[4]
            , (android.support.v7.widget.CardView) bindings[9]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageButton) bindings[2]
            );

        this.callButton.setTag(null);
        this.nameView.setTag(null);
        this.photoView.setTag(null);
        this.phoneView.setTag(null);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.typeIconView.setTag(null);
        this.statusIconView.setTag(null);
        this.lockIconView.setTag(null);
        this.actionButton.setTag(null);
        setRootTag(root);
        // listeners
        firstClickListener = new ItemClickListener(this, 4);
        secondClickListener = new ItemClickListener(this, 2);
        thirdClickListener = new ItemClickListener(this, 3);
        this.fourthClickListener = new ItemClickListener(this, 1);
        invalidateAll();
    }
    
    /**
     * Bit 0x1 means the item was replaced, 0x2 the presenter, 0x4 property 4, and 0x8 a full
     * refresh; invalidateAll overwrites the initial -1.
     */
    private long dirtyFlags = -1;
    
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 lies within the 0xd and 0x9 masks and is the only bit that attaches
                // listeners and sets the action button's visibility.
                dirtyFlags = 0x8L;
        }
        requestRebind();
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Id 36 takes the presenter and 22 the item; any other id returns false.
        if (36 == variableId) {
            setPresenter((com.cylevel.youchat.calls.ui.history.CallItemClickHandler) variable);
        }
        else if (22 == variableId) {
            setContact((com.cylevel.youchat.calls.ui.history.CallHistoryItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setPresenter(CallItemClickHandler presenter) {
        // The presenter is not observed; onItemClick reads it at click time, so no view depends on
        // it.
        this.mPresenter = presenter;
        synchronized(this) {
                dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(36);
        super.requestRebind();
    }

    public void setContact(CallHistoryItem contact) {
        // Slot 0 observes the item; replacing it drops the listener on the earlier one.
        updateRegistration(0, contact);
        this.mContact = contact;
        synchronized(this) {
                dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(22);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        case 0 :
            return onChangeContact((com.cylevel.youchat.calls.ui.history.CallHistoryItem) object, fieldId);
        }
        return false;
    }
    // field id 0 stands for the whole object, the other for its title
    private boolean onChangeContact(CallHistoryItem Contact, int fieldId) {
        // A whole-object change or property 4 triggers a rebind; any other property id is ignored.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 4) {
            synchronized(this) {
                    dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Snapshot and clear under the lock, so bits set during binding wait for the next pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        com.cylevel.youchat.calls.ui.history.CallHistoryItem contact = mContact;
        int callButtonVisibility = 0;
        java.lang.String ContactIcon = null;
        int ContactTypeIcon = 0;
        int ContactLockIcon = 0;
        java.lang.String ContactTitle = null;
        int ContactStatusIcon = 0;

        if ((dirtyFlags & 0xdL) != 0) {


            // Item replacement or full refresh (0x9) reloads the icons and userId; a null item
            // leaves the icons at 0 and userId null.
            if ((dirtyFlags & 0x9L) != 0) {
                    if (contact != null) {
                        // read Contact.icon
                        ContactTypeIcon = contact.icon;
                    }
                    if (contact != null) {
                        // read Contact.callTypeIcon
                        ContactStatusIcon = contact.callTypeIcon;
                    }
                    if (contact != null) {
                        // read Contact.callStatusIcon
                        ContactLockIcon = contact.callStatusIcon;
                    }
                    if (contact != null) {
                        // read Contact.userId
                        ContactIcon = contact.userId;
                    }
            }
            // Example: a change to property 4 sets 0x4, which 0xd contains but 0x9 does not, so
            // only the title is refreshed and the icons are left unchanged.
            if ((dirtyFlags & 0xdL) != 0) {

                    if (contact != null) {
                        // read Contact.title
                        ContactTitle = contact.getTitle();
                    }
            }
        }
        // The visibility comes from a static getter, so it is read only on a full refresh.
        if ((dirtyFlags & 0x8L) != 0) {

                // read CallHistoryItem.callButtonVisibility
                callButtonVisibility = com.cylevel.youchat.calls.ui.history.CallHistoryItem.getCallButtonVisibility();
        }
        if ((dirtyFlags & 0x8L) != 0) {

            this.callButton.setOnClickListener(firstClickListener);
            this.photoView.setOnClickListener(secondClickListener);
            this.rootLayout.setOnClickListener(fourthClickListener);

            // The action button's visibility and all four listeners are set together, once per
            // full refresh.
            this.actionButton.setVisibility(callButtonVisibility);
            this.actionButton.setOnClickListener(thirdClickListener);
        }
        if ((dirtyFlags & 0xdL) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.nameView, ContactTitle);
        }
        if ((dirtyFlags & 0x9L) != 0) {

            com.cylevel.youchat.util.AvatarLoader.setAvatarById(this.photoView, ContactIcon);
            // bindCallerName gets the whole item, possibly null, rather than a single field.
            com.cylevel.youchat.calls.ui.history.CallHistoryItem.bindCallerName(this.phoneView, contact);
            com.cylevel.youchat.calls.ui.history.CallHistoryItem.bindIcon(this.typeIconView, ContactTypeIcon);
            com.cylevel.youchat.calls.ui.history.CallHistoryItem.bindIcon(this.statusIconView, ContactStatusIcon);
            com.cylevel.youchat.calls.ui.history.CallHistoryItem.bindIcon(this.lockIconView, ContactLockIcon);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void onItemClick(int sourceId , android.view.View callbackArg_0) {
        boolean presenterNotNull = false;
        // Presenter and item are read when the click happens; a null presenter makes the click a
        // no-op, and the item passed on may be null.
        com.cylevel.youchat.calls.ui.history.CallItemClickHandler presenter = mPresenter;
        com.cylevel.youchat.calls.ui.history.CallHistoryItem contact = mContact;
        // Any source id other than 1 to 4 does nothing.
        switch(sourceId) {
            case 4: {
                // presenter != null
                presenterNotNull = (presenter) != (null);
                if (presenterNotNull) {



                    presenter.onAudioClick(contact);
                }
                break;
            }
            case 2: {
                // presenter != null
                presenterNotNull = (presenter) != (null);
                if (presenterNotNull) {



                    presenter.onShowClick(contact);
                }
                break;
            }
            case 3: {
                // presenter != null
                presenterNotNull = (presenter) != (null);
                if (presenterNotNull) {



                    presenter.onVideoClick(contact);
                }
                break;
            }
            case 1: {
                // presenter != null
                presenterNotNull = (presenter) != (null);
                if (presenterNotNull) {



                    presenter.onChatClick(contact);
                }
                break;
            }
        }
    }
}
