/*
 * Drives the coin store end to end under Robolectric: the store list, the product screen and the
 * cart step that spends coins, with server and waitFor inherited from ShopTestBase. The static
 * helpers open screens from an Intent, wait for asynchronous loads, read TextViews and tap grid
 * cells, and each test is a sequence of these calls. State lives in the shop data the server
 * holds, so tests check balances, stock and orders there as well as on screen. Logging in replaces
 * the current user, so a test that calls login twice acts as the second account from then on.
 */
package com.welnerix.daf2019;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnerix.daf2019.Order.OrderDetail;
import com.welnerix.daf2019.Order.OrderList;
import com.welnerix.daf2019.Profile.CashListV2;
import com.welnerix.daf2019.popup.Login;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The coin store's jobs through DCoinStoreList, DStoreProductShow and DCoinStoreCartStep1 against the stand-in shop server. */
public class CoinStoreTest extends ShopTestBase {
    /**
     * Looks up a member record by its id in the server's shop data, which tests read after an
     * action to check balance and orders.
     */
    JSONObject member(String id) {
        return server.shop.find("members", "id", id);
    }

    /** Logs in and loads the profile (the coin balance), as the app does at its start. */
    static void login(String account, String pw) throws Exception {
        Activity bare = Robolectric.buildActivity(Activity.class).setup().get();
        DafFunction.CallDAFLogin(bare, null, account, pw);
        // done is a one-element array so the anonymous Handler can set it; only message 210 makes
        // it true, and a later message with any other what would set it back to false.
        boolean[] done = {false};
        DafFunction.LoadProfile(bare, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) {
                done[0] = m.what == 210;
            }
        });
        // Polling until the profile message arrives means the coin balance is loaded before the
        // caller opens a screen that shows it.
        waitFor(() -> done[0]);
    }

    static <T extends Activity> T open(Class<T> c, Intent i) {
        // setClass changes and returns the same Intent, so the caller's Intent ends up aimed at c;
        // setup runs create, start and resume, so the views exist when this returns.
        return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    static DStoreProductShow product(int pid, int cid) throws Exception {
        DStoreProductShow a = open(DStoreProductShow.class, new Intent().putExtra("ProductID", pid).putExtra("ColorID", cid));
        // The product loads asynchronously; the tests wait for SC to be non-null before reading
        // the title, price or grids.
        waitFor(() -> a.SC != null);
        return a;
    }

    static String text(Activity a, int id) {
        // Throws ClassCastException if id is not a TextView, and NullPointerException if no view
        // has that id.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void pick(Activity a, int grid, int position) {
        GridView g = a.findViewById(grid);
        // The cell is built straight from the adapter rather than taken from the grid, and
        // position is also passed as the row id.
        g.performItemClick(g.getAdapter().getView(position, null, g), position, position);
        // Idling the main looper runs whatever the click posted, so the colour or size change is
        // on screen before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent next(Activity a) {
        // Each call consumes one started Intent and returns null when nothing was started, which
        // the refusal tests rely on.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void browseTheStoreAndOpenAProduct() throws Exception {
        DCoinStoreList a = open(DCoinStoreList.class, new Intent());
        ListView lv = a.findViewById(R.id.lv_items);
        // Waits for both store items; row 1 is then built to check its title and coin price
        // together.
        waitFor(() -> lv.getAdapter().getCount() == 2);
        View socks = lv.getAdapter().getView(1, null, lv);
        assertEquals("Coin Socks 120", ((TextView) socks.findViewById(R.id.tv_title)).getText() + " " + ((TextView) socks.findViewById(R.id.tv_point)).getText());
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        // The started Intent only confirms the target and its extras; the product screen is then
        // opened separately with the same 901 and 5.
        Intent i = next(a);
        assertEquals(DStoreProductShow.class.getName(), i.getComponent().getClassName());
        assertEquals(901, i.getIntExtra("ProductID", -1));
        assertEquals(5, i.getIntExtra("ColorID", -1));
        DStoreProductShow p = product(901, 5);
        assertEquals("Coin Tote", text(p, R.id.tv_title));
        assertEquals("daf_00002038Black", text(p, R.id.tv_color_tag));
    }

    @Test
    public void seeOwnCoinsAndThePriceInCoins() throws Exception {
        login("cara@example.test", "cara1234");
        DStoreProductShow a = product(901, 5);
        // The balance comes from the profile loaded by login, 120 for this account, shown beside
        // the 500-coin price.
        assertEquals("120", text(a, R.id.tv_ownDcoin));
        assertEquals("500", text(a, R.id.tv_price));
    }

    @Test
    public void switchColour() throws Exception {
        DStoreProductShow a = product(901, 5);
        // The button label follows the chosen colour: index 1 shows the same label colour 7 shows
        // in soldOutItemSaysSo, and picking index 0 again restores the first label.
        assertEquals("daf_00028853", text(a, R.id.btn_addchange));
        pick(a, R.id.gv_color, 1);
        assertEquals("daf_00002038Tan", text(a, R.id.tv_color_tag));
        assertEquals("daf_00049246", text(a, R.id.btn_addchange));
        pick(a, R.id.gv_color, 0);
        assertEquals("daf_00002038Black", text(a, R.id.tv_color_tag));
        assertEquals("daf_00028853", text(a, R.id.btn_addchange));
    }

    @Test
    public void onlyASizeInStockCanBePicked() throws Exception {
        DStoreProductShow a = product(901, 5);
        GridView sizes = a.findViewById(R.id.gv_size);
        assertTrue(sizes.getAdapter().isEnabled(0));
        pick(a, R.id.gv_size, 0);
        // Once picked, the cell's size text turns white, which is how the selection is checked.
        TextView f = sizes.getAdapter().getView(0, null, sizes).findViewById(R.id.tv_size);
        assertEquals("F", f.getText().toString());
        assertEquals(a.getColor(R.color.white), f.getCurrentTextColor());
        pick(a, R.id.gv_color, 1);
        // The grid is looked up again after the colour change, and size F is disabled for the
        // second colour.
        assertFalse(((GridView) a.findViewById(R.id.gv_size)).getAdapter().isEnabled(0));
    }

    @Test
    public void redeemTakesTheCoinsAndShowsInTheWalletAndOrders() throws Exception {
        login("amy@example.test", "amy12345");
        DStoreProductShow a = product(901, 5);
        // A size must be picked before the button starts the cart; tooFewCoinsOrNoSizeIsRefused
        // shows the refusal without one.
        pick(a, R.id.gv_size, 0);
        a.findViewById(R.id.btn_addchange).performClick();
        Intent i = next(a);
        assertEquals(DCoinStoreCartStep1.class.getName(), i.getComponent().getClassName());
        // The cart takes its extras as Strings, unlike the int extras the product screen takes.
        assertEquals("901 5 F", i.getStringExtra("exchang_pid") + " " + i.getStringExtra("exchang_cid") + " " + i.getStringExtra("exchang_sid"));
        DCoinStoreCartStep1 c = open(DCoinStoreCartStep1.class, i);
        waitFor(() -> text(c, R.id.tv_point).equals("500"));
        assertEquals("Coin Tote daf_00002038Black F 500", text(c, R.id.tv_title) + " " + text(c, R.id.tv_color) + " "
                + text(c, R.id.tv_size) + " " + text(c, R.id.tv_ownDcoin));
        c.findViewById(R.id.btn_confirm).performClick();
        // 500 own coins minus the 500 price leaves 0, and waiting for that text means the server
        // has answered.
        waitFor(() -> text(c, R.id.tv_ownDcoin).equals("0"));
        JSONObject amy = member("100234"), order = server.shop.orders(amy).getJSONObject(0);
        String no = order.getString("orders_no");
        assertEquals("Redeemed: order " + no, text(c, R.id.tv_msg));
        // After a successful redemption the confirm button stays disabled, whereas a refused one
        // leaves it enabled.
        assertFalse(c.findViewById(R.id.btn_confirm).isEnabled());
        assertEquals(0, server.shop.dcoins(amy));
        assertEquals("901 F", order.getJSONArray("items").getJSONObject(0).getString("pid") + " " + order.getJSONArray("items").getJSONObject(0).getString("size"));
        // The redemption takes one unit from size F of the first colour, leaving 3 in the server's
        // stock.
        assertEquals(3, server.shop.product("901").getJSONArray("colors").getJSONObject(0).getJSONObject("stock").getInt("F"));

        CashListV2 w = open(CashListV2.class, new Intent().putExtra("FirstView", 3));
        // FirstView 3 opens the wallet on the coin list; the wait checks the value view is present
        // before reading it, so a null lookup does not throw while the list loads.
        waitFor(() -> w.findViewById(R.id.tv_dcoin_val) != null && text(w, R.id.tv_dcoin_val).equals("0"));
        assertEquals("Coin store", text(w, R.id.tv_title));
        assertEquals("(" + no + ")", text(w, R.id.tv_order_no));
        // The wallet entry records the spend as -500, with the order number in parentheses.
        assertEquals("-500", text(w, R.id.tv_dcoin_end));
        w.findViewById(R.id.tv_order_no).performClick();
        OrderDetail d = OrderTest.detail(shadowOf(w).getNextStartedActivity());
        // The pipes on both sides keep a longer value that merely contains the order number from
        // matching.
        assertTrue(OrderTest.screen(d).contains("|" + no + "|"));
        assertTrue(OrderTest.screen(d).contains("|Coin Tote|"));

        OrderList o = open(OrderList.class, new Intent());
        RecyclerView rows = o.findViewById(R.id.list);
        // The list also holds earlier orders, 3 rows in all; idling lets the RecyclerView lay out
        // its children before row 0, the new order, is read.
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(no, ((TextView) rows.getChildAt(0).findViewById(R.id.tv_order_no)).getText().toString());
    }

    @Test
    public void tooFewCoinsOrNoSizeIsRefused() throws Exception {
        login("amy@example.test", "amy12345");
        DStoreProductShow a = product(901, 5);
        // With no size picked the click only shows a toast and starts no screen.
        a.findViewById(R.id.btn_addchange).performClick();
        assertEquals("daf_00001625", ShadowToast.getTextOfLatestToast());
        assertNull(next(a));

        // The second login switches to an account with 120 coins, below the 500 price, so the
        // product screen refuses before any request.
        login("cara@example.test", "cara1234");
        DStoreProductShow b = product(901, 5);
        pick(b, R.id.gv_size, 0);
        b.findViewById(R.id.btn_addchange).performClick();
        assertEquals("daf_00049130", ShadowToast.getTextOfLatestToast());
        assertNull(next(b));
        // the server refuses too: too few coins, and a sold-out size
        DCoinStoreCartStep1 c = open(DCoinStoreCartStep1.class, new Intent().putExtra("exchang_pid", "901").putExtra("exchang_cid", "5").putExtra("exchang_sid", "F"));
        c.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> text(c, R.id.tv_msg).equals("Not enough D-coins"));
        // As with any refusal, the button stays enabled.
        assertTrue(c.findViewById(R.id.btn_confirm).isEnabled());
        // Colour 7 has no stock in size F, and the server answers with the sold-out message.
        DCoinStoreCartStep1 d = open(DCoinStoreCartStep1.class, new Intent().putExtra("exchang_pid", "901").putExtra("exchang_cid", "7").putExtra("exchang_sid", "F"));
        d.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> text(d, R.id.tv_msg).equals("This size is sold out"));
        // Neither refusal changed the account: the balance is still 120 and only one order exists.
        assertEquals(120, server.shop.dcoins(member("100236")));
        assertEquals(1, server.shop.orders(member("100236")).length()); // her seed order only
    }

    @Test
    public void loggedOutUserIsSentToLogIn() throws Exception {
        // Nobody logs in here, so the click with a size picked starts Login instead of the cart.
        DStoreProductShow a = product(901, 5);
        pick(a, R.id.gv_size, 0);
        a.findViewById(R.id.btn_addchange).performClick();
        assertEquals(Login.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void soldOutItemSaysSo() throws Exception {
        login("amy@example.test", "amy12345");
        DStoreProductShow a = product(901, 7);
        // A sold-out colour shows the second-colour label from switchColour and disables size F; a
        // click then starts nothing and shows no toast.
        assertEquals("daf_00049246", text(a, R.id.btn_addchange));
        assertFalse(((GridView) a.findViewById(R.id.gv_size)).getAdapter().isEnabled(0));
        a.findViewById(R.id.btn_addchange).performClick();
        assertNull(next(a));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
