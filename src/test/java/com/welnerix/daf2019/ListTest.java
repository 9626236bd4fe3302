/*
 * Drives the product-list activity and its filter screen under Robolectric against the shop server
 * from ShopTestBase. Lists are opened from a path extra, from deep links, from a serialized
 * PageSetListContent, or from an intent another screen started. Helpers build the intent, open the
 * activity and block until the loading overlay hides, then read back either the adapter's item
 * identifiers or the visible texts collected from the view tree. Follow-up screens are tested by
 * taking the intent the activity queued and building a new activity from it, so one screen's
 * output becomes the next one's input. The countdown settings are static DafConfig fields shared
 * by every test.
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
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.welnerix.daf2019.popup.ScreenFilter;
import com.welnerix.obj.PageSetListContent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The product list (DafOnePageList) and its filter screen against the stand-in shop server. */
@Config(qualifiers = "w360dp-h740dp")
public class ListTest extends ShopTestBase {

    /**
     * Runs after every test because the countdown fields are static; a timer set by one test would
     * otherwise put the banner into the next test's lists.
     */
    @After
    public void resetCountDown() {
        DafConfig.CountDownTimer = "";
        DafConfig.CountDownType = 0;
        DafConfig.CountDownName = "";
        DafConfig.CountDownPath = "";
    }

    /**
     * DafConfig.getUrl with a null first argument turns the server path into the full URL the list
     * loads. The empty Title means the titles asserted later come from the loaded page.
     */
    static Intent uri(String path) {
        return new Intent(RuntimeEnvironment.getApplication(), DafOnePageList.class)
                .putExtra("Uri", DafConfig.getUrl(null, path)).putExtra("Title", "");
    }

    /**
     * Has no component, so Robolectric.buildActivity supplies the class and the activity must read
     * the list from the link's URI alone.
     */
    static Intent link(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /** Opens the list and waits until its first answer arrived. */
    static DafOnePageList open(Intent intent) throws Exception {
        // setup() drives the activity through create, start and resume, which starts the first
        // request.
        DafOnePageList a = Robolectric.buildActivity(DafOnePageList.class, intent).setup().get();
        // waitFor from ShopTestBase polls until the condition holds. Hiding cl_loading is the
        // visible sign that the first answer was handled, including the failure and empty cases.
        waitFor(() -> a.findViewById(R.id.cl_loading).getVisibility() == View.GONE);
        // Runs main-looper tasks posted along with the answer, such as adapter updates, so callers
        // see the bound rows.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Opens the screen the activity started last, as its caller's intent. */
    static Intent started(Activity a, Class<?> c) {
        // getNextStartedActivity removes the intent from the queue, so a later call returns the
        // screen started after it.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The visible texts under a view, in order. */
    static List<String> texts(View v) {
        // Depth-first, parents before children. A view that is not VISIBLE adds nothing, and
        // neither do any of its children, so hidden chips and rows stay out of the result.
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE)
            return out;
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        // The instanceof check is part of the loop condition, so views that are not groups run the
        // loop zero times.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Returns the first TextView, depth-first, whose whole text equals the given string, or null.
     * Unlike texts it also searches hidden views.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null)
                return f;
        }
        return null;
    }

