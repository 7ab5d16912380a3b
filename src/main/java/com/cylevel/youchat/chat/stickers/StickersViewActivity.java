/*
 * The activity is driven by the stored Channel record for the collection shown: syncDownloadState
 * maps its priority value to a spinner, live progress, the downloaded check or the download
 * button, and runs at start and on every change to the stickers Realm. Pressing download saves a
 * Channel built by toRecord, hands the zip URL to StickerManager and registers this activity for
 * progress. When StickersUpdater lists the collection as pending, or its stickers carry no URL,
 * refreshCollection replaces collection and stickers with the server copy and rebuilds the grid.
 * Sticker images and the cover load from local files when present, else from their URLs.
 */
package com.cylevel.youchat.chat.stickers;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ApiClient;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.message.Attachment2;
import com.cylevel.youchat.message.Channel;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.StickerManager;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmChangeListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one sticker collection from the intent in a four-column grid, with its download state. It
 * also receives download progress through onProgress(String, long, long).
 */
public class StickersViewActivity extends BaseActivity implements com.android.volley.toolbox.DownloadProgressManager.Listener {
    /**
     * Starts as the intent's parcel and is replaced by refreshCollection; the adapter and
     * loadCover read it at bind and load time.
     */
    private StickerCollection collection;

    private CircleProgressView progressView;
    private ImageView downloadedIcon;
    private ImageButton downloadButton;
    private TextView descriptionView;
    private RecyclerView stickersList;
    private ImageView coverView;
    /**
     * Array the grid adapter reads; refreshCollection swaps in a new one, after which the adapter
     * must be rebuilt.
     */
    private Sticker[] stickers;
    /**
     * Reopened and closed by each syncDownloadState and clearPendingUpdate call, so it is never
     * left open between calls.
     */
    private Realm realm;
    /**
     * Held open for the activity's lifetime to carry the change listener; closed in onDestroy.
     */
    private Realm stickersRealm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stickers_grid_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The extras must be present and carry a StickerCollection under this key, or the lines
        // below throw.
        collection = getIntent().getExtras().getParcelable("ARG_COLLECTION_DESCRIPTION");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(collection.getName());

