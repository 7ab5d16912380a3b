/*
 * Shows an attachment's image in an ImageView, preferring a local file to a remote URL and falling
 * back to placeholder drawables. loadAvatarUrl() gives the chosen URL to the shared image loader,
 * and if that load is cancelled it draws the attachment's stored bytes through setAvatarImage().
 * setAvatarById() looks the attachment up by id, tries its stored bytes, then a cached file
 * through Glide.
 */
package com.cylevel.youchat.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.io.File;

import app.storage.CacheDirsHolder;

public class AvatarLoader {
    /**
     * Passes cont as false, so a missing image shows the generic image placeholder rather than the
     * avatar one.
     */
    public static String loadAvatar(final ImageView imageView, final Attachment attachment, final View progressView) {
        return loadAvatarUrl(imageView, attachment, progressView, false);
    }

    public static String loadAvatarUrl(final ImageView imageView, final Attachment attachment, final View progressView, boolean cont) {
        try {
            if (attachment == null) {
                // cont true picks the avatar placeholder and false the generic image placeholder;
                // the same choice is made below when no URL can be built.
                if(cont) {
                    imageView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
                }
                else {
                    imageView.setImageResource(R.drawable.ic_contact_placeholder_image);
                }
                return null;
            }

            final String url;

            if (!TextUtils.isEmpty(attachment.getLocalPath())) {
                url = "file://" + attachment.getLocalPath();
            } else if (!TextUtils.isEmpty(attachment.getRemoteUrl())) {
                url = attachment.getRemoteUrl();
            } else {
                url = null;
            }

            if (url == null) {
                if(cont) {
                    imageView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
                }
                else {
                    imageView.setImageResource(R.drawable.ic_contact_placeholder_image);
                }
                return null;
            }

            // The returned URL is the one handed to the loader, not proof that the image was
            // displayed.
            ImageUtils.getImageLoader().displayImage(url, imageView, ImageUtils.createContactPlaceholderOptions(), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // Hides the progress view and draws the attachment's stored bytes. The other
                    // callbacks hide the progress view too.
                    if (progressView != null) progressView.setVisibility(View.GONE);
                    AvatarLoader.setAvatarImage(imageView, attachment);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (progressView != null) progressView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (progressView != null) progressView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    if (progressView != null) progressView.setVisibility(View.GONE);
                }
            });

            return url;

        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static void setAvatarImage(ImageView imageView, Attachment attachment) {

        if (attachment == null) {
            imageView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
            return;
        }

        // Null bytes, or bytes BitmapFactory cannot decode, fall through to the avatar
        // placeholder.
        byte[] imageBytes = attachment.getData();
        if (imageBytes != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                return;
            }
        }

        imageView.setImageResource(R.drawable.ic_contact_placeholder_avatar);

    }

    public static void setAvatarById(ImageView imageView, String id) {
        if (StringUtils.isEmpty(id)) {
            imageView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
            return;
        }
        Attachment attachment = RealmUtil.getAttachment(id);
        if (attachment == null) {
            imageView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
            return;
        }

        // Stored bytes come first, and the cached file for this id is tried only when there are
        // none. Bytes that fail to decode skip the file check and go straight to the placeholder.
        byte[] imageBytes = attachment.getData();
        if (imageBytes != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                return;
            }
        } else {
            String localPath = CacheDirsHolder.getInstance().resolvePath(id);
            File file = new File(localPath);
            if (file.exists()) {
                // Glide decodes the file as a bitmap and puts it into the view.
                com.bumptech.glide.Glide.with(imageView.getContext()).load(file).asBitmap().into(imageView);
                return;
            }
        }

        imageView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
    }
}
