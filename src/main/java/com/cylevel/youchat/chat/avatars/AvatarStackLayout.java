/*
 * Arranges a list of avatar views into one or two rows of equal height inside a vertical
 * LinearLayout. The constructor first ties each view's click to the shared StackClickListener with
 * its original index. buildRows then picks a split from the view count, and makeRow builds each
 * horizontal row. Every row and every view gets weight 1, so they share the space evenly. With
 * more than four views, only the first four are placed, and the fourth is wrapped under a "+1"
 * label.
 */
package com.cylevel.youchat.chat.avatars;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylevel.youchat.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class AvatarStackLayout extends LinearLayout {
    /**
     * Read at click time rather than at construction, so a listener set after the constructor
     * still gets clicks; clicks are dropped while it is null.
     */
    private StackClickListener clickListener;

    public interface StackClickListener {
        void onStackItemClick(int index, View clickedView);
    }

    public AvatarStackLayout(Context context, List<View> stackedAvatars) {
        super(context);

        setOrientation(VERTICAL);

        final List<View> avatars = new ArrayList<>(stackedAvatars.size());
        for (int i = 0; i < stackedAvatars.size(); ++i) {
            // Copied into a final local so each click reports the view's position in the list
            // passed in, even after buildRows moves the view into a wrapper.
            final int index = i;
            View v = stackedAvatars.get(i);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        clickListener.onStackItemClick(index, view);
                    }
                }
            });
            avatars.add(v);
        }

        final List<LinearLayout> rows = buildRows(avatars);

        removeAllViews();
        for (LinearLayout row : rows) {
            // Rows come fresh from makeRow with no parent, so each is added in order, top row
            // first.
            if (row.getParent() == null)
                addView(row);
        }
    }

    /**
     * Builds one horizontal row from the given views. Weight 1 with MATCH_PARENT on the row splits
     * the stack's height evenly among rows, and weight 1 on each view splits the row's width, so
     * in a row of two each view gets half the width.
     */
    private LinearLayout makeRow(List<View> views) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);

        LayoutParams rowParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        rowParams.weight = 1;
        row.setLayoutParams(rowParams);

        for (View view : views) {
            LayoutParams viewParams = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            viewParams.weight = 1;
            view.setLayoutParams(viewParams);
          
            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if (view instanceof RelativeLayout) {
                RelativeLayout imageHolder = (RelativeLayout) view;
                View imageViewView = imageHolder.getChildAt(0);

                if (imageViewView instanceof ImageView) {
                    ImageView imageView = (ImageView) imageViewView;

                    RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams((int) DeviceUtils.dpToPx(370),
                            (int) DeviceUtils.dpToPx(110));
                    imageView.setLayoutParams(imageViewParams);

                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }

            // A view that already has a parent is skipped, because adding it again would throw;
            // its layout params set above are still replaced.
            if (view.getParent() == null)
                row.addView(view);
        }

        return row;
    }

    /**
     * Chooses the row split from the list size and returns the rows top to bottom; the makeRow
     * call after the switch builds the last row from whatever views points to then. One view gives
     * one row, two views give two rows of one, and four give two rows of two.
     */
    private List<LinearLayout> buildRows(List<View> views) {
        List<LinearLayout> rows = new ArrayList<>();

        switch (views.size()) {
            case 1:
                break;

            case 2:
                rows.add(makeRow(views.subList(0, 1)));
                views = views.subList(1, 2);
                break;

            // Three views: the first row takes views 0 and 1 and the second row is handed views 1
            // and 2, but view 1 already sits in the first row, so only view 2 is added there.
            case 3:
                rows.add(makeRow(views.subList(0, 2)));
                views = views.subList(1, 3);
                break;

            case 4:
                rows.add(makeRow(views.subList(0, 2)));
                views = views.subList(2, 4);
                break;

            // Any other size: views 0 and 1 form the top row and views 2 and 3 the bottom row,
            // with view 3 wrapped under a centered label; views after index 3 are not placed. The
            // label text is fixed and does not depend on how many views are left out.
            default:
                rows.add(makeRow(views.subList(0, 2)));

                TextView countOverflowText = new TextView(getContext());
                String countOverflowString = "" + "+1";
                countOverflowText.setText(countOverflowString);
                countOverflowText.setTextSize(40);

                countOverflowText.setShadowLayer(1.6f, 1.5f, 1.3f, Color.parseColor("#222222"));
                countOverflowText.setTextColor(Color.parseColor("#FFFFFF"));
                // A new TextView has no layout params yet, so this is null and fresh WRAP_CONTENT
                // params are created to carry the centering rule.
                RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) countOverflowText.getLayoutParams();
                if (textParams == null) {
                    textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                countOverflowText.setLayoutParams(textParams);

                RelativeLayout countOverflowView = new RelativeLayout(getContext());
                // setPadding takes pixels, so this inset is 4 px, not dp.
                countOverflowView.setPadding(4, 4, 4, 4);
                countOverflowView.addView(views.get(3));
                countOverflowView.addView(countOverflowText);

                // The set writes through to the avatars list from the constructor, so the subList
                // taken next holds the wrapper in place of the bare view; the bare view keeps its
                // own click listener inside the wrapper.
                views.set(3, countOverflowView);
                views = views.subList(2, 4);
        }

        rows.add(makeRow(views));

        return rows;
    }

    /**
     * Overloads View.setOnClickListener with a different parameter type, so it leaves the
     * per-avatar click listeners from the constructor in place.
     */
    public void setOnClickListener(StackClickListener listener) {
        this.clickListener = listener;
    }
}
