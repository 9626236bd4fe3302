/*
 * Walks ReturnStep1's three steps (pick items, give each a reason, choose a way and pickup area)
 * starting from the order list's return button, and checks what the server stores and what the
 * order list, OrderDetail and ReturnDetail then show. Helpers such as list, row, forResult, start,
 * screen, type, toast and idle come from OrderTest. Before each test the member logs in, the
 * profile is loaded, and an order of two items is placed and moved to progress 4. ZipCodes is
 * reset to empty data before and after each test, and the real spinner selection property is set
 * and then cleared, so one test's state never leaks into the next.
 */
package com.welnerix.daf2019;

import static com.welnerix.daf2019.OrderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welnerix.daf2019.Order.OrderDetail;
import com.welnerix.daf2019.Order.OrderList;
import com.welnerix.daf2019.Return.ReturnDetail;
import com.welnerix.daf2019.Return.ReturnStep1;
import com.welnerix.obj.ZipCodes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A return through ReturnStep1's three steps, from the order list to the return's detail. */
public class ReturnTest extends ShopTestBase {
    String no;
    OrderList list;
    Intent asked;

    @Before
    public void delivered() throws Exception {
        ZipCodes.init("{\"Data\":[]}");
        // a spinner's pick is reported on its next layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        login("amy@example.test", "amy12345");
        DafFunction.LoadProfile(Robolectric.buildActivity(Activity.class).setup().get(), null);
        // Waits for the profile's address to arrive before placing the order, since step 3 is
        // expected to show it prefilled.
        waitFor(() -> DafConfig.dafUser.address != null);
        // Two items in sizes 23 and 24.
        no = delivered("2", "23", "24");
    }

