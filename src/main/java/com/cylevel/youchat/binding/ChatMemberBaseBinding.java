/*
 * Holds the checkbox, name, avatar and status icon views of a chat-member row plus a ChatInfo
 * slot, and leaves applying a chat to a concrete binding through setChat.
 */
package com.cylevel.youchat.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevel.youchat.chat.ChatInfo;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class ChatMemberBaseBinding extends ViewDataBinding {

  // views
  public final CheckBox checkBox;
  public final TextView nameView;
  public final CircleImageView avatarView;
  public final ImageView statusIconView;
  // variables
  protected ChatInfo mChatItem;

  /**
   * bindingComponent is cast to DataBindingComponent, so any other type fails here; the subclass
   * decides which views it passes in.
   */
  protected ChatMemberBaseBinding(Object bindingComponent, View root, int localFieldCount, CheckBox checkBox, TextView nameView, CircleImageView avatarView, ImageView statusIconView, TextView userPhone) {
    super((DataBindingComponent) bindingComponent, root, localFieldCount);
    this.checkBox = checkBox;
    this.nameView = nameView;
    this.avatarView = avatarView;
    this.statusIconView = statusIconView;
  }

  /**
   * setChat is the only abstract operation; how a chat reaches the views depends on the subclass.
   */
  public abstract void setChat(ChatInfo chatItem);

}
