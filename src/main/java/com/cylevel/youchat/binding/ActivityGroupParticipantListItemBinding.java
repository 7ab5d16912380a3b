/*
 * Binds a layout that declares no variables, so each binding hook does nothing and the object only
 * ties the inflated root view to itself.
 */
package com.cylevel.youchat.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Binding of activity_group_participant_list_item, a layout with no bound variables: it holds the
 * root view only.
 */
public class ActivityGroupParticipantListItemBinding extends ViewDataBinding {

    public ActivityGroupParticipantListItemBinding(DataBindingComponent component, View view) {
        super(component, view, 0);
        view.setTag(null);
        // setRootTag stores this binding on the root view, where DataBindingUtil looks it up
        // again.
        setRootTag(view);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // False tells the caller that no variable has this id; the value passed is ignored.
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
