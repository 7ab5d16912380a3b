/*
 * Holds the views of a call-history row: call and action buttons, name, photo, phone and three
 * icon images. It also declares slots for the row's CallHistoryItem and the CallItemClickHandler
 * that receives its clicks, both filled by a subclass.
 */
package com.cylevel.youchat.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevel.youchat.calls.ui.history.CallHistoryItem;
import com.cylevel.youchat.calls.ui.history.CallItemClickHandler;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class ContactItemBaseBinding extends ViewDataBinding {

  // views
  public final ImageButton callButton;
  public final TextView nameView;
  public final CircleImageView photoView;
  public final TextView phoneView;
  public final ImageView typeIconView;
  public final ImageView statusIconView;
  public final ImageView lockIconView;
  public final ImageButton actionButton;
  // variables
  protected CallItemClickHandler mPresenter;
  protected CallHistoryItem mContact;

  /**
   * Views are stored in the order given; the subclass maps bindings-array slots to these
   * parameters, and bindingComponent must be a DataBindingComponent or the cast fails.
   */
  protected ContactItemBaseBinding(Object bindingComponent, View root, int localFieldCount, ImageButton callButton, TextView nameView, CircleImageView photoView, TextView phoneView, CardView cardView, ImageView typeIconView, ImageView statusIconView, ImageView lockIconView, ImageButton actionButton) {
    super((DataBindingComponent) bindingComponent, root, localFieldCount);
    this.callButton = callButton;
    this.nameView = nameView;
    this.photoView = photoView;
    this.phoneView = phoneView;
    this.typeIconView = typeIconView;
    this.statusIconView = statusIconView;
    this.lockIconView = lockIconView;
    this.actionButton = actionButton;
  }

}
