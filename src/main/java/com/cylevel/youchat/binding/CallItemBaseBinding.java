/*
 * Holds the three text views of a call-history row and the CallHistoryItem slot that a concrete
 * binding fills and observes.
 */
package com.cylevel.youchat.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

import com.cylevel.youchat.calls.ui.history.details.CallHistoryItem;

public abstract class CallItemBaseBinding extends ViewDataBinding {

  // views
  public final TextView nameView;
  public final TextView numberView;
  public final TextView typeView;
  // variables
  protected CallHistoryItem mDetails;

  /**
   * Stores the views as given; the subclass decides which bindings-array slot goes to which
   * parameter.
   */
  protected CallItemBaseBinding(Object bindingComponent, View root, int localFieldCount, TextView nameView, TextView numberView, TextView typeView) {
    super((DataBindingComponent) bindingComponent, root, localFieldCount);
    this.nameView = nameView;
    this.numberView = numberView;
    this.typeView = typeView;
  }

}
