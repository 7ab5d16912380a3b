/*
 * Finishes a group avatar upload. Once the avatar file save task completes, whether it succeeded
 * or not, it clears the item's local path, stores the uploaded URL and re-enqueues the item with
 * the remote URL in place of the local file.
 */
package com.cylevel.youchat.messenger.domain.workers;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.cylevel.youchat.messages.paging.WorkerProvider;

class AvatarUploadCompleteListener implements OnCompleteListener<Void> {
    final String avatarUrl;
    final MucAvatarUploadListener outer;

    AvatarUploadCompleteListener(MucAvatarUploadListener outer, String avatarUrl) {
        this.outer = outer;
        this.avatarUrl = avatarUrl;
    }

    @Override
    public void onComplete(Task<Void> task) {
        outer.item.setAvatarLocalPath(null);
        outer.item.setAvatarUrl(avatarUrl);
        WorkerProvider.getMessageWorker().enqueue(outer.item);
    }
}
