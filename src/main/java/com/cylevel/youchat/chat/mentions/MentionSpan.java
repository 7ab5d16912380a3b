/*
 * Colored, clickable span that marks a mention already written out as "@name" text in the
 * composer. applySpan attaches it to a range of a TextView and turns on link handling. getTag
 * returns the serialized tag, which serialize uses to turn the text back into a message. A click
 * passes the display name to an optional listener.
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

public class MentionSpan extends ClickableSpan {

    public interface MentionClickListener {
        void onMentionClicked(String userName);
    }

    private Mention mention;
    private MentionClickListener listener;
    private int color;

    private boolean clickEnabled = true;

    public MentionSpan(Mention mention, MentionClickListener listener, int color) {
        this.mention = mention;
        this.listener = listener;
        this.color = color;
    }

    public String getTag() {
        return mention.toString();
    }

    public void applySpan(TextView textView, int start, int end) {
        CharSequence text = textView.getText();

        String displayName = mention.getDisplayName() + " ";

        if (start == -1) {
            return;
        }
        if (end <= start) {
            end = start + displayName.length();
        }

        if (text instanceof Spannable) {
            Spannable spannable = (Spannable) text;
            spannable.setSpan(this, start, end - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableStringBuilder conversation = new SpannableStringBuilder(spannable);
            textView.setText(conversation);
        } else {
            SpannableString spannable = SpannableString.valueOf(text);
            spannable.setSpan(this, start, end - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableStringBuilder conversation = new SpannableStringBuilder(spannable);
            textView.setText(conversation);
        }

        // LinkMovementMethod is what passes touches on to ClickableSpan.onClick; without it the
        // span only changes the text color.
        if (!(textView.getMovementMethod() instanceof LinkMovementMethod)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public String getDisplayName() {
        return mention.getDisplayName();
    }

    @Override
    public void onClick(View view) {
        if (!clickEnabled) {
            return;
        }
        // The flag stays false for 500 ms after a click, so further taps in that window are
        // dropped. The Handler is bound to the calling thread's looper.
        clickEnabled = false;
        if (listener != null)
            listener.onMentionClicked(mention.getDisplayName());

        // Avoid multi clicks
        final Handler handler = new Handler();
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
