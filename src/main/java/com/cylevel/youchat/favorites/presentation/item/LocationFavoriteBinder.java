/*
 * Binds a location favorite to a list row and, when a send path is set, to a send dialog. The row
 * thumbnail loads from the snapshot's address value, used as a local image path, when that file
 * exists. Otherwise loadMapSnapshot fetches a static map image through Glide if the user is logged
 * in, or renders map tiles locally with a centre pin if not. In both fetch branches the bitmap is
 * shown at 140 by 90 dp, saved as a JPEG cache file obtained from the favorite's id, and that path
 * is set on the favorite. Taps toggle selection, open an external map app with a geo URI, or show
 * the send dialog with the location card.
 */
package com.cylevel.youchat.favorites.presentation.item;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.presentation.FavoritesViewModel;
import com.cylevel.youchat.favorites.view.FavoriteSendDialog;
import com.cylevel.youchat.favorites.view.holder.LocationViewHolder;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.TileMapRenderer;

import app.storage.CacheDirsHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class LocationFavoriteBinder extends FavoriteBinder {
    private FavoritesViewModel viewModel;
    private LocationViewHolder holder;
    /**
     * The send path from the constructor; when it is empty or null, the listener without a dialog
     * is chosen.
     */
    private String path;

    LocationFavoriteBinder(final LocationViewHolder holder, final String filePath) {
        super(holder);

        this.holder = holder;
        this.path = filePath;
    }

    @Nullable
    private Bitmap createMapPinBitmap(final double latitude, final double longitude, final int width, final int height) {
        final Drawable mapPin = ContextCompat.getDrawable(App.getAppContext(), R.drawable.ic_map_snapshot_center_pin);
        TileMapRenderer renderer = new TileMapRenderer();
        renderer.setLatitude(latitude);
        renderer.setLongitude(longitude);
        renderer.setWidth(width);
        renderer.setHeight(height);
        renderer.setMarker(true, mapPin);

        return renderer.renderMap();
    }


    private void openMapApp(@NonNull Context context, Favorite favorite) {
        // Locale.US keeps the decimal separator a dot, and %f gives six decimals, so 48.8584,
        // 2.2945 yields "geo:48.858400,2.294500?q=48.858400,2.294500". The position and the query
        // carry the same coordinates.
        String uri = String.format(Locale.US, "geo:%f,%f?q=%f,%f",
                favorite.toSnapshot().getLatitude(),
                favorite.toSnapshot().getLongitude(),
                favorite.toSnapshot().getLatitude(),
                favorite.toSnapshot().getLongitude());

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        try {
            context.startActivity(intent);
        } catch (final ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.chat_activity_no_map_application, Toast.LENGTH_LONG).show();
        }
    }

    private void loadMapSnapshot(@NonNull final WeakReference<LocationViewHolder> reference, @NonNull final Favorite fav, @NonNull final ImageView imageView) {
        // Skips all work once the holder reference has been cleared.
        if (reference.get() == null) {
            return;
        }

        if (App.isLoggedIn()) {
            final double latitude = fav.toSnapshot().getLatitude();
            final double longitude = fav.toSnapshot().getLongitude();
            // "#.#" with up to eight fraction digits and US symbols drops trailing zeros: 48.8584
            // formats as "48.8584" and 2.0 as "2", giving a center such as "48.8584,2.2945".
            DecimalFormat formatter = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
            formatter.setMaximumFractionDigits(8);
            final String center = formatter.format(latitude) + "," + formatter.format(longitude);
            final String key = imageView.getResources().getString(R.string.google_geo_api_key);

            final Uri.Builder builder = new Uri.Builder();
            // Requests a 340x220 image at zoom 15 with a red, unlabelled marker at that same
            // center; the key is read from a string resource.
            builder.scheme("https").authority("maps.googleapis.com").appendPath("maps").appendPath("api").appendPath("staticmap")
                    .appendQueryParameter("center", center)
                    .appendQueryParameter("zoom", "15")
                    .appendQueryParameter("size", "340x220")
                    .appendQueryParameter("markers", "color:red|label:|" + center)
            .appendQueryParameter("key", key);
            final String SNAPSHOT_URL = builder.build().toString();

            com.bumptech.glide.DrawableTypeRequest<String> targetBuilder = Glide.with(imageView.getContext().getApplicationContext()).load(SNAPSHOT_URL);
            // SnapshotTarget shows the bitmap, sizes the view and hands the bitmap to
            // SnapshotSaver for caching.
            targetBuilder.asBitmap().into(new SnapshotTarget(this, fav, imageView));
        } else {
            // The logged-out path renders a 256x256 bitmap in a task posted to the primary
            // handler.
            App.getPrimaryHandler().post(new Runnable() {
                @Override
                public void run() {
                    final Double latitude = fav.toSnapshot().getLatitude();
                    final Double longitude = fav.toSnapshot().getLongitude();
                    final Bitmap bitmap = createMapPinBitmap(latitude.doubleValue(), longitude.doubleValue(), 256, 256);

                    if (bitmap == null) {
                        return;
                    }

                    // Display is posted to the image view so that it runs on the thread that owns
                    // the view.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (imageView != null) {
                                imageView.setImageBitmap(bitmap);

                                imageView.setLayoutParams(
                                        new RelativeLayout.LayoutParams(
                                                (int) DeviceUtils.dpToPx(140f),
                                                (int) DeviceUtils.dpToPx(90f)
                                        )
                                );
                            }
                        }
                    });


                    // The file is written after the display has been posted, and its path comes
                    // from the cache holder for this favorite's id.
                    final String filePath = CacheDirsHolder.getInstance().getCacheFile(fav.getId());
                    FileUtils.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, filePath);
                    fav.setPath(filePath);

                }
            });
        }

    }

    private View.OnClickListener createClickListener(final Favorite favorite, final boolean selectionMode) {
        // Both listeners handle selection mode the same way; they differ only in what a normal tap
        // does, either opening the map app directly or showing the send dialog.
        if (StringUtils.isEmpty(path)) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectionMode) {
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                        ThreadUtils.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                viewModel.selectItem(favorite);
                            }
                        });

                        return;
                    }
                    openMapApp(v.getContext(), favorite);
                }
            };
        }

        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (selectionMode) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    ThreadUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            viewModel.selectItem(favorite);
                        }
                    });

                    return;
                }

                final Context context = v.getContext();
                Dialog dialog = new Dialog(context);

                FavoriteSendDialog.showSendDialog(context, dialog, path, favorite);

                ViewStub stub = dialog.findViewById(R.id.layout_stub);
                stub.setLayoutResource(R.layout.dialog_favorites_location_type);
                stub.inflate();
                final ImageView thumbnail = dialog.findViewById(R.id.dialog_favorites_location_thumbnail);
                // The dialog thumbnail uses the address value as its image source, the same value
                // the row checks as a file path.
                String imagePath = favorite.toSnapshot().getAddress();

                Glide.with(context)
                        .load(imagePath)
                        .asBitmap()
                        .into(thumbnail);
                // Tapping the dialog thumbnail opens the map app for this favorite.
                thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMapApp(v.getContext(), favorite);
                    }
                });
                dialog.show();
            }
        };
    }

    @Override
    public void bindItem(final @NonNull Favorite favorite, final boolean selectionMode) {
        super.bindItem(favorite, selectionMode);
        viewModel = FavoriteSendDialog.obtainViewModel(holder.rootView.getContext());

        // load path file
        String imagePath = favorite.toSnapshot().getAddress();

        // The thumbnail is taken from disk only when the address value names an existing file;
        // otherwise a snapshot is fetched or rendered.
        if (!StringUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
            Glide.with(holder.rootView.getContext())
                    .load(imagePath)
                    .asBitmap()
                    .into(holder.thumbnail);
            // Fixed at 140 by 90 dp, the same size set when a snapshot arrives.
            holder.thumbnail.setLayoutParams(new RelativeLayout.LayoutParams((int) DeviceUtils.dpToPx(140f), (int) DeviceUtils.dpToPx(90f)));
        } else {
            // Only a weak reference to the holder is passed, and it serves the early-exit check;
            // the image view itself is passed as a strong reference.
            loadMapSnapshot(new WeakReference<>(holder), favorite, holder.thumbnail);
        }

        holder.rootView.setOnClickListener(createClickListener(favorite, selectionMode));
    }
}
