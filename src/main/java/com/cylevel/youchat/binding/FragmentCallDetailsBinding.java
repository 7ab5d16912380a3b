/*
 * Declares the abstract binding for the call details layout. It exposes four of its views, holds
 * the header view model and the click handler that a subclass sets, and provides inflate helpers
 * that build the binding from R.layout.fragment_call_details.
 */
package com.cylevel.youchat.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cylevel.youchat.R;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class FragmentCallDetailsBinding extends ViewDataBinding {

    @NonNull
    public final ImageButton actionButton;
    @NonNull
    public final CircleImageView avatar;
    @NonNull
    public final TextView title;
    @NonNull
    public final RecyclerView list;

    /**
     * header and textEmpty are accepted but not stored, so callers cannot reach those views
     * through this binding.
     */
    protected FragmentCallDetailsBinding(Object _bindingComponent, View _root, int _localFieldCount
            , ImageButton actionButton
            , CircleImageView avatar
            , TextView title
            , CardView header
            , RecyclerView list
            , TextView textEmpty) {
        super((DataBindingComponent) _bindingComponent, _root, _localFieldCount);
        this.actionButton = actionButton;
        this.avatar = avatar;
        this.title = title;
        this.list = list;
    }

    @NonNull
    public static FragmentCallDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component that DataBindingUtil currently holds.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentCallDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // The cast assumes the layout's generated binding is a subclass of this type.
        return (FragmentCallDetailsBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_call_details, root, attachToRoot, (DataBindingComponent) bindingComponent);
    }

    @Nullable
    protected com.cylevel.youchat.calls.ui.history.details.CallDetailsHeader mViewModel;

    public abstract void setViewModel(@Nullable com.cylevel.youchat.calls.ui.history.details.CallDetailsHeader ViewModel);

    @Nullable
    protected com.cylevel.youchat.calls.ui.history.details.CallDetailsClickHandler mHandler;

    public abstract void setHandler(@Nullable com.cylevel.youchat.calls.ui.history.details.CallDetailsClickHandler Handler);

}
