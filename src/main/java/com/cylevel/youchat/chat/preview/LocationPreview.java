package com.cylevel.youchat.chat.preview;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.messages.MessageViewHolder;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.TileMapRenderer;
import com.cylevel.youchat.vcard2.VCardLoader;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Reply and dialog preview for location messages. Only the first item of the group is shown. Its
 * kind picks the image source: 0 tries a stored URL, then a static map, then a local rendering; 1
 * shows no image; 2 uses only a stored URL.
 */
public class LocationPreview extends BasePreview<MediaGroupMessage> {
    /**
     * Registering as the holder's action listener is what routes taps to onPrimaryChanged.
     */
    protected LocationPreview(MessageViewHolder viewHolder, VCardLoader repository) {
        super(viewHolder, repository);
        viewHolder.setActionListener(this);
    }

    /**
     * Create map image snapshot which represents address place
     *
     * @param latitude of place
     * @param longitude of place
     * @param width bitmap
     * @param height bitmap
     * @return rendered address map image
     */
    private Bitmap createMapMarker(double latitude, double longitude, int width, int height) {
        Drawable markerDrawable = ContextCompat.getDrawable(
                App.getAppContext(),
                R.drawable.ic_map_snapshot_center_pin
        );

        // A fresh renderer is built for every call, so nothing is shared between previews.
        TileMapRenderer mapRenderer = new TileMapRenderer();
        mapRenderer.setLatitude(latitude);
        mapRenderer.setLongitude(longitude);
        mapRenderer.setWidth(width);
        mapRenderer.setHeight(height);
        mapRenderer.setMarker(true, markerDrawable);

        // The only caller treats a null result as nothing to show and leaves the view hidden.
        return mapRenderer.renderMap();
    }

