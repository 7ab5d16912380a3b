/*
 * Binds a MentionMessage to a text row and reports touches on it. bind cuts the content to a
 * configured maximum and appends the time text as invisible padding. It measures the result with
 * StaticLayout at maxWidth to choose where the time view is anchored. It then sets the text,
 * builds a MentionRenderer whose tag clicks open a profile, installs a touch listener, and ends
 * with bindState for the translation row. setMaxWidth must be called before bind, and
 * suppressClick and longPressFired carry over between touch events to decide what ACTION_UP does.
 */
package com.cylevel.youchat.chat.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.ProfileViewActivity;
import com.cylevel.youchat.chat.mentions.MentionRenderer;
import com.cylevel.youchat.chat.mentions.TagClickSpan;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.StringUtils;

public class TextMessagePresenter extends BaseMessageBinder<MentionMessage> {
    private MessageAdapter.TextViewHolder holder;
    /**
     * Wrap width in pixels for both StaticLayout measurements in bind; it must be set before
     * binding.
     */
    private int maxWidth;
    /**
     * When true, ACTION_UP does not report a release to the PressListener.
     */
    private boolean suppressClick;
    /**
     * Set by the long-press runnable only when a listener received the call; cleared only by an
     * ACTION_UP while clicks are suppressed.
     */
    private boolean longPressFired;
    private PressListener pressListener;
    private MentionRenderer linkSpanner;

    /**
     * onLongPress fires after the system long-press timeout if the finger stays within the slop;
     * onRelease fires on ACTION_UP whenever clicks are not suppressed.
     */
    public interface PressListener {
        void onLongPress();

        void onRelease();
    }

    public TextMessagePresenter(MessageAdapter.TextViewHolder holder) {
        super(holder);
        this.holder = holder;

        holder.setBinder(this);
    }

    /**
     * Compares raw screen coordinates with the press start using a fixed 10-pixel limit on each
     * axis; a move of 8 in x and 12 in y counts as beyond it.
     */
    private boolean isMovedBeyondTouchSlop(MotionEvent event, float x, float y) {
        return Math.abs(event.getRawX() - x) > 10 || Math.abs(event.getRawY() - y) > 10;
    }

    /**
     * Any of these three states makes bind anchor the time view below the translation row instead
     * of beside the text.
     */
    private boolean isSpecialState(MentionMessage message) {
        return message.isTranslating() || message.isTranslationFailed() || message.isReady();
    }

    private boolean isClickAllowed() {
        return !suppressClick;
    }

    public void setPressListener(PressListener pressListener) {
        this.pressListener = pressListener;
    }

