/*
 * Tests the product page, ProductShow, against the shop server's product answers. A test opens it
 * by extras or by a deep link and waits until the title and the ll_wishyoulike2 row have filled.
 * It then taps the colour and size grids, buttons and tabs, and checks the views, the intents the
 * page starts, its toasts, and the member record on server.shop. Login goes through DafFunction
 * before the page opens, because the page reads the session while it loads. One test compares the
 * size handling with DStoreProductShow, and the countdown test closes both pages. DafConfig's
 * countdown fields are static, so resetCountDown clears them after every test.
 */
package com.welnerix.daf2019;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welnerix.daf2019.Cart.CartStep1;
import com.welnerix.daf2019.popup.BigPictureView;
import com.welnerix.daf2019.popup.SizeRecommendPanel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/** The product page's jobs through ProductShow and the pages it opens, against the stand-in shop server. */
public class ProductTest extends ShopTestBase {
    /**
     * The page under test. open reassigns it, so the helpers always act on the page opened last.
     */
    ProductShow ps;

    @After
    public void resetCountDown() {
        DafConfig.CountDownTimer = "";
        DafConfig.CountDownType = 0;
    }

    ProductShow open(Intent i) throws Exception {
        ps = Robolectric.buildActivity(ProductShow.class, i).setup().get();
        // Both the title and the ll_wishyoulike2 row must have content, so neither answer is still
        // pending when a test starts reading.
        waitFor(() -> text(R.id.tv_title).length() > 0 && ((ViewGroup) ps.findViewById(R.id.ll_wishyoulike2)).getChildCount() > 0);
        return ps;
    }

    ProductShow open(int pid, int cid) throws Exception {
        // Uses int extras. The deep-link test also covers the string extras productId and color.
        return open(new Intent().putExtra("ProductID", pid).putExtra("ColorID", cid));
    }

    void login() {
        DafFunction.CallDAFLogin(Robolectric.buildActivity(Activity.class).setup().get(), null, "amy@example.test", "amy12345");
    }

    JSONObject amy() {
        return server.shop.find("members", "id", "100234");
    }

    String text(int id) {
        return ((TextView) ps.findViewById(id)).getText().toString();
    }

    void pick(int grid, int pos) {
        ((GridView) ps.findViewById(grid)).performItemClick(null, pos, pos);
    }

    void click(int id) {
        ps.findViewById(id).performClick();
    }

