/*
 * Clickable span for mentions in displayed messages. applyTo finds the mention's serialized tag in
 * a TextView, attaches itself there and rewrites the tag as "@name " in a new
 * SpannableStringBuilder. A click passes the mention's full JID to the listener unless it equals
 * the stored user key. Taps within 500 ms of the last one are ignored.
 */
package com.cylevel.youchat.chat.mentions;

import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.cylevel.youchat.util.AppPreferences;

public class TagClickSpan extends ClickableSpan {

    public interface TagClickListener {
        void onTagClicked(String userId);
    }

    private Mention mention;
    private TagClickListener listener;
    private int color;

    private boolean clickEnabled = true;

    public TagClickSpan(Mention mention, TagClickListener listener, int color) {
        this.mention = mention;
        this.listener = listener;
        this.color = color;
    }

    public void applyTo(TextView textView) {
        CharSequence text = textView.getText();

        String rawText = text.toString();
        String rawTag = mention.toString();
        String displayName = mention.getDisplayName() + " ";

        int tagStart = rawText.indexOf(rawTag);
        int tagLength = rawTag.length();
        int tagEnd = tagStart + tagLength;

        if (tagStart == -1) {
            return;
        }

        if (text instanceof Spannable) {
            Spannable spannable = (Spannable) text;

            spannable.setSpan(this, tagStart, tagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableStringBuilder conversation = new SpannableStringBuilder(spannable);

            conversation.replace(tagStart, tagEnd, displayName);
            textView.setText(conversation);
        } else {
            SpannableString spannable = SpannableString.valueOf(text);

            spannable.setSpan(this, tagStart, tagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableStringBuilder conversation = new SpannableStringBuilder(spannable);

            conversation.replace(tagStart, tagEnd, displayName);
            textView.setText(conversation);
        }

        if (!(textView.getMovementMethod() instanceof LinkMovementMethod)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onClick(View view) {
        if (!clickEnabled) {
            return;
        }
        clickEnabled = false;
        // getId widens a stored localpart to a full JID, so both the comparison and the callback
        // use that form.
        if (listener != null && !AppPreferences.getInstance().getUserKey().equals(mention.getId()))
            listener.onTagClicked(mention.getId());

        // Avoid multi clicks
        final Handler handler = new Handler();
        // The Handler is bound to the calling thread's looper, so the flag is restored on the
        // thread that handles clicks.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clickEnabled = true;
            }
        }, 500);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
