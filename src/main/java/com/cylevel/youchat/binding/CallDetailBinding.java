/*
 * Binds a call-details screen to two variables, a click handler and a header view model, and
 * refreshes only the views whose inputs changed. Setters and model change callbacks OR bits into
 * dirtyFlags under the object lock and request a rebind. executeBindings then takes and clears
 * that mask, reads the model, and sets the avatar, title, click listeners and header/footer
 * visibility. Clicks on the avatar and action button reach onItemClick through ItemClickListener
 * with source ids 1 and 2, which forward to the handler when one is set.
 */
package com.cylevel.youchat.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cylevel.youchat.R;
import com.cylevel.youchat.calls.ui.history.details.CallDetailsClickHandler;
import com.cylevel.youchat.calls.ui.history.details.CallDetailsHeader;
import com.cylevel.youchat.click.ItemClickListener;

public class CallDetailBinding extends FragmentCallDetailsBinding implements ItemClickListener.ItemClickCallback {

    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    /**
     * Maps ids of views that carry no binding expression to slots 6 to 8 of the bindings array, so
     * mapBindings can find them by id instead of by tag.
     */
    private static final SparseIntArray VIEWS_WITH_IDS = new SparseIntArray();
    static {
        VIEWS_WITH_IDS.put(R.id.card_view, 6);
        VIEWS_WITH_IDS.put(R.id.list, 7);
        VIEWS_WITH_IDS.put(R.id.textView, 8);
    }
    // views
    private final LinearLayout rootLayout;
    private final RelativeLayout headerLayout;
    private final LinearLayout footerLayout;
    // listeners
    private final android.view.View.OnClickListener firstClickListener;
    private final android.view.View.OnClickListener secondClickListener;

