/*
 * Shows a paged, pull-to-refresh list of the sticker collections in one category, fetched from the
 * API, and lets the user download each collection. loadCollections requests the current page and
 * parses the JSON array into StickerCollection objects inside the API callback. On the UI thread
 * it then clears the shared collections list (page 1) or appends to it, and rebuilds the adapter
 * through updateList. Each row reads its collection's saved Channel from the stickers Realm to
 * choose which control to show: a download button, a progress indicator, a spinner or a downloaded
 * check. A download click saves a Channel built by toChannel before starting the download. A Realm
 * change listener, added in onResume and removed in onPause, rebuilds the list while the screen is
 * in front.
 */
package com.cylevel.youchat.chat.stickers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ApiClient;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.message.Attachment2;
import com.cylevel.youchat.message.Channel;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.StickerManager;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.view.CoordinatorSwipeLayout;
import com.cylevel.youchat.view.recyclerviewdivider.DividerDecoration;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickersStoreActivity extends BaseActivity {

    private StickersAdapter adapter;
    /**
     * Added to the privacy thread's Realm in onResume and removed in onPause. onChange may run off
     * the main thread, so the list rebuild is posted to the main thread, where views may be
     * touched.
     */
    private RealmChangeListener changeListener = new RealmChangeListener() {
        @Override
        public void onChange(Object o) {
            onDataChanged();
            ThreadUtils.runOnMainThread(new Runnable() {
                public void run() {
                    updateList();
                }
            });
        }
    };

    private CoordinatorSwipeLayout swipeLayout;
    private RecyclerView recyclerView;
    private TextView emptyView;

    /**
     * Read from the CATEGORY_ID extra, sent with every page request and copied into each parsed
     * collection's owner id.
     */
    private String categoryId;
    /**
     * The adapter reads this directly: while it is false, getItemCount adds the load-more row. It
     * is set when a page returns fewer than 10 items and cleared on pull-to-refresh.
     */
    private boolean reachedEnd;

    private Map<String, StickerCollection> stickerMap = new HashMap<>();
    /**
     * The one list every adapter reads. updateList hands this same instance to each new adapter,
     * so collections appended by addCollections appear after the next rebuild.
     */
    private ArrayList<StickerCollection> collections = new ArrayList<>();;
    private RealmResults<Channel> realmResults;

    /**
     * One-based page number sent to the API. Page 1 replaces the list and higher pages append to
     * it. The load-more row increments it and a refresh resets it to 1.
     */
    private int page = 1;

    public static class StickersAdapter extends RecyclerView.Adapter<StickersAdapter.CollectionViewHolder> {

        private final StickersStoreActivity activity;
        private final ArrayList<StickerCollection> collections;

        public StickersAdapter( StickersStoreActivity activity,
                                ArrayList<StickerCollection> collections,
                                Map<String, StickerCollection> stickerMap )
        {
            this.activity = activity;
            this.collections = collections;

            // Stable ids come from getItemId, so RecyclerView can match rows across adapter
            // changes by collection id.
            setHasStableIds( true );
        }

        @Override
        public int getItemCount() {
            // For example, with 10 collections loaded and the end not reached, this returns 11,
            // and index 10 is the load-more row.
            if ( !activity.reachedEnd ){
                // Extra row for the "load more" item
                return collections.size() + 1;
            } else {
                return collections.size();
            }
        }

        @Override
        public void onBindViewHolder( CollectionViewHolder holder, int position ) {
            // The load-more row sits at index collections.size() and has no collection to bind.
            if ( position < collections.size() ) {
                holder.bind( position );
            }
        }

        @Override
        public CollectionViewHolder onCreateViewHolder( ViewGroup parent, int view_type ) {
            View itemView;

            // Type 2 is returned only for the position just past the last collection, which is the
            // load-more row.
            if ( view_type != 2 ) {

                itemView = LayoutInflater.from( parent.getContext() )
                        .inflate( R.layout.activity_stickers_store_list_item, parent, false );

            } else {

                itemView = LayoutInflater.from( parent.getContext() )
                        .inflate( R.layout.activity_stickers_collections_loadmore_item, parent, false );

                // The next page shows up only when the response's UI callback calls updateList
                // again. The updateList here only rebuilds from the data already held.
                itemView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        activity.page += 1;
                        activity.loadCollections();
                        activity.updateList();
                    }
                });

            }

            return new CollectionViewHolder( itemView );
        }

        @Override
        public long getItemId( int position ) {
            if ( position != collections.size() ) {
                // The hash of the collection id becomes the stable row id. The load-more row
                // always gets 0.
                return collections.get( position ).getCollectionId().hashCode();
            }
            return 0L;
        }

        @Override
        public int getItemViewType( int position ) {
            if ( position == collections.size() ) {
                return 2;
            } else {
                return 1;
            }
        }

        /**
         * Holds one row. While a collection row is in the downloading state, it also receives
         * progress updates for that collection's zip URL.
         */
        public class CollectionViewHolder extends RecyclerView.ViewHolder implements com.android.volley.toolbox.DownloadProgressManager.Listener {

            public StickerCollection collection;

            public final View itemView;
            public final ImageView iconView;
            public final TextView nameView;
            public final TextView descriptionView;

            public final CircleProgressView progressView;

            public final View downloadButtonContainer;
            public final ImageButton downloadButton;
            public final ImageView downloadedIcon;

            public CollectionViewHolder( View view ) {
                super( view );
                this.itemView = view;

                iconView = (ImageView) view.findViewById( R.id.stickers_collection_icon );
                nameView = (TextView) view.findViewById( R.id.name );
                descriptionView = (TextView) view.findViewById( R.id.description );
                progressView = (CircleProgressView) view.findViewById( R.id.progressBar );

                // Only the collection layout has an icon view, so the load-more row keeps just the
                // click handler set in onCreateViewHolder. The handler reads the collection field
                // when clicked, so it opens StickersViewActivity with the most recently bound
                // collection, using request code 1.
                if ( iconView != null ) {
                    this.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(activity, StickersViewActivity.class);
                            intent.putExtra("ARG_COLLECTION_DESCRIPTION", collection);
                            activity.startActivityForResult(intent, 1);
                        }
                    });
                }

                downloadButtonContainer = view.findViewById( R.id.download_button_container );
                downloadButton = (ImageButton) view.findViewById( R.id.download_button );
                downloadedIcon = (ImageView) view.findViewById( R.id.downloaded_check );
            }

            private void bind( int position ) {
                // Kept in a field so the click handlers and state helpers work on the collection
                // currently bound to this holder.
                collection = collections.get( position );

                nameView.setText( collection.getName() );

                // An empty description collapses its view instead of leaving a blank line under
                // the name.
                if ( StringUtils.isEmpty( collection.getDescription() ) ) {
                    descriptionView.setVisibility( View.GONE );
                } else {
                    descriptionView.setVisibility( View.VISIBLE );
                    descriptionView.setText( collection.getDescription() );
                }

                // Clearing the image first stops a recycled row from showing the previous
                // collection's icon while Glide loads the new one.
                iconView.setImageBitmap( null );

                String imgurl = collection.getIconUrl();

                // The icon request carries an Authorization header through GlideUrl.
                // DiskCacheStrategy.SOURCE caches the original downloaded data, so later binds can
                // reuse it without refetching.
                LazyHeaders.Builder headersBuilder = new LazyHeaders.Builder();
                headersBuilder.addHeader("Authorization", "YOUR_API_TOKEN");
                LazyHeaders headers = headersBuilder.build();

                GlideUrl glideUrl = new GlideUrl(imgurl, headers);

                com.bumptech.glide.DrawableRequestBuilder requestBuilder = com.bumptech.glide.Glide.with(activity).load( glideUrl );
                requestBuilder.dontAnimate();
                requestBuilder.diskCacheStrategy( DiskCacheStrategy.SOURCE );
                requestBuilder.into( iconView );

                // All three controls are hidden first, and the state helper below then shows one
                // of them. This way a recycled row keeps nothing from its previous binding.
                downloadButtonContainer.setVisibility( View.GONE );
                downloadedIcon.setVisibility( View.GONE );
                progressView.setVisibility( View.GONE );

                // Looks up the saved Channel whose id equals the collection id. The query runs on
                // the main thread on every bind.
                RealmQuery<Channel> query = RealmUtil.getStickersRealm().where(Channel.class);
                query.equalTo("id", collection.getCollectionId());
                Channel channel = query.findFirst();

                if (channel != null) {

                    // The priority value picks the control: 0 or 2 shows the spinner, 1 shows
                    // progress with a listener, 3 shows the check and 4 shows the download button.
                    // Any other value leaves every control hidden. A collection with no saved
                    // channel gets the download button.
                    if ( channel.getPriorityValue() == 0 ||
                         channel.getPriorityValue() == 2 )
                    {
                        showCancelButton();
                    } else if ( channel.getPriorityValue() == 1 ) {
                        showDownloading();
                    } else if ( channel.getPriorityValue() == 3 ) {
                        showDownloaded();
                    } else if ( channel.getPriorityValue() == 4 ) {
                        showDownloadButton();
                    }
                } else {
                    showDownloadButton();
                }
            }

            /**
             * Asks the progress manager to drop listeners for this zip URL, so a row that is no
             * longer downloading stops getting updates, then hides and zeroes the indicator.
             */
            private void resetProgress() {
                String url = collection.getZipUrl();
                com.android.volley.toolbox.DownloadProgressManager.getInstance().removeListeners( url );

                progressView.setVisibility( View.GONE );
                progressView.setValue( 0 );
            }

            /**
             * Shows an indeterminate spin instead of measured progress, and detaches progress
             * listeners for the URL first.
             */
            private void showCancelButton() {
                String url = collection.getZipUrl();
                com.android.volley.toolbox.DownloadProgressManager.getInstance().removeListeners(url);

                progressView.setVisibility(View.VISIBLE);
                progressView.spin();

                downloadedIcon.setVisibility(View.GONE);
                downloadButtonContainer.setVisibility(View.GONE);
            }

            private void showDownloadButton() {
                resetProgress();
                downloadButtonContainer.setVisibility(View.VISIBLE);
                downloadedIcon.setVisibility(View.GONE);
                // The click handler is set whenever the download button is shown.
                // The channel is saved before the download starts, so the next bind finds it
                // and picks the control from its state.
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Channel channel = toChannel(collection);
                        RealmUtil.saveChannel(channel);
                        StickerManager.getInstance().download(channel.getKeyText(), collection.getZipUrl());
                        showDownloading();
                    }
                });
            }

            private void showDownloading() {
                String url = collection.getZipUrl();
                // Registered through a weak reference, so the progress manager does not keep a
                // recycled holder alive.
                com.android.volley.toolbox.DownloadProgressManager.getInstance().addListener( url, new WeakReference<com.android.volley.toolbox.DownloadProgressManager.Listener>( this ) );

                progressView.setVisibility( View.VISIBLE );
                downloadedIcon.setVisibility( View.GONE );
                downloadButtonContainer.setVisibility( View.GONE );
            }

            private void showDownloaded() {
                resetProgress();
                downloadButtonContainer.setVisibility( View.GONE );
                downloadedIcon.setVisibility( View.VISIBLE );
            }

            @Override
            public void onProgress(final String url, final long max, final long value ) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setMaxValue( max );
                        progressView.setValue( value );
                    }
                });
            }
        }
    }

    private void onDataChanged() {
    }

    /**
     * Each call builds a new adapter over the same list. swapAdapter with false lets RecyclerView
     * keep the existing views instead of removing and recycling them. The empty view shows only
     * when no collections are loaded, even though the load-more row may still exist.
     */
    private void updateList() {
        adapter = new StickersAdapter( this, collections, stickerMap );
        recyclerView.swapAdapter(adapter, false);

        if ( collections.size() > 0 ) {
            emptyView.setVisibility( View.INVISIBLE );
            recyclerView.setVisibility( View.VISIBLE );
        } else {
            emptyView.setVisibility( View.VISIBLE );
            recyclerView.setVisibility( View.INVISIBLE );
        }
    }

    /**
     * Appends without checking for duplicates, so a collection returned on two pages is listed
     * twice.
     */
    private void addCollections( ArrayList<StickerCollection> newCollections )
    {
        collections.addAll( newCollections );
    }

    /**
     * Copies a collection into a new Channel for saving. The id goes to key text, name to owner id
     * text, description to title, price to count, version to rank, owner id to footer, icon URL to
     * alias and cover URL to summary. Each sticker becomes an Attachment2 whose mime type,
     * thumbnail URL and file path hold its URL, id and collection id.
     */
    private static Channel toChannel( StickerCollection stickerCollection ) {
        Channel channel = new Channel();

        channel.setKeyText( stickerCollection.getCollectionId() );
        channel.setOwnerIdText( stickerCollection.getName() );
        channel.setTitleText( stickerCollection.getDescription() );
        channel.setCountValue( stickerCollection.getPrice() );
        channel.setRankValue( stickerCollection.getVersion() );
        channel.setFooterText( stickerCollection.getOwnerId() );
        channel.setAliasName( stickerCollection.getIconUrl() );
        channel.setSummaryText( stickerCollection.getCoverUrl() );

        RealmList<Attachment2> attachments = new RealmList<>();

        for ( Sticker sticker : stickerCollection.getStickers() ) {
            Attachment2 attachment2 = new Attachment2();

            attachment2.setMimeTypeName( sticker.getUrl() );
            attachment2.setThumbnailUrl( sticker.getId() );
            attachment2.setFilePath( sticker.getCollectionId() );

            attachments.add(attachment2);
        }

        channel.setItemsList(attachments);

        return channel;
    }

    private void setRefreshing( final boolean refreshing ) {
        // Posting to the layout lets this be called from the API callback thread, because the
        // change then runs on the UI thread.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing( refreshing );
            }
        });
    }

    private void setReachedEnd( boolean reachedEnd ) {
        this.reachedEnd = reachedEnd;
    }

    public void loadCollections() {
        // Shows the refresh indicator. The callback hides it again on both the error path and the
        // success path.
        setRefreshing( true );

        ApiClient.getInstance().getCollectionsByCategory(
                categoryId, "popular", page, new ApiClient.ApiCallback() {
            @Override
            public void onResult(Object responseJSONObject, ApiError error) {
                // On error, only a toast with the error's message resource is shown, and the
                // current list is left as it is.
                if ( error != null ) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setRefreshing( false );
                            Toast.makeText(StickersStoreActivity.this,
                                    error.getMessageResourceId(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    JSONArray resultsArray = (JSONArray) responseJSONObject;

                    final ArrayList<StickerCollection> newCollections = new ArrayList<>();

                    // A short page means there is nothing more to load
                    if ( resultsArray.length() < 10 ) {
                        // For example, 7 entries set reachedEnd, so after the rebuild getItemCount
                        // returns the collection count with no load-more row. Exactly 10 entries
                        // keep the row even if the next page turns out empty.
                        setReachedEnd( true );
                    }

                    for ( int idx = 0; idx < resultsArray.length(); ++idx ) {
                        JSONObject channelObject = null;

                        // A malformed entry is skipped with its own toast, and the loop goes on
                        // parsing the remaining entries.
                        try {
                            channelObject = resultsArray.getJSONObject(idx);

                            StickerCollection newCollection = new StickerCollection();

                            newCollection.setCollectionId(channelObject.getString("id"));
                            newCollection.setName(channelObject.getString("name"));
                            newCollection.setDescription(channelObject.getString("description"));
                            newCollection.setPrice(channelObject.getInt("price"));
                            newCollection.setVersion(channelObject.getInt("version"));
                            // The owner id is the requested category, not a field from the JSON.
                            newCollection.setOwnerId(categoryId);
                            newCollection.setCoverUrl(channelObject.getString("cover_url"));
                            newCollection.setIconUrl(channelObject.getString("icon_url"));
                            newCollection.setZipUrl(channelObject.getString("zip_url"));

                            JSONArray array = channelObject.getJSONArray("stickers");

                            ArrayList<Sticker> stickersArray = new ArrayList<>();

                            for ( int i = 0; i < array.length(); ++i ) {
                                JSONObject jsonObject = array.getJSONObject( i );
                                Sticker sticker = new Sticker();
                                sticker.setId(jsonObject.getString("id"));
                                sticker.setUrl(jsonObject.getString("url"));
                                // Each sticker is tagged with its parent collection's id, which
                                // toChannel later stores as the attachment's file path.
                                sticker.setCollectionId(newCollection.getCollectionId());
                                stickersArray.add(sticker);
                            }

                            newCollection.setStickers(stickersArray);

                            newCollections.add(newCollection);
                        } catch (JSONException | ClassCastException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(StickersStoreActivity.this,
                                            R.string.error_malformed_response, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                    // The list is changed only on the UI thread, the same thread where the adapter
                    // reads it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setRefreshing( false );

                            // Page 1 comes from the first load or a refresh and replaces the list.
                            // Later pages append to it.
                            if ( page == 1 ) {
                                collections.clear();
                            }

                            addCollections( newCollections );
                            updateList();
                        }
                    });
                }
            }
        });
    }

    /* Activity methods here */

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stickers_store);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setTitle(R.string.stickers_store_title);

        categoryId = getIntent().getStringExtra("CATEGORY_ID");

        swipeLayout = (CoordinatorSwipeLayout) findViewById(R.id.swipeLayout);
        swipeLayout.setColorSchemeColors(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
        // The end flag and page are reset before reloading, so the response arrives as page 1 and
        // clears the old list.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setReachedEnd( false );
                page = 1;
                loadCollections();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.stickers_list);
        emptyView = (TextView) findViewById(R.id.empty);

        DividerDecoration.DividerBuilder dividerBuilder = new DividerDecoration.DividerBuilder(this);
        // Margins are given in dp and converted to pixels for the divider.
        dividerBuilder.setMargins((int) DeviceUtils.dpToPx(100.0F), (int) DeviceUtils.dpToPx(4.0F));
        dividerBuilder.setSize(2);
        DividerDecoration decoration = dividerBuilder.build();

        recyclerView.addItemDecoration( decoration );

        // The weak reference keeps the background Realm task from holding the activity alive. If
        // the activity is gone by then, no UI update is posted.
        final WeakReference<BaseActivity> activityRef = new WeakReference<>(this);
        RealmThreads.getPrivacyThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                // Runs on the privacy thread, and the results are kept in a field.
                realmResults = realm.where(Channel.class).findAll();

                final BaseActivity act = activityRef.get();
                if (act == null) {
                    return;
                }
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDataChanged();
                        updateList();
                    }
                });
            }
        });

        // Building the list before any data arrives shows the empty view until the first page is
        // loaded.
        updateList();
        loadCollections();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {

            case android.R.id.home:
                // The Up button finishes the activity with its exit transition and reports the
                // item as handled.
                supportFinishAfterTransition();
                break;

            default:
                return super.onOptionsItemSelected( item );
        }

        return true;
    }

    @Override
    protected void onPause() {
        // The listener is removed on the same privacy thread that added it in onResume.
        RealmThreads.getPrivacyThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                realm.removeChangeListener( changeListener );
            }
        });

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        RealmThreads.getPrivacyThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                realm.addChangeListener( changeListener );
            }
        });

        // The list is rebuilt on resume because no change listener was active while paused, so
        // saved download states may have changed in the meantime.
        onDataChanged();
        updateList();
    }
}
