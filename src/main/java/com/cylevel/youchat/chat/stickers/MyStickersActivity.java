/*
 * Lists the sticker collections kept on the device and lets the user open one or go to the store.
 * Each onResume reads every Channel record from the stickers realm and maps each one to a
 * StickerCollection with toCollection. It then builds a fresh CollectionsAdapter over that list,
 * so the screen always shows what the realm holds at that moment. A row shows the collection's
 * name, description and icon. Tapping a row hands the whole collection to StickersViewActivity,
 * and the menu item opens StickerStoreCategoriesActivity.
 */
package com.cylevel.youchat.chat.stickers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.message.Attachment2;
import com.cylevel.youchat.message.Channel;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.StickerManager;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The sticker collections stored on this device, read from the stickers realm. A tap opens the
 * collection in StickersViewActivity; the menu opens the store.
 */
public class MyStickersActivity extends BaseActivity {

    /**
     * Item id of the single menu entry, handled in onOptionsItemSelected beside android.R.id.home.
     */
    private static final int MENU_STORE = 1;

    private RecyclerView recyclerView;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The store's layout is reused here, so its swipe layout and shared row layout need
        // adjusting below.
        setContentView(R.layout.activity_stickers_store);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_my_stickers);

        // Pull-to-refresh is switched off, since this list comes from the local realm in onResume
        // and not from a network load.
        findViewById(R.id.swipeLayout).setEnabled(false);
        recyclerView = (RecyclerView) findViewById(R.id.stickers_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        emptyView = (TextView) findViewById(R.id.empty);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every return, so a collection downloaded in the store shows up.
        List<StickerCollection> collections = new ArrayList<>();
        Realm realm = RealmUtil.getStickersRealm();
        try {
            // copyFromRealm returns detached objects, so their values stay readable after the
            // realm is closed in the finally block.
            for (Channel channel : realm.copyFromRealm(realm.where(Channel.class).findAll())) {
                collections.add(toCollection(channel));
            }
        } finally {
            realm.close();
        }
        // A new adapter replaces the old one on every resume, so rows for collections removed
        // since the last visit disappear too.
        recyclerView.swapAdapter(new CollectionsAdapter(collections), false);
        // With no stored collections, only the empty text is shown.
        emptyView.setVisibility(collections.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads a stored record back with the pairing toRecord in StickersViewActivity stores it
     * under.
     */
    private static StickerCollection toCollection(Channel channel) {
        StickerCollection collection = new StickerCollection();
        collection.setCollectionId(channel.getKeyText());
        collection.setName(channel.getOwnerIdText());
        collection.setDescription(channel.getTitleText());
        collection.setPrice(channel.getCountValue());
        collection.setVersion(channel.getRankValue());
        collection.setOwnerId(channel.getFooterText());
        collection.setIconUrl(channel.getAliasName());
        collection.setCoverUrl(channel.getSummaryText());

        ArrayList<Sticker> stickers = new ArrayList<>();
        // Each stored item becomes one Sticker, kept in the stored order.
        for (Attachment2 item : channel.getItemsList()) {
            Sticker sticker = new Sticker();
            sticker.setUrl(item.getMimeTypeName());
            sticker.setId(item.getThumbnailUrl());
            sticker.setCollectionId(item.getFilePath());
            stickers.add(sticker);
        }
        collection.setStickers(stickers);
        return collection;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_STORE, Menu.NONE, R.string.stickers_store_title)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes this screen and goes back to the one that opened it.
                finish();
                return true;
            case MENU_STORE:
                // The user comes back here from the store through onResume, which reads the realm
                // again.
                startActivity(new Intent(this, StickerStoreCategoriesActivity.class));
                return true;
        }
        // Items not handled here go to the base class.
        return super.onOptionsItemSelected(item);
    }

    private class CollectionsAdapter extends RecyclerView.Adapter<CollectionsAdapter.CollectionViewHolder> {
        private final List<StickerCollection> collections;

        CollectionsAdapter(List<StickerCollection> collections) {
            this.collections = collections;
        }

        @Override
        public int getItemCount() {
            return collections.size();
        }

        @Override
        public CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_stickers_store_list_item, parent, false);
            return new CollectionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CollectionViewHolder holder, int position) {
            final StickerCollection collection = collections.get(position);
            holder.nameView.setText(collection.getName());
            holder.descriptionView.setText(collection.getDescription());
            // The unpacked icon is preferred over the server's.
            File icon = new File(StickerManager.getStickersDirectory() + "/" + collection.getCollectionId() + "/icon");
            if (icon.exists()) {
                Glide.with(MyStickersActivity.this).load(icon).into(holder.iconView);
            } else {
                Glide.with(MyStickersActivity.this).load(collection.getIconUrl()).into(holder.iconView);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MyStickersActivity.this, StickersViewActivity.class);
                    // The whole collection, its sticker list included, travels in the intent, so
                    // the next screen needs no realm read to show it.
                    intent.putExtra("ARG_COLLECTION_DESCRIPTION", collection);
                    startActivity(intent);
                }
            });
        }

        class CollectionViewHolder extends RecyclerView.ViewHolder {
            final ImageView iconView;
            final TextView nameView;
            final TextView descriptionView;

            CollectionViewHolder(View view) {
                super(view);
                iconView = (ImageView) view.findViewById(R.id.stickers_collection_icon);
                nameView = (TextView) view.findViewById(R.id.name);
                descriptionView = (TextView) view.findViewById(R.id.description);
                // The shared store row has a download button, which is hidden here for collections
                // that are already stored.
                view.findViewById(R.id.download_button_container).setVisibility(View.GONE);
            }
        }
    }
}
