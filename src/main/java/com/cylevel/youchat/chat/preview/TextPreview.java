/*
 * Reply preview for text messages with mentions. bind keeps the base text preview and hides the
 * image slot; a normal tap opens a dialog with the full text, where mentions become tappable tags
 * that open the tapped user's profile.
 */
package com.cylevel.youchat.chat.preview;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.ProfileViewActivity;
import com.cylevel.youchat.chat.mentions.MentionRenderer;
import com.cylevel.youchat.chat.mentions.TagClickSpan;
import com.cylevel.youchat.chat.messages.MessageViewHolder;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.vcard2.VCardLoader;

public class TextPreview extends BasePreview<MentionMessage> {
    protected TextPreview(MessageViewHolder viewHolder, VCardLoader repository) {
        super(viewHolder, repository);
        viewHolder.setActionListener(this);
    }

    /**
     * Started from the holder's item view context, not the dialog's.
     */
    private void openProfile(String jid) {
        ProfileViewActivity.start(host.itemView.getContext(), jid, true);
    }

    /**
     * Quick preview of text message
     *
     * @param dialog where text should be shown
     * @param messagePayload of sent text message
     */
    void showDialog(
            Dialog dialog,
            MentionMessage messagePayload
    ) {
        super.showDialog(dialog, messagePayload);

        // The stub lives in the base dialog layout set by super.showDialog, so that call must come
        // first.
        ViewStub stub = (ViewStub) dialog.findViewById(R.id.layout_stub);
        stub.setLayoutResource(R.layout.dialog_favorites_text_type);
        stub.inflate();

        TextView textView = (TextView) dialog.findViewById(R.id.dialog_favorites_text);
        // MentionRenderer works on this TextView, so the plain text goes in before the renderer is
        // built.
        textView.setText(messagePayload.getText());

        // Tag taps go to openProfile with the tapped login; tags use the accent color.
        MentionRenderer renderer = new MentionRenderer(
                new TagClickSpan.TagClickListener() {
                    @Override
                    public void onTagClicked(String login) {
                        openProfile(login);
                    }
                },
                textView,
                dialog.getContext().getResources().getColor(R.color.colorAccent)
        );

        renderer.refresh();
    }

    @Override
    public void onPrimaryChanged(
            Fragment fragment,
            MentionMessage messagePayload,
            boolean reversed
    ) {
        super.onPrimaryChanged(fragment, messagePayload, reversed);

        // A reversed tap only toggles selection in super; a normal tap opens the dialog.
        if (reversed) {
            // do nothing
        } else {
            // dialog handles click action
            if (fragment.getContext() == null) {
                // Without a context no dialog can be built, so the tap is ignored.
                return;
            }

            // show selected text message preview
            Dialog previewDialog = new Dialog(fragment.getContext());
            showDialog(previewDialog, messagePayload);
            // showDialog only fills the dialog, so it is shown here.
            previewDialog.show();
        }
    }

    /**
     *
     * Binds provided view holder with layout data.
     *
     * @param messagePayload message payload holder
     */
    @Override
    public void bind(MentionMessage messagePayload) {
        super.bind(messagePayload);
        // Text previews never show an image.
        host.replyImagePreview.setVisibility(View.GONE);
    }
}