        progressView = (CircleProgressView) findViewById(R.id.progressBar);
        downloadedIcon = (ImageView) findViewById(R.id.downloaded_check);
        downloadButton = (ImageButton) findViewById(R.id.download_button);
        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startDownload();
            }
        });

        descriptionView = (TextView)findViewById(R.id.description);
        descriptionView.setText(collection.getDescription());

        // apply small font style to collection's name
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);

        // Names longer than 14 characters get a smaller expanded title: a 15-character name uses
        // the small style, a 14-character one the default.
        int currentStyle = collection.getName().length() > 14 ?
                R.style.ChatTextAppearance_Design_CollapsingToolbar_Expanded_Small :
                R.style.TextAppearance_Design_CollapsingToolbar_Expanded;

        collapsingToolbar.setExpandedTitleTextAppearance(currentStyle);

        stickersRealm = RealmUtil.getStickersRealm();

        // Any commit to the stickers Realm re-reads the stored state; the sync runs before
        // clearPendingUpdate, and both open their own Realm instance.
        stickersRealm.addChangeListener(new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm realm) {
                syncDownloadState();
                clearPendingUpdate();
            }
        });

        TextView updateAvailableField = (TextView)findViewById(R.id.update_available_field);

        // A non-null entry means StickersUpdater recorded this collection id as pending; the
        // banner shows and the server copy is fetched.
        if (StickersUpdater.getPendingUpdates().get(collection.getCollectionId()) != null) {
            updateAvailableField.setVisibility(View.VISIBLE);
            refreshCollection();
        } else {
            updateAvailableField.setVisibility(View.GONE);
        }

        // getStickers must be non-null here; only the first sticker is checked, and a null URL
        // there triggers a refetch of the collection.
        if (collection.getStickers().size() != 0 && collection.getStickers().get(0).getUrl() == null) {
            refreshCollection();
        }

        stickersList = (RecyclerView)findViewById(R.id.stickers_list);
        stickersList.setHasFixedSize(false);
        GridLayoutManager linearLayoutManager = new GridLayoutManager(this, 4);
        stickersList.setLayoutManager(linearLayoutManager);

        stickers = new Sticker[collection.getStickers().size()];
        collection.getStickers().toArray(stickers);

        showStickerList();

        coverView = (ImageView)findViewById(R.id.collection_cover);

        loadCover(coverView);

        // reflect the stored download state
        syncDownloadState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes with the shared-element return transition when one is set.
                supportFinishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (stickersRealm != null) {
            // Detaches the listener and closes the instance opened in onCreate.
            stickersRealm.removeAllChangeListeners();
            stickersRealm.close();
        }
        super.onDestroy();
    }

    @Override
    public void onProgress(String destPath, final long size, final long downloaded) {
        // Progress may arrive off the UI thread, so the view is updated through runOnUiThread;
        // size becomes the maximum and downloaded the current value, and destPath is not used.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setMaxValue(size);
                progressView.setValue(downloaded);
            }
        });
    }

    private void startDownload() {
        // The record is saved before the download starts, so syncDownloadState finds a stored
        // Channel for this id from then on.
        Channel channel = toRecord(collection);

        RealmUtil.saveChannel(channel);

        StickerManager.getInstance().download(channel.getKeyText(), collection.getZipUrl());

        showDownloadProgress();
    }

    private void cancelDownload() {
        // Removes every listener registered for StickerManager's current URL, not only this
        // activity, then hides and resets the progress view.
        com.android.volley.toolbox.DownloadProgressManager.getInstance().removeListeners(StickerManager.getInstance().getCurrentUrl());

        progressView.setVisibility(View.GONE);
        progressView.setValue(0);
    }

    private void showStickerList() {
        StickerGridAdapter stickerGridAdapter = new StickerGridAdapter(this, stickers);
        // Built over the current stickers array, so it has to be called again whenever that field
        // is replaced.
        stickersList.swapAdapter(stickerGridAdapter, false);
    }

    private void showDownloadButton() {
        cancelDownload();
        downloadButton.setVisibility(View.VISIBLE);
        downloadedIcon.setVisibility(View.GONE);
    }

    private void showDownloadProgress() {
        // The manager holds the activity only weakly, so the registration does not keep it alive;
        // listeners are keyed by the zip URL.
        com.android.volley.toolbox.DownloadProgressManager.getInstance().addListener(collection.getZipUrl(), new WeakReference<com.android.volley.toolbox.DownloadProgressManager.Listener>(this));
        progressView.setVisibility(View.VISIBLE);
        downloadedIcon.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
    }

    private void showDownloadedState() {
        cancelDownload();
        downloadButton.setVisibility(View.GONE);
        downloadedIcon.setVisibility(View.VISIBLE);
    }

    private void restartDownloadProgress() {
        // Drops progress listeners for the zip URL and switches the view to an indefinite spin,
        // used for priority values 0 and 2 and during a refresh.
        com.android.volley.toolbox.DownloadProgressManager.getInstance().removeListeners(collection.getZipUrl());
        progressView.setVisibility(View.VISIBLE);
        progressView.spin();
        downloadedIcon.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
    }

    public class StickerGridAdapter extends RecyclerView.Adapter<StickerGridAdapter.StickerViewHolder> {

        private final Sticker[] stickers;

        private final TypedValue typedValue = new TypedValue();
        private final int backgroundResId;

        public StickerGridAdapter(Activity activity, Sticker[] stickers) {
            // Resolves the theme's selectable background once so each created item reuses the same
            // resource id.
            activity.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
            backgroundResId = typedValue.resourceId;
            this.stickers = stickers;
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return stickers.length;
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder, int position) {
            final Sticker sticker =  stickers[position];
            holder.sticker = sticker;

            // A sticker already unpacked locally sits at
            // filesDir/stickers/<collectionId>/resources/<stickerId> and is loaded from disk;
            // otherwise it is fetched from its URL with an Authorization header.
            String resourceDirPath = getFilesDir() + "/stickers/" + collection.getCollectionId() + "/resources/" + sticker.getId();

            File resourceFile = new File(resourceDirPath);

            DrawableRequestBuilder requestBuilder;

            if (resourceFile.exists()) {
                requestBuilder = Glide.with(StickersViewActivity.this).load(resourceFile);
            } else {
                String url = sticker.getUrl();

                if (url == null) {
                    // With no local file and no URL the bind returns before any load is started
                    // for this holder.
                    return;
                }

                LazyHeaders headers = new LazyHeaders.Builder()
                        .addHeader("Authorization", "YOUR_API_TOKEN")
                        .build();

                GlideUrl glideUrl = new GlideUrl(url, headers);

                requestBuilder = Glide.with(StickersViewActivity.this).load(glideUrl);
            }

            requestBuilder.dontAnimate();
            // SOURCE caches the original downloaded data on disk, so repeated binds reuse it.
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            requestBuilder.into(holder.stickerImage);
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_stickers_grid_item, parent, false);
            root.setBackgroundResource(backgroundResId);
            return new StickerViewHolder(root);
        }

        public class StickerViewHolder extends RecyclerView.ViewHolder {
            public final ImageView stickerImage;
            public Sticker sticker;

            public StickerViewHolder(View view) {
                super(view);
                stickerImage = (ImageView) view.findViewById(R.id.sticker_image);
                TextView stickerName = (TextView)view.findViewById(R.id.sticker_name);
            }
        }
    }

    /**
     * Maps collection fields onto Channel fields as stored: id to keyText, name to ownerIdText,
     * description to titleText, price to countValue, version to rankValue, ownerId to footerText,
     * iconUrl to aliasName, coverUrl to summaryText. Each sticker becomes an Attachment2 with its
     * url in mimeTypeName, its id in thumbnailUrl and its collection id in filePath; code reading
     * these records must use the same mapping. subtitle and zipUrl are not stored.
     */
    private static Channel toRecord(StickerCollection collection) {
        Channel record = new Channel();
        record.setKeyText(collection.getCollectionId());
        record.setOwnerIdText(collection.getName());
        record.setTitleText(collection.getDescription());
        record.setCountValue(collection.getPrice());
        record.setRankValue(collection.getVersion());
        record.setFooterText(collection.getOwnerId());
        record.setAliasName(collection.getIconUrl());
        record.setSummaryText(collection.getCoverUrl());

        RealmList<Attachment2> items = new RealmList<>();

        for(Sticker s : collection.getStickers()) {
            Attachment2 item = new Attachment2();
            item.setMimeTypeName(s.getUrl());
            item.setThumbnailUrl(s.getId());
            item.setFilePath(s.getCollectionId());
            items.add(item);
        }

        record.setItemsList(items);

        return record;
    }

    private void loadCover(ImageView imageView) {
        // Same local-first rule as sticker binds, using filesDir/stickers/<collectionId>/cover,
        // and nothing is loaded when neither the file nor a cover URL exists.
        String resourceDir = getFilesDir() + "/stickers/" + collection.getCollectionId() + "/cover";

        File resourceFile = new File(resourceDir);

        DrawableRequestBuilder requestBuilder;

        if (resourceFile.exists()) {
            requestBuilder = Glide.with(this).load(resourceFile);
        } else {
            if (collection.getCoverUrl() == null) {
                return;
            }

            String url = collection.getCoverUrl();

            LazyHeaders headers = new LazyHeaders.Builder()
                    .addHeader("Authorization", "YOUR_API_TOKEN")
                    .build();

            GlideUrl glideUrl = new GlideUrl(url, headers);

            requestBuilder = Glide.with(this).load(glideUrl);
        }

        requestBuilder.dontAnimate();
        requestBuilder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        requestBuilder.into(imageView);
    }

    private void refreshCollection() {
        // The spinner shows first and stays until the server copy arrives; on an API error or
        // malformed reply onReady is never called, so it keeps spinning.
        restartDownloadProgress();

        fetchCollection(true, new CollectionReadyCallback() {
            @Override
            public void onReady(final StickerCollection fetchedCollection) {
                // onReady may run on the ApiClient callback thread, so the fields are set here and
                // the views are touched only inside runOnUiThread.
                stickers = fetchedCollection.getStickers().toArray(new Sticker[fetchedCollection.getStickers().size()]);
                collection = fetchedCollection;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showStickerList();
                        // This shows the download button whatever the stored priority value is,
                        // until the next Realm change resyncs.
                        showDownloadButton();
                        loadCover(coverView);
                    }
                });
            }
        });
    }

    private void syncDownloadState() {
        try {
            realm = RealmUtil.getStickersRealm();

            RealmQuery c = realm.where(Channel.class);

            c.equalTo("id", collection.getCollectionId());

            Channel record = (Channel)c.findFirst();

            if (null != record) {
                // Priority values 0 and 2 show a spin, 1 live progress for the zip URL, 3 the
                // downloaded check, and 4 the download button, which StickersUpdater.markAsUpdated
                // sets for collections with a newer server version; other values leave the views
                // as they are.
                switch (record.getPriorityValue()) {
                    case 0:
                        restartDownloadProgress();
                        break;

                    case 1:
                        showDownloadProgress();
                        break;

                    case 2:
                        restartDownloadProgress();
                        break;

                    case 3:
                        showDownloadedState();
                        break;

                    case 4:
                        showDownloadButton();
                        break;

                    default:
                        break;
                }
            } else {
                // No stored record for this id also shows the download button.
                showDownloadButton();
            }

        } finally {
            realm.close();
        }
    }

    /**
     * onReady receives a fully parsed collection and may be called off the UI thread.
     */
    interface CollectionReadyCallback {
        void onReady(final StickerCollection fetchedCollection);
    }

    private void fetchCollection(boolean fromServer, final CollectionReadyCallback callback) {
        // Built fresh, so subtitle stays null and ownerId is copied from the current collection
        // rather than read from the reply.
        final StickerCollection result = new StickerCollection();

        // Only the server path exists; with fromServer false nothing happens and the callback is
        // never called.
        if (fromServer) {
            ApiClient.getInstance().getCollectionStickers(collection.getCollectionId(), new ApiClient.ApiCallback() {

                @Override
                public void onResult(Object response, final ApiError error) {
                    if (error != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(StickersViewActivity.this, error.getMessageResourceId(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        try {
                            JSONObject jsonObject = (JSONObject) response;

                            result.setCollectionId(jsonObject.getString("id"));
                            result.setName(jsonObject.getString("name"));
                            result.setDescription(jsonObject.getString("description"));
                            result.setPrice(jsonObject.getInt("price"));
                            result.setVersion(jsonObject.getInt("version"));
                            result.setOwnerId(collection.getOwnerId());
                            result.setCoverUrl(jsonObject.getString("cover_url"));
                            result.setIconUrl(jsonObject.getString("icon_url"));
                            result.setZipUrl(jsonObject.getString("zip_url"));

                            JSONArray stickers = jsonObject.getJSONArray("stickers");

                            ArrayList<Sticker> resultStickers = new ArrayList<>();

                            for (int i = 0; i < stickers.length(); i++) {
                                JSONObject stickerJson = stickers.getJSONObject(i);
                                Sticker sticker = new Sticker();
                                sticker.setId(stickerJson.getString("id"));
                                sticker.setUrl(stickerJson.getString("url"));
                                sticker.setCollectionId(result.getCollectionId());

                                resultStickers.add(sticker);
                            }

                            result.setStickers(resultStickers);

                            // Reached only when every key parsed; a missing key or wrong type
                            // throws JSONException, which shows a toast and skips the callback.
                            callback.onReady(result);
                        } catch (JSONException ex) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(StickersViewActivity.this, R.string.error_malformed_response, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    private void clearPendingUpdate() {
        // Once the stored priority value reaches 3, the collection is taken out of
        // StickersUpdater's pending map by its keyText, so it no longer counts as pending.
        try {
            realm = RealmUtil.getStickersRealm();

            RealmQuery c = realm.where(Channel.class);
            c.equalTo("id", collection.getCollectionId());
            Channel channel = (Channel) c.findFirst();

            if (channel != null && channel.getPriorityValue() == 3) {
                StickersUpdater.removeUpdate(channel.getKeyText());
            }
        } finally {
            realm.close();
        }
    }
}
