/*
 * Draws itself on a canvas as a coloured circle holding a microphone, an arrow or a countdown,
 * chosen from the state and the recording flag. Taps and long presses go through the standard
 * click listeners, which only act in the send state. In the record state with a listener,
 * onTouchEvent handles the raw touches itself, so those listeners are not reached. The recording
 * flag is set only on a press the listener allows, and release, cancel or a change away from the
 * record state clears it; the chat screen supplies the seconds left from outside.
 */
package com.cylevel.youchat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The button beside the chat input. In state 0 it is a microphone: pressing it starts a voice
 * recording (when the listener allows it), releasing it stops the recording, and a cancelled
 * touch cancels it. While recording it shows the seconds left. In state 2 it is a send arrow: a
 * tap sends, a long press sends with a lifetime.
 */
public class ChatSendButton extends View {

    /**
     * The chat screen's side of the button.
     */
    public interface Listener {
        void onRecordStart();

        void onRecordStop();

        void onSend();

        /**
         * Asked on each press in the record state; false leaves the button idle.
         */
        boolean hasRecordPermission();

        void onSendWithLifetime();
    }

    /**
     * A listener that can also throw a recording away.
     */
    public interface SendButtonListener extends Listener {
        void onRecordCancel();
    }

    public static final int STATE_RECORD = 0;
    /**
     * setState takes any int; a value other than these two draws the microphone but neither
     * records nor sends.
     */
    public static final int STATE_SEND = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int state = STATE_RECORD;
    private boolean recording;
    private int remainingTime;
    private Listener listener;

    public ChatSendButton(Context context) {
        this(context, null);
    }

    public ChatSendButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Being clickable lets super.onTouchEvent fire the click and long-click listeners below.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == STATE_SEND && listener != null) {
                    listener.onSend();
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed outside the send state.
                if (state != STATE_SEND || listener == null) {
                    return false;
                }
                listener.onSendWithLifetime();
                return true;
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setState(int state) {
        this.state = state;
        // Leaving the record state drops the flag without calling the listener, so the next redraw
        // shows the new icon instead of the countdown.
        if (state != STATE_RECORD) {
            recording = false;
        }
        invalidate();
    }

    public int getState() {
        return state;
    }

    /**
     * The seconds of recording left, shown while recording.
     */
    public void setRemainingTime(int seconds) {
        remainingTime = seconds;
        invalidate();
    }

    public boolean isRecording() {
        return recording;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside the record state, or with no listener, the view's normal click handling runs.
        if (state != STATE_RECORD || listener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Without permission the press is still consumed, but nothing records, and the
                // later up finds recording false and does nothing.
                if (listener.hasRecordPermission()) {
                    recording = true;
                    setPressed(true);
                    invalidate();
                    listener.onRecordStart();
                }
                // Consuming the down is what makes the following up and cancel events arrive here.
                return true;
            case MotionEvent.ACTION_UP:
                if (recording) {
                    recording = false;
                    setPressed(false);
                    invalidate();
                    listener.onRecordStop();
                }
                return true;
            // A cancel comes when a parent takes over the gesture; a SendButtonListener can throw
            // the recording away, while a plain Listener only has it stopped.
            case MotionEvent.ACTION_CANCEL:
                if (recording) {
                    recording = false;
                    setPressed(false);
                    invalidate();
                    if (listener instanceof SendButtonListener) {
                        ((SendButtonListener) listener).onRecordCancel();
                    } else {
                        listener.onRecordStop();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float cx = w / 2, cy = h / 2, r = Math.min(w, h) / 2;
        paint.setStyle(Paint.Style.FILL);
        // Red while recording, teal otherwise.
        paint.setColor(recording ? Color.rgb(211, 47, 47) : Color.rgb(0, 137, 123));
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.WHITE);
        if (recording) {
            paint.setTextSize(r * 0.8f);
            paint.setTextAlign(Paint.Align.CENTER);
            // Moving the baseline by half of ascent plus descent centres the digits on cy; ascent
            // is negative, so with ascent −30 and descent 8 the baseline sits 11 px below cy.
            canvas.drawText(String.valueOf(remainingTime), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        } else if (state == STATE_SEND) {
            path.reset();
            // A right-pointing triangle 0.9r wide and 0.9r tall, sized from the circle's radius.
            path.moveTo(cx - r * 0.4f, cy - r * 0.45f);
            path.lineTo(cx + r * 0.5f, cy);
            path.lineTo(cx - r * 0.4f, cy + r * 0.45f);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            // The microphone is built from r: a rounded capsule for the head, a thin stem under it
            // and a bar for the base.
            canvas.drawRoundRect(new RectF(cx - r * 0.18f, cy - r * 0.5f, cx + r * 0.18f, cy + r * 0.15f),
                    r * 0.18f, r * 0.18f, paint);
            canvas.drawRect(cx - r * 0.04f, cy + r * 0.15f, cx + r * 0.04f, cy + r * 0.45f, paint);
            canvas.drawRect(cx - r * 0.2f, cy + r * 0.4f, cx + r * 0.2f, cy + r * 0.48f, paint);
        }
    }
}
