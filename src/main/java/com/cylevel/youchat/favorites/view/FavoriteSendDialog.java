/*
 * Fills a caller-supplied Dialog with the favorites send layout and wires its buttons to a
 * FavoritesViewModel taken from the hosting activity. With a recipient id, the send button is
 * active and the recipient's name and avatar are loaded. For favorite types that support a
 * lifetime, a timer toggle and a lifetime radio group are also active. Without a recipient, only
 * cancel remains. The lifetime choice sits in a one-element array that the radio listener writes
 * and the send listener reads at click time.
 */
package com.cylevel.youchat.favorites.view;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.data.chat.MessageLifetime;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.presentation.FavoritesViewModel;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class FavoriteSendDialog {

    /**
     * The context must be a MainChatActivity or a FavoritesActivity; any other type fails the cast
     * in the else branch with ClassCastException. ViewModelProviders scopes the model to that
     * activity, so repeated calls from the same activity get the same instance.
     */
    public static FavoritesViewModel obtainViewModel(Context viewContext) {
        FavoritesViewModel viewModel;
        if (viewContext instanceof MainChatActivity) {
            viewModel = ViewModelProviders.of((MainChatActivity) viewContext)
                    .get(FavoritesViewModel.class);
        } else {
            viewModel = ViewModelProviders.of((FavoritesActivity) viewContext)
                    .get(FavoritesViewModel.class);
        }
        return viewModel;
    }

    /**
     * setContentView replaces any earlier content, so every listener is bound anew on each call,
     * capturing the recipient, favorite and view model passed in.
     */
    public static void showSendDialog(Context context, Dialog dialog, String recipient, Favorite favorite) {
        FavoritesViewModel viewModel = obtainViewModel(context);
        // getWindow can return null, hence the guard; the transparent window background lets the
        // layout's own shape show.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setContentView(R.layout.dialog_favorites_send);

        // Null and empty both count as no recipient, which hides the send button and the recipient
        // block below.
        final boolean directRecipientSelected = !StringUtils.isNullOrEmpty(recipient);

        Button sendBtn = dialog.findViewById(R.id.dialog_favorites_btn_send);
        ImageButton timerBtn = dialog.findViewById(R.id.dialog_favorites_btn_timer);
        Button cancelBtn = dialog.findViewById(R.id.dialog_favorites_btn_cancel);
        RadioGroup lifetimeRadioGroup = dialog.findViewById(R.id.message_lifetime_radio_group);

        // Both lifetime controls start hidden and are revealed only for lifetime-capable types;
        // INVISIBLE keeps the timer's space in the layout while GONE removes the radio group from
        // it.
        timerBtn.setVisibility(View.INVISIBLE);
        lifetimeRadioGroup.setVisibility(View.GONE);

        if (directRecipientSelected) {
            // Lifetime picked in the radio group; stays null when none was chosen
            final MessageLifetime[] selectedLifetime = new MessageLifetime[1];
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no choice, including every type without lifetime support, resetProgress
                    // is called instead of setProgress. The dialog is dismissed in both
                    // cases.
                    if (selectedLifetime[0] == null) {
                        viewModel.resetProgress(favorite.getId());
                    } else {
                        viewModel.setProgress(favorite.getId(), selectedLifetime[0].getLifetime());
                    }
                    dialog.dismiss();
                }
            });

            // Otherwise the timer stays invisible and the radio group stays gone, leaving no way
            // to pick a lifetime.
            if (favorite.toSnapshot().getType().isLifetimeSupported()) {
                timerBtn.setVisibility(View.VISIBLE);
                timerBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap flips the group between VISIBLE and GONE; hiding it does not
                        // clear a lifetime already chosen.
                        lifetimeRadioGroup.setVisibility(
                                lifetimeRadioGroup.getVisibility() == View.VISIBLE ?
                                        View.GONE : View.VISIBLE
                        );
                    }
                });

                lifetimeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // Maps the checked button id to its MessageLifetime; an id not listed
                        // leaves the previous choice in place. Example: checking 1h and then off
                        // leaves LIFETIME_OFF, which is not null, so send calls setProgress with
                        // its lifetime value.
                        switch (i) {
                            case R.id.button_lifetime_3h:
                                selectedLifetime[0] = MessageLifetime.LIFETIME_3H;
                                break;
                            case R.id.button_lifetime_1h:
                                selectedLifetime[0] = MessageLifetime.LIFETIME_1H;
                                break;
                            case R.id.button_lifetime_30m:
                                selectedLifetime[0] = MessageLifetime.LIFETIME_30MIN;
                                break;
                            case R.id.button_lifetime_off:
                                selectedLifetime[0] = MessageLifetime.LIFETIME_OFF;
                                break;
                            case R.id.button_lifetime_12h:
                                selectedLifetime[0] = MessageLifetime.LIFETIME_12H;
                                break;
                            case R.id.button_lifetime_6h:
                                selectedLifetime[0] = MessageLifetime.LIFETIME_6H;
                                break;
                        }
                    }
                });
            }
        } else {
            sendBtn.setVisibility(View.GONE);
        }
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if (!directRecipientSelected) {
            RelativeLayout recipientLayout = dialog.findViewById(R.id.dialog_favorites_recipient_data_layout);
            recipientLayout.setVisibility(View.GONE);
        } else {
            Attachment recipientContact = RealmUtil.getAttachment(recipient);
            CircleImageView contactAva = dialog.findViewById(R.id.dialog_favorites_contact_ava);
            TextView recipientName = dialog.findViewById(R.id.dialog_favorites_recipient);

            // If no attachment is stored for the recipient id, the name and avatar keep whatever
            // the layout defines.
            if (recipientContact != null) {
                recipientName.setText(recipientContact.getDisplayName());
                // Glide loads the avatar URL as a bitmap into the circular view, showing the
                // placeholder drawable while it loads.
                com.bumptech.glide.BitmapRequestBuilder requestBuilder = Glide.with(context)
                        .load(recipientContact.getAvatarUrl())
                        .asBitmap();
                requestBuilder.placeholder(R.drawable.ic_contact_placeholder_avatar);
                requestBuilder.into(contactAva);
            }
        }
    }
}