    public CallDetailBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the view tree and fills a 9-slot array: slots 0 to 5 come from tagged
        // views, 6 to 8 from VIEWS_WITH_IDS.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, INCLUDES, VIEWS_WITH_IDS));
    }
    private CallDetailBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observed local fields; only slot 0, the header view model, is
        // ever registered.
        super(bindingComponent, root, 1
            , (android.widget.ImageButton) bindings[2]
            , (de.hdodenhof.circleimageview.CircleImageView) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.support.v7.widget.CardView) bindings[6]
            , (android.support.v7.widget.RecyclerView) bindings[7]
            , (android.widget.TextView) bindings[8]
            );
        // The tags used to locate bound views are cleared once the views are held in fields.
        this.actionButton.setTag(null);
        this.avatar.setTag(null);
        this.title.setTag(null);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.headerLayout = (android.widget.RelativeLayout) bindings[4];
        this.headerLayout.setTag(null);
        this.footerLayout = (android.widget.LinearLayout) bindings[5];
        this.footerLayout.setTag(null);
        setRootTag(root);
        // listeners
        firstClickListener = new ItemClickListener(this, 1);
        secondClickListener = new ItemClickListener(this, 2);
        invalidateAll();
    }

    /**
     * Bit 0x1 means the view model was replaced, 0x2 the handler, 0x4 and 0x8 model properties 35
     * and 33, and 0x10 a full refresh; the initial -1 is overwritten by invalidateAll at the end
     * of the constructor.
     */
    private long dirtyFlags = -1;

    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is contained in every mask tested in executeBindings (0x1d, 0x19, 0x15,
                // 0x11, 0x10), so a full invalidate reapplies every view.
                dirtyFlags = 0x10L;
        }
        // requestRebind schedules executeBindings for later rather than running it now.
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
        // An unknown id returns false, telling the caller this binding has no such variable.
        if (36 == variableId) {
            setHandler((com.cylevel.youchat.calls.ui.history.details.CallDetailsClickHandler) variable);
        }
        else if (31 == variableId) {
            setViewModel((com.cylevel.youchat.calls.ui.history.details.CallDetailsHeader) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setHandler(CallDetailsClickHandler handler) {
        // The handler is not observed; onItemClick reads it when a click arrives, so a new handler
        // takes effect without any view update.
        this.mHandler = handler;
        synchronized(this) {
                dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(36);
        super.requestRebind();
    }

    @Override
    public void setViewModel(CallDetailsHeader viewModel) {
        // updateRegistration on slot 0 stops listening to any earlier model and listens to this
        // one, so its property changes arrive in onFieldChange with localFieldId 0.
        updateRegistration(0, viewModel);
        this.mViewModel = viewModel;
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
            return onChangeDetails((com.cylevel.youchat.calls.ui.history.details.CallDetailsHeader) object, fieldId);
        }
        return false;
    }
    // field id 0 stands for the whole object, the others for its bindable properties
    private boolean onChangeDetails(CallDetailsHeader Details, int fieldId) {
        // Returning true tells the framework to schedule a rebind. Example: a change to property
        // 35 sets 0x4, which the 0x15 checks pick up to reload contactId and the avatar.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 35) {
            synchronized(this) {
                    dirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 33) {
            synchronized(this) {
                    dirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and zeroing the mask under the lock means changes that arrive during binding set
        // fresh bits for the next pass instead of being cleared.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        boolean Details_empty = false;
        int androidxDatabindingViewDataBindingSafeUnboxViewModelEmptyViewGoneViewVisible = 0;
        java.lang.String androidxDatabindingViewDataBindingSafeUnboxViewModelContactId = null;
        com.cylevel.youchat.calls.ui.history.details.CallDetailsHeader viewModel = mViewModel;
        int androidxDatabindingViewDataBindingSafeUnboxViewModelEmptyViewVisibilityViewListVisibility = 0;

        // 0x1d covers model replacement, properties 35 and 33, and full refresh; a handler change
        // alone (0x2) skips all model reads.
        if ((dirtyFlags & 0x1dL) != 0) {



            // empty stays false when the model is null, so a null model shows the header and hides
            // the footer.
            if ((dirtyFlags & 0x19L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.empty
                        Details_empty = viewModel.empty;
                    }
                if((dirtyFlags & 0x19L) != 0) {
                    if(Details_empty) {
                            dirtyFlags |= 0x40L;
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                            dirtyFlags |= 0x80L;
                    }
                }
                    // read viewModel.empty ? View.VISIBLE : View.GONE
                    androidxDatabindingViewDataBindingSafeUnboxViewModelEmptyViewVisibilityViewListVisibility = ((Details_empty) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                    // read viewModel.empty ? View.GONE : View.VISIBLE
                    androidxDatabindingViewDataBindingSafeUnboxViewModelEmptyViewGoneViewVisible = ((Details_empty) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
            }
            // contactId reloads on model replacement, property 35 or full refresh; with a null
            // model it stays null and is passed on as such.
            if ((dirtyFlags & 0x15L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.contactId
                        androidxDatabindingViewDataBindingSafeUnboxViewModelContactId = viewModel.contactId;
                    }
            }
        }
        // Listeners never change, so they are attached only on a full refresh.
        if ((dirtyFlags & 0x10L) != 0) {

            this.actionButton.setOnClickListener(secondClickListener);
            this.avatar.setOnClickListener(firstClickListener);
        }
        if ((dirtyFlags & 0x15L) != 0) {

            com.cylevel.youchat.util.AvatarLoader.setAvatarById(this.avatar, androidxDatabindingViewDataBindingSafeUnboxViewModelContactId);
        }
        if ((dirtyFlags & 0x11L) != 0) {

            // bindContactName gets the whole model, possibly null, and runs on replacement or full
            // refresh (0x11) but not on property 35 or 33 changes.
            com.cylevel.youchat.calls.ui.history.details.CallDetailsHeader.bindContactName(this.title, viewModel);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            // Example: empty true gives header GONE and footer VISIBLE; empty false gives header
            // VISIBLE and footer GONE.
            this.headerLayout.setVisibility(androidxDatabindingViewDataBindingSafeUnboxViewModelEmptyViewGoneViewVisible);
            this.footerLayout.setVisibility(androidxDatabindingViewDataBindingSafeUnboxViewModelEmptyViewVisibilityViewListVisibility);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void onItemClick(int sourceId , android.view.View callbackArg_0) {
        boolean viewModelNotNull = false;
        com.cylevel.youchat.calls.ui.history.details.CallDetailsClickHandler viewModel = mHandler;
        // Any other source id does nothing, and a null handler makes either click a no-op.
        switch(sourceId) {
            case 1: {
                // handler != null
                viewModelNotNull = (viewModel) != (null);
                if (viewModelNotNull) {



                    viewModel.onProfileClicked();
                }
                break;
            }
            case 2: {
                // handler != null
                viewModelNotNull = (viewModel) != (null);
                if (viewModelNotNull) {



                    viewModel.onCallClicked();
                }
                break;
            }
        }
    }
}