    /**
     * The checks run in order, and each early return leaves the other views as they were. isTranslating
     * shows the progress view and in-progress string, and isTranslationFailed shows the error view and
     * string. Empty text hides the row; any other text is shown.
     */
    public void bindState(MentionMessage message) {
        if (message.isTranslating()) {
            holder.translatedDelimiter.setVisibility(View.VISIBLE);
            holder.translatedLayout.setVisibility(View.VISIBLE);

            holder.translationProgress.setVisibility(View.VISIBLE);
            holder.translationErrorView.setVisibility(View.GONE);
            holder.translatedText.setText(R.string.translation_in_progress);
            return;
        }

        if (message.isTranslationFailed()) {
            holder.translatedDelimiter.setVisibility(View.VISIBLE);
            holder.translatedLayout.setVisibility(View.VISIBLE);

            holder.translationErrorView.setVisibility(View.VISIBLE);
            holder.translationProgress.setVisibility(View.GONE);
            holder.translatedText.setText(R.string.error_request_failed);
            return;
        }

        if (StringUtils.isEmpty(message.getText())) {
            holder.translatedDelimiter.setVisibility(View.GONE);
            holder.translatedLayout.setVisibility(View.GONE);
            return;
        }

        holder.translationProgress.setVisibility(View.GONE);
        holder.translationErrorView.setVisibility(View.GONE);
        holder.translatedDelimiter.setVisibility(View.VISIBLE);
        holder.translatedLayout.setVisibility(View.VISIBLE);
        holder.translatedText.setText(message.getText());
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void bind(MentionMessage message, boolean partially) {
        super.bind(message, partially);

        // The handler uses the looper of the thread calling bind, so the long-press runnable runs
        // there; the one-element arrays let the touch lambda update the press start.
        final Handler handler = new Handler();
        final float[] startX = {0};
        final float[] startY = {0};

        String messageContent = message.getContent();
        Context context = holder.itemView.getContext();
        // Content longer than the configured limit is cut to it, e.g. with a limit of 10 a
        // 14-character text keeps its first 10 characters.
        int maxTextMessageLength = context.getResources().getInteger(R.integer.max_length_message_edit_text);
        if (messageContent.length() > maxTextMessageLength) {
            messageContent = messageContent.substring(0, maxTextMessageLength);
        }

        final CharSequence sourceStr = messageContent;

        CharSequence txtSent = viewHolder.timeTextView.getText();
        CharSequence txtSend = txtSent.toString();

        SpannableString sourceStrSSpannable = new SpannableString(sourceStr);
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder(sourceStrSSpannable);
        // Two leading spaces keep a gap between message and time, and the span below gives the
        // padding the time view's text size so it is measured like the real time.
        SpannableString oninedit = new SpannableString("  " + txtSend.toString());

        // The time text is appended invisibly so the measured last line leaves room for it
        oninedit.setSpan(new AbsoluteSizeSpan((int) holder.timeTextView.getTextSize()), 0, oninedit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        oninedit.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, oninedit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageBuilder.append(oninedit);

        StaticLayout staticLayout = new StaticLayout(messageBuilder, holder.messageText.getPaint(), maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
        // Measures the time text alone with the time view's paint; the width of its first line
        // becomes wordPubSize.
        final StaticLayout staticPubLayout = new StaticLayout(txtSend, holder.timeTextView.getPaint(), maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);

        int lineCount = staticLayout.getLineCount();
        int wordPubSize = (int) staticPubLayout.getLineWidth(0);
        int lastLineWidth = (int) staticLayout.getLineWidth(lineCount - 1);

        int k;

        // The two wordPubSize terms cancel, so this tests whether the padded last line fits in
        // maxWidth while no translation state applies; e.g. with maxWidth 600 a 580-pixel last
        // line pulls the time up by 11 dp over the bottom of the message text, while a translating
        // message puts it below translatedLayout with no margin.
        if (lastLineWidth - wordPubSize + wordPubSize <= maxWidth && !isSpecialState(message)) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.timeTextView.getLayoutParams();
            layoutParams.topMargin = (int) -(DeviceUtils.dpToPx(11));
            k = holder.messageText.getId();
        } else {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.timeTextView.getLayoutParams();
            layoutParams.topMargin = 0;
            k = holder.translatedLayout.getId();
        }

        // Both branches edited this same params object; setLayoutParams applies the new anchor and
        // margin by requesting a new layout.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.timeTextView.getLayoutParams();
        layoutParams.topToBottom = k;
        holder.timeTextView.setLayoutParams(layoutParams);

        // The padded builder is what gets displayed, so in the fitting case the real time view
        // sits over the blank space reserved at the end of the last line.
        holder.messageText.setText(messageBuilder);
        linkSpanner = new MentionRenderer(new TagClickSpan.TagClickListener() {
            @Override
            public void onTagClicked(String data) {
                openProfile(data);
            }
        }, holder.messageText, holder.itemView.getContext().getResources().getColor(R.color.colorAccent));
        linkSpanner.refresh();
        holder.messageText.setVisibility(View.VISIBLE);

        // Posted on ACTION_DOWN; with no listener attached it does nothing and leaves
        // longPressFired unset.
        Runnable longPress = () -> {
            if (pressListener != null) {
                pressListener.onLongPress();
                longPressFired = true;
            }
        };

        // Returning true on ACTION_DOWN makes the view receive the rest of the gesture; returning
        // false for a move inside the slop leaves that event to other handling.
        holder.messageText.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                    startX[0] = event.getRawX();
                    startY[0] = event.getRawY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                    // Leaving the slop or a cancelled gesture cancels the pending long press. A
                    // press that stays inside the slop still fires it.
                    if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                            || isMovedBeyondTouchSlop(event, startX[0], startY[0])) {
                        handler.removeCallbacks(longPress);
                        return true;
                    }
                    return false;
                // Release always cancels a pending long press first. When clicks are allowed it
                // reports onRelease even if the long press already fired, leaving longPressFired
                // set. When clicks are suppressed, a fired long press is consumed and its flag
                // cleared; otherwise the event falls through unconsumed.
                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(longPress);
                    if (isClickAllowed()) {
                        if (pressListener != null) {
                            pressListener.onRelease();
                        }
                        return true;
                    } else if (longPressFired) {
                        longPressFired = false;
                        return true;
                    }
                    break;
            }
            return false;
        });

        bindState(message);
    }

    public void setSuppressClick(boolean suppressClick) {
        this.suppressClick = suppressClick;
    }

    @Override
    public View getContentView() {
        return holder.messageText;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * Receives the tag data from a mention click and uses it as the username.
     */
    public void openProfile(String username) {
        ProfileViewActivity.start(holder.itemView.getContext(), username, true);
    }
}
