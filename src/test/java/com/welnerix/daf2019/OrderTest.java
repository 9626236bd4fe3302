/*
 * Tests the member's order screens against the shop server: the list with paging and search,
 * cancelling, the three-tab detail, questions and replies, pickup-store change, paper invoices,
 * in-store orders, returns and the login detour. Static helpers mirror how the app moves between
 * screens: start builds an activity, next and forResult pull the intent an activity launched and
 * check its class or request code, and receiveResult on a shadow hands a child's result back to
 * its parent. Server answers land after the calls that ask for them, so each step waits for a
 * visible change and then idles the main looper before asserting. Routes can be swapped, broken or
 * held per test with server.on.
 */
package com.welnerix.daf2019;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welnerix.daf2019.Order.InvoiceNeedPaper;
import com.welnerix.daf2019.Order.OrderDetail;
import com.welnerix.daf2019.Order.OrderDetailStore;
import com.welnerix.daf2019.Order.OrderList;
import com.welnerix.daf2019.Return.ReturnDetail;
import com.welnerix.daf2019.popup.CustomerAsk;
import com.welnerix.daf2019.popup.CustomerReply;
import com.welnerix.daf2019.popup.DafWebviewWindow;
import com.welnerix.daf2019.popup.Login;
import com.welnerix.stubserver.ShopServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The member's orders: list, search, cancel, detail tabs, questions, 7-11 store, invoice, shop orders, returns. */
public class OrderTest extends ShopTestBase {
    /**
     * The two orders member 100234 already has. SHIPPED offers no cancel button and has an invoice
     * and a return; PAID can be cancelled.
     */
    static final String SHIPPED = "A2405010001", PAID = "A2405200002";

    static void login(String account, String pw) {
        // Logs in from a throwaway activity with no handler, only to give the pages that follow a
        // session and a dafUser.
        DafFunction.CallDAFLogin(Robolectric.buildActivity(Activity.class).setup().get(), null, account, pw);
    }

    /** Places Amy's order of one shoe in these sizes through the shop's checkout, shipped by sp. */
    static String placeOrder(ShopServer server, String sp, String... sizes) throws Exception {
        // The cart is emptied first, so the order holds exactly the given sizes. addCart returns
        // null when a line is accepted, and the order number is read from the placed order's JSON.
        JSONObject m = server.shop.find("members", "id", "100234");
        m.put("cart", new JSONArray());
        for (String size : sizes)
            assertNull(server.shop.addCart(m, "103", "3", size, "0"));
        // With no sp argument the order is placed and nothing else, so every call adds one order
        // to the member's list.
        return server.shop.placeOrder(m, Map.of("sp", sp, "py", "2")).getString("orders_no");
    }

    static void idle() {
        // Runs every task queued on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static <T extends Activity> T next(Activity from, Class<T> c) {
        // Pops the next started intent. Comparing its component class fails the test if a
        // different screen was launched.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return start(c, i);
    }

