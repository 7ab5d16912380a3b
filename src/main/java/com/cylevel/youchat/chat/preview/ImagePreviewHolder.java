/*
 * Shows the first item of a media group message as an image in the reply preview and in a pop-up
 * dialog. The item's kind picks the source: 0 goes to loadImage, 2 to loadFileImage and 1000 to
 * loadBase64Image, and any other kind leaves the image empty. Base64 decoding is posted to the
 * app's primary handler and the bitmap is set back on the UI thread, while URL and file loads go
 * through Glide.
 */
package com.cylevel.youchat.chat.preview;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.messages.MessageViewHolder;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.util.ImageUtils;

import java.io.File;
import java.util.List;

public class ImagePreviewHolder extends BasePreview<MediaGroupMessage> {

    protected ImagePreviewHolder(
            MessageViewHolder messageViewHolder, VCardLoader loader) {
        super(messageViewHolder, loader);
        messageViewHolder.setActionListener(this);
    }

    // Shows the embedded base64 thumbnail first, then loads the full image from its URL.
    private void loadImage(final MediaItem mediaItem, final ImageView field) {
        String filePath = mediaItem.getPath();

        // Clears the previous image first so it does not stay on screen while the new one loads.
        field.setImageBitmap(null);
        // With no embedded data, Glide loads the URL straight away and shows a placeholder until
        // the image arrives.
        if (StringUtils.isEmpty(filePath)) {
            BitmapRequestBuilder builder =
                    Glide.with(host.itemView.getContext()).load(mediaItem.getUrl()).asBitmap();
            builder.placeholder(R.drawable.image_placeholder);
            builder.into(field);
            field.setVisibility(View.VISIBLE);
        } else {
            // The thumbnail is decoded on the primary handler; once it is shown, Glide loads the
            // URL into the same view and replaces the thumbnail when done.
            Runnable decodeImage = new Runnable() {
                @Override
                public void run() {
                    // decodeByteArray returns null for malformed input and for bytes that are no
                    // image, which blanks the view.
                    byte[] imageAsBytes = ImageUtils.decodeBase64(filePath);
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0,
                            imageAsBytes.length);

                    ThreadUtils.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    field.setImageBitmap(bitmap);
                                    field.setVisibility(View.VISIBLE);
                                    Glide.with(host.itemView.getContext()).load(mediaItem.getUrl())
                                            .asBitmap().into(field);
                                }
                            }
                    );
                }
            };
            App.getPrimaryHandler().post(decodeImage);
        }
    }

    private void loadFileImage(final MediaItem mediaItem, final ImageView field) {
        // The value from getMimeType is used here as a local file path; if it is null or no file
        // exists there, the view is left unchanged.
        String filePath = mediaItem.getMimeType();
        if (filePath == null || !new File(filePath).exists()) {
            return;
        }

        BitmapRequestBuilder builder =
                Glide.with(field.getContext())
                        .load(mediaItem.getMimeType())
                        .asBitmap();
        // RESULT caches the resized, cropped bitmap on disk so later loads reuse it; the size
        // matches the 170 by 110 dp preview box.
        builder.diskCacheStrategy(DiskCacheStrategy.RESULT);
        builder.centerCrop();
        builder.override((int) DeviceUtils.dpToPx(170), (int) DeviceUtils.dpToPx(110));
        builder.into(field);
        field.setVisibility(View.VISIBLE);
    }

    private void loadBase64Image(final MediaItem item, final ImageView imageView) {
        final String base64String = item.getPath();

        // Null or empty data returns without posting a task.
        if (base64String == null || base64String.length() == 0) return;

        // ImageDecodeTask decodes on the primary handler and hands the bitmap to ImageSetter on
        // the UI thread.
        final ImageDecodeTask imageDecodeTask = new ImageDecodeTask(this, base64String, imageView);
        App.getPrimaryHandler().post(imageDecodeTask);
    }

    @Override
    void showDialog(Dialog dialog, MediaGroupMessage message) {
        super.showDialog(dialog, message);
        List<MediaItem> images = message.getContent();
        // An empty group returns before the stub is inflated, so this method does not show the
        // dialog.
        if (images.size() < 1) return;

        MediaItem imageType = images.get(0);

        ViewStub previewLayoutStub = dialog.findViewById(R.id.layout_stub);
        previewLayoutStub.setLayoutResource(R.layout.dialog_reply_preview_image_type);
        previewLayoutStub.inflate();

        // The preview box is fixed at 170 by 110 dp, with 2 dp margins on the top and sides and
        // none at the bottom.
        ImageView imageView = dialog.findViewById(R.id.reply_image_preview);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) DeviceUtils.dpToPx(170),
                (int) DeviceUtils.dpToPx(110));
        params.setMargins(
                (int) DeviceUtils.dpToPx(2),
                (int) DeviceUtils.dpToPx(2),
                (int) DeviceUtils.dpToPx(2),
                0);
        params.gravity = Gravity.CENTER;
        imageView.setLayoutParams(params);

        switch (imageType.getKind()) {
            case 0:
                loadImage(imageType, imageView);
                break;
            case 2:
                loadFileImage(imageType, imageView);
                break;
            case 1000:
                loadBase64Image(imageType, imageView);
                break;
        }
        dialog.show();
    }

    @Override
    public void onPrimaryChanged(Fragment parentFragment,
                                 MediaGroupMessage data, boolean isPrimary) {
        super.onPrimaryChanged(parentFragment, data, isPrimary);
        // A new dialog is created each time because showDialog inflates a ViewStub, which works
        // only once.
        if (!isPrimary && data != null) {
            if (parentFragment.getContext() != null) {
                Dialog dialog = new Dialog(parentFragment.getContext());
                showDialog(dialog, data);
                dialog.show();
            }
        }
    }

    @Override
    public void bind(MediaGroupMessage message) {
        super.bind(message);
        // An empty group hides the image; otherwise the text is set to the image label and the
        // first item is loaded by its kind.
        if (message.getContent().size() == 0) {
            host.replyImagePreview.setVisibility(View.GONE);
        } else {
            host.messagePreview.setText(R.string.favorites_image);
            host.replyImagePreview.setImageBitmap(null);

            MediaItem imageType = message.getContent().get(0);

            switch (imageType.getKind()) {
                case 0:
                    loadImage(imageType, host.replyImagePreview);
                    break;
                case 2:
                    loadFileImage(imageType, host.replyImagePreview);
                    break;
                case 1000:
                    loadBase64Image(imageType, host.replyImagePreview);
                    break;
            }
        }
    }
}
