/*
 * Binds a chat row that shows the first image of a media group message and drives its download
 * through Glide. bind first downgrades a stored item whose file is gone, then branches on the
 * item's kind: kinds 0 and 1 start a network load with a spinner, 2 loads the cached file, and
 * 1000 shows the inline base64 preview with a retry button. ImageProgressTarget mirrors download
 * progress on the circular view. On success it sets kind 2, writes the bitmap to a cache path on
 * the primary handler and saves the item through the chat service; on failure it sets kind 1000
 * and saves the item. The boundItem field lets a late asynchronous decode skip a row that has
 * since been rebound.
 */
package com.cylevel.youchat.chat.messages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import at.grabner.circleprogress.CircleProgressView;

import app.storage.CacheDirsHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.cylevel.youchat.App;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.media.ChatImagesActivity;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.ImageUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.glide.ProgressTarget;

import java.io.File;
import java.io.IOException;
import java.util.List;

class ImageMessageHolder extends BaseMessageBinder<MediaGroupMessage> {
  private final static String TAG = "l";

  MessageAdapter.ImageProgressViewHolder holder;
  Fragment fragment;
  /**
   * Item the row currently shows; loadImage compares its decoded result against this by identity,
   * so a recycled row does not receive another item's image.
   */
  private MediaItem boundItem;

  ImageMessageHolder(Fragment fragment, MessageAdapter.ImageProgressViewHolder holder) {
    super(holder);
    this.holder = holder;
    this.fragment = fragment;
    holder.setBinder(this);
  }

