/*
 * Drives the cart screens and the checkout under Robolectric against the shop server of
 * ShopTestBase. Each test checks both what the screens show and the server's stored state, read
 * through server.shop. Helpers chain the steps. open logs the test member in and waits for the
 * cart. next waits for the next started activity and checks its class, and start builds it. pick
 * drives a picker and hands its result to the caller with receiveResult, because the activities
 * are built separately. waitFor is used wherever a screen waits on a background request.
 */
package com.welnerix.daf2019;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.welnerix.daf2019.Cart.CartStep1;
import com.welnerix.daf2019.Cart.CartStep1_NoItem;
import com.welnerix.daf2019.Cart.CartStep2;
import com.welnerix.daf2019.Cart.CartStep3;
import com.welnerix.daf2019.Cart.CartStep3_OrderModal;
import com.welnerix.daf2019.Order.OrderDetail;
import com.welnerix.daf2019.Profile.CashList;
import com.welnerix.daf2019.popup.Cart_PayType;
import com.welnerix.daf2019.popup.Cart_ShippingType;
import com.welnerix.daf2019.popup.DafWebviewWindow;
import com.welnerix.daf2019.popup.Login;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The cart, its pickers and the checkout (CartStep1 to CartStep3) against the stand-in shop server, as Amy. */
public class CartTest extends ShopTestBase {
    /**
     * Works on an Activity or a View root; the id must name a TextView, or the cast throws.
     */
    static String text(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    JSONObject amy() {
        // Re-read from the server's store on every call, so assertions see the current cart and
        // orders.
        return server.shop.find("members", "account", "amy@example.test");
    }

    /** Logs Amy in and opens her cart (which loads her profile); its first answer selects the full-purchase gift. */
    CartStep1 open() throws Exception {
        // The wait covers both the gift text from the cart's first answer and the profile saved
        // under PREF_DAFUSER, so tests start only after both loads.
        DafFunction.CallDAFLogin(Robolectric.buildActivity(Activity.class).setup().get(), null, "amy@example.test", "amy12345");
        CartStep1 c = Robolectric.buildActivity(CartStep1.class).setup().get();
        waitFor(() -> text(c, R.id.tv_ds_type).startsWith("Shoe care kit") && c.getSharedPreferences("DAF_PREF", 0).contains("PREF_DAFUSER"));
        return c;
    }

    /** Adds a size (its place in the size grid) on a product's page, until the cart badge counts inCart. */
    ProductShow addFromProductPage(int pid, int colorId, int size, int inCart) throws Exception {
        ProductShow ps = Robolectric.buildActivity(ProductShow.class, new Intent().putExtra("ProductID", pid).putExtra("ColorID", colorId)).setup().get();
        // Waits for both the title and the suggestion strip, so the size grid is filled before it
        // is tapped.
        waitFor(() -> text(ps, R.id.tv_title).length() > 0 && ((ViewGroup) ps.findViewById(R.id.ll_wishyoulike2)).getChildCount() > 0);
        ((GridView) ps.findViewById(R.id.gv_size)).performItemClick(null, size, size);
        ps.findViewById(R.id.btn_addcart).performClick();
        // The badge shows the plain count, so inCart 2 waits for "2".
        waitFor(() -> String.valueOf(inCart).equals(text(ps, R.id.tv_cart_badge)));
        return ps;
    }

    /** Opens the cart from a product page, until it shows this many rows. */
    CartStep1 goCart(ProductShow ps, int rows) throws Exception {
        ps.findViewById(R.id.cl_gocart).performClick();
        // Requires the cart to be the very next activity the product page started.
        CartStep1 c = start(next(ps, CartStep1.class));
        waitFor(() -> ((ViewGroup) c.findViewById(R.id.ll_cart_detail)).getChildCount() == rows);
        return c;
    }

    /** Taps the address field of a 7-11 order and this store on the store map it opens. */
    void pickStore(CartStep2 s2, String store) throws Exception {
        s2.findViewById(R.id.et_address).performClick();
        // The store map is the next screen the address tap starts; OrderTest.pickStore does the
        // picking there.
        OrderTest.pickStore(s2, next(s2, DafWebviewWindow.class), store);
    }

    void total(Activity c, String value) throws Exception {
        // value is given without the prefix, so "1680" matches "NT$ 1680".
        waitFor(() -> text(c, R.id.tv_totalcash).equals("NT$ " + value));
    }

    /** Picks this place in the first cart line's size list as the user does. */
    static void pickSize(CartStep1 c, int place) {
        Spinner size = ((ViewGroup) c.findViewById(R.id.ll_cart_detail)).getChildAt(0).findViewById(R.id.spinner_size);
        // A touch-down is sent before setSelection, so the spinner has been touched as in a real
        // pick.
        size.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        size.setSelection(place);
    }

    static Object size(CartStep1 c) {
        return ((Spinner) ((ViewGroup) c.findViewById(R.id.ll_cart_detail)).getChildAt(0).findViewById(R.id.spinner_size)).getSelectedItem();
    }

    Intent next(Activity a, Class<?> cls) throws Exception {
        // peek polls without consuming, and the get then consumes the intent, so the next call
        // sees the activity started after it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), it.getComponent().getClassName());
        return it;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent it) throws Exception {
        // The class comes from the intent's component; the cast is unchecked, so a wrong T fails
        // only where the result is used.
        return Robolectric.buildActivity((Class<T>) Class.forName(it.getComponent().getClassName()), it).setup().get();
    }

    /** Opens the picker the cart started, taps the rows with these texts and hands its answer back. */
    void pick(Activity cart, Intent it, String... rows) throws Exception {
        Activity p = start(it);
        for (String row : rows) {
            // The list is looked up again for each row, since one tap can replace the rows (Home
            // delivery, then a region).
            ViewGroup list = p.findViewById(R.id.ll_list);
            for (int i = 0; i < list.getChildCount(); i++)
                if (((TextView) list.getChildAt(i)).getText().toString().startsWith(row)) {
                    list.getChildAt(i).performClick();
                    break;
                }
        }
        // The picker must close itself after the last tap; its result code and intent are then
        // handed to the cart.
        assertTrue(p.isFinishing());
        shadowOf(cart).receiveResult(it, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    /** Chooses 7-11 pickup; the cart then opens the payment picker by itself. */
    void ship711AndPay(CartStep1 c, String pay) throws Exception {
        c.findViewById(R.id.cl_shipingtype).performClick();
        Intent ship = next(c, Cart_ShippingType.class);
        // Checks the shipping map in the exact JSON form the cart hands to the picker.
        assertEquals("{\"1\":\"7-11 pickup\",\"2\":\"Convenience store\",\"3\":\"Home delivery\"}", ship.getStringExtra("shipping_way"));
        pick(c, ship, "7-11 pickup");
        assertEquals("daf_00000447", text(c, R.id.tv_shiptxt));
        pick(c, next(c, Cart_PayType.class), pay);
    }

    /**
     * The test member's cart holds one line at size 24 out of four sizes; the totals and the
     * shipping and D-coin hints are checked against the server's data.
     */
    @Test
    public void cartShowsItemsTotalsAndHints() throws Exception {
        CartStep1 c = open();
        LinearLayout rows = c.findViewById(R.id.ll_cart_detail);
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertEquals("Block Heel Pump", text(row, R.id.item_title));
        assertEquals("Patent leather", text(row, R.id.tv_subtitle));
        assertEquals("daf_00002038Red", text(row, R.id.tv_color));
        assertEquals("NT$ 1680", text(row, R.id.tv_price_item));
        Spinner size = row.findViewById(R.id.spinner_size);
        assertEquals(4, size.getCount());
        assertEquals("24", size.getSelectedItem());
        assertEquals("NT$ 1680", text(c, R.id.tv_totalcash));
        assertEquals("NT$ 1680", text(c, R.id.tv_price));
        assertEquals("daf_00000238 1", text(c, R.id.tv_cnt));
        assertEquals("daf_00029382 Taiwan 1000", text(c, R.id.tv_freeshipping));
        assertEquals("daf_00029380 Taiwan 3-5", text(c, R.id.tv_shippingdays));
        assertEquals("daf_00039828 500", text(c, R.id.chk_dcoin));
    }

    @Test
    public void changeSizeMovesTheCartLine() throws Exception {
        CartStep1 c = open();
        pickSize(c, 1);
        waitFor(() -> "23.5".equals(server.shop.cart(amy()).optJSONObject(0).optString("size")));
        waitFor(() -> "23.5".equals(size(c)));
        assertEquals(1, server.shop.cart(amy()).length());
    }

    @Test
    public void refusedOrFailedSizeChangeKeepsTheCartsSize() throws Exception {
        CartStep1 c = open();
        pickSize(c, 3); // 24.5 is sold out
        waitFor(() -> "This size is sold out".equals(ShadowToast.getTextOfLatestToast()) && "24".equals(size(c)) && !loading());
        server.on("/api/editCart", r -> "<html>error</html>");
        pickSize(c, 1);
        waitFor(() -> !loading() && "24".equals(size(c)));
        assertEquals("24", server.shop.cart(amy()).optJSONObject(0).optString("size"));
    }

    @Test
    public void deleteItemsUntilTheEmptyCartScreen() throws Exception {
        // A guest has no cart and is sent to the empty-cart screen.
        Activity guest = Robolectric.buildActivity(CartStep1.class).setup().get();
        next(guest, CartStep1_NoItem.class); // logged out: no cart
        // A null answer means the server accepted the item, giving two lines: total 2470, of which
        // the first line is 1680.
        assertNull(server.shop.addCart(amy(), "108", "9", "24", "0"));
        CartStep1 c = open();
        ViewGroup rows = c.findViewById(R.id.ll_cart_detail);
        assertEquals(2, rows.getChildCount());
        total(c, "2470");
        rows.getChildAt(1).findViewById(R.id.del_cart).performClick();
        waitFor(() -> rows.getChildCount() == 1 && text(c, R.id.tv_totalcash).equals("NT$ 1680"));
        assertEquals("Block Heel Pump", text(rows.getChildAt(0), R.id.item_title));
        rows.getChildAt(0).findViewById(R.id.del_cart).performClick();
        // Deleting the last line opens the empty-cart screen and closes the cart.
        start(next(c, CartStep1_NoItem.class));
        assertTrue(c.isFinishing());
        assertEquals(0, server.shop.cart(amy()).length());
    }

    @Test
    public void chooseHomeDeliveryAreaAndCashOnDelivery() throws Exception {
        CartStep1 c = open();
        // Payment cannot be chosen before shipping; only a toast appears.
        c.findViewById(R.id.cl_paytype).performClick(); // payment needs shipping first
        assertEquals("daf_00001748", ShadowToast.getTextOfLatestToast());
        c.findViewById(R.id.cl_shipingtype).performClick();
        pick(c, next(c, Cart_ShippingType.class), "Home delivery", "Hong Kong");
        assertEquals("Hong Kong", text(c, R.id.tv_shiptxt));
        Intent pay = next(c, Cart_PayType.class);
        assertEquals("{\"1\":\"Credit card\",\"2\":\"ATM\",\"10\":\"Cash on delivery\",\"11\":\"PayPal\",\"104\":\"Pay in ringgit (MYR)\"}",
                pay.getStringExtra("pay_way"));
        pick(c, pay, "Cash on delivery");
        assertEquals("daf_00001415", text(c, R.id.tv_paytxt));
        // 1680 plus the 30 cash-on-delivery fee gives 1710, with shipping 0 because the goods pass
        // the 1000 threshold.
        total(c, "1710");
        assertEquals("NT$ 30", text(c, R.id.tv_payval));
        assertEquals("NT$ 0", text(c, R.id.tv_shipval)); // free shipping from 1000
    }

    @Test
    public void discountCodeAppliedRefusedAndRemoved() throws Exception {
        CartStep1 c = open();
        // The wait on the toast applies only to the refused code; the accepted code is checked
        // through the total, 1680 - 100 = 1580.
        for (String code : new String[]{"NOPE", "SPRING100"}) {
            c.findViewById(R.id.btn_discountcode).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.data)).setText(code);
            d.findViewById(R.id.button1).performClick();
            if (code.equals("NOPE"))
                waitFor(() -> "Invalid code".equals(ShadowToast.getTextOfLatestToast()));
        }
        total(c, "1580");
        assertTrue(text(c, R.id.tv_ds_type).startsWith("NT$100 off"));
        assertEquals("-NT$100", text(c, R.id.tv_ds_value));
        c.findViewById(R.id.btn_discountcode).performClick();
        // The dialog's second button removes the code, which restores 1680 and hides the discount
        // row.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        total(c, "1680");
        assertEquals(View.GONE, c.findViewById(R.id.cl_ds).getVisibility());
    }

    @Test
    public void couponTicketAppliedAndRemoved() throws Exception {
        CartStep1 c = open();
        c.findViewById(R.id.btn_discount_ticket).performClick();
        Intent it = next(c, CashList.class);
        JSONArray tickets = new JSONArray(it.getStringExtra("CouponData"));
        // Only one ticket is offered. The 20% ticket gives 1680 × 0.8 = 1344, and removing it
        // leaves the ticket unused on the server.
        assertEquals(1, tickets.length()); // 89 is used and 90 expired
        pick(c, it, "Spring 20% off");
        total(c, "1344");
        c.findViewById(R.id.btn_discount_ticket).performClick();
        total(c, "1680");
        assertEquals("0", server.shop.usableTicket(amy(), "88").optString("used"));
    }

    @Test
    public void vipCreditGiftAndDCoinsChangeTheTotal() throws Exception {
        CartStep1 c = open();
        // VIP takes 10%: 1680 - 168 = 1512.
        c.findViewById(R.id.btn_discount_vip).performClick();
        total(c, "1512");
        assertEquals("-NT$168", text(c, R.id.tv_ds_value));
        // Saved cash replaces the VIP discount rather than adding to it: 1680 - 1300 = 380.
        c.findViewById(R.id.btn_discount_buypoint).performClick();
        total(c, "380");
        assertEquals("NT$ 1300", text(c, R.id.tv_use_save_cash));
        c.findViewById(R.id.btn_discount_fullgift).performClick();
        total(c, "1680");
        assertTrue(text(c, R.id.tv_ds_type).startsWith("Shoe care kit"));
        ((CheckBox) c.findViewById(R.id.chk_dcoin)).setChecked(true);
        total(c, "1180");
        assertEquals("-NT$ 500", text(c, R.id.tv_dcoin));
        ((CheckBox) c.findViewById(R.id.chk_dcoin)).setChecked(false);
        total(c, "1680");
    }

    @Test
    public void totalInOtherCurrencies() throws Exception {
        CartStep1 c = open();
        TableLayout t = c.findViewById(R.id.ll_trans_money);
        // One currency row shows at first and three after the tap. The ringgit value is 1680 / 6.8
        // = 247.06, using the rate the later ringgit test states.
        waitFor(() -> t.getChildCount() == 1);
        c.findViewById(R.id.iv_trans_money).performClick();
        waitFor(() -> t.getChildCount() == 3);
        String[] got = new String[3];
        for (int i = 0; i < 3; i++)
            got[i] = ((TextView) ((TableRow) t.getChildAt(i)).getChildAt(0)).getText() + " " + ((TextView) ((TableRow) t.getChildAt(i)).getChildAt(1)).getText();
        assertEquals(Arrays.asList("daf_00001354US$ 52.50", "daf_00001355RM$ 247.06", "daf_00001351JPY\u00a5 8000.00"), Arrays.asList(got));
    }

    @Test
    public void checkoutAsksForShippingPaymentThenLogin() throws Exception {
        CartStep1 c = open();
        c.findViewById(R.id.btn_ok).performClick();
        assertEquals("daf_00001748", ShadowToast.getTextOfLatestToast());
        // Dropping both the in-memory member and the saved prefs makes the checkout ask for login.
        DafConfig.dafUser = null; // the app's login is gone
        c.getSharedPreferences("DAF_PREF", 0).edit().clear().commit();
        ship711AndPay(c, "Credit card");
        total(c, "1680");
        c.findViewById(R.id.btn_ok).performClick();
        Intent login = next(c, Login.class);
        DafFunction.CallDAFLogin(c, null, "amy@example.test", "amy12345");
        // Result 210 after a real login lets the next checkout tap go on to CartStep2 with the
        // chosen payment and shipping codes.
        shadowOf(c).receiveResult(login, 210, null);
        c.findViewById(R.id.btn_ok).performClick();
        Intent step2 = next(c, CartStep2.class);
        assertEquals(1, step2.getIntExtra("py", 0));
        assertEquals(2, step2.getIntExtra("sp", 0));
    }

    @Test
    public void checkoutPlacesTheOrderAndClosesTheChain() throws Exception {
        CartStep1 c = open();
        ship711AndPay(c, "ATM");
        total(c, "1680");
        c.findViewById(R.id.btn_ok).performClick();
        Intent it2 = next(c, CartStep2.class);
        assertEquals(Arrays.asList("886", "852"), it2.getSerializableExtra("PhoneCode"));
        CartStep2 s2 = start(it2);
        waitFor(() -> ((ViewGroup) s2.findViewById(R.id.ll_items)).getChildCount() == 1);
        assertEquals("NT$ 1680", text(s2, R.id.tv_totalcash));
        assertEquals("Amy", text(s2, R.id.et_name));
        pickStore(s2, "Example store A");
        s2.findViewById(R.id.btn_ok).performClick();
        Intent it3 = next(s2, CartStep3.class);
        String no = it3.getStringExtra("OrderNo");
        JSONObject order = server.shop.order(amy(), no);
        assertEquals("7-11 pickup", order.optString("shipping_txt"));
        assertEquals("1", order.optString("pay_type"));
        assertEquals(0, server.shop.cart(amy()).length());
        CartStep3 s3 = start(it3);
        assertEquals("daf_00001568 " + no, text(s3, R.id.tv_order_no));
        Intent modal = next(s3, CartStep3_OrderModal.class);
        assertEquals("Thank you for your order.", text(start(modal), R.id.tv_msg));
        assertEquals("Block Heel Pump", text(s3, R.id.tv_itemname));
        assertEquals("NT$ 1680", text(s3, R.id.tv_total2));
        assertEquals(order.optString("pay_atm"), text(s3, R.id.tv_atm_account));
        assertEquals(View.VISIBLE, s3.findViewById(R.id.ll_atm).getVisibility());
        assertEquals(View.GONE, s3.findViewById(R.id.tv_total_myr).getVisibility());
        s3.findViewById(R.id.btn_ok).performClick();
        assertEquals(-999, shadowOf(s3).getResultCode());
        shadowOf(s2).receiveResult(it3, -999, null);
        assertTrue(s2.isFinishing());
        shadowOf(c).receiveResult(it2, shadowOf(s2).getResultCode(), null);
        assertTrue(c.isFinishing());
    }

    @Test
    public void step3WithoutAnOrderNumberOrALoginClosesAtOnce() throws Exception {
        OrderTest.login("amy@example.test", "amy12345");
        assertTrue(Robolectric.buildActivity(CartStep3.class).setup().get().isFinishing());
        DafConfig.dafUser = null;
        CartStep3 s3 = Robolectric.buildActivity(CartStep3.class, new Intent().putExtra("OrderNo", OrderTest.PAID)).setup().get();
        assertTrue(s3.isFinishing());
        assertEquals("daf_00000222", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty()); // no order request
    }

    @Test
    public void step3ClosesItsProgressDialogWhenTheOrderFailsToLoad() throws Exception {
        OrderTest.login("amy@example.test", "amy12345");
        // An HTML answer for the order detail must still end the loading state and leave the order
        // number shown.
        server.on("/member/APP_orderdetail", r -> "<html>error</html>");
        CartStep3 s3 = Robolectric.buildActivity(CartStep3.class, new Intent().putExtra("OrderNo", OrderTest.PAID)).setup().get();
        waitFor(() -> !loading());
        assertEquals("daf_00001568 " + OrderTest.PAID, text(s3, R.id.tv_order_no));
    }

    @Test
    public void step2RefusesMissingReceiverAndAChangedCartAndAnswers501OnBack() throws Exception {
        CartStep1 c = open();
        ship711AndPay(c, "Credit card");
        total(c, "1680");
        c.findViewById(R.id.btn_ok).performClick();
        CartStep2 s2 = start(next(c, CartStep2.class));
        waitFor(() -> ((ViewGroup) s2.findViewById(R.id.ll_items)).getChildCount() == 1);
        ((EditText) s2.findViewById(R.id.et_name)).setText("");
        s2.findViewById(R.id.btn_ok).performClick();
        assertEquals("cart_fill_receiver", ShadowToast.getTextOfLatestToast());
        ((EditText) s2.findViewById(R.id.et_name)).setText("Amy");
        pickStore(s2, "Example store A");
        assertNull(server.shop.addCart(amy(), "108", "9", "24", "0"));
        int orders = server.shop.orders(amy()).length();
        s2.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> "Your cart has changed, please check it again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(orders, server.shop.orders(amy()).length());
        s2.findViewById(R.id.btn_cancel).performClick();
        assertEquals(501, shadowOf(s2).getResultCode());
        assertEquals(1, shadowOf(s2).getResultIntent().getIntExtra("payType", 0));
    }

    @Test
    public void guestsCartJoinsTheMembersAtTheCheckoutLogin() throws Exception {
        Activity start = Robolectric.buildActivity(MainActivity.class).setup().get(); // starts the guest's session
        next(start, DafOnePageList.class);
        addFromProductPage(110, 5, 0, 1);
        CartStep1 c = goCart(addFromProductPage(109, 2, 2, 2), 2);
        ViewGroup rows = c.findViewById(R.id.ll_cart_detail);
        assertEquals("Ankle Strap Mule", text(rows.getChildAt(0), R.id.item_title));
        assertEquals("Wedge Espadrille", text(rows.getChildAt(1), R.id.item_title));
        ship711AndPay(c, "Credit card");
        // 2960 is the guest's two lines together.
        total(c, "2960");
        c.findViewById(R.id.btn_ok).performClick();
        Intent it = next(c, Login.class);
        Login login = start(it);
        ((EditText) login.findViewById(R.id.et_account)).setText("amy@example.test");
        ((EditText) login.findViewById(R.id.et_pw)).setText("amy12345");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        shadowOf(c).receiveResult(it, shadowOf(login).getResultCode(), null);
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals("Wedge Espadrille", text(rows.getChildAt(2), R.id.item_title));
        assertEquals(3, server.shop.cart(amy()).length());
        c.findViewById(R.id.btn_ok).performClick();
        assertEquals(3, next(c, CartStep2.class).getStringExtra("pdids").split(",").length);
    }

    @Test
    public void sevenElevenOrderGoesToThePickedStore() throws Exception {
        DafFunction.CallDAFLogin(Robolectric.buildActivity(Activity.class).setup().get(), null, "amy@example.test", "amy12345");
        CartStep1 c = goCart(addFromProductPage(110, 5, 0, 2), 2);
        ship711AndPay(c, "Credit card");
        // The added line joins the test member's 1680 line: 1680 + 1580 = 3260.
        total(c, "3260");
        c.findViewById(R.id.btn_ok).performClick();
        CartStep2 s2 = start(next(c, CartStep2.class));
        waitFor(() -> ((ViewGroup) s2.findViewById(R.id.ll_items)).getChildCount() == 2);
        // The address stays empty until a store is picked, and checkout is refused without it.
        assertEquals("", text(s2, R.id.et_address));
        s2.findViewById(R.id.btn_ok).performClick();
        assertEquals("cart_fill_receiver", ShadowToast.getTextOfLatestToast());
        pickStore(s2, "Example store B");
        assertEquals("Example store B No. 22, Market St.", text(s2, R.id.et_address));
        s2.findViewById(R.id.btn_ok).performClick();
        Intent it3 = next(s2, CartStep3.class);
        String no = it3.getStringExtra("OrderNo");
        // The store picked on the map is saved with the order, and both step 3 and the order
        // detail show its address.
        assertEquals("141529", server.shop.order(amy(), no).getJSONObject("store").getString("storeid"));
        CartStep3 s3 = start(it3);
        waitFor(() -> "Example store B, No. 22, Market St.".equals(text(s3, R.id.tv_receiver_address)));
        assertEquals("Example store B, No. 22, Market St.", text(OrderTest.detail(OrderTest.order(no)), R.id.tv_receiver_address));
    }

    @Test
    public void payInRinggitShowsTheMyrTotalThroughTheOrder() throws Exception {
        DafFunction.CallDAFLogin(Robolectric.buildActivity(Activity.class).setup().get(), null, "amy@example.test", "amy12345");
        CartStep1 c = goCart(addFromProductPage(110, 5, 0, 2), 2);
        c.findViewById(R.id.cl_shipingtype).performClick();
        pick(c, next(c, Cart_ShippingType.class), "Home delivery", "Taiwan");
        pick(c, next(c, Cart_PayType.class), "Pay in ringgit (MYR)");
        assertEquals("RM 479.41", text(c, R.id.tv_total_myr)); // 3260 at 6.8
        assertEquals(View.VISIBLE, c.findViewById(R.id.cl_myr).getVisibility());
        assertEquals("daf_00041991", text(c, R.id.tv_money_notice));
        total(c, "3260");
        c.findViewById(R.id.btn_ok).performClick();
        CartStep2 s2 = start(next(c, CartStep2.class));
        waitFor(() -> ((ViewGroup) s2.findViewById(R.id.ll_items)).getChildCount() == 2);
        s2.findViewById(R.id.btn_ok).performClick();
        Intent it3 = next(s2, CartStep3.class);
        CartStep3 s3 = start(it3);
        waitFor(() -> s3.findViewById(R.id.tv_total_myr) != null && "RM 479.41".equals(text(s3, R.id.tv_total_myr)));
        assertEquals(View.VISIBLE, s3.findViewById(R.id.tv_total_myr).getVisibility());
        OrderDetail d = OrderTest.detail(OrderTest.order(it3.getStringExtra("OrderNo")));
        assertEquals("RM 479.41", text(d, R.id.tv_total_myr));
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_total_myr).getVisibility());
    }
}