    @After
    public void emptyZipCodes() throws Exception {
        ZipCodes.init("{\"Data\":[]}");
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    String delivered(String sp, String... sizes) throws Exception {
        String no = placeOrder(server, sp, sizes);
        server.shop.find("orders", "orders_no", no).put("progress", 4);
        return no;
    }

    /**
     * orders is how many orders the list must show before the row is looked up; the row's return
     * button asks for confirmation (button2), and ReturnStep1 is started from the request-557
     * intent, kept in asked so a result can later go back to the list.
     */
    ReturnStep1 step1(String no, int orders) throws Exception {
        list = list(orders);
        row(list, no).findViewById(R.id.btn_want_to_return).performClick();
        dialogButton(R.id.button2);
        asked = forResult(list, 557);
        ReturnStep1 r = start(ReturnStep1.class, asked);
        // The grid and the zip table are both needed before any step can be driven.
        waitFor(() -> r.findViewById(R.id.list) != null && ZipCodes.isReady());
        idle();
        return r;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * A tap toggles the pick, so tapping the same row twice unpicks it.
     */
    static void pick(ReturnStep1 r, int row) {
        rows(r).getChildAt(row).performClick();
    }

    /**
     * Callers count reasons from 1 while the reasons group's children count from 0, so reason 2
     * taps the second child.
     */
    static void reason(ReturnStep1 r, int row, int reason) {
        ((ViewGroup) rows(r).getChildAt(row).findViewById(R.id.reasons)).getChildAt(reason - 1).performClick();
    }

    static void zip(Activity a, String zip) throws Exception {
        waitFor(() -> zip.equals(((TextView) a.findViewById(R.id.tv_zipcode)).getText().toString()));
    }

    /** Step 3 for the first item, with reason 2. */
    ReturnStep1 step3(String no, int orders) throws Exception {
        ReturnStep1 r = step1(no, orders);
        pick(r, 0);
        click(r, R.id.tv_sub2);
        reason(r, 0, 2);
        click(r, R.id.tv_sub2);
        return r;
    }

    static void submit(ReturnStep1 r) throws Exception {
        click(r, R.id.tv_sub2);
        waitFor(r::isFinishing);
    }

    JSONObject returned(String no) {
        return server.shop.find("returns", "orders_no", no);
    }

    /**
     * The id of the order's i-th item; the stored reasons are keyed by these ids.
     */
    String item(int i) throws Exception {
        return server.shop.find("orders", "orders_no", no).getJSONArray("items").getJSONObject(i).getString("id");
    }

    @Test
    public void pickItemsNonePickedIsRefused() throws Exception {
        ReturnStep1 r = step1(no, 3);
        assertEquals(2, rows(r).getAdapter().getItemCount());
        click(r, R.id.tv_sub2);
        // Going on with nothing picked is refused with a toast, and the screen stays on step 1,
        // which has no back button.
        assertEquals(str(R.string.daf_00001745), toast());
        assertNull(r.findViewById(R.id.gobackbtn));
        pick(r, 0);
        pick(r, 1);
        // The second tap on row 1 unpicks it, so only row 0 shows its mask.
        pick(r, 1);
        assertEquals(View.VISIBLE, rows(r).getChildAt(0).findViewById(R.id.mask).getVisibility());
        assertEquals(View.GONE, rows(r).getChildAt(1).findViewById(R.id.mask).getVisibility());
        click(r, R.id.tv_sub2);
        assertNotNull(r.findViewById(R.id.gobackbtn));
        assertEquals(1, rows(r).getAdapter().getItemCount());
        // Step 2 lists only the picked item, the 23/Black one.
        assertTrue(screen(r).contains("|23/Black|"));
    }

    @Test
    public void aReasonForEachItemAndAnAreaAreNeededToGoOn() throws Exception {
        ReturnStep1 r = step1(no, 3);
        pick(r, 0);
        pick(r, 1);
        click(r, R.id.tv_sub2);
        reason(r, 0, 4);
        // A later reason on the same row replaces the earlier one, so row 0 ends with 2.
        reason(r, 0, 2);
        click(r, R.id.tv_sub2);
        // Row 1 still has no reason, so going on is refused and step 3's radio_type never appears.
        assertEquals(str(R.string.daf_00001745), toast());
        assertNull(r.findViewById(R.id.radio_type));
        reason(r, 1, 3);
        // a double tap: the second lands on step 3's submit before its spinners have picked an area
        r.findViewById(R.id.tv_sub2).performClick();
        // Clearing toasts makes the check below see only the second tap's toast.
        ShadowToast.reset();
        r.findViewById(R.id.tv_sub2).performClick();
        assertEquals(str(R.string.daf_00001745), toast());
        // Once the spinners settle on their first area, the zip shows 100 and the submit goes
        // through.
        zip(r, "100");
        submit(r);
        JSONObject reasons = returned(no).getJSONObject("reasons");
        assertEquals(2, reasons.length());
        assertEquals("2", reasons.getString(item(0)));
        assertEquals("3", reasons.getString(item(1)));
    }

    @Test
    public void aPickStaysWithItsItemWhenTheGridScrolls() throws Exception {
        JSONArray items = server.shop.find("orders", "orders_no", no).getJSONArray("items");
        // Fifteen copies of the second item with ids "90" to "914" make the grid long enough to
        // scroll and recycle rows.
        for (int i = 0; i < 15; i++)
            items.put(new JSONObject(items.getJSONObject(1).toString()).put("id", "9" + i));
        ReturnStep1 r = step1(no, 3);
        pick(r, 0);
        for (int i = 0; i < 10; i++) {
            rows(r).scrollBy(0, 150);
            idle();
            for (int k = 0; k < rows(r).getChildCount(); k++) {
                View row = rows(r).getChildAt(k);
                // A recycled row shows the mask only when it is bound to position 0, the one
                // picked item.
                assertEquals(rows(r).getChildAdapterPosition(row) == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.mask).getVisibility());
            }
        }
        rows(r).scrollToPosition(0);
        idle();
        assertEquals(View.VISIBLE, rows(r).getChildAt(0).findViewById(R.id.mask).getVisibility());
    }

    @Test
    public void pickWayAndAddressThenSubmitAndSeeTheReturn() throws Exception {
        ReturnStep1 r = step3(no, 3);
        assertEquals("Amy", ((EditText) r.findViewById(R.id.ev_username)).getText().toString());
        assertEquals("No. 1, Example Rd.", ((EditText) r.findViewById(R.id.ev_address)).getText().toString());
        // The zip follows the spinners: 100 at first, 800 after the second city area is chosen,
        // then 801 after the second city.
        zip(r, "100");
        ((Spinner) r.findViewById(R.id.spinner_cityarea)).setSelection(1);
        zip(r, "800");
        ((Spinner) r.findViewById(R.id.spinner_city)).setSelection(1);
        zip(r, "801");
        type(r, R.id.ev_address, "No. 8, Harbour Rd.");
        submit(r);
        Intent i = shadowOf(r).getNextStartedActivity();
        assertTrue(i.getBooleanExtra("NeedGa", false));
        JSONObject ret = server.shop.find("returns", "return_no", i.getStringExtra("rno"));
        assertEquals(no, ret.getString("orders_no"));
        assertEquals(2, ret.getInt("way"));
        JSONObject pickup = ret.getJSONObject("pickup");
        assertEquals("KHH", pickup.getString("city"));
        // The stored pickup keeps zip and zipcode apart, here "5" and "801".
        assertEquals("5 801", pickup.getString("zip") + " " + pickup.getString("zipcode"));
        assertEquals("No. 8, Harbour Rd.", pickup.getString("address"));
        ReturnDetail d = start(ReturnDetail.class, i);
        waitFor(() -> screen(d).contains("|Processing|"));
        assertTrue(screen(d).contains("|NT$ 1990|Pointed Stiletto 23/Black|"));
        // Answering the list's return request makes it reload its 3 orders, and the returned
        // order's row then shows the return-progress button.
        shadowOf(list).receiveResult(asked, Activity.RESULT_CANCELED, null);
        waitFor(() -> rows(list).getAdapter().getItemCount() == 3);
        idle();
        assertEquals(View.VISIBLE, row(list, no).findViewById(R.id.btn_return_process).getVisibility());
        OrderDetail o = detail(order(no));
        tab(o, 2);
        // The order detail's third tab lists the new return number.
        assertTrue(screen(o).contains(i.getStringExtra("rno") + "|"));
    }

    @Test
    public void goBackAStep() throws Exception {
        ReturnStep1 r = step3(no, 3);
        click(r, R.id.gobackbtn);
        // Back from step 3 lands on step 2 with one row; back again lands on step 1 with both
        // items and the picks cleared, so going on is refused.
        assertNull(r.findViewById(R.id.radio_type));
        assertEquals(1, rows(r).getAdapter().getItemCount());
        click(r, R.id.gobackbtn);
        assertNull(r.findViewById(R.id.gobackbtn));
        assertEquals(2, rows(r).getAdapter().getItemCount());
        click(r, R.id.tv_sub2);
        assertEquals(str(R.string.daf_00001745), toast());
    }

    @Test
    public void by711OrFromAbroadNoPickupAddressIsSent() throws Exception {
        ReturnStep1 r = step3(no, 3);
        click(r, R.id.rb_seven);
        // Choosing the 7-Eleven way shows its section, and the return is stored with way 1 and no
        // pickup address.
        assertEquals(View.VISIBLE, r.findViewById(R.id.ll_seven).getVisibility());
        submit(r);
        assertEquals(1, returned(no).getInt("way"));
        assertFalse(returned(no).getJSONObject("pickup").has("address"));
        String abroad = delivered("3", "24");
        r = step3(abroad, 4);
        // An order placed with sp "3" gets no way choice; its sea section shows instead, and the
        // return is stored with way 2, area "3" and no address.
        assertEquals(View.GONE, r.findViewById(R.id.radio_type).getVisibility());
        assertEquals(View.VISIBLE, r.findViewById(R.id.ll_sea).getVisibility());
        submit(r);
        assertEquals(2, returned(abroad).getInt("way"));
        assertEquals("3", returned(abroad).getJSONObject("pickup").getString("area"));
        assertFalse(returned(abroad).getJSONObject("pickup").has("address"));
    }
}
