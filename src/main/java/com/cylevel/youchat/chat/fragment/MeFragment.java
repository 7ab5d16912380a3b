package com.cylevel.youchat.chat.fragment;

import android.arch.lifecycle.Observer;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.setup.ProfileEditActivity;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;

/**
 * The "me" page of the phone's main menu (page 3 when the main menu has no toolbar menu). It is
 * the settings page with two more rows: "Edit profile", which opens ProfileEditActivity (a tablet
 * edits the profile from its top bar), and "Copy referral link", shown once MainChatActivity
 * learns that the member has a referral set (setReferrerLinkVisible).
 */
public class MeFragment extends MeSettingsFragment {

    private View referrerRow;
    private boolean referrerLinkVisible;
    private boolean keyboardShown;

    public static MeFragment newInstance() {
        return new MeFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View profileRow = view.findViewById(R.id.profile_edit);
        profileRow.setVisibility(View.VISIBLE);
        profileRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), ProfileEditActivity.class));
            }
        });
        referrerRow = view.findViewById(R.id.referrer_link_copy);
        applyReferrerRow();
    }

    @Override
    public void onDestroyView() {
        referrerRow = null;
        super.onDestroyView();
    }

    /**
     * Shows the referral row when visible is true and there is a referrer link and a clipboard;
     * a tap copies the link as plain text. Before the view exists the value is kept and applied
     * in onViewCreated.
     */
    public void setReferrerLinkVisible(boolean visible) {
        referrerLinkVisible = visible;
        applyReferrerRow();
    }

    /**
     * The page has no text field of its own: the pager tells every page when the soft keyboard
     * shows or hides, and this page only keeps the state (isKeyboardShown).
     */
    public void setKeyboardShown(boolean shown) {
        keyboardShown = shown;
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    @Override
    protected Observer<ApiResult<Boolean>> friendConfirmationObserver(Switch toggle) {
        return new FriendConfirmationFailureObserver(this, toggle);
    }

    private void applyReferrerRow() {
        if (referrerRow == null) return;
        final Context context = getContext();
        final String referrerLink = AppPreferences.getInstance().getReferrerLink();
        final ClipboardManager clipboard = context == null ? null
                : (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (!referrerLinkVisible || clipboard == null || StringUtils.isNullOrEmpty(referrerLink)) {
            referrerRow.setVisibility(View.GONE);
            referrerRow.setOnClickListener(null);
            return;
        }
        referrerRow.setVisibility(View.VISIBLE);
        referrerRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clipboard.setPrimaryClip(ClipData.newPlainText("label", referrerLink));
                Toast.makeText(context, R.string.me_fragment_referral_link_copied_message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
