/*
 * Draws a centred date label on a rounded background above each chat message that starts a new
 * calendar day, and reserves vertical space for it. Both overrides get the message SortedList from
 * either the private-chat or the group-chat adapter, and do nothing for any other adapter. They
 * compare each item's received date with the one before it through DateUtil.isSameDay.
 * getItemOffsets opens a gap at the top of an item, and onDraw paints into that gap from the top
 * of the item's decorated bounds, so both methods must pick the same positions. The paints and the
 * date format are built once in the constructor and reused on every frame.
 */
package com.cylevel.youchat.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cylevel.youchat.R;
import com.cylevel.youchat.message.ChatMessage;
import com.cylevel.youchat.muc.view.MucFragment;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DateUtil;
import com.cylevel.youchat.view.imageseditor.DensityUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateHeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * Read once when the class is initialised, so a user key that changes later is not seen by
     * this field.
     */
    private static final String currentUserId = AppPreferences.getInstance().getUserKey();

    /**
     * Reused for every child on every draw pass, so onDraw allocates no Rect per frame.
     */
    private final Rect bounds = new Rect();
    private Paint textPaint;
    private Paint backgroundPaint;
    private DateFormat dateFormat;

    public DateHeaderDecoration(Context context) {

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(DensityUtils.dpToPx(15.0F, context));
        textPaint.setColor(DensityUtils.resolveThemeColor(context, android.R.attr.textColorSecondary));

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.checkbox_unchecked_color));
        backgroundPaint.setTextSize(DensityUtils.dpToPx(15.0F, context));

        // Uses the default locale's date-only style, so labels show no time of day.
        dateFormat = SimpleDateFormat.getDateInstance();
    }

    //~ Methods ........................................................................................................................................................

    // Draws a date label above the first message of each day
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {

        // Paired with the restore at the end of the method so the canvas state is the same after
        // this decoration draws.
        canvas.save();

        final int right = parent.getWidth();

        int nChildren = parent.getChildCount();

        RecyclerView.Adapter adapter = parent.getAdapter();
        android.support.v7.util.SortedList<ChatMessage> messages;

        if (adapter instanceof PrivateChatFragment.MessageAdapter) {

            messages = ((PrivateChatFragment.MessageAdapter) adapter).getMessages();
        }

        else if (adapter instanceof MucFragment.MessageAdapter) {

            messages = ((MucFragment.MessageAdapter) adapter).getMessages();
        }

        else {

            return;
        }

        for (int i = nChildren-1; i >= 0; i--) {

            final View child = parent.getChildAt(i);

            final int adapterPosition = parent.getChildAdapterPosition(child);
            // Children that are being removed or animated can have no adapter position, and they
            // get no header.
            if (adapterPosition == RecyclerView.NO_POSITION) {

                continue;
            }

            // The bounds include the offsets from getItemOffsets, so bounds.top is the top of the
            // gap reserved for the label.
            parent.getDecoratedBoundsWithMargins(child, bounds);

            String text;
            float textX;
            float textY;
            float tWidth;
            RectF rect;

            // If the list holds fewer items than the child's position implies, drawing stops for
            // the rest of this pass instead of reading past the end.
            if (messages.size() - 1 < adapterPosition) {

                return;
            }

            Date currentDate = messages.get(adapterPosition).getReceivedAt();

            if (adapterPosition == 0) {

                currentDate = messages.get(adapterPosition).getReceivedAt();
                text = dateFormat.format(currentDate);;
                tWidth = textPaint.measureText(text);
                textX = (right - tWidth) / 2;
                // The pill extends 34 px on each side of the text and runs from 6 dp to 28 dp
                // below bounds.top. For example, with a parent width of 1080 and a text width of
                // 200, textX is 440 and the pill spans x from 406 to 674.
                rect = new RectF(textX - 34, bounds.top + DensityUtils.dpToPx(6.0F), textX + tWidth + 34, bounds.top + DensityUtils.dpToPx(28.0F));

                canvas.drawRoundRect(rect, DensityUtils.dpToPx(10.0F), DensityUtils.dpToPx(10.0F), backgroundPaint);

                // The text baseline at 22 dp sits inside the 6 to 28 dp pill.
                canvas.drawText(text, textX, bounds.top + DensityUtils.dpToPx(22.0F), textPaint);
            }

            if (adapterPosition > 0) {

                Date previousDate = messages.get(adapterPosition - 1).getReceivedAt();

                // A header is drawn only when this message falls on a different day from the
                // message just above it.
                if (!DateUtil.isSameDay(previousDate, currentDate)) {

                    text = dateFormat.format(currentDate);
                    tWidth = textPaint.measureText(text);
                    textX = (right - tWidth) / 2;
                    rect = new RectF(textX - 34, bounds.top + DensityUtils.dpToPx(6.0F), textX + tWidth + 34, bounds.top + DensityUtils.dpToPx(28.0F));

                    canvas.drawRoundRect(rect, DensityUtils.dpToPx(10.0F), DensityUtils.dpToPx(10.0F), backgroundPaint);

                    canvas.drawText(text, textX, bounds.top + DensityUtils.dpToPx(22.0F), textPaint);
                }
            }
        }

        canvas.restore();
    }

    // Reserves space above items that start a new day
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        super.getItemOffsets(outRect, view, parent, state);

        RecyclerView.Adapter adapter = parent.getAdapter();
        android.support.v7.util.SortedList<ChatMessage> messages;

        if (adapter instanceof PrivateChatFragment.MessageAdapter) {

            messages = ((PrivateChatFragment.MessageAdapter) adapter).getMessages();
        }

        else if (adapter instanceof MucFragment.MessageAdapter) {

            messages = ((MucFragment.MessageAdapter) adapter).getMessages();
        }

        else {

            return;
        }

        // A view that is not bound to an adapter position gets no extra offset.
        final int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {

            return;
        }

        // First item
        if (position == 0) {

            // The 64 offset is raw pixels, unlike the dp-based drawing offsets, so that reserved
            // gap does not scale with screen density.
            if (currentUserId.equals(messages.get(0).getGroupId()) || messages.get(0).getType() == 800) {

                // The first item gets a smaller raw-pixel gap when the first message's group id
                // equals the current user key or its type is 800.
                outRect.top = 64;
            }

            else {

                // In every other case the first item gets 28 dp, which matches the bottom edge of
                // the pill drawn in onDraw.
                outRect.top = DensityUtils.dpToPx(28.0F);
            }
        }

        else if (position > 0) {

            Date currentDate = messages.get(position).getReceivedAt();
            Date previousDate = messages.get(position - 1).getReceivedAt();

            // A message that starts a new day gets a top gap of 84 raw pixels in both branches,
            // and a message on the same day keeps the default offset.
            if (!DateUtil.isSameDay(previousDate, currentDate)) {

                if (currentUserId.equals(messages.get(0).getGroupId())) {

                    outRect.top = 84;
                }

                else {

                    outRect.top = 84;
                }
            }
        }
    }
}
