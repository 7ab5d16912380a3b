/*
 * Binds an image favorite by loading a preview of the message's first media item, chosen by the
 * item's kind. Kind 0 decodes the Base64 text from getPath off the UI thread, or loads getUrl
 * through Glide when that text is empty. Kind 2 loads a local file named by getMimeType, and kind
 * 1000 hands the Base64 text to Base64ImageTask. The decoding tasks are posted to
 * App.getPrimaryHandler and return their bitmap through ThreadUtils.runOnUiThread.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.favorites.FavoriteViewHolder;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.ImageUtils;

import java.io.File;

public class ImageFavoriteBinder extends MessageHolder<MediaGroupMessage> {

    protected ImageFavoriteBinder(FavoriteViewHolder holder) {
        super(holder);
        holder.bindItem(this);

    }

    private void loadImageData(MediaItem item) {
        final String base64 = item.getPath();
        // Clearing first keeps the previous bitmap from showing while the decode runs.
        views.previewImage.setImageBitmap(null);
        if (!StringUtils.isEmpty(base64)) {
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Malformed Base64 and non-image bytes give a null bitmap, and the view stays
                    // blank.
                    byte[] decoded = ImageUtils.decodeBase64(base64);
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);

                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The null checks skip the update when the views or their preview
                            // image are gone by the time this runs.
                            if (views == null) {
                                return;
                            }
                            ImageView imageView = views.previewImage;
                            if (imageView == null) {
                                return;
                            }
                            imageView.setImageBitmap(bitmap);
                            views.previewImage.setVisibility(View.VISIBLE);
                        }
                    });
                }
            };

            App.getPrimaryHandler().post(task);
        } else {
            // Glide shows the ic_image placeholder until the URL loads, then crops the result to
            // fill the view.
            com.bumptech.glide.BitmapRequestBuilder request = com.bumptech.glide.Glide.with(views.previewImage.getContext())
                    .load(item.getUrl())
                    .asBitmap();
            request.placeholder(R.drawable.ic_image);
            request.centerCrop();
            request.into(views.previewImage);
            views.previewImage.setVisibility(View.VISIBLE);
        }
    }

    private void loadImageFile(MediaItem item, ImageView imageView) {
        String filePath =  item.getMimeType();
        // A null path, or one that names no existing file, leaves the view untouched.
        if (filePath != null && new File(filePath).exists()) {
            Context context = imageView.getContext();
            com.bumptech.glide.BitmapRequestBuilder request = com.bumptech.glide.Glide.with(context)
                    .load(item.getMimeType())
                    .asBitmap();
            // RESULT caches the transformed bitmap, decoded at 170 by 110 dp, rather than the full
            // source image.
            request.diskCacheStrategy(DiskCacheStrategy.RESULT);
            request.centerCrop();
            request.override((int) DeviceUtils.dpToPx(170), (int) DeviceUtils.dpToPx(110));
            request.into(imageView);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private void loadImageBase64(MediaItem item, ImageView previewImage) {
        String base64 = item.getPath();
        if (base64 == null || base64.length() == 0) {
            return;
        }

        Base64ImageTask task = new Base64ImageTask(this,base64, previewImage);
        App.getPrimaryHandler().post(task);
    }

    @Override
    public void bind(MediaGroupMessage message){
        super.bind(message);
        // An empty item list hides the preview and returns before the label is set.
        if ( message.getItems().size() == 0) {
            views.previewImage.setVisibility(View.GONE);
            return;
        }

        views.messageText.setText(R.string.favorites_image);

        // Kind 1 and any unlisted kind leave the preview blank after this clear.
        views.previewImage.setImageBitmap(null);
        MediaItem item = message.getItems().get(0);

        switch (item.getKind()) {
            case 2:
                loadImageFile(item, views.previewImage);
                break;

            case 1:
                break;

            case 0:
                loadImageData(item);
                break;

            case 1000:
                loadImageBase64(item, views.previewImage);
                break;

            default:
                break;
        }
    }
}
