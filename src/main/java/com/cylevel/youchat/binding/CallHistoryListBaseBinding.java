/*
 * Declares the view field and variable slot for the call-history list layout, leaves applying the
 * variable to a subclass, and inflates fragment_call_history_list through DataBindingUtil.
 */
package com.cylevel.youchat.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.calls.ui.history.CallHistoryEmptyState;

public abstract class CallHistoryListBaseBinding extends ViewDataBinding {

  public final RecyclerView recyclerView;
  // variables
  protected CallHistoryEmptyState mListViewModel;

  /**
   * bindingComponent arrives as Object and is cast, so an argument of any other type fails here
   * with ClassCastException.
   */
  protected CallHistoryListBaseBinding(Object bindingComponent, View root, int localFieldCount, RecyclerView recyclerView, TextView errorMessage) {
    super((DataBindingComponent) bindingComponent, root, localFieldCount);
    this.recyclerView = recyclerView;

  }

  public abstract void setListViewModel(CallHistoryEmptyState listViewModel);
  
  
  @Deprecated
  public static CallHistoryListBaseBinding inflate(LayoutInflater inflater,
                                                   ViewGroup parent, boolean attachToParent,
                                                   Object bindingComponent) {
    // DataBindingUtil picks the concrete binding class for the layout; the cast to this type holds
    // only if that layout's binding extends it.
    return DataBindingUtil.<CallHistoryListBaseBinding>inflate(inflater,
            R.layout.fragment_call_history_list, parent, attachToParent, (DataBindingComponent) bindingComponent);
  }


  public static CallHistoryListBaseBinding inflate(LayoutInflater inflater,
                                                   ViewGroup parent, boolean attachToParent) {
    // Delegates with the process-wide default component, which is null unless one has been set.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }
  
 
}