  /**
   * When path holds a base64 preview, loadImage decodes and shows the preview, then starts the
   * Glide download of the item's URL; with no preview it starts the download at once.
   */
  private void loadImage(final MediaItem item) {
    final String path = item.getPath();

    // Clears the previous row's bitmap so a recycled view does not flash old content while
    // loading.
    holder.image.setImageBitmap(null);

     if (!StringUtils.isEmpty(path)) {
    App.getPrimaryHandler().post(new Runnable() {
      @Override
      public void run() {
        // Decoding runs on the primary handler, and the view update is handed to the main thread
        // through ThreadUtils.
        byte[] decodeString = ImageUtils.decodeBase64(path);
        final Bitmap localImage = BitmapFactory.decodeByteArray(decodeString, 0, decodeString.length);

        ThreadUtils.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            // Drops the result when the row was rebound to a different item during the decode; the
            // check is reference equality, not equals.
            if(holder != null && boundItem == item) {
              holder.image.setImageBitmap(localImage);
              ProgressTarget<String, Bitmap> target =
                new ImageProgressTarget<>(new BitmapImageViewTarget(holder.image), item, holder.progressBar,
                  holder.image);
              target.setModel(item.getUrl());

              // The download starts only while the fragment is attached; otherwise the preview
              // stays and no request is made.
              if(fragment != null && fragment.isAdded()) {
                com.bumptech.glide.BitmapRequestBuilder builder =
                  Glide.with(fragment)
                    .load(item.getUrl())
                    .asBitmap();

                builder.into(target);
              }
            }
          }
        });
      }
    });
  }
  else {
     // With no preview, the target and request are built straight away on the calling thread.
     ProgressTarget<String, Bitmap> target =
       new ImageProgressTarget<>(new BitmapImageViewTarget(holder.image), item, holder.progressBar,
         holder.image);
     target.setModel(item.getUrl());

     com.bumptech.glide.BitmapRequestBuilder builder =
       Glide.with(fragment)
         .load(item.getUrl())
         .asBitmap();

     builder.into(target);
   }
  }

  /**
   * The cached file path is kept in the item's mime type field; the file is center-cropped to
   * 170x110 dp, and a null or missing path sets kind 1000 instead.
   */
  private void loadLocalImage(MediaItem item, ImageView imageView) {
    if(item.getMimeType() != null) {
      File file = new File(item.getMimeType());

      if (file.exists()) {
        com.bumptech.glide.BitmapRequestBuilder builder =
          Glide.with(imageView.getContext())
            .load(item.getMimeType())
            .asBitmap();

        // RESULT caches the resized, cropped bitmap, so rebinding the row does not decode the full
        // file again.
        builder.diskCacheStrategy(DiskCacheStrategy.RESULT);
        builder.centerCrop();
        builder.override((int) DeviceUtils.dpToPx(170), (int) DeviceUtils.dpToPx(110));
        builder.into(imageView);
      } else {
        item.setKind(1000);
      }
    }
    else {
      item.setKind(1000);
    }
  }

  /**
   * Downgrades a kind 2 item to 1000 when its stored path is null or the file no longer exists, so
   * bind takes the retry branch instead of loading a missing file.
   */
  private void markMissingFile(MediaItem item) {
    if(item.getKind() == 2) {
      final String fileName = item.getMimeType();

      if (fileName == null || !new File(fileName).exists()) {
        item.setKind(1000);
      }
    }
  }

  /**
   * Shows only the base64 preview in path, decoded on the primary handler; with no preview it sets
   * kind 1000.
   */
  private void showInlineImage(MediaItem item, ImageView imageView) {
    final String path = item.getPath();

    if (path != null && path.length() != 0) {
      App.getPrimaryHandler().post(new Runnable() {
        @Override
        public void run() {
          byte[] decodeString = ImageUtils.decodeBase64(path);
          final Bitmap localImage = BitmapFactory.decodeByteArray(decodeString, 0, decodeString.length);

          ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              if(imageView != null) {
                imageView.setImageBitmap(localImage);
              }
            }
          });
        }
      });

    } else {
      item.setKind(1000);
    }
  }

  /**
   * A short tap on a non-empty group opens ChatImagesActivity for the first item with request code
   * 9; long taps get only the base class handling.
   */
  @Override
  public void onItemClicked(Fragment fragment, ChatMessage message, boolean longClick) {
    super.onItemClicked(fragment, message, longClick);

    if(!longClick) {
      if (message instanceof MediaGroupMessage) {
        List<MediaItem> mediaItems = ((MediaGroupMessage) message).getContent();

        if (mediaItems.size() == 0) return;
        MediaItem item = mediaItems.get(0);

        final Intent intent = new Intent(fragment.getContext(), ChatImagesActivity.class);
        intent.putExtra("EXTRA_CHAD_ID", item.getThumbnail());
        intent.putExtra("EXTRA_PRESSED_IMAGE_ID", item.getSender());

        fragment.startActivityForResult(intent, 9);
      }
    }
  }

  @Override
  public void bind(MediaGroupMessage message, boolean isLastMessage) {
    super.bind(message, isLastMessage);
    // Cleared before the empty check, so a pending decode from the previous bind is dropped even
    // when this message has no items.
    boundItem = null;


    if (message.getContent().size() == 0) {
      return;
    }

    holder.image.setImageBitmap(null);

    final MediaItem item = message.getContent().get(0);
    boundItem = item;
    // Runs before the switch, so a kind 2 item whose file was deleted falls into case 1000.
    markMissingFile(item);

    setStatus(message.getStatus());

    // Kind: 0 not loaded yet, 1 downloading, 2 stored locally, 1000 missing
    switch (item.getKind()) {
      case 0:
        holder.retryButton.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.VISIBLE);
        loadImage(item);
        break;
      case 2:
        holder.retryButton.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);

        loadLocalImage(item, holder.image);
        break;
      case 1000:
        holder.retryButton.setVisibility(View.VISIBLE);

        showInlineImage(item, holder.image);

        // Retry spins the progress view and calls loadImage, which decodes the preview again
        // before downloading.
        holder.retryButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.spin();

            loadImage(item);

            holder.retryButton.setVisibility(View.GONE);
          }
        });

        // Hidden after the listener is set, so the spinner appears only once retry is tapped.
        holder.progressBar.setVisibility(View.GONE);
        break;
      // Treated like kind 0: a fresh load starts for an item marked as downloading.
      case 1:
        holder.retryButton.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.VISIBLE);
        loadImage(item);
        break;
    }

    // Status 1000 shows the error button; every other status hides it, so a recycled row does not
    // keep a stale error.
    if (message.getStatus() != 1000) {
      holder.errorButton3.setVisibility(View.GONE);
    } else {
      holder.errorButton3.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public View getContentView() {
    return holder.mediaContainer;
  }

  /**
   * Wraps a Glide target, reports download progress on a CircleProgressView and records each
   * outcome on the MediaItem through its kind.
   */
  static class ImageProgressTarget<T> extends ProgressTarget<String, T> {
    private final CircleProgressView progressView;
    private final ImageView imageView;
    private final MediaItem message;

    ImageProgressTarget(
      com.bumptech.glide.request.target.Target<T> target,
      MediaItem message,
      CircleProgressView view,
      ImageView imageView) {
      super(target);
      progressView = view;
      view.spin();

      this.imageView = imageView;
      this.message = message;
    }

    /**
     * Returns true only when a new empty file was created; an existing file or an IOException
     * gives false, which stops the save in onResourceReady.
     */
    private boolean createPlaceholderFile(String path) {
      try {
        return new File(path).createNewFile();
      } catch (IOException e) {
        Log.e(TAG, "Create file for retried image failed", e);
        return false;
      }
    }

    @Override
    public int getGranularityPercentage() {
      return 20;
    }

    @Override
    protected void onConnecting() {
      progressView.setValue(0.0f);
      progressView.spin();
      progressView.setVisibility(View.VISIBLE);

      // Kind 1 marks the item as downloading, so the next bind shows the spinner and starts a
      // load.
      message.setKind(1);
    }

    @Override
    protected void onDelivered() {
      progressView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDownloaded() {
      // Once the bytes have arrived, the view is cleared and the spinner restarted until the
      // resource is ready.
      imageView.setImageBitmap(null);

      progressView.setValue(0.0f);
      progressView.spin();
    }

    @Override
    protected void onDownloading(long bytesRead, long bytesTotal) {
      progressView.stopSpinning();
      // Raw byte counts serve as value and maximum, so 512 of 2048 bytes read fills a quarter of
      // the circle.
      progressView.setValue(bytesRead);
      progressView.setMaxValue(bytesTotal);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
      // Kind 1000 is saved so the row shows the retry button on its next bind.
      message.setKind(1000);
      ServiceLocator.getChatService().addMediaItem(message);

      super.onLoadFailed(e, errorDrawable);
    }

    @Override
    public void onResourceReady(T resource, com.bumptech.glide.request.animation.GlideAnimation<? super T> glideAnimation) {
      progressView.setVisibility(View.INVISIBLE);

      if (resource instanceof Bitmap) {
        message.setKind(2);
        final Bitmap bitmap = (Bitmap) resource;

        // The cache path is derived from the item id and stored in the mime type field, which
        // loadLocalImage and markMissingFile later read as a file path.
        final String path = CacheDirsHolder.getInstance().getImageFilePath(message.getId());
        message.setMimeType(path);

        // Writes only when no file exists yet; an existing file is reused and the item is saved at
        // once.
        if (!new File(path).exists()) {
          App.getPrimaryHandler().post(new Runnable() {
            @Override
            public void run() {
              // createNewFile claims the path, so if the file appeared since the check above, this
              // save stops.
              if (!createPlaceholderFile(path)) {
                return;
              }

              // Skips saving an empty or recycled bitmap; the item then stays unsaved even though
              // kind is already 2.
              if (bitmap.getHeight() > 0 && bitmap.getWidth() > 0 && !bitmap.isRecycled()) {
                FileUtils.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, path);
                FileUtils.scanMediaFile(path);
                // With no display name, the string ImageUtils.createThumbnail returns for the
                // saved file is stored in path, the field loadImage decodes as base64.
                if (message.getDisplayName() == null || message.getDisplayName().length() == 0) {
                  String thumbnail = ImageUtils.createThumbnail(path);
                  message.setPath(thumbnail);
                }
                ServiceLocator.getChatService().addMediaItem(message);
              }
            }
          });
        }
        else {
          ServiceLocator.getChatService().addMediaItem(message);
          FileUtils.scanMediaFile(message.getMimeType());
        }
      }

      // Handed on to the base class only after kind and the file path are set on the item.
      super.onResourceReady(resource, glideAnimation);
    }
  }
}
