/*
 * Shows a chat message that holds several media items as a set of image cells, and opens an image
 * viewer when a stored item is tapped. bind inflates one ImageCell per item. Each cell picks a
 * loading route from the item's kind: a direct network load, a base64 thumbnail decoded on the
 * primary handler and then a network load, a local file load, or a retry button. Download
 * callbacks in ProgressImageTarget move the item's kind forward and persist it, so a later bind
 * takes a different route. The cells list is shared with cancelTask, which removes each cell's
 * queued decode.
 */
package com.cylevel.youchat.chat.messages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import at.grabner.circleprogress.CircleProgressView;

import app.storage.CacheDirsHolder;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.avatars.AvatarStackLayout;
import com.cylevel.youchat.chat.media.ChatImagesActivity;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.ImageUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.glide.ProgressTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageGroupViewHolder extends BaseMessageBinder<MediaGroupMessage> {

    /**
     * Used to start the viewer activity and passed to every cell for its Glide loads.
     */
    private Fragment fragment;
    /**
     * An image's click listener sets this just before the row click fires, and onItemClicked reads
     * and clears it, so each tap on an image is used once.
     */
    private MediaItem selectedMessage;

    private MessageAdapter.ImageMessageViewHolder binding;

    /**
     * Holds only the cells from the latest bind, because bind clears it before it creates new
     * ones.
     */
    private ArrayList<ImageCell> cells = new ArrayList<>();

    public ImageGroupViewHolder(Fragment fragment, MessageAdapter.ImageMessageViewHolder viewHolder){
        super(viewHolder);
        this.binding = viewHolder;
        this.fragment = fragment;
        binding.setBinder(this);
    }

    @Override
    public void cancelTask() {
        super.cancelTask();
        // Each cell removes its queued decode task from the primary handler, so a queued decode
        // does not run after the task is cancelled.
        for(ImageCell c: cells){
            c.cancelPending();
        }
    }

    @Override
    public void onItemClicked(Fragment fragment, ChatMessage message, boolean selection) {
        // The base class handles the click first; this override only adds opening the viewer.
        super.onItemClicked(fragment, message, selection);

        // The field is read and cleared before the checks. A click on the row outside any image
        // finds null and returns, and an old item never carries over to a later click.
        MediaItem item = selectedMessage;
        selectedMessage = null;
        if(!selection && message instanceof MediaGroupMessage){
            if(item == null){
                return;
            }
            // Only kind 2 opens the viewer; an item that is still downloading or has failed is
            // ignored.
            if(item.getKind() != 2){
                return;
            }
            // The viewer is started for result with request code 9, so the fragment's
            // onActivityResult gets its reply under that code.
            Intent intent = new Intent(fragment.getContext(), ChatImagesActivity.class);
            intent.putExtra("EXTRA_CHAD_ID", item.getThumbnail());
            intent.putExtra("EXTRA_PRESSED_IMAGE_ID",item.getSender());
            fragment.startActivityForResult(intent, 9);
        }
    }

    @Override
    public void bind(MediaGroupMessage message, boolean selected) {
        super.bind(message, selected);

        List<MediaItem> images = message.getItems();

        // Collects one inflated view per item, in item order, to pass to the stack layout below.
        ArrayList<View> allTheImages = new ArrayList<>(images.size());
        // Cleared before the loop so that cancelTask only walks the cells of the current message.
        cells.clear();

        for(MediaItem item: images){
            RelativeLayout container = binding.mediaContainer;
            // attachToRoot is false: the container only supplies layout params here, and the view
            // is added later through the AvatarStackLayout.
            View itemView = LayoutInflater.from(container.getContext()).inflate(R.layout.item_chat_multiple_image_cell, container, false);
            // setPadding takes pixels, so each cell gets 4 px on every side whatever the screen
            // density.
            itemView.setPadding(4, 4, 4, 4);
            // The holder is an inner class created from the adapter instance, so binding.adapter
            // must be set before bind runs.
            MessageAdapter.ImageProgressViewHolder holder = binding.adapter.new ImageProgressViewHolder(itemView);
            ImageCell cell = new ImageCell(fragment, holder);
            cells.add(cell);
            cell.bind(item);
            allTheImages.add(itemView);
            // A tap on an image records which item was tapped, then fires the row's own click so
            // the normal click handling runs with that item available.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedMessage = item;
                    binding.itemView.callOnClick();
                }
            });

            // A long press on any image goes to the row, so selection works as if the row itself
            // were pressed; returning true marks the press as handled.
            holder.image.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    binding.itemView.performLongClick();
                    return true;
                }
            });
        }

        // Only a status of exactly 1000 shows errorButton4; every other status hides it.
        if(message.getStatus() != 1000){
            binding.errorButton4.setVisibility(View.GONE);
        }else{
            binding.errorButton4.setVisibility(View.VISIBLE);
        }

        // The container is emptied before the add, so each bind leaves exactly one
        // AvatarStackLayout in it; an empty item list gives an empty layout.
        RelativeLayout container = binding.mediaContainer;
        AvatarStackLayout layout = new AvatarStackLayout(container.getContext(), allTheImages);
        container.removeAllViews();
        container.addView(layout);
    }

    @Override
    public View getContentView() {
        return binding.mediaContainer;
    }

    /**
     * One image slot in the group: binds a MediaItem to its ImageProgressViewHolder and keeps the
     * last decode it posted so that decode can be removed.
     */
    static class ImageCell{

        MessageAdapter.ImageProgressViewHolder cell;
        Fragment fragment;
        /**
         * Written when a decode is posted and set back to null by that decode once it has run.
         */
        Runnable pendingTask;

        public ImageCell(final Fragment fragment, MessageAdapter.ImageProgressViewHolder holder){
            this.cell = holder;
            this.fragment = fragment;
        }

        /**
         * The string from getMimeType() is used as the local file path here. When it is null or
         * the file is gone, the item is marked 1000 and nothing is loaded.
         */
        private void loadImage(MediaItem message, final ImageView imageView){
            String path = message.getMimeType();
            if(path == null || !new File(path).exists()){
                message.setKind(1000);
                return;
            }
            BitmapRequestBuilder glide = com.bumptech.glide.Glide.with(fragment).load(path).asBitmap();
            // RESULT caches the decoded, center-cropped bitmap on disk rather than the source
            // file.
            glide.diskCacheStrategy(DiskCacheStrategy.RESULT);
            glide.centerCrop();
            glide.into(imageView);

        }

        /**
         * With a non-empty base64 thumbnail in getPath(), the thumbnail is decoded first and the
         * network load starts after it; otherwise the network load starts at once.
         */
        private void loadRemote(MediaItem message){
            String base64 = message.getPath();
            // Clears the old image so a reused cell shows blank until new pixels arrive.
            cell.image.setImageBitmap(null);

            if(!StringUtils.isEmpty(base64)){
                Runnable runnable = new Base64DecodeTask(this, base64, message);
                // Stored before the post so cancelPending can remove this exact Runnable.
                pendingTask = runnable;
                App.getPrimaryHandler().post(runnable);
            }else{
                ProgressTarget progressTarget = new ProgressImageTarget<>(new com.bumptech.glide.request.target.BitmapImageViewTarget(cell.image),message,cell.progressBar, cell.image);
                progressTarget.setModel(message.getUrl());
                com.bumptech.glide.Glide.with(fragment).load(message.getUrl()).asBitmap().into(progressTarget);
            }
        }

        /**
         * Shows only the base64 thumbnail and starts no network load; the failed case uses it
         * behind the retry button. A null or empty string does nothing and leaves the cell's
         * current image.
         */
        private void loadBase64(MediaItem message, ImageView imageView){
            String base64 = message.getPath();
            if (base64 == null || base64.length() == 0) {
                return;
            }
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The decode runs on the primary handler's thread; only setImageBitmap goes to
                    // the main thread, because views must be changed there.
                    byte[] img = ImageUtils.decodeBase64(base64);
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if(imageView != null) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                    // Cleared once the main-thread post is queued, not after it has run.
                    pendingTask = null;

                }
            };

            pendingTask = runnable;
            App.getPrimaryHandler().post(runnable);
        }

        // A downloaded item whose local file is gone is treated as failed
        private void markMissing(MediaItem message){
            if(message.getKind() == 2){
                if(message.getMimeType() == null || !new File(message.getMimeType()).exists()){
                    message.setKind(1000);
                }
            }
        }

        public void cancelPending(){
            // Removes only the last decode that was posted; a decode that is already running is
            // not stopped.
            App.getPrimaryHandler().removeCallbacks(pendingTask);
        }

        public void bind(final MediaItem message){
            // Runs first so that a kind 2 item whose file was deleted falls into the 1000 case and
            // shows retry.
            markMissing(message);
            // Kinds other than 0, 1, 2 and 1000 leave the cell's views as they were.
            switch (message.getKind()){
                // not downloaded yet
                case 0:
                    cell.retryButton.setVisibility(View.GONE);
                    cell.progressBar.setVisibility(View.VISIBLE);
                    loadRemote(message);
                    break;
                // download in progress
                case 1:
                    cell.retryButton.setVisibility(View.GONE);
                    cell.progressBar.setVisibility(View.VISIBLE);
                    // No load starts here; the download already under way drives the progress bar.
                    break;
                // stored locally
                case 2:
                    cell.retryButton.setVisibility(View.GONE);
                    cell.progressBar.setVisibility(View.GONE);
                    loadImage(message, cell.image);
                    break;
                // failed, offer a retry
                case 1000:
                    cell.retryButton.setVisibility(View.VISIBLE);
                    // A failed item still shows its base64 thumbnail, if it has one, behind the
                    // retry button.
                    loadBase64(message, cell.image);
                    cell.retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry reuses the remote route, whose target sets the kind to 1 on
                            // connecting and later to 2 or 1000.
                            loadRemote(message);
                            cell.retryButton.setVisibility(View.GONE);
                        }
                    });
                    cell.progressBar.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Glide target that drives the cell's CircleProgressView and writes the item's kind as the
         * download moves on; the real target is passed to super.
         */
        static class ProgressImageTarget<T> extends ProgressTarget<String,T> {

            private final CircleProgressView progressView;
            private final ImageView imageView;
            private final MediaItem message;

            ProgressImageTarget(com.bumptech.glide.request.target.Target<T> target, MediaItem message, CircleProgressView progressView, ImageView imageView) {
                super(target);
                this.progressView = progressView;
                // The indeterminate spin starts when the target is built, before any connection
                // event.
                this.progressView.spin();
                this.imageView = imageView;
                this.message = message;
            }

            @Override
            public int getGranularityPercentage() {
                return 20;
            }

            @Override
            protected void onConnecting() {
                progressView.setValue(0);
                progressView.spin();
                progressView.setVisibility(View.VISIBLE);
                // With kind 1, a rebind during the download takes case 1 and does not start a
                // second load.
                message.setKind(1);
            }

            @Override
            public void onLoadFailed(Exception e, android.graphics.drawable.Drawable errorDrawable) {
                // Set before super is called, so a rebind after the failure shows the retry
                // button.
                message.setKind(1000);
                super.onLoadFailed(e, errorDrawable);
            }

            @Override
            protected void onDelivered() {
                progressView.setVisibility(View.INVISIBLE);
            }

            @Override
            protected void onDownloaded() {
                // Between the end of the download and delivery, the image is blank and the circle
                // spins again.
                imageView.setImageBitmap(null);
                progressView.setValue(0);
                progressView.spin();
            }

            @Override
            protected void onDownloading(long bytesRead, long expectedLength) {
                // Values are raw byte counts with the expected length as the maximum; for example,
                // 40,000 of 200,000 bytes fills a fifth of the circle.
                progressView.stopSpinning();
                progressView.setValue(bytesRead);
                progressView.setMaxValue(expectedLength);
            }

            @Override
            public void onResourceReady(final T resource, com.bumptech.glide.request.animation.GlideAnimation<? super T> glideAnimation) {
                progressView.setVisibility(View.INVISIBLE);
                if(resource instanceof Bitmap){
                    // The local path is set before the file is written; kind 2 is set only once
                    // the file exists.
                    final Bitmap bitmap = (Bitmap) resource;

                    // The save path depends only on the item id, so a second delivery for the same
                    // id finds the file and takes the else branch.
                    final String path = CacheDirsHolder.getInstance().getImagePath(message.getId());
                    message.setMimeType(path);

                    // The save, the thumbnail and the persist run on the primary handler's thread;
                    // only the media scan goes back to the main thread. Until the save runs the
                    // kind is still 1, so markMissing does not flag the item.
                    if(!new File(path).exists()) {
                        App.getPrimaryHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                FileUtils.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, path);
                                message.setKind(2);
                                // A thumbnail is made from the saved file only when the item has
                                // no base64 thumbnail yet.
                                if (message.getPath() == null || message.getPath().length() == 0) {
                                    String thumb = ImageUtils.createThumbnail(path);
                                    message.setPath(thumb);
                                }
                                ServiceLocator.getChatService().addMediaItem(message);
                                ThreadUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FileUtils.scanMediaFile(message.getMimeType());
                                    }
                                });
                            }
                        });
                    }else{
                        // The file is already there, so the item is marked stored and persisted
                        // without being written again.
                        message.setKind(2);
                        ServiceLocator.getChatService().addMediaItem(message);
                    }
                }
                // Runs for every resource type, after the kind handling above.
                super.onResourceReady(resource, glideAnimation);
            }
        }

        /**
         * A named Runnable that holds its cell, so after decoding it can clear pendingTask and
         * reach the cell's views.
         */
        static class Base64DecodeTask implements Runnable{

            final ImageCell imageCell;
            final String base64;
            final MediaItem message;

            Base64DecodeTask(ImageCell imageCell, String base64, MediaItem message) {
                this.imageCell = imageCell;
                this.base64 = base64;
                this.message = message;
            }

            @Override
            public void run() {
                byte[] img = ImageUtils.decodeBase64(base64);
                final Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                // The bitmap and the network load that follows are both passed to the main thread
                // through BitmapApplyTask.
                ThreadUtils.runOnMainThread(new BitmapApplyTask(this, bitmap));
                imageCell.pendingTask = null;
            }

            static class BitmapApplyTask implements Runnable{

                final Base64DecodeTask decodeTask;
                final Bitmap bitmap;

                BitmapApplyTask(Base64DecodeTask decodeTask, Bitmap bitmap) {
                    this.decodeTask = decodeTask;
                    this.bitmap = bitmap;
                }

                @Override
                public void run() {
                    // Shows the decoded thumbnail first. The network load then starts only when
                    // the fragment is non-null and fragment.isAdded() is true.
                    if(decodeTask.imageCell.cell != null){
                        decodeTask.imageCell.cell.image.setImageBitmap(bitmap);
                    }
                    // The full image is loaded into the same ImageView, so it replaces the
                    // thumbnail once delivered.
                    ProgressTarget progressTarget = new ProgressImageTarget<>(new com.bumptech.glide.request.target.BitmapImageViewTarget(decodeTask.imageCell.cell.image),decodeTask.message,decodeTask.imageCell.cell.progressBar, decodeTask.imageCell.cell.image);
                    progressTarget.setModel(decodeTask.message.getUrl());
                    if(decodeTask.imageCell.fragment != null && decodeTask.imageCell.fragment.isAdded()) {
                        com.bumptech.glide.Glide.with(decodeTask.imageCell.fragment).load(decodeTask.message.getUrl()).asBitmap().into(progressTarget);
                    }
                }
            }
        }
    }

}