    static Intent forResult(Activity a, int code) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(code, r.requestCode);
        // A for-result launch also sits in the plain started queue. assertSame pops it there too,
        // so a later getNextStartedActivity or assertNull does not see it again.
        assertSame(r.intent, shadowOf(a).getNextStartedActivity());
        return r.intent;
    }

    /** The shown texts under v, each followed by "|". */
    static String texts(View v) {
        // Walks the tree depth first. isShown requires every ancestor to be visible, and buttons
        // and edit texts count because they are TextViews. A row showing Ordered and then NT$ 1990
        // yields "...|Ordered|...|NT$ 1990|", which is why tests wrap expected texts in bars to
        // match whole texts.
        StringBuilder sb = new StringBuilder(v instanceof TextView && v.isShown() ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static String screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static String dialog() {
        // Reads only the most recently created AlertDialog.
        return texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    static void dialogButton(int id) {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(id).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static RecyclerView rows(Activity a) {
        return a.findViewById(R.id.list);
    }

    static OrderList list(int orders) throws Exception {
        OrderList a = Robolectric.buildActivity(OrderList.class).setup().get();
        // Waits for the exact adapter count, then idles so the RecyclerView lays out its children
        // before row() looks at them.
        waitFor(() -> rows(a).getAdapter().getItemCount() == orders);
        idle();
        return a;
    }

    /** The shown row of an order. */
    static View row(OrderList a, String no) {
        // getChildCount counts laid-out children, not adapter items, so an order scrolled out of
        // view ends in the AssertionError.
        for (int i = 0; i < rows(a).getChildCount(); i++)
            if (no.equals(((TextView) rows(a).getChildAt(i).findViewById(R.id.tv_order_no)).getText().toString()))
                return rows(a).getChildAt(i);
        throw new AssertionError("no row " + no);
    }

    void search(OrderList a, String no) {
        // Opens the search dialog, types the number into its data field and confirms with button2.
        a.findViewById(R.id.ibtn_search).performClick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.data)).setText(no);
        dialogButton(R.id.button2);
    }

    static Intent order(String no) {
        return new Intent(RuntimeEnvironment.getApplication(), OrderDetail.class).putExtra("OrderNo", no);
    }

    static OrderDetail detail(Intent i) throws Exception {
        OrderDetail d = start(OrderDetail.class, i);
        // The pager gets its adapter only after the order detail has loaded.
        waitFor(() -> ((ViewPager) d.findViewById(R.id.viewpager)).getAdapter() != null);
        idle();
        return d;
    }

    /** Opens the store map that a started with i, taps this store on it and hands its answer back to a. */
    static void pickStore(Activity a, Intent i, String store) throws Exception {
        DafWebviewWindow w = start(DafWebviewWindow.class, i);
        WebView wv = w.findViewById(R.id.webview);
        // The shadow WebView renders nothing, so the page behind the last loaded URL is fetched
        // directly and read whole; "\A" as delimiter makes next() return the entire stream.
        String page = new Scanner(new URL(shadowOf(wv).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        // Matches the link whose text is the store name, so the name must contain no regex
        // metacharacters.
        Matcher m = Pattern.compile("href=\"([^\"]*)\">" + store + "<").matcher(page);
        assertTrue(m.find());
        // The client must claim the link (return true) and finish the window. Its result code and
        // intent are then delivered to a as if the map had returned.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, m.group(1)));
        assertTrue(w.isFinishing());
        shadowOf(a).receiveResult(i, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
    }

    static void tab(OrderDetail d, int n) {
        ((TabLayout) d.findViewById(R.id.tabs)).getTabAt(n).select();
        // Idles so the work posted by the tab change runs before the screen is read.
        idle();
    }

    @Test
    public void listOrdersAndLoadMore() throws Exception {
        login("amy@example.test", "amy12345");
        String newest = null;
        for (int i = 0; i < 4; i++)
            newest = placeOrder(server, "1", "23");
        OrderList a = list(5);
        assertTrue(texts(row(a, newest)).contains("|Ordered|daf_00009361 1|NT$ 1990|"));
        // Scrolls to the end twice, letting 3 s of looper time pass each time so scroll-triggered
        // loads fire. The first pass brings the sixth order; the second finds nothing more, the
        // count stays 6 and the daf_00023573 toast appears.
        for (int end = 0; end < 2; end++) {
            rows(a).smoothScrollToPosition(rows(a).getAdapter().getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            waitFor(() -> rows(a).getAdapter().getItemCount() == 6);
        }
        waitFor(() -> str(R.string.daf_00023573).equals(toast()));
    }

    @Test
    public void searchByOrderNumberAndUnknownFindsNothing() throws Exception {
        login("amy@example.test", "amy12345");
        OrderList a = list(2);
        // The number without its leading "A" still finds SHIPPED, leaving exactly one row.
        search(a, "2405010001");
        waitFor(() -> rows(a).getAdapter().getItemCount() == 1);
        idle();
        assertTrue(screen(a).contains("|" + SHIPPED + "|"));
        // An unknown number shows the daf_00023573 toast and keeps the previous single result on
        // screen.
        search(a, "999999");
        waitFor(() -> str(R.string.daf_00023573).equals(toast()));
        assertEquals(1, rows(a).getAdapter().getItemCount());
    }

    @Test
    public void cancelAnOrder() throws Exception {
        login("amy@example.test", "amy12345");
        OrderList a = list(2);
        // The cancel button is GONE for SHIPPED. Only PAID is tapped, confirmed with button1, and
        // must come back as a cancelled row without the button.
        assertEquals(View.GONE, row(a, SHIPPED).findViewById(R.id.btn_cancel_order).getVisibility());
        row(a, PAID).findViewById(R.id.btn_cancel_order).performClick();
        dialogButton(R.id.button1);
        waitFor(() -> str(R.string.daf_00015127).equals(toast()));
        // After the cancel toast, the list reloads both orders before the changed row is read.
        waitFor(() -> rows(a).getAdapter().getItemCount() == 2);
        idle();
        assertEquals("1", server.shop.find("orders", "orders_no", PAID).getString("isCancel"));
        assertTrue(texts(row(a, PAID)).contains("|Cancelled|"));
        assertEquals(View.GONE, row(a, PAID).findViewById(R.id.btn_cancel_order).getVisibility());
    }

    @Test
    public void orderDetailAndItsThreeTabs() throws Exception {
        login("amy@example.test", "amy12345");
        OrderList a = list(2);
        row(a, SHIPPED).performClick();
        OrderDetail d = detail(shadowOf(a).getNextStartedActivity());
        assertTrue(screen(d).contains("|" + SHIPPED + "|"));
        assertTrue(screen(d).contains("|Suede Loafer|Black / 23|NT$ 1280|"));
        tab(d, 1);
        assertTrue(screen(d).contains("Where is my parcel?"));
        // The reply's line break is kept as "\n" in the shown text.
        assertTrue(screen(d).contains("|It ships today. \nThanks|"));
        tab(d, 2);
        assertTrue(screen(d).contains("R2405100001|"));
    }

    /** The stub server answers path only once go is set; it lets go of the shop meanwhile, so other paths answer first. */
    void holdUntil(String path, AtomicBoolean go) {
        // The current route is captured before it is replaced, so a held request still gets the
        // normal answer.
        ShopServer.Route route = server.route(path);
        server.on(path, r -> {
            // Waits at most 250 times 20 ms, so a request is held for about 5 s. After that it is
            // answered even if go was never set.
            for (int i = 0; i < 250 && !go.get(); i++)
                server.shop.wait(20);
            return route.answer(r);
        });
    }

    @Test
    public void orderDetailTabsFillWhicheverAnswerComesLast() throws Exception {
        login("amy@example.test", "amy12345");
        AtomicBoolean returns = new AtomicBoolean(), questions = new AtomicBoolean();
        // The hold goes in before the detail opens, so the returns answer arrives after the order
        // and the questions. Releasing it and then selecting tab 2 shows the late answer still
        // fills its tab.
        holdUntil("/return/info", returns);
        OrderDetail d = detail(order(SHIPPED).putExtra("FirstView", 1));
        returns.set(true);
        tab(d, 2);
        waitFor(() -> screen(d).contains("R2405100001|"));
        // The same check the other way round: the questions answer comes last while the detail
        // opens on its returns tab.
        holdUntil("/member/cslist", questions);
        OrderDetail e = detail(order(SHIPPED).putExtra("FirstView", 2));
        questions.set(true);
        tab(e, 1);
        waitFor(() -> screen(e).contains("Where is my parcel?"));
    }

    @Test
    public void orderDetailShowsTheOrderWhenItsOtherTabsFail() throws Exception {
        login("amy@example.test", "amy12345");
        // One route answers with HTML instead of JSON and the other throws, yet the order tab
        // still shows the order.
        server.on("/member/cslist", r -> "<html>error</html>");
        server.on("/return/info", r -> { throw new RuntimeException(); });
        OrderDetail d = detail(order(SHIPPED).putExtra("FirstView", 1));
        assertTrue(screen(d).contains("|" + SHIPPED + "|"));
        // Waits for loading() to turn false, so both failures are handled before the route is
        // swapped for the next page.
        waitFor(() -> !loading());
        server.on("/return/info", r -> "<html>error</html>");
        OrderDetail e = detail(order(SHIPPED).putExtra("FirstView", 2));
        tab(e, 0);
        assertTrue(screen(e).contains("|" + SHIPPED + "|"));
    }

    @Test
    public void orderDetailClosesWhenTheOrderCannotBeLoaded() throws Exception {
        login("amy@example.test", "amy12345");
        // Both failure shapes of the order call, a non-JSON body and a thrown handler, must make
        // the detail finish itself.
        server.on("/member/APP_orderdetail", r -> "<html>error</html>");
        OrderDetail d = start(OrderDetail.class, order(SHIPPED));
        waitFor(() -> d.isFinishing() && !loading());
        server.on("/member/APP_orderdetail", r -> { throw new RuntimeException(); });
        OrderDetail e = start(OrderDetail.class, order(SHIPPED));
        waitFor(() -> e.isFinishing() && !loading());
    }

    @Test
    public void returnsTabOpensTheFirstReturnOnlyOnce() throws Exception {
        login("amy@example.test", "amy12345");
        OrderDetail d = detail(order(SHIPPED).putExtra("FirstView", 2));
        // Opening on tab 2 starts the first return's ReturnDetail for request 994 straight away.
        Intent i = forResult(d, 994);
        shadowOf(d).receiveResult(i, Activity.RESULT_CANCELED, null);
        ViewPager pages = d.findViewById(R.id.viewpager);
        pages.setCurrentItem(0, false);
        // After the cancelled result, leaving tab 2 and coming back must not start the return
        // again.
        pages.setCurrentItem(2, false);
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void askAboutAnOrder() throws Exception {
        login("amy@example.test", "amy12345");
        OrderList a = list(2);
        row(a, PAID).findViewById(R.id.btn_ask).performClick();
        // The ask button starts CustomerAsk for request 556. Closing it with exit gives a result
        // that makes the list start nothing.
        Intent i = forResult(a, 556);
        CustomerAsk back = start(CustomerAsk.class, i);
        back.findViewById(R.id.ibtn_exit).performClick();
        shadowOf(a).receiveResult(i, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
        assertNull(shadowOf(a).getNextStartedActivity());
        // A second CustomerAsk is built from the same intent: an empty send is refused by toast
        // and the page stays open, and a filled one finishes.
        CustomerAsk ask = start(CustomerAsk.class, i);
        ask.findViewById(R.id.btn_send).performClick();
        waitFor(() -> "Please fill in the title and the question".equals(toast()));
        assertFalse(ask.isFinishing());
        type(ask, R.id.ev_title, "Size");
        type(ask, R.id.ev_content, "Can I have 24 instead?");
        ask.findViewById(R.id.btn_send).performClick();
        waitFor(ask::isFinishing);
        assertEquals(PAID, server.shop.find("questions", "title", "Size").getString("orders_no"));
        // The sent question's result makes the list open OrderDetail with FirstView 1, where the
        // new question shows.
        shadowOf(a).receiveResult(i, shadowOf(ask).getResultCode(), shadowOf(ask).getResultIntent());
        Intent o = shadowOf(a).getNextStartedActivity();
        assertEquals(1, o.getIntExtra("FirstView", 0));
        OrderDetail d = detail(o);
        assertTrue(screen(d).contains("Q: Size"));
        assertTrue(screen(d).contains("|Can I have 24 instead?|"));
    }

    @Test
    public void replyToAQuestion() throws Exception {
        login("amy@example.test", "amy12345");
        OrderDetail d = detail(order(SHIPPED).putExtra("FirstView", 1));
        d.findViewById(R.id.btn_reply).performClick();
        // The reply button starts CustomerReply for request 996. A sent reply finishes with result
        // code 200, which the detail uses to redraw the thread.
        Intent i = forResult(d, 996);
        CustomerReply c = start(CustomerReply.class, i);
        c.findViewById(R.id.btn_send).performClick();
        waitFor(() -> "Please write a reply".equals(toast()));
        type(c, R.id.ev_content, "Got it, thanks");
        c.findViewById(R.id.btn_send).performClick();
        waitFor(c::isFinishing);
        JSONArray replies = server.shop.find("questions", "id", "501").getJSONArray("reply");
        // Question 501 already had two replies, so the new one is at index 2.
        assertEquals("Got it, thanks", replies.getJSONObject(2).getString("recontent"));
        assertEquals(200, shadowOf(c).getResultCode());
        shadowOf(d).receiveResult(i, 200, shadowOf(c).getResultIntent());
        assertTrue(screen(d).contains("|Got it, thanks|"));
    }

    @Test
    public void changeAndSaveThe711StoreAskingBeforeLeavingUnsaved() throws Exception {
        login("amy@example.test", "amy12345");
        // An order placed with sp "2" is the kind whose detail offers btn_seven_store, and a new
        // order keeps its store changeable.
        String no = placeOrder(server, "2", "23");
        OrderDetail d = detail(order(no));
        d.findViewById(R.id.btn_seven_store).performClick();
        // The store map is started for request 334, and the chosen store shows on the detail
        // before it is saved.
        pickStore(d, forResult(d, 334), "Example store B");
        assertTrue(screen(d).contains("|Example store B No. 22, Market St.|"));
        // Exit with an unsaved store asks with the daf_00038060 dialog. button1 keeps the page
        // open.
        d.findViewById(R.id.ibtn_exit).performClick();
        assertTrue(dialog().contains(str(R.string.daf_00038060)));
        dialogButton(R.id.button1);
        assertFalse(d.isFinishing());
        // Saving stores storeid 141529 on the server order and hides the save button. Exit then
        // closes at once.
        d.findViewById(R.id.btn_seven_save).performClick();
        waitFor(() -> "Pickup store changed".equals(toast()));
        assertEquals("141529", server.shop.find("orders", "orders_no", no).getJSONObject("store").getString("storeid"));
        assertEquals(View.GONE, d.findViewById(R.id.btn_seven_save).getVisibility());
        d.findViewById(R.id.ibtn_exit).performClick();
        assertTrue(d.isFinishing());
    }

    @Test
    public void askForAPaperInvoiceAndSeeIt() throws Exception {
        login("amy@example.test", "amy12345");
        OrderList a = list(2);
        row(a, SHIPPED).findViewById(R.id.btn_see_invoce).performClick();
        // The invoice dialog shows the invoice number. button1 opens InvoiceNeedPaper, which
        // refuses to send without a name and address.
        assertTrue(dialog().contains(":AB12345678|"));
        dialogButton(R.id.button1);
        InvoiceNeedPaper p = next(a, InvoiceNeedPaper.class);
        p.findViewById(R.id.btn_send).performClick();
        waitFor(() -> "Please fill in the name and address".equals(toast()));
        assertFalse(p.isFinishing());
        type(p, R.id.ev_username, "Amy");
        type(p, R.id.ev_address, "No. 1, Example Rd.");
        p.findViewById(R.id.btn_send).performClick();
        waitFor(p::isFinishing);
        JSONObject inv = server.shop.find("orders", "orders_no", SHIPPED).getJSONObject("invoice");
        assertTrue(inv.getBoolean("invoice_hasfp"));
        assertEquals("No. 1, Example Rd.", inv.getJSONObject("paper").getString("address"));
        // A fresh list reads the saved paper request: the number now carries the daf_00000653 note
        // in brackets and button1 is hidden.
        OrderList b = list(2);
        row(b, SHIPPED).findViewById(R.id.btn_see_invoce).performClick();
        assertTrue(dialog().contains("(" + str(R.string.daf_00000653) + "):AB12345678|"));
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button1).getVisibility());
    }

    @Test
    public void openAnInStoreOrder() throws Exception {
        login("cara@example.test", "cara1234");
        OrderList a = list(1);
        // The in-store order's ask button is INVISIBLE, keeping its space, rather than GONE.
        // Tapping the row opens OrderDetailStore with a plain start.
        assertEquals(View.INVISIBLE, row(a, "S2404150003").findViewById(R.id.btn_ask).getVisibility());
        row(a, "S2404150003").performClick();
        OrderDetailStore s = next(a, OrderDetailStore.class);
        waitFor(() -> screen(s).contains("|S2404150003|"));
        assertTrue(screen(s).contains("|2024-04-15 15:00:00|"));
        assertTrue(screen(s).contains("|NT$ 790|"));
    }

    @Test
    public void openAReturnsDetailAndAnUnknownOneCloses() throws Exception {
        login("amy@example.test", "amy12345");
        // FinishPage makes the detail finish itself once the return it opened comes back
        // cancelled.
        OrderDetail d = start(OrderDetail.class, order(SHIPPED).putExtra("FirstView", 2).putExtra("FinishPage", true));
        ShadowActivity.IntentForResult[] f = {null};
        // f[0] keeps the last polled launch. The condition is true once that launch has request
        // 994; otherwise it pops the next one, so launches with other codes are drained and
        // skipped.
        waitFor(() -> f[0] != null && f[0].requestCode == 994
                || (f[0] = shadowOf(d).getNextStartedActivityForResult()) != null && f[0].requestCode == 994);
        Intent i = f[0].intent;
        ReturnDetail r = start(ReturnDetail.class, i);
        waitFor(() -> screen(r).contains("|Refunded|"));
        assertTrue(screen(r).contains("R2405100001|"));
        assertTrue(screen(r).contains("|NT$ 2480|Chelsea Boot 23.5/Brown|"));
        shadowOf(d).receiveResult(i, Activity.RESULT_CANCELED, null);
        assertTrue(d.isFinishing());
        // An rno the server does not know closes ReturnDetail with the server's message.
        ReturnDetail none = start(ReturnDetail.class, new Intent().putExtra("rno", "R0"));
        waitFor(none::isFinishing);
        assertEquals("No such return", toast());
    }

    @Test
    public void loggedOutUserIsSentToLogIn() throws Exception {
        OrderDetail d = start(OrderDetail.class, order(SHIPPED));
        // Without a session the detail starts Login for request 889. Once Login finishes, its
        // result code alone, with no data, makes the detail load the order.
        Intent i = forResult(d, 889);
        Login l = start(Login.class, i);
        type(l, R.id.et_account, "amy@example.test");
        type(l, R.id.et_pw, "amy12345");
        l.findViewById(R.id.btn_login).performClick();
        waitFor(l::isFinishing);
        shadowOf(d).receiveResult(i, shadowOf(l).getResultCode(), null);
        waitFor(() -> screen(d).contains("|" + SHIPPED + "|"));
    }

    /** Drags the list up by a thumb's length, as a user scrolls it. */
    static void drag(OrderList a) {
        // Down, then a move 200 px up, then up, spanning 100 ms. Idling afterwards runs the scroll
        // callbacks the gesture posted.
        long t = SystemClock.uptimeMillis();
        float x = rows(a).getWidth() / 2f, y = rows(a).getHeight() / 2f;
        rows(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rows(a).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 200, 0));
        rows(a).dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 200, 0));
        idle();
    }

    @Test
    public void afterANetworkErrorTheListLoadsWhenScrolled() throws Exception {
        login("amy@example.test", "amy12345");
        // Binds a free port and releases it when the block ends, so the URL points at a port
        // nothing answers. The list then loads no rows.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) { // a port that nothing answers once closed
            DafConfig.ServerUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        OrderList a = list(0);
        waitFor(() -> !loading());
        // With the real URL back, only the drag can start the next load, which must bring both
        // orders.
        DafConfig.ServerUrl = server.url();
        drag(a);
        waitFor(() -> rows(a).getAdapter().getItemCount() == 2);
    }

    @Test
    public void afterAnUnmatchedSearchTheListLoadsItsNextPage() throws Exception {
        login("amy@example.test", "amy12345");
        // Six orders again with five on the first page. The unmatched search must not stop the
        // list from loading its sixth order when scrolled.
        for (int i = 0; i < 4; i++)
            placeOrder(server, "1", "23");
        OrderList a = list(5);
        search(a, "999999");
        waitFor(() -> str(R.string.daf_00023573).equals(toast()));
        rows(a).smoothScrollToPosition(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> rows(a).getAdapter().getItemCount() == 6);
    }

    @Test
    public void aCancelAfterASearchReloadsTheFullListWhichScrollsOnItsOwnPages() throws Exception {
        login("amy@example.test", "amy12345");
        OrderList a = list(2);
        // Searching by PAID's number leaves one row, and cancelling from that result reloads the
        // full list of two.
        search(a, "2405200002");
        waitFor(() -> rows(a).getAdapter().getItemCount() == 1);
        idle();
        row(a, PAID).findViewById(R.id.btn_cancel_order).performClick();
        dialogButton(R.id.button1);
        waitFor(() -> str(R.string.daf_00015127).equals(toast()));
        waitFor(() -> rows(a).getAdapter().getItemCount() == 2);
        // The reloaded list pages on its own: dragging asks for the next page, finds nothing,
        // shows the daf_00023573 toast and keeps 2 rows.
        drag(a);
        waitFor(() -> str(R.string.daf_00023573).equals(toast()));
        assertEquals(2, rows(a).getAdapter().getItemCount());
    }
}
