/*
 * Opens a shop's staff dashboard in a WebView after first loading a signed login link for the
 * current member. start packs the shop id, name and staff URL into the intent, and onCreate reads
 * them back, sets the title and calls requestLoginLink. When the page for the stored login URL
 * finishes, the WebView moves on to the shop URL; any other finished page hides the progress view.
 * loginUrl is shared between requestLoginLink and the WebView callback, and it is set before the
 * load starts.
 */
package com.cylevel.youchat.shoppro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.util.AppPreferences;
import com.squareup.okhttp.HttpUrl;

import org.jivesoftware.smack.util.MD5;

public class ShopProDashboardActivity extends BaseActivity {
    private View progressView;
    private WebView webView;
    private String shopUrl;
    private String loginUrl;

    /**
     * These extra keys must match the ones read in onCreate. onCreate fails on a null extras
     * bundle, so the activity must be launched with them.
     */
    public static void start(final Context context, final String id, final String name, final String url) {
        Intent intent = new Intent(context, ShopProDashboardActivity.class);
        intent.putExtra("EXTRA_SHOP_ID", id);
        intent.putExtra("EXTRA_SHOP_NAME", name);
        intent.putExtra("EXTRA_SHOP_URL", url);
        context.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout.
        setContentView(R.layout.activity_shop_pro_webview);
        // Configure the action bar.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Add action bar back button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Configure the action bar.
        ActionBar actionBar = getSupportActionBar();
        Bundle bundle = getIntent().getExtras();
        String shopId = bundle.getString("EXTRA_SHOP_ID");
        String shopName = bundle.getString("EXTRA_SHOP_NAME");
        shopUrl = bundle.getString("EXTRA_SHOP_URL");
        // Show the shop name in the action bar.
        actionBar.setTitle(shopName);

        progressView = findViewById(R.id.progressView);

        webView = (WebView) findViewById(R.id.shoppro_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The login match is an exact string comparison with the URL built in
                // requestLoginLink, so a page reported under any other URL is treated as the final
                // page.
                super.onPageFinished(view, url);

                // After the login link has loaded, continue to the shop page.
                if (url.equals(loginUrl)) loadShopUrl(shopUrl);
                else setProgressVisible(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                return false;
            }
        });

        // The progress view stays visible through both the login load and the shop load. It is
        // hidden only after a page other than the login link finishes.
        setProgressVisible(true);
        requestLoginLink(shopId);
    }

    private void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void requestLoginLink(String shopId) {
        String memberId = AppPreferences.getInstance().getMemberId();
        HttpUrl.Builder builder = HttpUrl.parse("https://api.shop.pro/api.php").newBuilder();
        builder.addQueryParameter("action", "getLoginLink");
        builder.addQueryParameter("shop_id", shopId);
        builder.addQueryParameter("am_member_id", memberId);
        // MD5 hex of the action name, shop id, member id and a constant string, joined with no
        // separator. For example, shop 7 and member 42 hash "getLoginLink742" followed by that
        // constant. The same values go into the query above, so the two must change together.
        String hash = MD5.hex("getLoginLink" + shopId + memberId + "YOUR_SHOP_PRO_API_SECRET");
        builder.addQueryParameter("hash", hash);
        // Stored before loading so the page-finished callback can recognise this exact URL.
        // addQueryParameter has already encoded the values.
        loginUrl = builder.build().toString();
        webView.loadUrl(loginUrl);
    }

    private void loadShopUrl(String url) {
        // Second and last step of the flow; when this page finishes, it no longer matches
        // loginUrl, so the progress view is hidden.
        webView.loadUrl(url);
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
}
