/*
 * Shows the sticker store's categories and opens the collections of the one the user taps.
 * onCreate builds a StickerCollectionLoader, shows the refresh spinner and starts the first load;
 * each pull-to-refresh starts another. When a load ends, onStickersLoaded reads the loader's list
 * and rebuilds the adapter on the main thread, which also stops the spinner and shows or hides the
 * empty text. A tap passes only the category id to StickersStoreActivity.
 */
package com.cylevel.youchat.chat.stickers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.view.CoordinatorSwipeLayout;

import java.util.ArrayList;

/**
 * The first page of the sticker store: its categories, loaded by StickerCollectionLoader. A tap
 * opens the category's collections in StickersStoreActivity.
 */
public class StickerStoreCategoriesActivity extends BaseActivity implements StickerLoadListener {

    private StickerCollectionLoader loader;
    private CoordinatorSwipeLayout swipeLayout;
    private RecyclerView recyclerView;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stickers_store);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.stickers_store_title);

        recyclerView = (RecyclerView) findViewById(R.id.stickers_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        emptyView = (TextView) findViewById(R.id.empty);

        // The loader is built from this activity, which implements StickerLoadListener and so
        // receives onStickersLoaded when a load ends.
        loader = new StickerCollectionLoader(this, this);

        swipeLayout = (CoordinatorSwipeLayout) findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts a new load; the spinner it shows is stopped only in
                // onStickersLoaded.
                loader.loadStickerCollections();
            }
        });

        // Setting the spinner from code does not call the refresh listener, so the first load is
        // started directly on the next line.
        swipeLayout.setRefreshing(true);
        loader.loadStickerCollections();
    }

    /**
     * The loader calls this from its network thread, so the list is redrawn on the main thread
     * from a copy of the categories.
     */
    @Override
    public void onStickersLoaded() {
        final ArrayList<StickerCategory> categories = new ArrayList<>(loader.getStickerCollections());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The spinner stops on every finished load, even when no categories came back.
                swipeLayout.setRefreshing(false);
                // A new adapter over the fresh copy replaces the previous one.
                recyclerView.swapAdapter(new CategoriesAdapter(categories), false);
                emptyView.setVisibility(categories.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the store and returns to the screen that opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.CategoryViewHolder> {
        private final ArrayList<StickerCategory> categories;

        CategoriesAdapter(ArrayList<StickerCategory> categories) {
            this.categories = categories;
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_stickers_store_list_item, parent, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            final StickerCategory category = categories.get(position);
            holder.nameView.setText(category.getTitle());
            // Glide is tied to this activity, so image loads follow its lifecycle.
            Glide.with(StickerStoreCategoriesActivity.this).load(category.getImageUrl()).into(holder.iconView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(StickerStoreCategoriesActivity.this, StickersStoreActivity.class);
                    // Only the category's id is passed, under the key CATEGORY_ID; the title and
                    // image stay here.
                    intent.putExtra("CATEGORY_ID", category.getId());
                    startActivity(intent);
                }
            });
        }

        class CategoryViewHolder extends RecyclerView.ViewHolder {
            final ImageView iconView;
            final TextView nameView;

            CategoryViewHolder(View view) {
                super(view);
                iconView = (ImageView) view.findViewById(R.id.stickers_collection_icon);
                nameView = (TextView) view.findViewById(R.id.name);
                // Categories have no description and can't be downloaded, so both parts of the
                // shared row are hidden.
                view.findViewById(R.id.description).setVisibility(View.GONE);
                view.findViewById(R.id.download_button_container).setVisibility(View.GONE);
            }
        }
    }
}
