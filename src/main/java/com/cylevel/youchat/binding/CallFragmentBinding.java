/*
 * Gives call-screen code typed access to the call controls layout. inflate asks DataBindingUtil
 * for the binding of R.layout.fragment_call, which supplies a concrete subclass whose constructor
 * hands every view to this one. Only the containers, buttons and text views are kept as fields,
 * while viewModel and handler stay null until a subclass assigns them.
 */
package com.cylevel.youchat.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylevel.youchat.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Holds the views of the call controls layout (fragment_call) and the variables bound to them.
 * Concrete setters live in CallScreenBindingImpl.
 */
public abstract class CallFragmentBinding extends ViewDataBinding {

    /**
     * The bottom sheet listing the audio sources.
     */
    @NonNull
    public final NestedScrollView audioSourcesView;
    @NonNull
    public final CircleImageView avatar;
    @NonNull
    public final ImageButton acceptButton;
    @NonNull
    public final ImageButton endCallButton;
    @NonNull
    public final ImageButton cameraSwitchButton;
    @NonNull
    public final ImageButton micButton;
    @NonNull
    public final ImageButton audioSourceButton;
    @NonNull
    public final ImageButton videoButton;
    @NonNull
    public final TextView stateText;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final TextView nameText;
    @NonNull
    public final TextView durationText;
    @NonNull
    public final CoordinatorLayout coordinator;
    @NonNull
    public final LinearLayout sourceBluetoothLayout;
    @NonNull
    public final LinearLayout sourceEarPeaceLayout;
    @NonNull
    public final LinearLayout sourceHeadsetLayout;
    @NonNull
    public final LinearLayout sourceHeadsetUsbLayout;
    @NonNull
    public final LinearLayout sourceSpeakerLayout;

    /**
     * Arguments are positional, so the caller must pass the views in exactly this order; swapping
     * two views of the same type still compiles but binds the wrong widget. _localFieldCount tells
     * the base class how many observable fields the subclass watches.
     */
    protected CallFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount
            , NestedScrollView audioSourcesView
            , CircleImageView avatar
            , ImageButton acceptButton
            , ImageButton endCallButton
            , ImageButton cameraSwitchButton
            , ImageButton micButton
            , ImageButton audioSourceButton
            , ImageButton videoButton
            , TextView stateText
            , TextView statusText
            , TextView nameText
            , TextView durationText
            , CoordinatorLayout coordinator
            , ImageView sourceBluetooth
            , LinearLayout sourceBluetoothLayout
            , TextView sourceBluetoothTxt
            , ImageView sourceEarPeace
            , LinearLayout sourceEarPeaceLayout
            , TextView sourceEarPeaceTxt
            , ImageView sourceHeadset
            , LinearLayout sourceHeadsetLayout
            , TextView sourceHeadsetTxt
            , ImageView sourceHeadsetUsb
            , LinearLayout sourceHeadsetUsbLayout
            , TextView sourceHeadsetUsbTxt
            , ImageView sourceSpeaker
            , LinearLayout sourceSpeakerLayout
            , TextView sourceSpeakerTxt) {
        // The source icons and their labels are taken but not kept as fields here.
        super((DataBindingComponent) _bindingComponent, _root, _localFieldCount);
        // Each field is final and set only here, so the views a binding exposes never change
        // during its life.
        this.audioSourcesView = audioSourcesView;
        this.avatar = avatar;
        this.acceptButton = acceptButton;
        this.endCallButton = endCallButton;
        this.cameraSwitchButton = cameraSwitchButton;
        this.micButton = micButton;
        this.audioSourceButton = audioSourceButton;
        this.videoButton = videoButton;
        this.stateText = stateText;
        this.statusText = statusText;
        this.nameText = nameText;
        this.durationText = durationText;
        this.coordinator = coordinator;
        this.sourceBluetoothLayout = sourceBluetoothLayout;
        this.sourceEarPeaceLayout = sourceEarPeaceLayout;
        this.sourceHeadsetLayout = sourceHeadsetLayout;
        this.sourceHeadsetUsbLayout = sourceHeadsetUsbLayout;
        this.sourceSpeakerLayout = sourceSpeakerLayout;
    }

    @NonNull
    public static CallFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the process-wide default component, which is null unless
        // DataBindingUtil.setDefaultComponent was called.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static CallFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // With attachToRoot true the new view is added to root; root may be null, and then no
        // parent layout params are applied to the inflated view.
        return DataBindingUtil.<CallFragmentBinding>inflate(inflater, R.layout.fragment_call, root, attachToRoot, bindingComponent);
    }

    /**
     * Protected so subclasses can assign it; nothing in this class writes it, so it stays null
     * unless a subclass does.
     */
    @Nullable
    protected com.cylevel.youchat.calls.ui.controls.CallViewModel viewModel;

    public abstract void setViewModel(@Nullable com.cylevel.youchat.calls.ui.controls.CallViewModel ViewModel);

    /**
     * Same rule as viewModel: null unless a subclass stores the listener here.
     */
    @Nullable
    protected com.cylevel.youchat.calls.ui.controls.CallControlsListener handler;

    public abstract void setHandler(@Nullable com.cylevel.youchat.calls.ui.controls.CallControlsListener Handler);
}