    /** The products shown: "pid_colorId" of every item the adapter holds, and the titles on screen. */
    static List<String> items(DafOnePageList a) {
        // Reads from the data model rather than the screen, so it includes products that are not
        // bound yet.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < a.pslc.ITEMS.size(); i++)
            ids.add(a.pslc.ITEMS.get(i).identify);
        // The adapter holds one row beyond the products, at position 0. Six products give an item
        // count of 7, and an empty list still gives 1.
        assertEquals(ids.size() + 1, a.lv.getAdapter().getItemCount());
        return ids;
    }

    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_title)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void openFromUriExtraShowsFirstPageTitleAndTags() throws Exception {
        DafOnePageList a = open(uri("/product/pageSet/1/"));
        assertEquals("New arrivals", title(a));
        // Identifiers keep the server's order; one product may appear with two colours, as 108_9
        // and 108_3 do.
        assertEquals(Arrays.asList("110_5", "109_2", "108_9", "108_3", "107_8", "106_4"), items(a));
        List<String> screen = texts(a.lv);
        assertTrue(screen.containsAll(Arrays.asList("office", "weekend", "rain", "Ankle Strap Mule", "1580", "Wedge Espadrille")));
        assertFalse(shown(a, R.id.cl_mask));
        // The page-set id is stored on the activity and later forwarded to the filter screen (see
        // filterScreenRefinesList).
        assertEquals("1", a.searchV2ForPageset_pageSetID);
    }

    @Test
    public void openFromDeepLinksRenewingSavedLogin() throws Exception {
        // A saved login of type 1 with email and password in DAF_PREF makes the list log in again
        // in the background while it loads.
        RuntimeEnvironment.getApplication().getSharedPreferences("DAF_PREF", 0).edit().putInt("PREF_UserLoginType", 1)
                .putString("DafUserEmail", "amy@example.test").putString("PWPWPW", "amy12345").commit();
        DafOnePageList a = open(link("daf2019://list?cat=1"));
        assertEquals("Boots", title(a));
        assertEquals(Arrays.asList("104_1", "104_3", "105_3", "106_4", "106_6"), items(a));
        // Renewal finishes after the list is shown, so the test waits until the user object
        // carries the balance the server holds.
        waitFor(() -> DafConfig.dafUser != null && DafConfig.dafUser.cash == 1300);
        assertTrue(server.shop.hasSession("100234"));

        // Each deep-link form selects a list differently: a page-set id, a search name, an
        // explicit search path with query, or a heel value that ends up in
        // searchV2ForPageset_HeelVal.
        assertEquals("New arrivals", title(open(link("daf2019://list?id=1"))));
        a = open(link("daf2019://list?searchName=boot"));
        assertEquals(Arrays.asList("104_1", "104_3", "105_3", "106_4", "106_6"), items(a));
        a = open(link("daf2019://list/product/searchV2ForPageset?searchColor=Black&CatID=1&HeelVal=3"));
        assertEquals(Arrays.asList("105_3"), items(a));
        a = open(link("daf2019://list?heel=1"));
        assertEquals("Flat", title(a));
        assertEquals("1", a.searchV2ForPageset_HeelVal);
    }

    @Test
    public void openFromPslcExtraShowsSearchChips() throws Exception {
        // The URL carries the search, while the *Text fields carry the labels the header shows as
        // chips.
        PageSetListContent pslc = new PageSetListContent("Search", DafConfig.getUrl(null,
                "/product/searchV2ForPageset?searchName=&searchSize=24.5&searchColor=Black,Brown&searchTagID=2"));
        pslc.searchSizeText = "24.5";
        pslc.searchColorText = "Black,Brown";
        pslc.searchV2TagID = "2";
        pslc.searchV2TagIDText = "weekend";
        DafOnePageList a = open(new Intent(RuntimeEnvironment.getApplication(), DafOnePageList.class).putExtra("pslc", pslc));
        assertEquals("Search", title(a));
        // Colours are split at the comma and come before the size. Only the first three chips are
        // compared, so the tag chip's position is left open.
        assertEquals(Arrays.asList("Black", "Brown", "24.5"), texts(a.headerview.findViewById(R.id.ll_search_item)).subList(0, 3));
        assertEquals(Arrays.asList("104_1", "104_3", "110_5"), items(a));
        a.headerview.findViewById(R.id.cl_filter).performClick();
        Intent filter = started(a, ScreenFilter.class);
        // The tag id and its label pass from the list to the filter screen so that it can show
        // them as already chosen.
        assertEquals("2", filter.getStringExtra("searchV2_tagID"));
        assertEquals("weekend", filter.getStringExtra("searchV2TagIDText"));
    }

    @Test
    public void switchGridListAndFourColumn() throws Exception {
        DafOnePageList a = open(uri("/product/pageSet/1/"));
        View change = a.headerview.findViewById(R.id.cl_changeview);
        // Grid with two columns by default.
        assertEquals(2, ((GridLayoutManager) a.lv.getLayoutManager()).getSpanCount());
        // First press switches to a single-column linear layout; the product at position 1 then
        // uses view type 1.
        change.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LinearLayoutManager.class, a.lv.getLayoutManager().getClass());
        assertEquals(1, a.lv.getAdapter().getItemViewType(1));
        // The second press changes only the view type to 3, without a new layout manager, so no
        // looper idle is needed before asserting.
        change.performClick();
        assertEquals(3, a.lv.getAdapter().getItemViewType(1));
        // The third press returns to the grid, and the product count is still six plus one.
        change.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.lv.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(7, a.lv.getAdapter().getItemCount());
        assertTrue(texts(a.lv).contains("Ankle Strap Mule"));
    }

    @Test
    public void scrollingToTheEndLoadsNextPagesUntilTheLast() throws Exception {
        DafOnePageList a = open(uri("/product/pageSet/1/"));
        // Each scroll to the last adapter position loads the next page: 6 products grow to 12,
        // then to 15. idleFor lets the smooth scroll and the posted load run.
        for (int n : new int[]{12, 15}) {
            a.lv.smoothScrollToPosition(a.lv.getAdapter().getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            waitFor(() -> a.pslc.ITEMS.size() == n);
        }
        assertEquals("101_7", items(a).get(14));
        // An empty NextUrl marks the last page.
        assertEquals("", a.pslc.NextUrl);
        // Position 15 is the last product (index 14, 101_7) because position 0 is the extra row.
        // Scrolling there binds it but fetches nothing more, so the count stays 15 plus one.
        a.lv.smoothScrollToPosition(15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(texts(a.lv).contains("Suede Loafer"));
        assertEquals(16, a.lv.getAdapter().getItemCount());
    }

    @Test
    public void itemOpensProduct() throws Exception {
        DafOnePageList a = open(uri("/product/pageSet/1/"));
        // Adapter position 2 is ITEMS index 1, 109_2, which gives ProductID 109, ColorID 2 and
        // adapter_view_index 1.
        a.lv.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent show = started(a, ProductShow.class);
        assertEquals(109, show.getIntExtra("ProductID", -1));
        assertEquals(2, show.getIntExtra("ColorID", -1));
        assertEquals(1, show.getIntExtra("adapter_view_index", -1));
    }

    @Test
    public void filterScreenRefinesList() throws Exception {
        DafOnePageList a = open(uri("/product/pageSet/1/"));
        a.headerview.findViewById(R.id.cl_filter).performClick();
        Intent intent = started(a, ScreenFilter.class);
        // The page set stays the scope of the search the filter screen builds.
        assertEquals("1", intent.getStringExtra("searchV2ForPageset_pageSetID"));
        ScreenFilter f = Robolectric.buildActivity(ScreenFilter.class, intent).setup().get();
        View groups = f.findViewById(R.id.ll_groups);
        // The filter options arrive from the server asynchronously; Pumps showing up means the
        // groups are built.
        waitFor(() -> find(groups, "Pumps") != null);
        assertTrue(texts(groups).containsAll(Arrays.asList("23.5", "Gold", "High heel", "Sandals", "Newest")));
        // Coin store is one of the shop's categories but is not offered as a filter option.
        assertNull(find(groups, "Coin store"));
        ((EditText) f.findViewById(R.id.et_search)).setText("office");
        find(groups, "Black").performClick();
        find(groups, "Pumps").performClick();
        find(groups, "Price: low to high").performClick();
        // Searching closes the filter screen and starts a new list rather than returning a result;
        // the chosen options travel as extras such as g2 and g4.
        f.findViewById(R.id.btn_search).performClick();
        assertTrue(f.isFinishing());
        Intent list = started(f, DafOnePageList.class);
        assertEquals("Black", list.getStringExtra("g2"));
        assertEquals("2", list.getStringExtra("g4"));
        a = open(list);
        assertEquals(Arrays.asList("101_5", "110_5", "103_3"), items(a));
        // The chips come in a fixed order, keyword, colour, sort and category, not in the order
        // the options were clicked.
        assertEquals(Arrays.asList("office", "Black", "Price: low to high", "Pumps"), texts(a.headerview.findViewById(R.id.ll_search_item)));

        a.headerview.findViewById(R.id.cl_filter).performClick();
        // Reopening the filter from the refined list must restore the typed keyword and exactly
        // the checked options.
        f = Robolectric.buildActivity(ScreenFilter.class, started(a, ScreenFilter.class)).setup().get();
        View again = f.findViewById(R.id.ll_groups);
        waitFor(() -> find(again, "Pumps") != null);
        assertEquals("office", ((EditText) f.findViewById(R.id.et_search)).getText().toString());
        assertTrue(((CompoundButton) find(again, "Pumps")).isChecked());
        assertFalse(((CompoundButton) find(again, "Boots")).isChecked());
    }

    @Test
    public void aiTagChipOpensTagList() throws Exception {
        DafOnePageList a = open(uri("/product/pageSet/1/"));
        // An AI tag chip opens a new list for that tag rather than filtering the current one.
        find(a.headerview.findViewById(R.id.ll_tags), "rain").performClick();
        Intent tag = started(a, DafOnePageList.class);
        assertEquals("rain", tag.getStringExtra("aitag_title"));
        a = open(tag);
        assertEquals("rain", title(a));
        assertEquals("rain", ((TextView) a.headerview.findViewById(R.id.tv_aitag_txt)).getText().toString());
        assertEquals(View.VISIBLE, a.headerview.findViewById(R.id.ll_aitag_txt).getVisibility());
        // Only the products carrying the rain tag are listed.
        assertEquals(Arrays.asList("104_1", "104_3", "106_4", "106_6"), items(a));
    }

    @Test
    public void luckyBagListShowsItsPicture() throws Exception {
        // A lucky-bag link hides the tab menu and shows the bag's picture in the header.
        DafOnePageList a = open(link("daf2019://list/luckybag?id=77"));
        assertEquals("Lucky bag", title(a));
        assertEquals(Arrays.asList("103_3", "106_4", "106_6"), items(a));
        ImageView img = a.headerview.findViewById(R.id.luckybag_img);
        assertEquals(View.VISIBLE, img.getVisibility());
        assertEquals(View.GONE, a.headerview.findViewById(R.id.tab_menu).getVisibility());
        // The image view's tag holds the picture URL built from the bag id 77, which tells us the
        // request before the download finishes.
        assertEquals(server.url() + "/img/luckybag/77.png", img.getTag());
        // The drawable is set only after the download completes.
        waitFor(() -> img.getDrawable() != null);
    }

    @Test
    public void webContentInWebViewAndBackStepsThroughIt() throws Exception {
        // Page set 2 delivers HTML text, so it goes through loadDataWithBaseURL; page set 3
        // delivers a URL, which is loaded directly.
        DafOnePageList a = open(uri("/product/pageSet/2/"));
        assertEquals("Style notes", title(a));
        WebView web = a.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("boots for the rain"));

        a = open(uri("/product/pageSet/3/"));
        WebView page = a.findViewById(R.id.webview);
        assertEquals(server.url() + "/index/faqContent?ft=1&m=1463246116941", shadowOf(page).getLastLoadedUrl());
        // Two history entries let the WebView go back once.
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
        shadowOf(page).pushEntryToHistory(server.url() + "/index/faqContent?ft=1&m=1");
        // The first exit press steps back in the WebView instead of finishing. That leaves one
        // entry, so the second press closes the activity.
        a.findViewById(R.id.ibtn_exit).performClick();
        assertFalse(a.isFinishing());
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        a.findViewById(R.id.ibtn_exit).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyUnknownAndFailedListsShowMask() throws Exception {
        // Empty results, an unknown page set and an unreachable server all end with the mask shown
        // and the loading overlay hidden. An empty list still leaves the one extra adapter row.
        DafOnePageList a = open(uri("/product/search?searchName=zzz"));
        assertTrue(shown(a, R.id.cl_mask));
        assertEquals(Arrays.asList(), items(a));
        assertTrue(shown(open(uri("/product/pageSet/99/")), R.id.cl_mask));
        server.stop();
        a = open(uri("/product/list/1/"));
        assertTrue(shown(a, R.id.cl_mask));
        assertFalse(shown(a, R.id.cl_loading));
    }

    @Test
    public void countdownBannerOpensSaleList() throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // The timer string is written in this format and zone, so the test formats it the same
        // way.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        // 2 × 86400000 ms is two days, and 3630000 ms is one hour plus 30 seconds. The banner
        // therefore reads 2 days, 1 hour, 0 minutes, and the 30 seconds keeps the hour at 1 while
        // the test runs.
        DafConfig.CountDownTimer = sdf.format(new Date(System.currentTimeMillis() + 2 * 86400000L + 3630000L));
        DafConfig.CountDownType = 1;
        DafConfig.CountDownName = "Sale";
        DafConfig.CountDownPath = "/product/heel/3/";
        DafOnePageList a = open(uri("/product/pageSet/1/"));
        TextView banner = a.findViewById(R.id.countdown);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Non-breaking spaces in the banner are turned into plain spaces before matching the day,
        // hour and minute counts.
        assertTrue(banner.getText().toString().replace('\u00a0', ' ').matches("Sale +2 \\S+ +1 \\S+ +0 .*"));
        banner.performClick();
        Intent sale = started(a, DafOnePageList.class);
        // The sale list is passed as a pslc extra whose base URL is the countdown path expanded to
        // a full server URL.
        assertEquals(server.url() + "/product/heel/3/", ((PageSetListContent) sale.getSerializableExtra("pslc")).Base_PagersetUrl);
        a = open(sale);
        assertEquals("High heel", title(a));
        assertEquals(Arrays.asList("103_3", "105_3", "107_8"), items(a));
    }

    @Test
    public void launcherLoadsCountdownAndOpensShopList() throws Exception {
        // MainActivity loads the countdown settings from the server, starts the shop list and
        // finishes itself.
        Activity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(start::isFinishing);
        assertEquals("2030/12/31 23:59:59", DafConfig.CountDownTimer);
        assertEquals("Year-end sale", DafConfig.CountDownName);
        DafOnePageList a = open(started(start, DafOnePageList.class));
        assertEquals(View.VISIBLE, a.findViewById(R.id.countdown).getVisibility());
        assertEquals("New arrivals", title(a));
    }

    @Test
    public void launchWithoutAListCloses() {
        // Both an intent with no extras and a link without a list parameter make the activity
        // finish right away.
        assertTrue(Robolectric.buildActivity(DafOnePageList.class, new Intent()).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(DafOnePageList.class, link("daf2019://list?ref=mail")).setup().get().isFinishing());
    }

    @Test
    public void countdownStopsWhenTheListCloses() throws Exception {
        DafConfig.CountDownTimer = "2030/12/31 23:59:59";
        DafConfig.CountDownType = 1;
        ActivityController<DafOnePageList> c = Robolectric.buildActivity(DafOnePageList.class, uri("/product/pageSet/1/")).setup();
        TextView banner = c.get().findViewById(R.id.countdown);
        // Waits for both the first answer and the first countdown text.
        waitFor(() -> c.get().findViewById(R.id.cl_loading).getVisibility() == View.GONE && banner.length() > 0);
        String shown = banner.getText().toString();
        c.pause().stop().destroy();
        // Two idle seconds would tick a running countdown at least once, so unchanged text shows
        // the timer stopped with the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shown, banner.getText().toString());
    }
}
