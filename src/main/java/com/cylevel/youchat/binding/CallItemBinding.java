/*
 * Binds a call-history row to one CallHistoryItem. setDetails registers the item for change
 * events, property changes come back through onFieldChange, and dirtyFlags records which of them
 * changed. executeBindings takes and clears that mask, reads date, duration and the label and icon
 * resources from the item, and writes them to the three text views, skipping any group whose bits
 * are clear.
 */
package com.cylevel.youchat.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.cylevel.youchat.calls.ui.history.details.CallHistoryItem;

public class CallItemBinding extends CallItemBaseBinding  {

    private final static ViewDataBinding.IncludedLayouts INCLUDES = null;
    /**
     * There are no id-mapped views: all four bound views are found by their tags in slots 0 to 3.
     */
    private final static SparseIntArray VIEWS_WITH_IDS = null;
    
    // views
    private final LinearLayout mboundView0;
    
    public CallItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, INCLUDES, VIEWS_WITH_IDS));
    }
    private CallItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // typeView comes from slot 1, nameView from slot 2 and numberView from slot 3.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            );
        
        this.nameView.setTag(null);
        this.numberView.setTag(null);
        this.typeView.setTag(null);

        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    
    private long dirtyFlags = -1;
    
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 is contained in every mask below (0x3f, 0x27, 0x31, 0x29), so a full
                // refresh rewrites all three views.
                dirtyFlags = 0x20L;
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
        if (24 == variableId) {
            setDetails((com.cylevel.youchat.calls.ui.history.details.CallHistoryItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setDetails(CallHistoryItem details) {
        // Slot 0 observes the item; a replacement drops the listener on the earlier one.
        updateRegistration(0, details);
        this.mDetails = details;
        synchronized(this) {
                dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(24);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        case 0 :
            return onChangeDetails((com.cylevel.youchat.calls.ui.history.details.CallHistoryItem) object, fieldId);
        }
        return false;
    }
    // field id 0 stands for the whole object, the others for its bindable properties
    private boolean onChangeDetails(CallHistoryItem Details, int fieldId) {
        // Property 12 sets 0x2, 25 sets 0x4, 23 sets 0x8 and 3 sets 0x10. Example: a change to 23
        // sets 0x8, which only the 0x29 mask contains, so only the date is written to nameView.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 12) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 25) {
            synchronized(this) {
                    dirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 23) {
            synchronized(this) {
                    dirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                    dirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Snapshot and clear under the lock, so changes made during binding are kept for the next
        // pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        java.lang.String DetailsDuration = null;
        com.cylevel.youchat.calls.ui.history.details.CallHistoryItem details = mDetails;
        java.lang.String DetailsDate = null;
        int DetailsTypeIconRes = 0;
        int DetailsCallIconRes = 0;

        if ((dirtyFlags & 0x3fL) != 0) {


            // 0x27 covers item replacement, properties 12 and 25, and full refresh; a null item
            // leaves both resource ids at 0.
            if ((dirtyFlags & 0x27L) != 0) {
                    if (details != null) {
                        // read Details.iconRes
                        DetailsCallIconRes = details.getIconRes();
                    }
                    if (details != null) {
                        // read Details.labelRes
                        DetailsTypeIconRes = details.getLabelRes();
                    }
            }
            // 0x31 covers item replacement, property 3 and full refresh; a null item leaves the
            // duration null.
            if ((dirtyFlags & 0x31L) != 0) {

                    if (details != null) {
                        // read Details.duration
                        DetailsDuration = details.getDuration();
                    }
            }
            // 0x29 covers item replacement, property 23 and full refresh.
            if ((dirtyFlags & 0x29L) != 0) {

                    if (details != null) {
                        // read Details.date
                        DetailsDate = details.getDate();
                    }
            }
        }
        if ((dirtyFlags & 0x29L) != 0) {

            // nameView receives the date string, possibly null.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.nameView, DetailsDate);
        }
        if ((dirtyFlags & 0x31L) != 0) {

            // numberView receives the duration string, possibly null.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.numberView, DetailsDuration);
        }
        if ((dirtyFlags & 0x27L) != 0) {

            // setLabelAndIcon gets the label resource first and the icon resource second; both are
            // 0 for a null item.
            com.cylevel.youchat.calls.ui.history.details.CallHistoryItem.setLabelAndIcon(this.typeView, DetailsTypeIconRes, DetailsCallIconRes);
        }
    }
}
