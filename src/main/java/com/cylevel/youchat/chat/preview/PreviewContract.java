/*
 * Lets a message holder bind a reply preview, forward taps to it and release it.
 */
package com.cylevel.youchat.chat.preview;

import android.support.v4.app.Fragment;

import com.cylevel.youchat.data.chat.ChatMessage;

public interface PreviewContract<MT extends ChatMessage> {
    void bind(MT messagePayload);

    void onPrimaryChanged(Fragment fragment, MT messagePayload, boolean reversed);

    void dispose();
}
