/*
 * Binds a chat row that shows a map preview for a location message with exactly one media item,
 * and opens a map app on a short tap. bind branches on kind: 0 calls loadMapImage, 2 loads the
 * saved file, and 1 only spins the progress view. loadMapImage uses a saved image path if one
 * exists. Otherwise, when the user is logged in, it downloads a static map from the Google Maps
 * Static API; when not, it renders one locally with TileMapRenderer. Fetched or rendered bitmaps
 * are written to the map cache path on the primary handler, that path becomes the item's display
 * name, and the item is saved through the chat service. The CompletionListener passed in from bind
 * hides the progress view.
 */
package com.cylevel.youchat.chat.messages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.storage.CacheDirsHolder;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.TileMapRenderer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

class LocationHolder extends BaseMessageBinder<MediaGroupMessage> {
  private MessageAdapter.ImageDownloadViewHolder holder;
  private Fragment fragment;

  LocationHolder(Fragment fragment, MessageAdapter.ImageDownloadViewHolder holder) {
    super(holder);
    this.holder = holder;
    this.fragment = fragment;
    holder.setBinder(this);
  }

  /**
   * Renders a map centred on the coordinates with the pin drawable as a centre marker; callers
   * treat a null result as a failed render.
   */
  private Bitmap createMapSnapshot(double latitude, double longitude, int width, int height) {
    Drawable drawable = ContextCompat.getDrawable(App.getAppContext(), R.drawable.ic_map_snapshot_center_pin);
    TileMapRenderer renderer = new TileMapRenderer();
    renderer.setLatitude(latitude);
    renderer.setLongitude(longitude);
    renderer.setWidth(width);
    renderer.setHeight(height);
    renderer.setMarker(true, drawable);

    return renderer.renderMap();
  }

  /**
   * The display name holds the saved map file's path here; it is loaded with the same 170x110 dp
   * crop as downloads, and an empty path sets kind 1000.
   */
  private void loadPhoto(MediaItem item, ImageView view) {
    String displayName = item.getDisplayName();

    if (StringUtils.isEmpty(displayName)) {
      item.setKind(1000);
      return;
    }

    BitmapRequestBuilder builder =
      Glide.with(fragment)
        .load(displayName)
        .asBitmap();

    builder.diskCacheStrategy(DiskCacheStrategy.RESULT);
    builder.centerCrop();
    builder.override((int) DeviceUtils.dpToPx(170), (int) DeviceUtils.dpToPx(110));
    builder.into(view);
  }

