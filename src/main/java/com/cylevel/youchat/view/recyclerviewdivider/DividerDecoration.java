package com.cylevel.youchat.view.recyclerviewdivider;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * The list divider of the app's screens, made with its {@link DividerBuilder}: a 1 px line in the
 * theme's divider grey unless a size or colour is set.
 */
public class DividerDecoration extends FlexibleDividerDecoration {

    private DividerDecoration(int color, int size, int marginStart, int marginEnd,
                              VisibilityProvider visibilityProvider) {
        super(color, size, marginStart, marginEnd, visibilityProvider);
    }

    public static class DividerBuilder {
        private final Context context;
        private int color;
        private int size = 1;
        private int marginStart;
        private int marginEnd;
        private VisibilityProvider visibilityProvider;

        public DividerBuilder(Context context) {
            this.context = context;
            this.color = 0x1f000000;
        }

        /**
         * The space left free before and after the line, in pixels.
         */
        public DividerBuilder setMargins(int marginStart, int marginEnd) {
            this.marginStart = marginStart;
            this.marginEnd = marginEnd;
            return this;
        }

        /**
         * The thickness of the line, in pixels.
         */
        public DividerBuilder setSize(int size) {
            this.size = size;
            return this;
        }

        public DividerBuilder setColor(int colorResId) {
            this.color = ContextCompat.getColor(context, colorResId);
            return this;
        }

        public DividerBuilder setVisibilityProvider(VisibilityProvider visibilityProvider) {
            this.visibilityProvider = visibilityProvider;
            return this;
        }

        public DividerDecoration build() {
            return new DividerDecoration(color, size, marginStart, marginEnd, visibilityProvider);
        }
    }
}
