/*
 * Turns a dialog Bundle into a group call fragment with a SelectionPresenter attached, or null
 * when the arguments don't describe one. The "action" string must name a GroupCallAction and
 * "MUC_ID" must be non-blank; PICK_USERS and INVITE each get a fragment, and any other action
 * yields null.
 */
package com.cylevel.youchat.groupcall.ui;

import android.os.Bundle;

import com.cylevel.youchat.groupcall.GroupCallAction;
import com.cylevel.youchat.groupcall.domain.ViewModelFactory;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.muc.repository.MucRepository;

public class GroupCallDialogFactory {

    public static GroupCallPickerFragment create(Bundle args) {
        if (args == null) return null;

        // The "" default makes a missing action fail in valueOf like an unknown one, so both reach
        // the catch and return null.
        String action = args.getString("action", "");
        GroupCallAction selectionAction;
        try {
            selectionAction = GroupCallAction.valueOf(action);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String mucId = args.getString("MUC_ID");
        if (com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(mucId)) return null;

        ViewModelFactory viewModelFactory = new ViewModelFactory();
        MucRepository repository = MucProvider.getRepository();

        if (selectionAction == GroupCallAction.PICK_USERS) {
            GroupCallPickerFragment dialog = new GroupCallPickerFragment();
            dialog.setArguments(args);
            // The presenter isn't kept here; its constructor hands itself to the dialog through
            // setViewModel.
            new SelectionPresenter(mucId, dialog, repository, viewModelFactory);
            return dialog;
        }

        else if (selectionAction == GroupCallAction.INVITE) {
            GroupCallSetupFragment dialog = new GroupCallSetupFragment();
            new SelectionPresenter(mucId, dialog, repository, viewModelFactory).preselect(args.getStringArrayList("users"));
            dialog.setArguments(args);
            return dialog;
        }

        return null;
    }
}
