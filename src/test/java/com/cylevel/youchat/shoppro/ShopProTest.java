package com.cylevel.youchat.shoppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Shop Pro: the shops a member owns (given on the REST stand-in's test-only page, as the shop's
 * site would) are listed, and a row's Enter opens that shop's dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopProTest {

    @Test
    public void ownedShopsAreListedAndEnterOpensTheDashboard() throws Exception {
        TestAccounts.Member self = TestSession.loggedIn();
        TestAccounts.post("/test/shops/" + self.memberId, "shop_name=Books&url=https://books.shop.example");
        TestAccounts.post("/test/shops/" + self.memberId, "shop_name=Tea&url=https://tea.shop.example");

        ShopProActivity shops = Robolectric.buildActivity(ShopProActivity.class).setup().get();
        RecyclerView list = shops.findViewById(R.id.recyclerview);
        TestSession.waitFor("both shops listed", () -> list.getChildCount() == 2);
        assertEquals("Books", ((TextView) list.getChildAt(0).findViewById(R.id.shoppro_name)).getText().toString());
        assertEquals("Tea", ((TextView) list.getChildAt(1).findViewById(R.id.shoppro_name)).getText().toString());

        list.getChildAt(1).findViewById(R.id.enter_shop).performClick();
        Intent next = shadowOf(shops).getNextStartedActivity();
        ShopProDashboardActivity dashboard = Robolectric.buildActivity(ShopProDashboardActivity.class, next).setup().get();
        assertEquals("Tea", dashboard.getSupportActionBar().getTitle().toString());
        // it signs the member in to the shop first, then goes on to the shop's staff page
        WebView page = dashboard.findViewById(R.id.shoppro_webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("action=getLoginLink&shop_id=2&am_member_id=" + self.memberId));
    }
}
