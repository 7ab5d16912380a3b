/*
 * Binds a favorited location message; the kind of the first media item decides how the preview is
 * filled. Kind 2 loads the display name as an image URL through Glide. Kind 0 does the same when a
 * display name exists. Otherwise a logged-in user gets a Google Static Maps image built from the
 * coordinates, and anyone else gets a map drawn on the device on the primary handler and applied
 * on the main thread. The preview stays hidden, as MessageHolder.bind leaves it, until a source is
 * chosen.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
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
import com.cylevel.youchat.util.TileMapRenderer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class LocationHolder
        extends MessageHolder<MediaGroupMessage> {


    /**
     * Registers this holder with its FavoriteViewHolder, so the two are linked from both sides.
     */
    protected LocationHolder(FavoriteViewHolder dataHolder) {
        super(dataHolder);
        dataHolder.bindItem(this);
    }

    /**
     * Renders a map snapshot of the given size, centered on the coordinates, with the center-pin
     * drawable as the marker; the caller treats a null return as no image.
     */
    private Bitmap buildMapBitmap(double latitude, double longitude, int width, int height) {
        Context context = App.getAppContext();
        Drawable mapMarker = ContextCompat.getDrawable(context, R.drawable.ic_map_snapshot_center_pin);

        TileMapRenderer mapRenderer = new TileMapRenderer();

        mapRenderer.setLatitude(latitude);
        mapRenderer.setLongitude(longitude);
        mapRenderer.setWidth(width);
        mapRenderer.setHeight(height);

        mapRenderer.setMarker(true, mapMarker);

        return mapRenderer.renderMap();
    }

    /**
     * Used for kind-2 items, whose display name holds the image URL; an empty name returns at once
     * and leaves the preview hidden.
     */
    private void loadImageFromUrl(final MediaItem item, final ImageView view) {
        String imageUrl = item.getDisplayName();

        if (StringUtils.isEmpty(imageUrl)) {
            return;
        }

        com.bumptech.glide.BitmapRequestBuilder request = com.bumptech.glide.Glide.with(view.getContext())
                .load(imageUrl)
                .asBitmap();

        request.diskCacheStrategy(DiskCacheStrategy.RESULT);
        request.centerCrop();
        // Decodes at 170 by 110 dp, truncated to whole pixels, and center-crops to fill that box.
        request.override((int) DeviceUtils.dpToPx(170.f), (int) DeviceUtils.dpToPx(110.f));
        request.into(view);
        view.setVisibility(View.VISIBLE);
    }


    /**
     * For a kind-0 item, a non-empty display name is loaded like loadImageFromUrl; otherwise the
     * login state picks a remote static map or a map drawn on the device.
     */
    private void loadLocation(final MediaItem item, final ImageView view) {
        if (!StringUtils.isEmpty(item.getDisplayName())) {

            com.bumptech.glide.BitmapRequestBuilder request = com.bumptech.glide.Glide.with(view.getContext())
                    .load(item.getDisplayName())
                    .asBitmap();

            request.diskCacheStrategy(DiskCacheStrategy.RESULT);
            request.centerCrop();
            request.override((int) DeviceUtils.dpToPx(170.f), (int) DeviceUtils.dpToPx(110.f));
            request.into(view);
            view.setVisibility(View.VISIBLE);

        } else if (App.isLoggedIn()) {
            double latitude = item.getLatitude();
            double longitude = item.getLongitude();

            // US symbols keep the decimal point a dot, so it never clashes with the comma between
            // latitude and longitude. The pattern has no grouping, keeps up to 8 fraction digits
            // and drops trailing zeros, so 52.520008 stays 52.520008 and 13.0 becomes 13.
            DecimalFormat decimalFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
            decimalFormat.setMaximumFractionDigits(8);
            String latitudeStr = decimalFormat.format(latitude);
            String longitudeStr = decimalFormat.format(longitude);
            String centerStr = latitudeStr + "," + longitudeStr;

            String googleApiKey = view.getResources().getString(R.string.google_geo_api_key);

            Uri.Builder uriBuilder = new Uri.Builder();
            // Asks for zoom 15 and a 340x220 image, twice the 170x110 dp decode box, with a red,
            // unlabeled marker on the same center; appendQueryParameter percent-encodes the commas
            // and pipes.
            uriBuilder.scheme("https")
                    .authority("maps.googleapis.com")
                    .appendPath("maps")
                    .appendPath("api")
                    .appendPath("staticmap")
                    .appendQueryParameter("center", centerStr)
                    .appendQueryParameter("zoom", "15")
                    .appendQueryParameter("size", "340x220")
                    .appendQueryParameter("markers", "color:red|label:|" + centerStr)
                    .appendQueryParameter("key", googleApiKey);

            String urlStr = uriBuilder.build().toString();

            com.bumptech.glide.BitmapTypeRequest<String> request = com.bumptech.glide.Glide.with(view.getContext())
                    .load(urlStr)
                    .asBitmap();

            request.diskCacheStrategy(DiskCacheStrategy.RESULT);
            request.centerCrop();
            request.override((int) DeviceUtils.dpToPx(170.f), (int) DeviceUtils.dpToPx(110.f));
            // A custom target, rather than into(view), makes the view visible only once the bitmap
            // arrives, so a failed request leaves the preview hidden.
            request.into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource,
                        com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                    view.setImageBitmap(resource);
                    view.setVisibility(View.VISIBLE);
                }
            });

        } else {
            // render the map snapshot locally in the background
            App.getPrimaryHandler().post(new Runnable() {
                @Override
                public void run() {
                    Double lati = item.getLatitude();
                    Double longi = item.getLongitude();

                    // Drawn at a fixed 256 by 256 pixels on the primary handler's thread, not at
                    // the 170x110 dp used by the Glide paths.
                    final Bitmap bitmap = buildMapBitmap(lati.doubleValue(), longi.doubleValue(), 256, 256);
                    // No rendered map means the preview stays hidden.
                    if (bitmap == null) {
                        return;
                    }

                    // Only the main thread may change the view, so the bitmap is handed back
                    // there.
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view == null) {
                                return;
                            }

                            view.setImageBitmap(bitmap);
                            view.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs the shared reset first, then replaces the message text with the fixed location label.
     */
    @Override
    public void bind(MediaGroupMessage message) {
        super.bind(message);

        views.messageText.setText(R.string.favorites_item_location);

        if (message.getItems().size() < 1) {
            views.previewImage.setVisibility(View.GONE);
            return;
        }

        MediaItem item = message.getItems().get(0);

        // Only kinds 0 and 2 load anything; any other kind keeps the preview hidden from the base
        // reset.
        switch (item.getKind()) {
            case 0:
                loadLocation(item, views.previewImage);
                break;
            case 2:
                loadImageFromUrl(item, views.previewImage);
                break;
        }
    }
}
