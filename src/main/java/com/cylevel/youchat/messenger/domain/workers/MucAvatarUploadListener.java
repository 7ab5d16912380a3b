package com.cylevel.youchat.messenger.domain.workers;

import android.util.Log;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.util.ImageUtils;
import com.cylevel.youchat.util.ProfileCardSync;

import java.io.File;

/**
 * Second stage of a room avatar upload. It keeps the item so it can be re-enqueued once the avatar
 * is stored.
 */
class MucAvatarUploadListener implements ResponseCallback<String> {
    final UpdateMucVCardItem item;
    final String avatarLocalPath;

    MucAvatarUploadListener(UpdateMucVCardWorker updateMucVCardWorker,
                            String avatarLocalPath, UpdateMucVCardItem item) {
        this.avatarLocalPath = avatarLocalPath;
        this.item = item;
    }

    @Override
    public void onError(ApiError apiError) {
        // Nothing is re-enqueued on error, so the chain moves on.
        Log.e(UpdateMucVCardWorker.TAG, "Muc Avatar Upload Failed. ", apiError);
    }

    /**
     * The original file is deleted only after thumbnail bytes were read, so a failed read leaves
     * it in place. The value becomes the item's avatar URL.
     */
    @Override
    public void onSuccess(String value) {
        // return if file doesn't exist
        if (!new File(avatarLocalPath).exists()) return;

        // if file exists but byte array is null, return
        byte[] imgBytes = ImageUtils.getThumbnailBytes(avatarLocalPath);
        if (imgBytes == null) return;

        // if byte array is not null, delete the original image file
        new File(avatarLocalPath).delete();

        // store the avatar bytes, then re-enqueue the item with the new avatar URL
        ProfileCardSync.saveAvatarFile(item.getMucJid(), imgBytes)
                .addOnCompleteListener(new AvatarUploadCompleteListener(this, value));
    }
}
