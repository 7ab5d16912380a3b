/*
 * Shows a confirmation dialog asking whether to report a user for spam, with send and cancel
 * buttons routed to a SpamReportPresenter. newInstance packs the user id, conversation id and user
 * JID into a parcelable SpamData argument. onCreate unpacks it and builds the presenter, which
 * onCreateDialog then needs for the message and the button handlers. Messages from the presenter
 * appear as toasts.
 */
package com.cylevel.youchat.spam;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;

public class SpamReportDialog extends DialogFragment implements SpamReportView {

    SpamReportAction presenter;
    SpamData spamData;

    public static SpamReportDialog newInstance(String userId, String conversationId, String userJid) {
        SpamReportDialog dialog = new SpamReportDialog();

        Bundle bundle = new Bundle();
        bundle.putParcelable("SPAM_DATA", new SpamData(userId, conversationId, userJid));
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public void showMessage(final Integer stringId) {
        // A null id means there is nothing to show; the presenter passes null after a successful
        // report and after cancel.
        if (stringId == null) {
            return;
        }
        // Posting to the main looper lets callers on any thread show the toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getAppContext(), stringId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without spam data there is nothing to report, so the hosting activity is finished and no
        // presenter is created.
        if (args == null || !args.containsKey("SPAM_DATA")) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }
        spamData = args.getParcelable("SPAM_DATA");
        if (spamData == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }

        presenter = new SpamReportPresenter(this, spamData);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(App.getAppContext().getString(R.string.spam_report));
        // The report_from_spam string is formatted with the user name from SpamData.
        builder.setMessage(String.format(App.getAppContext().getString(R.string.report_from_spam),
                spamData.getUserName()));
        builder.setPositiveButton(R.string.action_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.onSend();
            }
        });
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.onCancel();
            }
        });
        return builder.create();
    }
}
