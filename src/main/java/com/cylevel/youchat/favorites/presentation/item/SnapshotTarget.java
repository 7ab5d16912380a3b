/*
 * Glide target for the static map snapshot that LocationFavoriteBinder requests. When the bitmap
 * arrives, it queues a SnapshotSaver on the primary handler for caching, shows the bitmap in the
 * image view and fixes the view at 140 by 90 dp.
 */
package com.cylevel.youchat.favorites.presentation.item;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.cylevel.youchat.App;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.util.DeviceUtils;

class SnapshotTarget extends SimpleTarget<Bitmap> {
    final Favorite favorite;
    final ImageView imageView;

    SnapshotTarget(final LocationFavoriteBinder binder, final Favorite favorite, final ImageView imageView) {
        super();

        this.favorite = favorite;
        this.imageView = imageView;
    }

    @Override
    public void onResourceReady(@android.support.annotation.NonNull Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
        // The saver reads this target's favorite field, so it caches the image under the favorite
        // given to the constructor.
        App.getPrimaryHandler().post(new SnapshotSaver(this, resource));

        imageView.setImageBitmap(resource);
        imageView.setLayoutParams(
                new RelativeLayout.LayoutParams((int) DeviceUtils.dpToPx(140f), (int) DeviceUtils.dpToPx(90f))
        );
    }
}