  private void loadMapImage(final MediaItem item, final ImageView view, final
  CompletionListener listener) {
    // A non-empty display name means a map file was already saved, so it is loaded directly and no
    // request is built.
    if (!StringUtils.isEmpty(item.getDisplayName())) {
      BitmapRequestBuilder builder =
        Glide.with(fragment)
          .load(item.getDisplayName())
          .asBitmap();

      builder.diskCacheStrategy(DiskCacheStrategy.RESULT);
      builder.centerCrop();
      builder.override((int) DeviceUtils.dpToPx(170), (int) DeviceUtils.dpToPx(110));
      builder.into(view);

      return;
    }

    if (App.isLoggedIn()) {
      double latitude = item.getLatitude();
      double longitude = item.getLongitude();

      // US symbols force a dot as the decimal separator, and up to 8 fraction digits keep
      // precision; latitude 12.5 and longitude -3.25 give "12.5,-3.25".
      DecimalFormat decimalFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
      decimalFormat.setMaximumFractionDigits(8);
      String location =
        decimalFormat.format(latitude) + "," + decimalFormat.format(longitude);

      final String googleApiKey = view.getResources().getString(R.string.google_geo_api_key);

      Uri.Builder uriBuilder = new Uri.Builder();
      // The requested 340x220 pixels is twice the 170x110 dp the view crops to.
      uriBuilder
        .scheme("https")
        .authority("maps.googleapis.com")
        .appendPath("maps")
        .appendPath("api")
        .appendPath("staticmap")
        .appendQueryParameter("center", location)
        .appendQueryParameter("zoom", "15")
        .appendQueryParameter("size", "340x220")
        .appendQueryParameter("markers", "color:red|label:|" + location)
        .appendQueryParameter("key", googleApiKey);

      String link = uriBuilder.build().toString();

      com.bumptech.glide.BitmapTypeRequest<String> builder =
        Glide.with(fragment)
          .load(link)
          .asBitmap();

      builder.diskCacheStrategy(DiskCacheStrategy.RESULT);
      builder.centerCrop();
      builder.override((int) DeviceUtils.dpToPx(170), (int) DeviceUtils.dpToPx(110));

      // The target belongs to the view, so the next load into a recycled row cancels this map.
      builder.into(new com.bumptech.glide.request.target.BitmapImageViewTarget(view) {
        @Override
        public void onResourceReady(final Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
          // The bitmap is shown at once, while the JPEG write and save run on the primary handler;
          // kind becomes 2 only after the display name points at the file.
          App.getPrimaryHandler().post(new Runnable() {
            @Override
            public void run() {
              String path = CacheDirsHolder.getInstance().getMapFilePath(item.getId());
              FileUtils.saveBitmap(resource, Bitmap.CompressFormat.JPEG, path);
              item.setDisplayName(path);
              item.setKind(2);
              ServiceLocator.getChatService().addMediaItem(item);
            }
          });
          view.setImageBitmap(resource);
          listener.onComplete();
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
          listener.onComplete();
        }
      });
    } else {
      // When the user is not logged in, a 256x256 map is rendered locally on the primary handler
      // instead of being downloaded.
      App.getPrimaryHandler().post(new Runnable() {
        @Override
        public void run() {
          final Double latitude = item.getLatitude();
          final Double longitude = item.getLongitude();
          final Bitmap bitmap = createMapSnapshot(latitude.doubleValue(), longitude.doubleValue(), 256, 256);

          // A failed render sets kind 1000 and still completes the listener, so the spinner stops.
          if(bitmap == null) {
            item.setKind(1000);
            ThreadUtils.runOnMainThread(new Runnable() {
              @Override
              public void run() {
                if(listener != null) {
                  listener.onComplete();
                }
              }
            });

            return;
          }

          // The bitmap is shown before the JPEG write, so the user does not wait for the save.
          ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              if (view != null) {
                view.setImageBitmap(bitmap);
              }

              if(listener != null) {
                listener.onComplete();
              }
            }
          });

          // Kind is left unchanged; with the display name now set, a later loadMapImage takes its
          // first branch and loads this file.
          String path = CacheDirsHolder.getInstance().getMapFilePath(item.getId());
          FileUtils.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, path);
          item.setDisplayName(path);
          ServiceLocator.getChatService().addMediaItem(item);

          // The listener runs a second time after the save; bind's listener only hides the
          // progress view, so the repeat changes nothing.
          ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              if(listener != null) {
                listener.onComplete();
              }
            }
          });
        }
      });
    }
  }

  /**
   * A short tap builds a geo: URI that both centres on and queries the item's coordinates; if no
   * app handles it, a toast says so.
   */
  @Override
  public void onItemClicked(Fragment fragment, ChatMessage message, boolean longClick) {
    super.onItemClicked(fragment, message, longClick);

    if(longClick) return;

    if (message instanceof MediaGroupMessage) {
      List<MediaItem> mediaItems = ((MediaGroupMessage) message).getContent();

      if (mediaItems.size() == 0) return;
      MediaItem item = mediaItems.get(0);

      // Under Locale.US, %f prints six decimals with a dot, so 12.5 becomes 12.500000.
      String geoUri = String.format(
        Locale.US, "geo:%f,%f?q=%f,%f",
        item.getLatitude(), item.getLongitude(), item.getLatitude(), item.getLongitude());
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));

      try {
        fragment.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(
          fragment.getContext(),
          R.string.chat_activity_no_map_application,
          Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  public void bind(MediaGroupMessage message, boolean isLastMessage) {
    super.bind(message, isLastMessage);

    // Only single-item groups are handled; for any other count this method sets no image.
    if (message.getContent().size() == 1) {
      final MediaItem mediaItem = message.getContent().get(0);

      // Kind: 0 map not loaded yet, 1 loading, 2 stored locally
      switch (mediaItem.getKind()) {
        case 0:
          holder.progressBar.setVisibility(View.VISIBLE);
          holder.progressBar.spin();

          loadMapImage(mediaItem, holder.image, new CompletionListener() {
            @Override
            public void onComplete() {
              holder.progressBar.setVisibility(View.GONE);
            }
          });
          break;
        case 2:
          holder.progressBar.setVisibility(View.GONE);
          loadPhoto(mediaItem, holder.image);
          break;
        // A load already in progress only shows the spinner; no new request starts.
        case 1:
          holder.progressBar.setVisibility(View.VISIBLE);
          holder.progressBar.spin();
          break;
      }
    }
  }

  @Override
  public View getContentView() {
    return holder.mediaContainer;
  }

  /**
   * Notified when a map load ends; one load may call it more than once.
   */
  interface CompletionListener {
    void onComplete();
  }
}