    void waitToast(String s) throws Exception {
        waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast()));
    }

    int icon() {
        // getCreatedFromResId gives the resource the icon was built from: btn_collect_n while the
        // colour is on the wish list, btn_collectcancel_n otherwise.
        return shadowOf(((ImageView) ps.findViewById(R.id.ibtn_like)).getDrawable()).getCreatedFromResId();
    }

    Intent next(Class<?> c) {
        Intent i = shadowOf(ps).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void opensByExtrasWithTitlePriceColoursSizesAndStock() throws Exception {
        open(101, 5);
        assertEquals("Suede Loafer", text(R.id.tv_title));
        assertEquals("Soft lining", text(R.id.tv_subtitle));
        assertEquals("NT$ 1280", text(R.id.tv_price));
        assertEquals(ps.getString(R.string.daf_00002038) + "Black", text(R.id.tv_color_tag));
        assertEquals(2, ((GridView) ps.findViewById(R.id.gv_color)).getAdapter().getCount());
        // Sizes is read straight from the page's field, in grid order, so grid position 0 is 23
        // and 3 is 24.5.
        assertEquals(Arrays.asList("23", "23.5", "24", "24.5"), Arrays.asList(ps.Sizes));
        assertEquals("office", ((TextView) ((ViewGroup) ps.findViewById(R.id.ll_tags)).getChildAt(0)).getText().toString());
        pick(R.id.gv_size, 1); // 23.5: none in stock
        assertEquals("到貨通知", text(R.id.btn_addcart));
        pick(R.id.gv_size, 0);
        assertEquals(ps.getString(R.string.daf_00000392), text(R.id.btn_addcart));
    }

    @Test
    public void opensByDeepLinkAndByStringExtras() throws Exception {
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("daf2019://product?productId=102&color=2")));
        assertEquals("Block Heel Pump", text(R.id.tv_title));
        assertEquals(ps.getString(R.string.daf_00002038) + "Nude", text(R.id.tv_color_tag));
        open(new Intent().putExtra("productId", "103").putExtra("color", "3"));
        assertEquals("Pointed Stiletto", text(R.id.tv_title));
        assertEquals(1, ((ViewGroup) ps.findViewById(R.id.ll_video)).getChildCount());
    }

    @Test
    public void switchColourShowsItsNameStockAndWishState() throws Exception {
        login();
        open(102, 2);
        assertEquals(R.mipmap.btn_collectcancel_n, icon());
        pick(R.id.gv_color, 0); // Red, on amy's wish list
        assertEquals(ps.getString(R.string.daf_00002038) + "Red", text(R.id.tv_color_tag));
        // Picking grid position 0 switches ColorID to 1.
        assertEquals(1, ps.ColorID);
        assertEquals(R.mipmap.btn_collect_n, icon());
        pick(R.id.gv_size, 3); // 24.5: none of Red
        assertEquals("到貨通知", text(R.id.btn_addcart));
    }

    @Test
    public void addSizeToCartGrowsBadgeAndServerCart() throws Exception {
        login();
        open(101, 5);
        // The member's cart already holds one line, so the badge starts at 1. The added size
        // becomes line index 1, checked as "101/5/23".
        waitFor(() -> "1".equals(text(R.id.tv_cart_badge)));
        pick(R.id.gv_size, 0);
        click(R.id.btn_addcart);
        waitFor(() -> "2".equals(text(R.id.tv_cart_badge)));
        JSONObject line = amy().getJSONArray("cart").getJSONObject(1);
        assertEquals("101/5/23", line.getString("pid") + "/" + line.getString("colorId") + "/" + line.getString("size"));
    }

    @Test
    public void cartRefusesNoChoiceAndSoldOutSize() throws Exception {
        login();
        open(101, 5);
        click(R.id.btn_addcart);
        // With no size picked, the daf_00001625 toast appears at once, without a server round
        // trip, so no wait is needed.
        assertEquals(ps.getString(R.string.daf_00001625), ShadowToast.getTextOfLatestToast());
        pick(R.id.gv_size, 2); // 24: one in stock
        click(R.id.btn_addcart);
        waitFor(() -> "2".equals(text(R.id.tv_cart_badge)));
        // Size 24 has one in stock, so the second add is refused with the server's sold-out text
        // and the cart stays at two lines.
        click(R.id.btn_addcart);
        waitToast("This size is sold out");
        assertEquals(2, amy().getJSONArray("cart").length());
    }

    @Test
    public void guestIsToldToLogInForArrivalNoticeWishAndCart() throws Exception {
        open(101, 5);
        pick(R.id.gv_size, 1);
        click(R.id.btn_addcart);
        // Out-of-stock size 23.5 as a guest gives the daf_00015193 toast at once. The wish and
        // cart buttons go to the server, which answers with its login message.
        assertEquals(ps.getString(R.string.daf_00015193), ShadowToast.getTextOfLatestToast());
        click(R.id.ibtn_like);
        waitToast("Please log in first");
        // Cleared so the next wait cannot pass on the earlier toast with the same text.
        ShadowToast.reset();
        pick(R.id.gv_size, 0);
        click(R.id.btn_addcart);
        waitToast("Please log in first");
        assertEquals(View.GONE, ps.findViewById(R.id.tv_cart_badge).getVisibility());
    }

    @Test
    public void arrivalNoticeForSizeOutOfStock() throws Exception {
        login();
        open(101, 5);
        pick(R.id.gv_size, 1);
        click(R.id.btn_addcart);
        waitToast(ps.getString(R.string.daf_00000753));
        // The arrival request is stored on the member as entry 9001.
        assertEquals("[9001]", amy().getJSONArray("arrivals").toString());
    }

    @Test
    public void addToAndRemoveFromWishList() throws Exception {
        login();
        open(101, 5);
        click(R.id.ibtn_like);
        waitToast(ps.getString(R.string.daf_00000466));
        assertEquals(R.mipmap.btn_collect_n, icon());
        // The list already held 9003, so adding appends 9001. Removing takes out only that entry.
        assertEquals("[9003,9001]", amy().getJSONArray("wish").toString());
        click(R.id.ibtn_like);
        waitToast(ps.getString(R.string.daf_00023111));
        assertEquals(R.mipmap.btn_collectcancel_n, icon());
        assertEquals("[9003]", amy().getJSONArray("wish").toString());
    }

    @Test
    public void shareSendsProductLink() throws Exception {
        open(101, 5);
        click(R.id.ibtn_share);
        Intent chooser = shadowOf(ps).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent, whose text is the product link built from the
        // product and colour ids.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://m.shop.example/product/show/101/5/", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void imagesAndSizeChartFullScreen() throws Exception {
        open(101, 5);
        ((ViewPager) ps.findViewById(R.id.product_image_page)).getChildAt(0).performClick();
        Intent i = next(BigPictureView.class);
        // Image URLs are built from the server URL, the product and colour ids, and a 1-based
        // image number. The size chart comes from a per-category image.
        String img = server.url() + "/img/show/101_5_";
        assertEquals(Arrays.asList(img + "1.png", img + "2.png"), i.getStringArrayListExtra("Images"));
        BigPictureView big = Robolectric.buildActivity(BigPictureView.class, i).setup().get();
        assertEquals(2, ((ViewPager) big.findViewById(R.id.vp_images)).getAdapter().getCount());
        click(R.id.cl_sizetable);
        assertEquals(Arrays.asList(server.url() + "/img/size/cat2.png"), next(BigPictureView.class).getStringArrayListExtra("Images"));
    }

    /** Opens the size panel from the page, sends the foot size and hands its result back to the page. */
    void recommend(String footL, String footW) throws Exception {
        click(R.id.cl_sizerecommend);
        Intent i = next(SizeRecommendPanel.class);
        // The panel gets the product id under the key "pid".
        assertEquals(ps.getIntent().getIntExtra("ProductID", 0), i.getIntExtra("pid", 0));
        SizeRecommendPanel panel = Robolectric.buildActivity(SizeRecommendPanel.class, i).setup().get();
        ((EditText) panel.findViewById(R.id.et_foot_l)).setText(footL);
        ((EditText) panel.findViewById(R.id.et_foot_w)).setText(footW);
        panel.findViewById(R.id.btn_send).performClick();
        waitFor(panel::isFinishing);
        // A sent panel finishes with result code 601 whatever was typed. The page then decides
        // what to show from the result intent.
        assertEquals(601, shadowOf(panel).getResultCode());
        shadowOf(ps).receiveResult(i, 601, shadowOf(panel).getResultIntent());
    }

    @Test
    public void sizeRecommendationIsShownAndKept() throws Exception {
        login();
        open(101, 5);
        // The member's saved foot size already gives 23.5. After sending 24.1 by 9.3 the page
        // shows 24, shows the notice and saves foot_l on the server.
        assertEquals(String.format(ps.getString(R.string.daf_00032214), "23.5"), text(R.id.tv_sizerecommend));
        recommend("24.1", "9.3");
        assertEquals(String.format(ps.getString(R.string.daf_00032214), "24"), text(R.id.tv_sizerecommend));
        assertEquals(View.VISIBLE, ps.findViewById(R.id.tv_sizerecommend_notice).getVisibility());
        assertEquals("Foot length 24.1 cm saved", ShadowToast.getTextOfLatestToast());
        assertEquals("24.1", amy().getJSONObject("profile").getString("foot_l"));
    }

    @Test
    public void sizeAdviceOnThePageSaysWhyThereIsNone() throws Exception {
        login();
        // An empty foot_l and one beyond every size, 27.5, each produce their own text instead of
        // a size.
        amy().getJSONObject("profile").put("foot_l", "");
        open(101, 5);
        assertEquals("Save your foot size to get a size", text(R.id.tv_sizerecommend));
        amy().getJSONObject("profile").put("foot_l", "27.5");
        open(101, 5);
        assertEquals("No size near your foot length of 27.5 cm", text(R.id.tv_sizerecommend));
    }

    @Test
    public void sizeRecommendationBadInputNoFitAndNoSizes() throws Exception {
        open(101, 5);
        // A guest sees the daf_00031639 text. Bad input still comes back with 601, and the page
        // shows a toast and reopens the panel, which the next call consumes.
        assertEquals(ps.getString(R.string.daf_00031639), text(R.id.tv_sizerecommend));
        recommend("abc", "9");
        assertEquals("Please enter your foot length and width in cm", ShadowToast.getTextOfLatestToast());
        next(SizeRecommendPanel.class); // opened again
        recommend("30", "9");
        assertEquals("No size near your foot length of 30 cm", text(R.id.tv_sizerecommend));
        assertEquals("Please measure your foot again", ShadowToast.getTextOfLatestToast());
        // Product 901 has one size, so no recommendation is shown and tapping the row starts
        // nothing.
        open(901, 5); // one size only
        recommend("24", "9");
        assertEquals("No size recommendation for this product", text(R.id.tv_sizerecommend));
        click(R.id.cl_sizerecommend);
        assertNull(shadowOf(ps).getNextStartedActivity());
    }

    @Test
    public void sectionTabsScrollToTheirSection() throws Exception {
        open(101, 5);
        TabLayout tabs = ps.findViewById(R.id.info_page_tabs);
        NestedScrollView nsv = ps.findViewById(R.id.nest_scroll);
        tabs.getTabAt(2).select();
        int top = ps.findViewById(R.id.ll_info3).getTop();
        assertTrue(top > 0);
        // The scroll target is the section's top, clamped to the furthest the view can scroll
        // (content height minus view height). With a top of 1500 and a maximum of 1200 the
        // expected scrollY is 1200.
        waitFor(() -> nsv.getScrollY() > 0 && nsv.getScrollY() == Math.min(top, nsv.getChildAt(0).getHeight() - nsv.getHeight()));
        assertEquals("Runs true to size.", ((TextView) ps.findViewById(R.id.ll_info3).findViewById(R.id.tv_body)).getText().toString().trim());
    }

    @Test
    public void opensYouMayLikeProducts() throws Exception {
        open(101, 5);
        ((ViewGroup) ps.findViewById(R.id.ll_wishyoulike)).getChildAt(0).performClick();
        // The first ll_wishyoulike item opens ProductShow with product 102 and colour 1. The test
        // then opens the second item of the other row for real.
        Intent i = next(ProductShow.class);
        assertEquals(102, i.getIntExtra("ProductID", 0));
        assertEquals(1, i.getIntExtra("ColorID", 0));
        ((ViewGroup) ps.findViewById(R.id.ll_wishyoulike2)).getChildAt(1).performClick();
        open(next(ProductShow.class));
        assertEquals("Block Heel Pump", text(R.id.tv_title));
    }

    @Test
    public void opensCartAndCloses() throws Exception {
        open(101, 5);
        click(R.id.cl_gocart);
        next(CartStep1.class);
        // The cart button starts CartStep1 and closes the product page.
        assertTrue(ps.isFinishing());
    }

    @Test
    public void unknownOrMissingProductClosesPage() throws Exception {
        // An unknown product closes the page after the server answers, with the daf_00004053
        // toast. Missing extras close it during setup, so no wait is needed there.
        ps = Robolectric.buildActivity(ProductShow.class, new Intent().putExtra("ProductID", 999).putExtra("ColorID", 1)).setup().get();
        waitFor(ps::isFinishing);
        waitToast(ps.getString(R.string.daf_00004053));
        ps = Robolectric.buildActivity(ProductShow.class, new Intent()).setup().get();
        assertTrue(ps.isFinishing());
    }

    /** The server's answer for a product page, to change before a page loads it. */
    JSONObject answer(String query) throws Exception {
        // Fetches the real answer over HTTP, so an edit starts from the server's own JSON.
        // server.on then returns that same object for every later request.
        try (InputStream in = new URL(server.url() + "/api/AppProductShow?" + query).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void sizePickedBeyondTheNextColoursSizesIsDropped() throws Exception {
        JSONObject show = answer("productId=101&color=5"), dc = answer("productId=901&color=5&isDC=1");
        // Colour 7 (Tan) of product 101 keeps only 23 and 23.5. A picked 23.5 survives the switch
        // to Tan, while a picked 24.5 is dropped, so adding gives the no-choice toast.
        show.getJSONObject("Data").getJSONObject("101").getJSONObject("7").put("Sizes", new JSONArray("[\"23\",\"23.5\"]"));
        server.on("/api/AppProductShow", r -> show);
        open(101, 5);
        pick(R.id.gv_size, 1); // 23.5: none of Black
        pick(R.id.gv_color, 1); // Tan: 23 and 23.5, which it has
        assertEquals(ps.getString(R.string.daf_00000392), text(R.id.btn_addcart));
        pick(R.id.gv_color, 0);
        pick(R.id.gv_size, 3); // 24.5
        pick(R.id.gv_color, 1);
        click(R.id.btn_addcart);
        assertEquals(ps.getString(R.string.daf_00001625), ShadowToast.getTextOfLatestToast());

        CoinStoreTest.login("amy@example.test", "amy12345");
        JSONObject tote = dc.getJSONObject("Data").getJSONObject("901");
        // The second product gets per-colour sizes and stock: colour 5 has F and XL, colour 7 has
        // F only. A picked XL is dropped on the switch to Tan, and the exchange button starts
        // nothing.
        tote.getJSONObject("5").put("Sizes", new JSONArray("[\"F\",\"XL\"]"));
        tote.getJSONObject("7").put("stock", "3");
        dc.getJSONObject("anotherData").getJSONObject("Stock").put("5", new JSONObject("{\"F\":\"4\",\"XL\":\"2\"}")).put("7", new JSONObject("{\"F\":\"3\"}"));
        server.on("/api/AppProductShow", r -> dc);
        DStoreProductShow d = CoinStoreTest.product(901, 5);
        CoinStoreTest.pick(d, R.id.gv_size, 1); // XL
        CoinStoreTest.pick(d, R.id.gv_color, 1); // Tan: F only
        d.findViewById(R.id.btn_addchange).performClick();
        assertEquals("daf_00001625", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    /** Opens a page under the sale countdown, closes it and tells whether its banner still changes. */
    boolean countdownRunsOnAfterClose(Class<? extends Activity> page, int pid, int cid) throws Exception {
        // Waits for both the title and the banner to fill, records the banner, then pauses, stops
        // and destroys the page. After 2 s of looper time a different banner text means the timer
        // kept ticking after the page closed.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(page, new Intent().putExtra("ProductID", pid).putExtra("ColorID", cid)).setup();
        TextView banner = c.get().findViewById(R.id.countdown), title = c.get().findViewById(R.id.tv_title);
        waitFor(() -> title.length() > 0 && banner.length() > 0);
        String shown = banner.getText().toString();
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return !shown.equals(banner.getText().toString());
    }

    @Test
    public void countdownStopsWhenTheProductPagesClose() throws Exception {
        // Sets an end time far ahead with type 1, so both pages show a running countdown that the
        // test can watch.
        DafConfig.CountDownTimer = "2030/12/31 23:59:59";
        DafConfig.CountDownType = 1;
        assertFalse(countdownRunsOnAfterClose(ProductShow.class, 101, 5));
        assertFalse(countdownRunsOnAfterClose(DStoreProductShow.class, 901, 5));
    }
}
