/*
 * Drives CashListV2, the wallet with four tabbed pages (cash, points, coupons, D-coins), under
 * Robolectric against the shop server from ShopTestBase, checking what each page shows and which
 * intent each tap starts. Each test logs in through DafFunction.CallDAFLogin so the wallet's
 * requests run as that member, then wallet(n) opens the wallet on tab n and waits until that page
 * is built. Some tests edit the member's record in server.shop before logging in, so the wallet's
 * first load already sees the edit. Screens the wallet starts are read from the next started
 * intent, and open() replays that intent to follow the flow into them.
 */
package com.welnerix.daf2019.Profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.welnerix.Moudle.ScrollViewExt;
import com.welnerix.daf2019.DCoinStoreList;
import com.welnerix.daf2019.DafFunction;
import com.welnerix.daf2019.Order.OrderDetail;
import com.welnerix.daf2019.R;
import com.welnerix.daf2019.ShopTestBase;
import com.welnerix.daf2019.popup.DafWebviewWindow;
import com.welnerix.daf2019.popup.DiscountCouponPanel;
import com.welnerix.daf2019.popup.Login;
import com.welnerix.stubserver.ShopServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The wallet's jobs through CashListV2 (and the screens it opens) against the stand-in shop server. */
public class WalletTest extends ShopTestBase {
    /**
     * Member 100234's record in the server's store; tests put into it before a load and read it
     * after a request, expecting the server to see both.
     */
    JSONObject amy() {
        return server.shop.find("members", "id", "100234");
    }

    /**
     * Builds a throwaway activity only to host the login call.
     */
    static void login(String account, String pw) {
        DafFunction.CallDAFLogin(Robolectric.buildActivity(Activity.class).setup().get(), null, account, pw);
    }

