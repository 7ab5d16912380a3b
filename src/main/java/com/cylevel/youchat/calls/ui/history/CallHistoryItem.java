/*
 * Holds one call history row, covering one partner within one day group, plus static helpers the
 * layout binds with. The helpers hide or show icons, resolve the caller's name, and decide call
 * button visibility.
 */
package com.cylevel.youchat.calls.ui.history;

import android.databinding.BaseObservable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.call.AppFlags;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import java.util.Date;

public class CallHistoryItem extends BaseObservable {
    public String userId;
    public String displayName;
    public int icon = R.drawable.ic_call_outgoing;
    public Date lastCallDate;
    public int callCount;
    /**
     * The secondary icon slots stay hidden until a second or third call fills them.
     */
    public int callTypeIcon = NO_ICON;
    public int callStatusIcon = NO_ICON;
    /**
     * -1 marks an empty slot; iconForCallType returns the same value for unknown types.
     */
    public static int NO_ICON = -1;

    public static void bindIcon(ImageView imageView, int icon) {
        if (icon == NO_ICON) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setBackgroundResource(icon);
        }
    }

    public static void bindCallerName(TextView textView, CallHistoryItem item) {
        String callerName;
        // The name comes from the stored contact if present, otherwise from the formatted local
        // part of the XMPP address, and a generic unknown label is used when the id is empty.
        if (!StringUtils.isEmpty(item.userId)) {
            Contact contact = VCardRepositoryProvider.getRepository().getContact(item.userId);
            if (contact != null) {
                callerName = contact.getDisplayName();
            } else {
                callerName = StringUtils.formatName(org.jxmpp.util.XmppStringUtils.parseLocalpart(item.userId));
            }
        } else {
            callerName = textView.getContext().getString(R.string.who_unknown);
        }
        textView.setText(callerName);
    }

    public static int getCallButtonVisibility() {
        return AppFlags.callsEnabled ? View.VISIBLE : View.GONE;
    }

    public String getTitle() {
        // Up to three calls are shown by their icons alone; from four on, the count is prefixed,
        // so 5 calls give "(5) " plus the display name.
        if (callCount < 4) {
            return displayName;
        }

        return "(" + callCount + ") " + displayName;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setCallTypeIcon(int callTypeIcon) {
        this.callTypeIcon = callTypeIcon;
    }

    public void setCallStatusIcon(int callStatusIcon) {
        this.callStatusIcon = callStatusIcon;
    }
}
