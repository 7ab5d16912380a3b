/*
 * Lists the current member's shops and opens a shop's dashboard. If there are no shops, it shows a
 * web page instead. onCreate sets up pull-to-refresh and the list divider, then calls fetchShops.
 * fetchShops asks ApiClient for the shop list and turns the JSON reply into Shop objects on the
 * callback. showShops then swaps in a new ShopAdapter and chooses whether the list or the WebView
 * is visible. The refresh spinner is driven through setLoading. Its false call comes from
 * showShops for a non-empty list, or from the WebView's page-finished callback for an empty one.
 */
package com.cylevel.youchat.shoppro;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ApiClient;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.view.CoordinatorSwipeLayout;
import com.cylevel.youchat.view.recyclerviewdivider.DividerDecoration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopProActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private WebView webView;
    /**
     * Pull-to-refresh container whose spinner also serves as the loading indicator for both the
     * API call and the fallback page.
     */
    private CoordinatorSwipeLayout swipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop_pro);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Add action bar back button.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Set the title.
        actionBar.setTitle(R.string.discover_fragment_ShopPro);

        swipeLayout = (CoordinatorSwipeLayout) findViewById(R.id.swipeLayout);
        swipeLayout.setColorSchemeColors(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull re-runs the whole fetch, and the result replaces the adapter rather than
                // being merged into it.
                fetchShops();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        final DividerDecoration.DividerBuilder dividerBuilder = new DividerDecoration.DividerBuilder(this);
        // Margins are given in dp and converted to pixels, so the inset keeps the same physical
        // size across screen densities.
        dividerBuilder.setMargins((int) DeviceUtils.dpToPx(56.0F), (int) DeviceUtils.dpToPx(4.0F));
        dividerBuilder.setSize(2);
        final DividerDecoration divider = dividerBuilder.build();
        recyclerView.addItemDecoration(divider);

        webView = (WebView) findViewById(R.id.shoppro_webview);

        // First load; fetchShops turns the spinner on itself.
        fetchShops();
    }

    /**
     * One entry of the shop list reply; its id also feeds the adapter's stable item ids.
     */
    private static class Shop {
        private String id;
        private String name;
        private String url;

        public Shop(final String id, final String name, final String url) {
            this.id = id;
            this.name = name;
            this.url = url;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Derived, not stored: a url of "x" yields "x/staff", which is the address the dashboard
         * opens after logging in.
         */
        public String getStaffUrl() {
            return url + "/staff";
        }
    }

    /**
     * Runs only when showShops gets an empty list, so the page load replaces the API call as what
     * the spinner waits for.
     */
    private void setupWebView() {
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Clears the spinner for the empty-list path, because showShops does not clear it
                // there.
                setLoading(false);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                // Returning false lets this WebView follow every link itself instead of handing it
                // to another app.
                return false;
            }
        });
        webView.loadUrl("https://shop.pro");
    }

    private void fetchShops() {
        setLoading(true);
        ApiClient.getInstance().getShopList(AppPreferences.getInstance().getMemberId(), new ApiClient.ApiCallback() {
            @Override
            public void onResult(Object result, ApiError error) {
                // A null result counts as failure: an empty list is shown, which switches to the
                // web page, and the error's string resource is toasted. The error object must be
                // non-null whenever result is null.
                if (result == null) runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                        showShops(new ArrayList<Shop>());
                        Toast.makeText(ShopProActivity.this, error.getMessageResourceId(), Toast.LENGTH_SHORT).show();
                    }
                });
                else {
                    // Parsing runs on the callback's thread; only the view update is posted to the
                    // UI thread.
                    final ArrayList<Shop> list = new ArrayList<>();
                    // The result must be a JSONObject with a "data" array whose entries carry id,
                    // shop_name and url. A missing key throws JSONException, which ends the loop
                    // but keeps the shops already added, so a bad third entry still shows the
                    // first two.
                    try {
                        JSONArray shops = ((JSONObject) result).getJSONArray("data");
                        for (int i = 0; i < shops.length(); i++) {
                            JSONObject shop = shops.getJSONObject(i);
                            list.add(new Shop(shop.getString("id"), shop.getString("shop_name"), shop.getString("url")));
                        }
                    } catch (JSONException e) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner is not cleared here: showShops clears it for a non-empty
                            // list, and for an empty one the fallback page clears it when it
                            // finishes loading.
                            showShops(list);
                        }
                    });
                }
            }
        });
    }

    private void showShops(ArrayList<Shop> shops) {
        // A new adapter replaces the old one on every call. Passing false keeps the existing views
        // instead of recycling them all first, which works together with the adapter's stable ids.
        recyclerView.swapAdapter(new ShopAdapter(this, shops), false);
        // An empty list means either an API failure or a member with no shops. Both show the web
        // page and disable pull-to-refresh after 200 ms, so this screen cannot be refreshed again
        // once in that state.
        if (shops.size() == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setEnabled(false);
                }
            }, 200);
            recyclerView.setVisibility(View.INVISIBLE);
            setupWebView();
        } else {
            setLoading(false);
            webView.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posting to the view queues the change on the UI thread, so callers need not be on it, and
     * changes apply in the order they were posted.
     */
    private void setLoading(final boolean loading) {
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(loading);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one row per Shop from the list it is given; this class only reads that list.
     */
    private static class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ShopViewHolder> {
        private final ShopProActivity activity;
        private final ArrayList<Shop> shops;

        public ShopAdapter(ShopProActivity activity, ArrayList<Shop> shops) {
            this.activity = activity;
            this.shops = shops;
            // Stable ids must be set before the adapter is attached to a RecyclerView, which is
            // why it happens in the constructor.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return shops.size();
        }

        @Override
        public void onBindViewHolder(ShopViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.activity_shop_pro_item, parent, false);
            return new ShopViewHolder(view);
        }

        @Override
        public long getItemId(int position) {
            Shop shop = shops.get(position);
            // The id string's hash code gives the same shop the same item id each time a new
            // adapter is built.
            return shop.getId().hashCode();
        }

        public class ShopViewHolder extends RecyclerView.ViewHolder {
            public final TextView nameView;
            public final Button enterButton;
            /**
             * Set on every bind, so the click handler reads whichever shop this recycled row
             * currently shows.
             */
            public Shop shop;

            public ShopViewHolder(View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.shoppro_name);
                enterButton = (Button) view.findViewById(R.id.enter_shop);
                enterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the derived staff URL, not the stored url, as the page to open
                        // after login.
                        ShopProDashboardActivity.start(activity, shop.getId(), shop.getName(), shop.getStaffUrl());
                    }
                });
            }

            private void bind(final int position) {
                shop = shops.get(position);
                nameView.setText(shop.getName());
            }
        }
    }
}
