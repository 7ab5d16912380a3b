/*
 * Binds a location message row. For a single media item, bind shows a spinner and loads a map
 * snapshot for kind 0, shows the stored snapshot for kind 2, and only spins for kind 1.
 * loadMapSnapshot loads the display name as the image source when it is set. Otherwise it builds a
 * static map URL when Google Play services are reported available, or renders a pinned tile map on
 * a secondary thread. A generated snapshot is saved as a JPEG in the cache, its path is written
 * into the display name and the item is stored through the chat service. Clicking opens a geo URI.
 */
package com.cylevel.youchat.muc.view.message;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.messages.BaseMessageBinder;
import com.cylevel.youchat.chat.messages.MessageAdapter;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.TileMapRenderer;
import app.storage.CacheDirsHolder;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class MapMessageHolder extends BaseMessageBinder<MediaGroupMessage> {

    private MessageAdapter.ImageDownloadViewHolder views;
    private Fragment fragment;

    public MapMessageHolder(Fragment fragment, MessageAdapter.ImageDownloadViewHolder views) {
        super(views);

        this.views = views;
        this.fragment = fragment;

        this.views.setBinder(this);
    }

    @Override
    public void onItemClicked(Fragment caller, ChatMessage item, boolean isLongClick) {
        super.onItemClicked(caller, item, isLongClick);

        if (!isLongClick && item instanceof MediaGroupMessage) {
            List<MediaItem> items = ((MediaGroupMessage) item).getContent();
            if (items.size() == 0) {
                return;
            }

            // only the first item is shown
            final MediaItem mediaItem = items.get(0);
            Double lat = mediaItem.getLatitude();
            Double lng = mediaItem.getLongitude();
            // The URI both centres on the point and queries it. For example, lat 48.2 and lng
            // 16.37 give geo:48.200000,16.370000?q=48.200000,16.370000.
            String data = String.format(Locale.US,
                    "geo:%f,%f?q=%f,%f", lat, lng, lat, lng);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
            try {
                caller.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(caller.getContext(), R.string.chat_activity_no_map_application,
                        Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Called on the secondary thread from loadMapSnapshot; the caller treats a null result as a
     * failed render.
     */
    private Bitmap createMarkerBitmap(double latitude, double longitude, int width, int height) {
        Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(App.getAppContext(), R.drawable.ic_map_snapshot_center_pin);

        TileMapRenderer renderer = new TileMapRenderer();

        renderer.setLatitude(latitude);
        renderer.setLongitude(longitude);
        renderer.setWidth(width);
        renderer.setHeight(height);
        renderer.setMarker(true, drawable);

        return renderer.renderMap();
    }

    private void loadImageUrl(MediaItem item, ImageView view) {
        // For map items the display name field holds the snapshot source, either a saved file path
        // or a URL.
        String url = item.getDisplayName();
        // An empty source only marks the item failed; nothing is drawn into the view.
        if (StringUtils.isEmpty(url)) {
            item.setKind(1000);
        } else {
            com.bumptech.glide.BitmapRequestBuilder request = Glide.with(fragment).load(url).asBitmap();

            request.diskCacheStrategy(DiskCacheStrategy.RESULT);
            request.centerCrop();
            request.override(
                    (int) DeviceUtils.dpToPx(170),
                    (int) DeviceUtils.dpToPx(110));

            request.into(view);
        }
    }

    /**
     * Signals that a snapshot attempt has ended, whether it succeeded or failed; it can be called
     * from a background thread, which is why bind posts its view change to the main thread.
     */
    interface MapLoadListener {
        void onFinished();
    }

    private void loadMapSnapshot(final MediaItem item, final ImageView view, final MapLoadListener listener) {
        // A known source is loaded straight into the view, without the listener and without saving
        // anything.
        if (!StringUtils.isEmpty(item.getDisplayName())) {
            com.bumptech.glide.BitmapRequestBuilder request = Glide.with(fragment).load(item.getDisplayName()).asBitmap();

            request.diskCacheStrategy(DiskCacheStrategy.RESULT);
            request.centerCrop();
            request.override(
                    (int) DeviceUtils.dpToPx(170),
                    (int) DeviceUtils.dpToPx(110));

            request.into(view);
        } else {
            if (AppPreferences.getInstance().isGooglePlayServicesAvailable()) {
                // Formats with "." as the separator whatever the locale and at most 8 fraction
                // digits; for example, 48.2 and 16.37 give "48.2,16.37", and 48.123456789 gives
                // "48.12345679".
                java.text.DecimalFormat formatter = new DecimalFormat("#.#", java.text.DecimalFormatSymbols.getInstance(Locale.US));
                formatter.setMaximumFractionDigits(8);

                double lat = item.getLatitude();
                double lon = item.getLongitude();
                String coords = formatter.format(lat) + "," + formatter.format(lon);

                String googleApiKey = view.getResources().getString(R.string.google_geo_api_key);

                Uri.Builder builder = new Uri.Builder();
                // Zoom 15 and a size of 340x220 pixels, twice the 170 by 110 dp display size, with
                // a red marker on the same coordinates.
                builder.scheme("https")
                        .authority("maps.googleapis.com")
                        .appendPath("maps")
                        .appendPath("api")
                        .appendPath("staticmap")
                        .appendQueryParameter("center", coords)
                        .appendQueryParameter("zoom", "15")
                        .appendQueryParameter("size", "340x220")
                        .appendQueryParameter("markers", "color:red|label:|" + coords)
                        .appendQueryParameter("key", googleApiKey);

                String mapUrl = builder.build().toString();
                com.bumptech.glide.BitmapTypeRequest<String> request = Glide.with(fragment).load(mapUrl).asBitmap();
                request.diskCacheStrategy(DiskCacheStrategy.RESULT);
                request.centerCrop();
                request.override(
                        (int) DeviceUtils.dpToPx(170),
                        (int) DeviceUtils.dpToPx(110));

                // The bitmap goes to MapSnapshotTarget rather than straight into the view, so the
                // target can also save it and call the listener.
                request.into(new MapSnapshotTarget(this, item, view, listener));
            } else {
                // Without Play services, a 256 by 256 tile map with the centre pin is rendered off
                // the main thread.
                App.getSecondaryHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Double lat = item.getLatitude();
                        Double lon = item.getLongitude();

                        final Bitmap bitmap = createMarkerBitmap(
                                lat.doubleValue(), lon.doubleValue(), 256, 256);

                        // A null render marks the item failed and returns before any view update,
                        // save or listener call.
                        if (bitmap == null) {
                            item.setKind(1000);
                            return;
                        }

                        // Only the view update is posted to the main thread; saving continues on
                        // the background thread right after.
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null) {
                                    view.setImageBitmap(bitmap);
                                }

                                if (listener != null) {
                                    listener.onFinished();
                                }
                            }
                        });

                        String path = CacheDirsHolder.getInstance().getMapImagePath(item.getId());
                        FileUtils.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, path);

                        // With the file path in the display name, the next loadMapSnapshot loads
                        // this file instead of rendering again.
                        item.setDisplayName(path);
                        ServiceLocator.getChatService().addMediaItem(item);

                        if (listener != null) {
                            listener.onFinished();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void bind(MediaGroupMessage message, boolean isActionArea) {
        super.bind(message, isActionArea);

        // Only a message with exactly one item is handled; zero or several items leave the row as
        // it was.
        if (message.getContent().size() == 1) {
            final MediaItem item = message.getContent().get(0);

            // kinds: 0 not loaded, 1 downloading, 2 stored locally
            switch (item.getKind()) {
                case 0: {
                    views.progressBar.setVisibility(View.VISIBLE);
                    views.progressBar.spin();

                    loadMapSnapshot(item, views.image, new MapLoadListener() {
                        @Override
                        public void onFinished() {
                            // The listener may fire on a background thread, so hiding the spinner
                            // is posted to the main thread.
                            ThreadUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    views.progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    });

                    break;
                }
                case 2: {
                    views.progressBar.setVisibility(View.GONE);
                    // Stored snapshots are loaded from the display name source, whether it is a
                    // file path or a URL.
                    loadImageUrl(item, views.image);

                    break;
                }
                case 1: {
                    views.progressBar.setVisibility(View.VISIBLE);
                    views.progressBar.spin();

                    break;
                }

                default:
                    break;
            }
        }
    }

    @Override
    public View getContentView() {
        return views.image;
    }

    static class MapSnapshotTarget extends SimpleTarget<Bitmap> {

        final MediaItem item;
        final ImageView view;
        final MapLoadListener listener;

        MapSnapshotTarget(MapMessageHolder holder, MediaItem item,
                          ImageView view, MapLoadListener listener) {

            this.item = item;
            this.view = view;
            this.listener = listener;
        }

        /**
         * Shows the bitmap at once, passes saving to the secondary handler, and calls the listener
         * so bind hides the spinner.
         */
        @Override
        public void onResourceReady(final Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
            // store the snapshot off the main thread
            App.getSecondaryHandler().post(new MapSnapshotSaver(this, bitmap));

            view.setImageBitmap(bitmap);
            listener.onFinished();
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            // A failed load still calls the listener so the spinner is hidden; the kind is left
            // unchanged, so a kind-0 item tries again on the next bind.
            listener.onFinished();
        }

        class MapSnapshotSaver implements Runnable {

            final MapSnapshotTarget target;
            final Bitmap bitmap;

            MapSnapshotSaver(MapSnapshotTarget target, Bitmap bitmap) {
                this.target = target;
                this.bitmap = bitmap;
            }

            @Override
            public void run() {
                // save to file system
                String path = CacheDirsHolder.getInstance().getMapImagePath(target.item.getId());
                // The file is written before the display name and kind 2 are set, so the item
                // points to its file only after the save call has run.
                FileUtils.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, path);

                target.item.setDisplayName(path);
                target.item.setKind(2);
                ServiceLocator.getChatService().addMediaItem(target.item);
            }
        }
    }
}
