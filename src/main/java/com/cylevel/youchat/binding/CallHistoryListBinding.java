/*
 * Binds the call-history list layout to a CallHistoryEmptyState model and hides the content layout
 * while the model reports empty. setListViewModel registers the model in observed slot 0, its
 * property changes come back through onFieldChange, and each path ORs a bit into dirtyFlags under
 * the object lock. executeBindings takes and clears that mask, reads empty, and sets the content
 * layout's visibility.
 */
package com.cylevel.youchat.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cylevel.youchat.R;
import com.cylevel.youchat.calls.ui.history.CallHistoryEmptyState;

public class CallHistoryListBinding extends CallHistoryListBaseBinding {

    private final static ViewDataBinding.IncludedLayouts INCLUDES = null;
    /**
     * The list and text views are found by id in slots 2 and 3; the two layouts come from tags in
     * slots 0 and 1.
     */
    private final static SparseIntArray VIEWS_WITH_IDS = new SparseIntArray();
    static {
        VIEWS_WITH_IDS.put(R.id.list, 2);
        VIEWS_WITH_IDS.put(R.id.textView, 3);
    }
    
    // views
    private final FrameLayout rootLayout;
    private final LinearLayout contentLayout;
    
    public CallHistoryListBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, INCLUDES, VIEWS_WITH_IDS));
    }
    private CallHistoryListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (android.support.v7.widget.RecyclerView) bindings[2]
            , (android.widget.TextView) bindings[3]
            );
        
        this.rootLayout = (android.widget.FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.contentLayout = (android.widget.LinearLayout) bindings[1];
        this.contentLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    
    /**
     * Bit 0x1 means the model was replaced, 0x2 property 14 changed, and 0x4 a full refresh;
     * invalidateAll overwrites the initial -1.
     */
    private long dirtyFlags = -1;
    
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 lies within the 0x7 mask, so a full refresh reapplies the visibility.
                dirtyFlags = 0x4L;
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
        // 31 is the only variable id this binding accepts; any other returns false.
        if (31 == variableId) {
            setListViewModel((com.cylevel.youchat.calls.ui.history.CallHistoryEmptyState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setListViewModel(CallHistoryEmptyState listViewModel) {
        // Registration drops the listener on any earlier model; passing null stops observation,
        // and the content then shows as non-empty.
        updateRegistration(0, listViewModel);
        this.mListViewModel = listViewModel;
        synchronized(this) {
                dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(31);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        case 0 :
            return onChangeListViewModel((com.cylevel.youchat.calls.ui.history.CallHistoryEmptyState) object, fieldId);
        }
        return false;
    }
    // field id 0 stands for the whole object, the other for its empty state
    private boolean onChangeListViewModel(CallHistoryEmptyState ListViewModel, int fieldId) {
        // A whole-object change or property 14 triggers a rebind; any other property id returns
        // false and is ignored.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 14) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Snapshot and clear under the lock, so bits set during binding survive for the next pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        com.cylevel.youchat.calls.ui.history.CallHistoryEmptyState listViewModel = mListViewModel;
        boolean androidxDatabindingViewDataBindingSafeUnboxListViewModelEmpty = false;
        int androidxDatabindingViewDataBindingSafeUnboxListViewModelEmptyViewGoneViewVisible = 0;

        // Any of the three bits (0x7) recomputes visibility; a null model leaves empty false.
        if ((dirtyFlags & 0x7L) != 0) {


            if ((dirtyFlags & 0x7L) != 0) {
                    if (listViewModel != null) {
                        // read ListViewModel.empty
                        androidxDatabindingViewDataBindingSafeUnboxListViewModelEmpty = listViewModel.empty;
                    }
                if((dirtyFlags & 0x7L) != 0) {
                    // Example: empty true gives contentLayout GONE; false, or a null model,
                    // gives VISIBLE.
                    if(androidxDatabindingViewDataBindingSafeUnboxListViewModelEmpty) {
                            dirtyFlags |= 0x10L;
                    }
                    else {
                            dirtyFlags |= 0x8L;
                    }
                }


                    // read ListViewModel.empty ? View.GONE : View.VISIBLE
                    androidxDatabindingViewDataBindingSafeUnboxListViewModelEmptyViewGoneViewVisible = ((androidxDatabindingViewDataBindingSafeUnboxListViewModelEmpty) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
            }
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // Setting the visibility is the only view update this binding makes.
            this.contentLayout.setVisibility(androidxDatabindingViewDataBindingSafeUnboxListViewModelEmptyViewGoneViewVisible);
        }
    }
}