    /**
     * Setting the component to c lets an intent captured from next() be replayed to open the
     * screen it names; setup() runs create, start and resume.
     */
    static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    /** The wallet opened on a tab, once that tab's page is built. */
    static CashListV2 wallet(int first) throws Exception {
        CashListV2 a = open(CashListV2.class, new Intent().putExtra("FirstView", first));
        // Polls until the pager has an adapter and sits on the asked tab, then idles the main
        // looper so posted layout work has inflated that page's rows before any assertion.
        waitFor(() -> a.viewPager.getAdapter() != null && a.viewPager.getCurrentItem() == first);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Each page in viewList keeps its rows in the LinearLayout with id list, so its child count is
     * the number of rows shown.
     */
    static LinearLayout rows(CashListV2 a, int page) {
        return a.viewList.get(page).findViewById(R.id.list);
    }

    /**
     * The shadow hands each started intent out once, so a call must follow the tap it checks.
     */
    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void opensOnEachTab() throws Exception {
        login("amy@example.test", "amy12345");
        // Expected first text per tab, index-matched with the view ids in id; a fresh wallet is
        // opened for each n from 0 to 3.
        String[] firstText = {"daf_00001414 $1300", "120  daf_00002150", "Spring 20% off", "500"};
        int[] id = {R.id.tv_cash_title, R.id.tv_havepoint, R.id.tv1, R.id.tv_dcoin_val};
        for (int n = 0; n < 4; n++) {
            CashListV2 a = wallet(n);
            // The tab strip must agree with the page the wallet opened on.
            assertEquals(n, ((TabLayout) a.findViewById(R.id.tabs)).getSelectedTabPosition());
            assertEquals(firstText[n], text(a.viewList.get(n), id[n]));
        }
    }

    /** Amy's wallet on the cash tab, with 12 more rows than her 2: a page of 10, then 4 more. */
    CashListV2 walletWithTwelveGifts() throws Exception {
        // Twelve rows of 10 dated 2024/06/11 to 2024/06/22, added before login so the first load
        // includes them; on top of the 1300 balance the title becomes $1420 (1300 + 12 × 10).
        for (int i = 1; i <= 12; i++)
            amy().getJSONArray("cash").put(ShopServer.js("date", "2024/06/" + (10 + i), "event", "Gift " + i, "orders_no", "", "amount", 10, "comment", ""));
        login("amy@example.test", "amy12345");
        return wallet(0);
    }

    /** Scrolls the cash list to the bottom, once laid out, until its next page is in. */
    static void scrollToTheEnd(CashListV2 a) throws Exception {
        ScrollViewExt scroll = a.viewList.get(0).findViewById(R.id.nest_scroll);
        // The scroll is repeated inside the poll because an early scroll can land before the list
        // is tall enough to reach its end; 14 rows is the first page of 10 plus the remaining 4
        // (12 gifts and 2 older rows).
        waitFor(() -> {
            scroll.scrollTo(0, 100000);
            return rows(a, 0).getChildCount() == 14;
        });
    }

    @Test
    public void cashBalanceAndHistoryLoadMoreOnScrolling() throws Exception {
        CashListV2 a = walletWithTwelveGifts();
        View page = a.viewList.get(0);
        assertEquals("daf_00001414 $1420", text(page, R.id.tv_cash_title));
        assertEquals(10, rows(a, 0).getChildCount());
        View top = rows(a, 0).getChildAt(0);
        // The newest row is Gift 12 on 2024/06/22, and its running balance is the full 1420.
        assertEquals("2024/06/22 Gift 12 10 1420", text(top, R.id.tv_title) + " " + text(top, R.id.tv_desc) + " "
                + text(top, R.id.tv_income) + " " + text(top, R.id.tv_cash_end));
        scrollToTheEnd(a);
        View last = rows(a, 0).getChildAt(13);
        // The oldest row is a 1500 refund on order A2405010001, leaving a balance of 1500.
        assertEquals("2024/05/10 Refund A2405010001 1500 1500", text(last, R.id.tv_title) + " " + text(last, R.id.tv_desc) + " "
                + text(last, R.id.tv_desc2) + " " + text(last, R.id.tv_income) + " " + text(last, R.id.tv_cash_end));
        // The row above it spends 200, taking 1500 down to the 1300 the gifts start from.
        assertEquals("200", text(rows(a, 0).getChildAt(12), R.id.tv_out));
        // The last page has no next one: scrolling to the end again loads nothing more.
        ScrollViewExt scroll = a.viewList.get(0).findViewById(R.id.nest_scroll);
        // Going back to the top first makes the next scroll a fresh arrival at the end; the sleep
        // then gives any load time to start before the looper is idled.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(14, rows(a, 0).getChildCount());
    }

    @Test
    public void cashRowsShowOnceAfterSwitchingTabs() throws Exception {
        CashListV2 a = walletWithTwelveGifts();
        TabLayout tabs = a.findViewById(R.id.tabs);
        for (int n : new int[]{1, 2, 3, 0}) {
            tabs.getTabAt(n).select();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A round trip through every tab must not append the first page again: still 10 rows, the
        // tenth being Gift 3 (gifts 12 down to 3).
        assertEquals(10, rows(a, 0).getChildCount());
        assertEquals("Gift 3", text(rows(a, 0).getChildAt(9), R.id.tv_desc));
        scrollToTheEnd(a);
        for (int n : new int[]{3, 0}) {
            tabs.getTabAt(n).select();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the second page is in, another round trip keeps all 14 rows with the refund last.
        assertEquals(14, rows(a, 0).getChildCount());
        assertEquals("Refund", text(rows(a, 0).getChildAt(13), R.id.tv_desc));
    }

    @Test
    public void askForRefundOfRemainingCash() throws Exception {
        login("amy@example.test", "amy12345");
        CashListV2 a = wallet(0);
        View refund = a.viewList.get(0).findViewById(R.id.tv_need_refund);
        // The refund link shows while the balance is above zero.
        assertEquals(View.VISIBLE, refund.getVisibility());
        refund.performClick();
        Intent i = next(a);
        assertEquals(CashReturnRequest.class.getName(), i.getComponent().getClassName());
        // The balance goes to the request screen as the string "1300", not an int extra.
        assertEquals("1300", i.getStringExtra("RemainCash"));
        CashReturnRequest r = open(CashReturnRequest.class, i);
        assertEquals("daf_00001414 $1300", text(r.getWindow().getDecorView(), R.id.tv_remain_cash));
        r.findViewById(R.id.btn_submit).performClick();
        waitFor(r::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        assertEquals("Refund of 1300 requested", ShadowToast.getTextOfLatestToast());
        // A granted refund takes the whole balance, leaving 0 on the server.
        assertEquals(0, server.shop.cash(amy()));
    }

    @Test
    public void seePoints() throws Exception {
        login("amy@example.test", "amy12345");
        CashListV2 a = wallet(1);
        assertEquals("50 points expire on 2030/05/08", text(a.viewList.get(1), R.id.tv_point_desc));
        // Three rows: a spend of -30 first and the earned 50, the amount the expiry line names,
        // last.
        assertEquals(3, rows(a, 1).getChildCount());
        View spent = rows(a, 1).getChildAt(0), earned = rows(a, 1).getChildAt(2);
        assertEquals("Order -30 daf_000025362030/12/31", text(spent, R.id.tv_title) + " " + text(spent, R.id.tv_point_end) + " " + text(spent, R.id.tv_desc2));
        assertEquals("Order reward 50", text(earned, R.id.tv_title) + " " + text(earned, R.id.tv_point_end));
    }

    @Test
    public void seeCouponsWhereTheyApplyAndTheOrderOfAUsedOne() throws Exception {
        // Sets the used coupon's amount to the string "0.58" before login; its row is expected to
        // show 58折.
        amy().getJSONArray("tickets").getJSONObject(1).put("amount", "0.58");
        login("amy@example.test", "amy12345");
        CashListV2 a = wallet(2);
        assertEquals(3, rows(a, 2).getChildCount());
        View spring = rows(a, 2).getChildAt(0), used = rows(a, 2).getChildAt(1), expired = rows(a, 2).getChildAt(2);
        assertEquals("daf_00002746:SP2024A 8折", text(spring, R.id.tv2) + " " + text(spring, R.id.tv_money_value));
        // A usable coupon's exchange button is enabled, while an expired one's is hidden
        // altogether.
        assertTrue(spring.findViewById(R.id.btn_exchange).isEnabled());
        assertEquals("NT$200 off 200 daf_00001176:daf_00004085", text(expired, R.id.tv1) + " " + text(expired, R.id.tv_money_value) + " " + text(expired, R.id.tv5));
        assertEquals(View.GONE, expired.findViewById(R.id.btn_exchange).getVisibility());
        // Tapping a coupon's ll2_5 area opens an alert dialog whose data text lists where it
        // applies.
        spring.findViewById(R.id.ll2_5).performClick();
        assertEquals("Online shop", text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.data));
        assertTrue(text(used, R.id.tv5).contains("A2405200002"));
        assertEquals("58折", text(used, R.id.tv_money_value));
        // The used coupon's tv5 carries its order number, and tapping it opens OrderDetail for
        // that order.
        used.findViewById(R.id.tv5).performClick();
        Intent i = next(a);
        assertEquals(OrderDetail.class.getName(), i.getComponent().getClassName());
        assertEquals("A2405200002", i.getStringExtra("OrderNo"));
    }

    @Test
    public void exchangeCouponReloadsTheTab() throws Exception {
        login("amy@example.test", "amy12345");
        CashListV2 a = wallet(2);
        rows(a, 2).getChildAt(0).findViewById(R.id.btn_exchange).performClick();
        Intent i = next(a);
        // The exchange button passes the coupon's SN to DiscountCouponPanel.
        assertEquals("SP2024A", i.getStringExtra("sn"));
        DiscountCouponPanel p = open(DiscountCouponPanel.class, i);
        assertEquals("Spring 20% off", text(p.getWindow().getDecorView(), R.id.tv_title));
        p.findViewById(R.id.btn_exchange).performClick();
        waitFor(p::isFinishing);
        // A granted exchange finishes the panel with result code 301 and s = 1 in the result
        // intent, and the server sets storeBtnCanUse to 0.
        assertEquals(301, shadowOf(p).getResultCode());
        Intent result = shadowOf(p).getResultIntent();
        assertEquals(1, result.getIntExtra("s", -1));
        assertEquals(0, server.shop.find(amy().getJSONArray("tickets"), "SN", "SP2024A").getInt("storeBtnCanUse"));
        // The panel's result is handed to the wallet by hand, since the two activities were built
        // apart; the wallet then reloads the coupon tab, and the first row's button changes text
        // and turns disabled.
        shadowOf(a).receiveResult(i, 301, result);
        waitFor(() -> text(rows(a, 2).getChildAt(0), R.id.btn_exchange).equals("daf_00028855"));
        assertFalse(rows(a, 2).getChildAt(0).findViewById(R.id.btn_exchange).isEnabled());
        assertEquals("Coupon SP2024A exchanged", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusalsShowTheServersMessage() throws Exception {
        login("amy@example.test", "amy12345");
        DiscountCouponPanel p = open(DiscountCouponPanel.class, new Intent().putExtra("title", "x").putExtra("sn", "NOPE"));
        p.findViewById(R.id.btn_exchange).performClick();
        // An unknown SN gets the server's message in tv_msg; the panel stays open with its button
        // enabled so the member can try again.
        waitFor(() -> text(p.getWindow().getDecorView(), R.id.tv_msg).equals("No such coupon"));
        assertFalse(p.isFinishing());
        assertTrue(p.findViewById(R.id.btn_exchange).isEnabled());
        DiscountCouponPanel used = open(DiscountCouponPanel.class, new Intent().putExtra("sn", "C100"));
        used.findViewById(R.id.btn_exchange).performClick();
        waitFor(() -> text(used.getWindow().getDecorView(), R.id.tv_msg).equals("This coupon can't be exchanged"));
        CashReturnRequest r = open(CashReturnRequest.class, new Intent().putExtra("RemainCash", "5000"));
        r.findViewById(R.id.btn_submit).performClick();
        // Asking for 5000 against a 1300 balance is refused on screen, and the balance stays
        // untouched.
        waitFor(() -> text(r.getWindow().getDecorView(), R.id.tv_msg).equals("Not enough cash to refund"));
        assertFalse(r.isFinishing());
        assertEquals(1300, server.shop.cash(amy()));
    }

    @Test
    public void emptyWalletHidesTheRefund() throws Exception {
        // This member's balance is 0, so the refund link is gone and the cash page has no rows.
        login("ben@example.test", "ben12345");
        CashListV2 a = wallet(0);
        assertEquals("daf_00001414 $0", text(a.viewList.get(0), R.id.tv_cash_title));
        assertEquals(View.GONE, a.viewList.get(0).findViewById(R.id.tv_need_refund).getVisibility());
        assertEquals(0, rows(a, 0).getChildCount());
    }

    @Test
    public void dcoinHistoryOpensTheOrderOfALine() throws Exception {
        login("amy@example.test", "amy12345");
        CashListV2 a = wallet(3);
        assertEquals("D-coins expire on 2030/12/31", text(a.viewList.get(3), R.id.tv_dcoin_desc));
        View gift = rows(a, 3).getChildAt(0), reward = rows(a, 3).getChildAt(1);
        assertEquals("Sign-up gift +200", text(gift, R.id.tv_title) + " " + text(gift, R.id.tv_dcoin_end));
        // A reward row shows its order number in brackets, and tapping it opens OrderDetail
        // without the brackets.
        assertEquals("(A2405010001) +300", text(reward, R.id.tv_order_no) + " " + text(reward, R.id.tv_dcoin_end));
        reward.findViewById(R.id.tv_order_no).performClick();
        Intent i = next(a);
        assertEquals(OrderDetail.class.getName(), i.getComponent().getClassName());
        assertEquals("A2405010001", i.getStringExtra("OrderNo"));
    }

    @Test
    public void goToTheCoinStore() throws Exception {
        login("amy@example.test", "amy12345");
        CashListV2 a = wallet(3);
        a.viewList.get(3).findViewById(R.id.tv_dstore_entry).performClick();
        Intent i = next(a);
        assertEquals(DCoinStoreList.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void faqLinks() throws Exception {
        login("amy@example.test", "amy12345");
        CashListV2 a = wallet(0);
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Each pair is a page index in viewList and the id of its FAQ link, index-matched with the
        // expected m parameter in m.
        int[][] links = {{0, R.id.tv_description}, {1, R.id.tv_field_title2}, {2, R.id.click_rule}, {3, R.id.tv_field_title2}};
        String[] m = {"1546590496686", "1463243551553", "1463243551553", "1463243551553"};
        for (int n = 0; n < 4; n++) {
            a.viewList.get(links[n][0]).findViewById(links[n][1]).performClick();
            Intent i = next(a);
            assertEquals(DafWebviewWindow.class.getName(), i.getComponent().getClassName());
            // Every link opens DafWebviewWindow on the server's faqContent page with ft=1 and that
            // link's m.
            assertEquals(server.url() + "/index/faqContent?ft=1&m=" + m[n], i.getStringExtra("URL"));
        }
    }

    @Test
    public void loggedOutUserIsSentToLogInAndComesBack() throws Exception {
        // With no login the wallet starts Login for a result; answering it with RESULT_CANCELED
        // finishes the wallet.
        CashListV2 gaveUp = open(CashListV2.class, new Intent());
        shadowOf(gaveUp).receiveResult(next(gaveUp), Activity.RESULT_CANCELED, null);
        assertTrue(gaveUp.isFinishing());
        CashListV2 a = open(CashListV2.class, new Intent());
        ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Login.class.getName(), f.intent.getComponent().getClassName());
        // The wallet waits for request code 889 from Login.
        assertEquals(889, f.requestCode);
        login("amy@example.test", "amy12345");
        // Logging in first and then answering with result code 210 makes the wallet load its pages
        // and stay open.
        shadowOf(a).receiveResult(f.intent, 210, null);
        waitFor(() -> a.viewPager.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        assertEquals("daf_00001414 $1300", text(a.viewList.get(0), R.id.tv_cash_title));
    }
}