    /**
     * Open address place on external application
     *
     * @param context of application
     * @param item of map attachment
     */
    private void openMap(Context context, MediaItem item) {
        // geo URIs need a dot as decimal separator, whatever the device locale is
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f",
                item.getLatitude(),
                item.getLongitude(),
                item.getLatitude(),
                item.getLongitude())));

        // %f always writes six decimals, so 52.52, 13.4 becomes
        // geo:52.520000,13.400000?q=52.520000,13.400000. If no installed app handles the intent,
        // startActivity throws and the user gets a toast instead.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.chat_activity_no_map_application, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load static map marker to UI
     *
     * @param item of static map marker attachment
     * @param imageView where marker should be shown
     */
    private void loadStaticMap(MediaItem item, ImageView imageView) {
        // With an empty display name nothing is loaded and the view's visibility is left as it
        // was.
        if (!StringUtils.isEmpty(item.getDisplayName())) {
            String url = item.getDisplayName();
            // The display name holds the preview image URL for this kind of item.
            com.bumptech.glide.BitmapRequestBuilder glide = com.bumptech.glide.Glide.with(imageView.getContext())
                    .load(url)
                    .asBitmap();
            glide.diskCacheStrategy(DiskCacheStrategy.RESULT);
            glide.centerCrop();
            // Requests 170x110 dp, the same box used for every preview image in this class.
            glide.override((int) DeviceUtils.dpToPx(170), (int) DeviceUtils.dpToPx(110));
            glide.into(imageView);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Render map marker by using stored location data
     * 1) If a preview url is stored - load it
     * 2) If the user is logged in - load a static map from the Google Static Maps API
     * 3) Otherwise - render the location snapshot locally
     *
     * @param item where map marker should be rendered
     * @param imageView where map marker should be shown
     */
    private void loadPreviewImage(MediaItem item, ImageView imageView) {
        // Order matters: a stored URL always wins, even for a logged-in user.
        if (!StringUtils.isEmpty(item.getDisplayName())) {
            String url = item.getDisplayName();

            com.bumptech.glide.BitmapRequestBuilder glide = com.bumptech.glide.Glide.with(imageView.getContext())
                    .load(url)
                    .asBitmap();
            glide.diskCacheStrategy(DiskCacheStrategy.RESULT);
            glide.centerCrop();
            glide.override((int) DeviceUtils.dpToPx(170), (int) DeviceUtils.dpToPx(110));
            glide.into(imageView);
            imageView.setVisibility(View.VISIBLE);
        } else {
            if (App.isLoggedIn()) {
                double latitude = item.getLatitude();
                double longitude = item.getLongitude();

                // the coordinates go into a URL, so the decimal separator must not depend on the locale
                DecimalFormat formatter = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
                // Up to 8 fraction digits with default half-even rounding, and no trailing zeros:
                // 48.85837012345 gives "48.85837012" and 10.0 gives "10".
                formatter.setMaximumFractionDigits(8);

                // For example "48.85837012,2.29448133". It is used both as the map centre and as
                // the marker position.
                String coordinates = formatter.format(latitude) + "," + formatter.format(longitude);
                String token = imageView.getResources().getString(R.string.google_geo_api_key);

                Uri.Builder builder = new Uri.Builder();
                // 340x220 px is twice the 170x110 box. appendQueryParameter percent-encodes the
                // commas and pipes in the values.
                builder.scheme("https")
                        .authority("maps.googleapis.com")
                        .appendPath("maps")
                        .appendPath("api")
                        .appendPath("staticmap")
                        .appendQueryParameter("center", coordinates)
                        .appendQueryParameter("zoom", "15")
                        .appendQueryParameter("size", "340x220")
                        .appendQueryParameter("markers", "color:red|label:|" + coordinates)
                        .appendQueryParameter("key", token);

                String url = builder.build().toString();

                // Unlike the stored URL branch, the result goes to a target callback. Bitmap and
                // visibility are set only when a bitmap actually arrives.
                com.bumptech.glide.BitmapTypeRequest<String> glide = com.bumptech.glide.Glide.with(imageView.getContext())
                        .load(url)
                        .asBitmap();
                glide.diskCacheStrategy(DiskCacheStrategy.RESULT);
                glide.centerCrop();
                glide.override((int) DeviceUtils.dpToPx(170), (int) DeviceUtils.dpToPx(110));
                glide.into(new com.bumptech.glide.request.target.BitmapImageViewTarget(imageView) {
                    @Override
                    public void onResourceReady(Bitmap resource,
                                                com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                        imageView.setImageBitmap(resource);
                        imageView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // otherwise, use location snapshot generator
                App.getPrimaryHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Double latitude = item.getLatitude();
                        Double longitude = item.getLongitude();

                        final Bitmap bitmap = createMapMarker(latitude.doubleValue(), longitude.doubleValue(), 256, 256);

                        // A null render leaves the view hidden and never reaches the UI thread.
                        if (bitmap == null) {
                            return;
                        }

                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (imageView == null) {
                                    return;
                                }

                                imageView.setImageBitmap(bitmap);
                                imageView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Quick preview of map image attachment
     *
     * @param dialog where image should be shown
     * @param messagePayload of sent map attachment
     */
    @Override
    void showDialog(
            final Dialog dialog,
            final MediaGroupMessage messagePayload
    ) {
        // The base call replaces the dialog content with the shared frame. The layout_stub lookup
        // below depends on that frame being in place.
        super.showDialog(dialog, messagePayload);

        final List<MediaItem> attachments = messagePayload.getItems();

        // With no items, only the header is filled and this method does not show the dialog.
        if (attachments.size() < 1) {
            return;
        }

        final MediaItem item = attachments.get(0);

        // The content view was just set again, so the stub is new and can be inflated exactly
        // once.
        ViewStub stub = (ViewStub) dialog.findViewById(R.id.layout_stub);
        stub.setLayoutResource(R.layout.dialog_reply_preview_image_type);
        stub.inflate();

        final ImageView imageView = (ImageView) dialog.findViewById(R.id.reply_image_preview);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                (int) DeviceUtils.dpToPx(170),
                (int) DeviceUtils.dpToPx(110)
        );
        layoutParams.setMargins((int) DeviceUtils.dpToPx(2),
                (int) DeviceUtils.dpToPx(2),
                (int) DeviceUtils.dpToPx(2), 0);
        layoutParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(layoutParams);

        int mediaItemKind = item.getKind();
        // Same kind mapping as bind. Any other kind loads no image.
        switch (mediaItemKind) {
            case 0: {
                loadPreviewImage(item, imageView);
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                loadStaticMap(item, imageView);
                break;
            }
        }

        // The tap opens the map app even when no preview image was loaded.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open location on external app
                openMap(v.getContext(), item);
            }
        });

        dialog.show();
    }

    @Override
    public void onPrimaryChanged(
            Fragment fragment,
            MediaGroupMessage messagePayload,
            boolean reversed
    ) {
        // handles additional click actions
        super.onPrimaryChanged(fragment, messagePayload, reversed);

        // A reversed tap only toggles selection, which the base class handles. A normal tap opens
        // the preview dialog.
        if (reversed) {
            // do nothing
        } else {
            // dialog handles click action
            if (messagePayload != null) {
                // The dialog is built on fragment.getContext(), so a null there ends the tap with nothing
                // shown.
                if (fragment.getContext() == null) {
                    return;
                }
                // show selected map image preview
                Dialog previewDialog = new Dialog(fragment.getContext());
                showDialog(previewDialog, messagePayload);
                previewDialog.show();
            }
        }
    }

    /**
     *
     * Binds provided view holder with layout data.
     *
     * @param messagePayload message payload holder
     */
    @Override
    public void bind(MediaGroupMessage messagePayload) {
        // handles conversation and reply layout visibility
        super.bind(messagePayload);

        // Overrides the preview text that super.bind set from the payload.
        host.messagePreview.setText(R.string.favorites_item_location);

        // super.bind has already cleared and hidden the image, so an empty group just keeps it
        // hidden.
        if (messagePayload.getItems().size() < 1) {
            host.replyImagePreview.setVisibility(View.GONE);
        } else {
            MediaItem imageAttachment = messagePayload.getItems().get(0);
            switch (imageAttachment.getKind()) {
                case 0: {
                    loadPreviewImage(imageAttachment, host.replyImagePreview);
                    break;
                }
                case 1: {
                    break;
                }
                case 2: {
                    loadStaticMap(imageAttachment, host.replyImagePreview);
                    break;
                }
            }
        }
    }
}
