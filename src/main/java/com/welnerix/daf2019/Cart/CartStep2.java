/*
 * Reads the cart's choices from the intent, fetches the server's priced cart for them, and lists
 * its items. It then posts the order together with the receiver's form. Load and Submit each run a
 * worker thread that answers through handler with message 978, 200 or 201. handler closes the
 * spinner, then fills the screen, opens CartStep3 or shows a toast. The result stays 501 unless
 * CartStep3 ends with -999, and the store picked on the map for sp 2 is kept in store until
 * submit.
 */
package com.welnerix.daf2019.Cart;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welnerix.Lib.OkHttp;
import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.Moudle.ThreadCenter;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.DafConfig;
import com.welnerix.daf2019.R;
import com.welnerix.daf2019.popup.DafWebviewWindow;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checkout, step 2: shows the order the cart's choices make and the receiver's details, then places
 * the order (unpaid, with its pay type) and opens CartStep3. For 7-11 pickup (sp 2) the address is a
 * store picked on the store map. Backing out answers the cart with 501.
 */
public class CartStep2 extends DafActivity {
    /**
     * Spinner for the current server call. Load and Submit each make a new one, and handler
     * dismisses whichever is showing.
     */
    ProgressDialog pd;
    /**
     * Choices as CartStep1 sends them. A value of -1 for sp, UseDCoin or py means not chosen, and
     * that parameter is left off.
     */
    int dt, sp, UseDCoin, py;
    /**
     * spa is sent only for sp 3; a null couponTicketId or DiscountCode is left off the requests.
     */
    String spa, couponTicketId, DiscountCode, pdids;
    /** The 7-11 store picked for sp 2 (storeid, storename, address), sent with the order. */
    JSONObject store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cart_step2);

        Intent it = getIntent();
        dt = it.getIntExtra("dt", 0);
        // A missing extra gives -1, which SetCartPara treats as not chosen; dt defaults to 0 and
        // is always sent.
        sp = it.getIntExtra("sp", -1);
        UseDCoin = it.getIntExtra("UseDCoin", -1);
        py = it.getIntExtra("py", -1);
        spa = it.getStringExtra("spa");
        couponTicketId = it.getStringExtra("couponTicketId");
        DiscountCode = it.getStringExtra("DiscountCode");
        pdids = it.getStringExtra("pdids");
        // Leaving without an order gives the cart its pay type back; a placed order answers -999.
        setResult(501, new Intent().putExtra("payType", py));

        ((TextView) findViewById(R.id.tv_totalcash)).setText(it.getStringExtra("TotalCash"));
        Spinner sp_zone = findViewById(R.id.sp_zone);
        // The zone codes from the "PhoneCode" extra fill the spinner whose choice is sent as
        // receiver_zone.
        sp_zone.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, (ArrayList<String>) it.getSerializableExtra("PhoneCode")));
        // A signed-in user's saved name, phone and address prefill the form, and they stay
        // editable.
        if (DafConfig.dafUser != null) {
            ((EditText) findViewById(R.id.et_name)).setText(DafConfig.dafUser.user_name);
            ((EditText) findViewById(R.id.et_phone)).setText(DafConfig.dafUser.mobile);
            ((EditText) findViewById(R.id.et_address)).setText(DafConfig.dafUser.address);
        }
        if (sp == 2) {
            // The store goes where the address would be, picked on the store map (request 334).
            EditText et_address = findViewById(R.id.et_address);
            // Any saved address is cleared, so Submit refuses the order until a store is picked.
            et_address.setText("");
            et_address.setHint(R.string.cart_pick_store);
            // The field can't take focus, so a tap opens the store map rather than the keyboard.
            et_address.setFocusable(false);
            et_address.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(activity, DafWebviewWindow.class);
                    intent.putExtra("URL", DafConfig.getUrl(activity, "/cart/AppCall711Map"));
                    activity.startActivityForResult(intent, 334);
                    activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
                }
            });
        }

        View.OnClickListener close = new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.ibtn_exit).setOnClickListener(close);
        // Exit and cancel both just close, leaving the 501 result set in onCreate.
        findViewById(R.id.btn_cancel).setOnClickListener(close);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Submit();
            }
        });
        // The priced cart is fetched as soon as the screen is built.
        Load();
    }

    /** Puts the cart's choices on a request, as CartStep1 sends them (pay type 102 priced as 10). */
    void SetCartPara(OkHttp http, boolean realPayType) {
        // dt is always sent, even when it is the default 0.
        http.SetParadata("dt", dt);
        if (sp > -1)
            http.SetParadata("sp", sp);
        if (sp == 3)
            http.SetParadata("spa", spa);
        // With realPayType false, py 102 goes out as 10. So Load prices the cart as 10 while
        // Submit sends 102 itself; any other py goes out unchanged.
        if (py > -1)
            http.SetParadata("py", py == 102 && !realPayType ? 10 : py);
        if (DiscountCode != null)
            http.SetParadata("couponId", DiscountCode);
        if (couponTicketId != null)
            http.SetParadata("couponTicketId", couponTicketId);
        if (UseDCoin > -1)
            http.SetParadata("UseDCoin", UseDCoin);
    }

    /** Fetches the cart answer for these choices; the items come back as message 978. */
    void Load() {
        pd = RareFunction.getProgressDialog(activity);
        pd.show();
        ThreadCenter.addThread(new Thread() {
            public void run() {
                // The GET appends the choices after district=main, keeping both in the query.
                OkHttp http = new OkHttp(activity, DafConfig.getUrl(activity, "/cart/AppStep1CartDetail?district=main"));
                http.SetGet();
                SetCartPara(http, false);
                Message msg = new Message();
                // 978 is set before the call, so a failed call still sends 978, with obj null.
                msg.what = 978;
                try {
                    msg.obj = http.getResponseString("UTF-8");
                } catch (Exception e) {
                    Error_log.ErrProcess(e);
                }
                // Sent whether or not the call worked, so the spinner is always dismissed.
                handler.sendMessage(msg);
            }
        });
    }

    /** Places the order with the receiver's details; the order number comes back as message 200. */
    void Submit() {
        final String name = ((EditText) findViewById(R.id.et_name)).getText().toString().trim();
        final String phone = ((EditText) findViewById(R.id.et_phone)).getText().toString().trim();
        final String address = ((EditText) findViewById(R.id.et_address)).getText().toString().trim();
        // The note isn't trimmed and may be empty.
        final String note = ((EditText) findViewById(R.id.et_note)).getText().toString();
        // Null when the zone list is empty; it is then sent as an empty value.
        final Object zone = ((Spinner) findViewById(R.id.sp_zone)).getSelectedItem();
        // Name, phone and address must be non-blank after trimming. For sp 2 the address field
        // holds the picked store's name and address.
        if (name.isEmpty() || phone.isEmpty() || address.isEmpty()) {
            RareFunction.ToastMsg(activity, getResources().getString(R.string.cart_fill_receiver));
            return;
        }
        pd = RareFunction.getProgressDialog(activity);
        pd.show();
        ThreadCenter.addThread(new Thread() {
            public void run() {
                OkHttp http = new OkHttp(activity, DafConfig.getUrl(activity, "/cart/AppStep2Submit"));
                http.SetPost();
                // The real pay type goes with the order, 102 included.
                SetCartPara(http, true);
                http.SetParadata("pdids", pdids);
                http.SetParadata("receiver_name", name);
                http.SetParadata("receiver_zone", zone);
                http.SetParadata("receiver_mobile", phone);
                http.SetParadata("receiver_address", address);
                http.SetParadata("customer_note", note);
                // store is set only by a store picked for sp 2; its three fields go along with
                // receiver_address.
                if (store != null) {
                    http.SetParadata("storeid", store.optString("storeid"));
                    http.SetParadata("storename", store.optString("storename"));
                    http.SetParadata("address", store.optString("address"));
                }
                Message msg = new Message();
                try {
                    JSONObject json = new JSONObject(http.getResponseString("UTF-8"));
                    // s equal to 1 means the order was placed, and its OrderNo is passed on to
                    // open CartStep3.
                    if (json.getInt("s") == 1) {
                        msg.what = 200;
                        msg.obj = json.getString("OrderNo");
                    } else {
                        msg.what = 201;
                        // The server's msg explains the refusal; when msg is missing the toast is
                        // empty.
                        msg.obj = RareFunction.getJsonString(json, "msg");
                    }
                } catch (Exception e) {
                    Error_log.ErrProcess(e);
                    msg.what = 201;
                    // Any failure, whether network, parse or a missing s, ends in the generic cart
                    // error text.
                    msg.obj = getResources().getString(R.string.cart_error);
                }
                handler.sendMessage(msg);
            }
        });
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Every message marks the end of a server call, so the spinner of that call is closed
            // first.
            if (pd != null && pd.isShowing())
                pd.dismiss();
            switch (msg.what) {
                case 978:
                    try {
                        // When Load's call failed, obj is null and toString throws; the catch
                        // below then shows the error and closes the screen.
                        JSONObject cart = new JSONObject(msg.obj.toString());
                        // Any s other than 1 shows the server's message and leaves checkout.
                        if (cart.getInt("s") != 1) {
                            RareFunction.ToastMsg(activity, RareFunction.getJsonString(cart, "message"));
                            finish();
                            break;
                        }
                        JSONObject info = cart.getJSONObject("info");
                        // Lucky-bag carts show each item's check_price; other carts show its
                        // deal_price.
                        boolean isLuckybag = info.getInt("is_this_lucky_bag") == 1;
                        JSONArray items = info.getJSONObject("detail").getJSONArray("values");
                        LinearLayout ll_items = findViewById(R.id.ll_items);
                        // Old rows are removed first so a reload doesn't list the items twice.
                        ll_items.removeAllViews();
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            TextView row = new TextView(activity);
                            row.setTextColor(getResources().getColor(R.color.charcoal_grey));
                            row.setPadding(0, 8, 0, 8);
                            // Each row reads the title, then colour / size, then the money label
                            // and price, for example "Tee\nRed / M    $ 390".
                            row.setText(item.getString("title") + "\n" + item.getJSONObject("spec").getString("color") + " / "
                                    + item.getJSONObject("spec").getString("size") + "    " + item.getJSONObject("MoneyType").getString("Label") + " "
                                    + item.getString(isLuckybag ? "check_price" : "deal_price"));
                            ll_items.addView(row);
                        }
                        // The server's total replaces the TotalCash text passed in the intent.
                        JSONObject total = info.getJSONObject("Cash2019").getJSONObject("TotalCash");
                        ((TextView) findViewById(R.id.tv_totalcash)).setText(total.getString("Label") + " " + total.getString("Value"));
                    } catch (Exception e) {
                        Error_log.ErrProcess(e);
                        RareFunction.ToastMsg(activity, getResources().getString(R.string.cart_error));
                        finish();
                    }
                    break;
                case 200:
                    Intent intent = new Intent(activity, CartStep3.class);
                    intent.putExtra("OrderNo", msg.obj.toString());
                    // Started with request 993 so that CartStep3's -999 closes this screen as
                    // well.
                    activity.startActivityForResult(intent, 993);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    break;
                case 201:
                    RareFunction.ToastMsg(activity, msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The order page closes with -999, which closes this step and the cart after it.
        if (requestCode == 993 && resultCode == -999) {
            setResult(-999);
            finish();
        }
        // The store picker answers 111 with the store's JSON in "HTML".
        if (requestCode == 334 && resultCode == 111) {
            try {
                // A null data or unparsable JSON is only logged and the address stays as it was.
                // If the JSON parses but lacks storename or address, store is kept yet the field
                // stays empty, so Submit still refuses.
                store = new JSONObject(data.getStringExtra("HTML"));
                ((EditText) findViewById(R.id.et_address)).setText(store.getString("storename") + " " + store.getString("address"));
            } catch (Exception e) {
                Error_log.ErrProcess(e);
            }
        }
    }
}
