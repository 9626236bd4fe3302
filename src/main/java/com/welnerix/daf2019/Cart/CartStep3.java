/*
 * Shows the confirmation screen for the one order whose number arrives in the starting intent.
 * onCreate checks the logged-in member and the order number. LoadOrder then fetches the order
 * detail on a worker thread and posts it to the handler as message 200. That handler fills the
 * header, one inflated row per detail item and a totals footer, sends Insider events, and reports
 * the purchase once per order using a SharedPreferences flag. It ends by calling CartOrderModel,
 * whose reply comes back as message 201 and makes showDialogCart3 open CartStep3_OrderModal with
 * text for the login language.
 */
package com.welnerix.daf2019.Cart;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welnerix.Lib.OkHttp;
import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.Moudle.ImageCenterV2;
import com.welnerix.Moudle.ThreadCenter;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.DafConfig;
import com.welnerix.daf2019.DafFunction;
import com.welnerix.daf2019.DafInsiderEvent;
import com.welnerix.daf2019.ProductShow;
import com.welnerix.daf2019.R;
import com.useinsider.insider.Insider;
import com.useinsider.insider.InsiderProduct;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartStep3 extends DafActivity {

    /**
     * Created and shown by LoadOrder, then dismissed from its worker thread when the request ends.
     */
    ProgressDialog pd;

    /**
     * Set in onCreate before LoadOrder runs. The 200 handler reads it later for the Insider
     * confirmation event and for the key of the once-per-order purchase report.
     */
    String OrderNo = "";

    /**
     * Created as a field of the activity, so it is bound to the looper of the thread that builds
     * the activity, the main thread. All view work for both replies happens here, not on the
     * worker threads that post the messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 200 carries the raw order-detail JSON from LoadOrder. Message 201 carries
            // the order-modal JSON from CartOrderModel, with the shipping type in arg1.
            switch (msg.what) {
                case 201:
                    // Message 201 only arrives after a 200 message has been fully handled, because
                    // CartOrderModel is called at the end of the 200 branch.
                    showDialogCart3(msg.obj.toString(), msg.arg1);
                    break;
                case 200:

                    try {
                        // The reply is expected to hold Data.order, a single object, and
                        // Data.detail, an array with one entry per purchased item. Each header
                        // field below sits in its own try, so one missing key is logged and the
                        // fields after it are still filled.
                        JSONObject JsonData = new JSONObject(msg.obj.toString());
                        JSONObject Data = RareFunction.getJsonObject(JsonData, "Data");
                        JSONObject order = RareFunction.getJsonObject(Data, "order");
                        JSONArray Detail = RareFunction.getJsonArray(Data, "detail");

                        // Item rows are appended here in detail order, and the totals footer is
                        // appended after them at the end.
                        LinearLayout LL_Item = (LinearLayout) findViewById(R.id.list);

                        TextView tv_ordertime = (TextView) findViewById(R.id.tv_ordertime);
                        TextView tv_paytype_info = (TextView)findViewById(R.id.tv_paytype_info);

                        tv_paytype_info.setText(RareFunction.getJsonString(order, "fee_title"));

                        try {
                            tv_ordertime.setText(getResources().getString(R.string.daf_00001589) + " " + order.getString("create_dt"));
                        } catch (Exception ex) {
                            Error_log.ErrProcess(ex);
                        }

                        try {
                            // Only pay type "1" has a case. It reveals the ATM block, which
                            // onCreate hid, and fills it with the expiry time and the account. Any
                            // other pay type leaves that block hidden.
                            switch (order.getString("pay_type"))
                            {
                                case "1":
                                    findViewById(R.id.ll_atm).setVisibility(View.VISIBLE);
                                    TextView tv_atm_time = (TextView) findViewById(R.id.tv_atm_time);
                                    tv_atm_time.setText(String.format(getResources().getString(R.string.daf_00007602), order.getString("pay_expire_dt")));
                                    TextView tv_atm_account = (TextView) findViewById(R.id.tv_atm_account);
                                    tv_atm_account.setText(order.getString("pay_atm"));
                                    break;
                            }
                        } catch (Exception ex) {
                            Error_log.ErrProcess(ex);
                        }

                        TextView tv_receiver_name = (TextView) findViewById(R.id.tv_receiver_name);
                        TextView tv_receiver_phone = (TextView) findViewById(R.id.tv_receiver_phone);
                        TextView tv_receiver_address = (TextView) findViewById(R.id.tv_receiver_address);

                        try {
                            // An empty receiver name falls back to the buyer name. For example,
                            // receiver_name "" and buyer_name "Lee" shows "Lee".
                            if ("".equals(order.getString("receiver_name"))) {
                                tv_receiver_name.setText(order.getString("buyer_name"));
                            } else {
                                tv_receiver_name.setText(order.getString("receiver_name"));
                            }
                        } catch (Exception ex) {
                            Error_log.ErrProcess(ex);
                        }

                        try {
                            // Same fallback for the phone: an empty receiver_mobile shows
                            // buyer_mobile instead.
                            if ("".equals(order.getString("receiver_mobile"))) {
                                tv_receiver_phone.setText(order.getString("buyer_mobile"));
                            } else {
                                tv_receiver_phone.setText(order.getString("receiver_mobile"));
                            }
                        } catch (Exception ex) {
                            Error_log.ErrProcess(ex);
                        }

                        try {
                            if ("1".equals(order.getString("shipping_type")))
                            {
                                tv_receiver_address.setText(order.getString("shipping_txt"));
                                tv_receiver_address.setText(order.getString("receiver_address"));
                            }
                            else
                            {
                                tv_receiver_address.setText(order.getString("receiver_address"));
                            }
                        } catch (Exception ex) {
                            Error_log.ErrProcess(ex);
                        }

                        // This outer try covers the item rows, the footer, the purchase report and
                        // the order-modal request. An exception that escapes the inner per-row try
                        // ends all remaining steps in this block.
                        try {

                            String transactionid = "";
                            String productIds = "";
                            // Both arrays are sized to the detail count, or 0 when Data.detail is
                            // absent, so index z in the loop below always fits.
                            String[] transactionid_Array = new String[Detail == null ? 0 : Detail.length()];
                            String[] productId_Array = new String[Detail == null ? 0 : Detail.length()];

                            if (Detail == null) {
                                RareFunction.debug("detail length:null", 4);
                            }
                            else
                            {
                                for (int z = 0; z < Detail.length(); z++)
                                {
                                    // Each row has its own try. A row that throws is logged and
                                    // the loop moves on to the next row. If it throws before
                                    // addView, the row is not shown. If it throws after, the row
                                    // stays visible but its Insider event is not sent.
                                    try {
                                        JSONObject row = Detail.getJSONObject(z);
                                        // A row whose own shipping_type is "1" uses the
                                        // order_detail_sevenitem layout. Any other value, or a
                                        // missing key (default "0"), uses order_detailitem.
                                        final View extend = activity.getLayoutInflater().inflate("1".equals(RareFunction.getJsonString(row, "shipping_type", "0")) ? R.layout.order_detail_sevenitem : R.layout.order_detailitem, null);

                                        String imgURL = RareFunction.getJsonString(row, "img");
                                        ImageCenterV2.Loader(activity, imgURL, (ImageView)extend.findViewById(R.id.iv_img1));

                                        ((TextView)extend.findViewById(R.id.tv_itemname)).setText(RareFunction.getJsonString(row, "name"));
                                        ((TextView)extend.findViewById(R.id.tv_buymoney)).setText("NT$ " + RareFunction.getJsonString(row, "final_price"));
                                        TextView tv_out_date = (TextView)extend.findViewById(R.id.tv_out_date);
                                        // An empty preorder date makes the label INVISIBLE rather
                                        // than GONE, so the row keeps its height either way.
                                        if ("".equals(RareFunction.getJsonString(row, "preorder_dt"))) {
                                            tv_out_date.setVisibility(View.INVISIBLE);
                                        } else {
                                            tv_out_date.setVisibility(View.VISIBLE);
                                            tv_out_date.setText(getResources().getString(R.string.daf_00017851) + RareFunction.getJsonString(row, "preorder_dt"));
                                        }
                                        TextView tv_eventName = (TextView)extend.findViewById(R.id.tv_eventName);
                                        // The event label prefers mitem_name, then eventName, and
                                        // is removed from the layout (GONE) when both are empty.
                                        if(!"".equals(RareFunction.getJsonString(row, "mitem_name")))
                                            tv_eventName.setText(RareFunction.getJsonString(row, "mitem_name"));
                                        else if(!"".equals(RareFunction.getJsonString(row, "eventName")))
                                            tv_eventName.setText(RareFunction.getJsonString(row, "eventName"));
                                        else
                                            tv_eventName.setVisibility(View.GONE);

                                        ((TextView)extend.findViewById(R.id.tv_sizecolor)).setText(RareFunction.getJsonString(row, "spec"));
                                        TextView tv_statetxt = (TextView)extend.findViewById(R.id.tv_statetxt);
                                        // The format string takes two values: the item status, or
                                        // the cancelled label when the order is cancelled,
                                        // followed by the row's shipping text.
                                        String statusText = getResources().getString(R.string.daf_00011220);
                                        if ("1".equals(RareFunction.getJsonString(order, "isCancel"))) {
                                            statusText = String.format(statusText, getResources().getString(R.string.daf_00001558), RareFunction.getJsonString(row, "shipping_txt"));
                                        } else {
                                            statusText = String.format(statusText, RareFunction.getJsonString(row, "status"), RareFunction.getJsonString(row, "shipping_txt"));
                                        }
                                        tv_statetxt.setText(statusText);

                                        ImageView iv_stateicon = (ImageView)extend.findViewById(R.id.iv_stateicon);
                                        ImageView iv_ship_state1 = (ImageView)extend.findViewById(R.id.iv_ship_state1);
                                        ImageView iv_ship_state2 = (ImageView)extend.findViewById(R.id.iv_ship_state2);
                                        ImageView iv_ship_state3 = (ImageView)extend.findViewById(R.id.iv_ship_state3);
                                        ImageView iv_ship_state4 = (ImageView)extend.findViewById(R.id.iv_ship_state4);
                                        ImageView iv_ship_state5 = (ImageView)extend.findViewById(R.id.iv_ship_state5);
                                        View state1_line_af = extend.findViewById(R.id.state1_line_af);
                                        View state2_line_af = extend.findViewById(R.id.state2_line_af);
                                        View state3_line_af = extend.findViewById(R.id.state3_line_af);
                                        View state4_line_af = extend.findViewById(R.id.state4_line_af);
                                        View state2_line_bf = extend.findViewById(R.id.state2_line_bf);
                                        View state3_line_bf = extend.findViewById(R.id.state3_line_bf);
                                        View state4_line_bf = extend.findViewById(R.id.state4_line_bf);
                                        View state5_line_bf = extend.findViewById(R.id.state5_line_bf);

                                        // Each row contributes product_id + "_" + spec_color_id,
                                        // for example "12" and "3" give "12_3". productId_Array keeps
                                        // only the product id, "12". Both are stored at index z,
                                        // so they line up with the detail order.
                                        transactionid_Array[z] = RareFunction.getJsonString(row, "product_id") + "_" + RareFunction.getJsonString(row, "spec_color_id");
                                        // Stored at the same index z as the transaction id, so the
                                        // two joined lists below keep the same item order.
                                        productId_Array[z] = RareFunction.getJsonString(row, "product_id");
                                        // Default look for a live order: an orange current-state
                                        // icon and a gray first step. The cancelled branch below
                                        // overrides the step colours.
                                        iv_stateicon.setImageResource(R.mipmap.icon_circle_orange4x);
                                        iv_ship_state1.setImageResource(R.mipmap.icon_circle_gray4x);
                                        //訂單取消
                                        if ("1".equals(RareFunction.getJsonString(order, "isCancel"))) {
                                            iv_ship_state1.setImageResource(R.mipmap.icon_circle_lightgray4x);
                                            iv_ship_state2.setImageResource(R.mipmap.icon_circle_lightgray4x);
                                            iv_ship_state3.setImageResource(R.mipmap.icon_circle_lightgray4x);
                                            if (iv_ship_state4 != null) {
                                                iv_ship_state4.setImageResource(R.mipmap.icon_circle_lightgray4x);
                                            }
                                            iv_ship_state5.setImageResource(R.mipmap.icon_circle_lightgray4x);
                                            state5_line_bf.setBackgroundColor(ContextCompat.getColor(activity, R.color.cool_grey));
                                            if (state4_line_af != null) {
                                                state4_line_af.setBackgroundColor(ContextCompat.getColor(activity, R.color.cool_grey));
                                                state4_line_bf.setBackgroundColor(ContextCompat.getColor(activity, R.color.cool_grey));
                                            }
                                            state3_line_af.setBackgroundColor(ContextCompat.getColor(activity, R.color.cool_grey));
                                            state3_line_bf.setBackgroundColor(ContextCompat.getColor(activity, R.color.cool_grey));
                                            state2_line_af.setBackgroundColor(ContextCompat.getColor(activity, R.color.cool_grey));
                                            state2_line_bf.setBackgroundColor(ContextCompat.getColor(activity, R.color.cool_grey));
                                            state1_line_af.setBackgroundColor(ContextCompat.getColor(activity, R.color.cool_grey));
                                            iv_stateicon.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.icon_circle_orange4x));
                                        }

                                        // Tapping a row opens that product and colour in
                                        // ProductShow with request code 367. product_id and
                                        // spec_color_id are parsed only when the row is tapped,
                                        // not when it is built.
                                        extend.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent it = new Intent(activity, ProductShow.class);
                                                it.putExtra("ProductID", Integer.parseInt(RareFunction.getJsonString(row, "product_id")));
                                                it.putExtra("ColorID", Integer.parseInt(RareFunction.getJsonString(row, "spec_color_id")));
                                                activity.startActivityForResult(it,367);
                                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                            }
                                        });
                                        LL_Item.addView(extend);
                                        // getJSONArray throws when category is missing or not an
                                        // array. This happens after addView, so the row stays
                                        // visible but the Insider product and event below are
                                        // skipped.
                                        JSONArray category = row.getJSONArray("category");
                                        String[] cls = new String[category.length()];
                                        for(int i = 0;i < category.length();i++)
                                        {
                                            try
                                            {
                                                cls[i] = category.getString(i);
                                            }
                                            catch(NumberFormatException e)
                                            {

                                            }
                                        }
                                        // final_price is parsed as a double in TWD. A non-numeric
                                        // price throws here and is logged by the per-row catch.
                                        InsiderProduct product = Insider.Instance.createNewProduct(
                                                RareFunction.getJsonString(row, "product_id"),
                                                RareFunction.getJsonString(row, "name"),
                                                cls,
                                                RareFunction.getJsonString(row, "img"),
                                                Double.parseDouble(RareFunction.getJsonString(row, "final_price")),
                                                "TWD");
                                        product.setColor(RareFunction.getJsonString(row, "spec_color_id"));

                                        // One confirmation-page event is sent per successfully
                                        // built row, each tagged with the same OrderNo.
                                        DafInsiderEvent.Insider_confirmationPageView(OrderNo, product);
                                    } catch (Exception e) {
                                        Error_log.ErrProcess(e);
                                    }
                                }
                                // comma-separated lists, trailing comma dropped
                                for (int z = 0; z < transactionid_Array.length; z++) {
                                    // For rows "12_3" and "15_7" this builds "12_3,15_7,", and the
                                    // substring below cuts the last character to give "12_3,15_7".
                                    transactionid = transactionid + transactionid_Array[z] + ",";
                                }
                                transactionid = transactionid.substring(0, transactionid.length() - 1);
                                for (int z = 0; z < productId_Array.length; z++) {
                                    productIds = productIds + productId_Array[z] + ",";
                                }
                                // For product ids "12" and "15" this gives "12,15".
                                productIds = productIds.substring(0, productIds.length() - 1);
                            }

                            // The totals footer is inflated once, after all item rows, and added
                            // to the same list.
                            View extend = activity.getLayoutInflater().inflate(R.layout.order_endlitem, null);
                            TextView tv_total = (TextView)extend.findViewById(R.id.tv_total);
                            TextView tv_total2 = (TextView)extend.findViewById(R.id.tv_total2);
                            ((TextView)extend.findViewById(R.id.tv_luckybagtxt4)).setText("*" + getResources().getString(R.string.daf_00044486));
                            ((TextView)extend.findViewById(R.id.tv_luckybagtxt5)).setText("*" + getResources().getString(R.string.daf_00045148));
                            ((TextView)extend.findViewById(R.id.tv_discount_type)).setText(RareFunction.getJsonString(order, "discount_str"));
                            TextView tv_discount_val = (TextView)extend.findViewById(R.id.tv_discount_val);
                            try
                            {
                                // A numeric discount such as "150" shows "-NT$ 150". Any parse
                                // failure, including an empty value, falls back to "NT$ 0".
                                tv_discount_val.setText("-NT$ " + Integer.parseInt(RareFunction.getJsonString(order, "discount_value")));
                            }
                            catch (Exception ex)
                            {
                                tv_discount_val.setText("NT$ 0");
                            }

                            TextView tv_cnt= (TextView)extend.findViewById(R.id.tv_cnt);
                            TextView tv_weight= (TextView)extend.findViewById(R.id.tv_weight);
                            // Parsed for every order, not only cancelled ones. A non-numeric value
                            // throws and skips the rest of the block, including the report and the
                            // order modal.
                            Integer original_price = Integer.parseInt(RareFunction.getJsonString(order, "original_price"));

                            // A cancelled order shows SmallTotal as the first total and
                            // original_price minus member_cash as the second. For example, 1500
                            // minus 200 gives "NT$ 1300", and member_cash defaults to "0" when
                            // absent.
                            if ("1".equals(RareFunction.getJsonString(order, "isCancel")))
                            {
                                Integer member_cash = Integer.parseInt(RareFunction.getJsonString(order, "member_cash", "0"));
                                Integer finalAmount =  original_price - member_cash;
                                tv_total.setText("NT$ " + RareFunction.getJsonString(order, "SmallTotal"));
                                tv_total2.setText("NT$ " + finalAmount);
                            }
                            else
                            {
                                // fails on a non-numeric final_amount
                                Integer.parseInt(RareFunction.getJsonString(order, "final_amount"));
                                // A live order shows amount and final_amount as sent by the
                                // server.
                                tv_total.setText("NT$ " + RareFunction.getJsonString(order, "amount"));
                                tv_total2.setText("NT$ " + RareFunction.getJsonString(order, "final_amount"));
                            }

                            TextView tv_myr_str= (TextView)extend.findViewById(R.id.tv_myr_str);
                            TextView tv_total_myr= (TextView)extend.findViewById(R.id.tv_total_myr);
                            TextView tv_money_notice= (TextView)extend.findViewById(R.id.tv_money_notice);
                            // isNull is true both when the key is absent and when it holds JSON
                            // null. In that case the three foreign-currency views are removed.
                            // Otherwise the converted value is shown with an "RM " prefix.
                            if(order.isNull("tap_pay_foreign_info"))
                            {
                                tv_myr_str.setVisibility(View.GONE);
                                tv_total_myr.setVisibility(View.GONE);
                                tv_money_notice.setVisibility(View.GONE);
                            }
                            else
                            {
                                String currency = RareFunction.getJsonString(RareFunction.getJsonObject(order,"tap_pay_foreign_info"), "currency");
                                String value = RareFunction.getJsonString(RareFunction.getJsonObject(order,"tap_pay_foreign_info"), "value");
                                tv_total_myr.setText("RM "+value);
                            }

                            tv_weight.setText(RareFunction.getJsonString(order, "weight"));

                            TextView tv_shipfee= (TextView)extend.findViewById(R.id.tv_shipfee);
                            TextView tv_shipfee_val= (TextView)extend.findViewById(R.id.tv_shipfee_val);
                            ((TextView)extend.findViewById(R.id.tv_fee)).setText(getResources().getString(R.string.daf_00000771) + "/" + RareFunction.getJsonString(order, "fee_title"));
                            TextView tv_fee_val= (TextView)extend.findViewById(R.id.tv_fee_val);
                            TextView tv_4 = (TextView)extend.findViewById(R.id.tv_4);

                            // Both fee labels join a fixed resource string with the order's own
                            // title after a "/". The amounts are shown as sent, prefixed with "NT$
                            // ".
                            tv_shipfee.setText(getResources().getString(R.string.daf_00001896) + "/" + RareFunction.getJsonString(order, "shipping_txt"));
                            tv_shipfee_val.setText("NT$ " + RareFunction.getJsonString(order, "shipping_fee"));
                            tv_fee_val.setText("NT$ " + RareFunction.getJsonString(order, "other_fee"));

                            if (Detail != null) {
                                // Item counts are only written when Data.detail exists. Otherwise
                                // these two views keep their layout defaults.
                                tv_cnt.setText(getResources().getString(R.string.daf_00000238) + Detail.length() + getResources().getString(R.string.daf_00000234));
                                tv_4.setText(String.format(getResources().getString(R.string.daf_00007557), String.valueOf(Detail.length())));
                            }
                            ((TextView)extend.findViewById(R.id.tv_dcoin_val)).setText("-NT$ " + RareFunction.getJsonString(order, "UseDCoin", "0"));
                            ((TextView)extend.findViewById(R.id.tv_cash_val)).setText("-NT$ " + RareFunction.getJsonString(order, "member_cash", "0"));
                            ((TextView)extend.findViewById(R.id.ev_customer_msg2)).setText(RareFunction.getJsonString(order, "customer_note"));
                            ((TextView)extend.findViewById(R.id.tv_buymoney)).setText(String.format(getResources().getString(R.string.daf_00039364), order.getString("earn_shopping_point")));
                            ((TextView)extend.findViewById(R.id.tv_buydcoin)).setText(String.format(getResources().getString(R.string.daf_00039037), RareFunction.getJsonString(JsonData, "GetDCoin", "0")));
                            ((TextView)extend.findViewById(R.id.tv_savemoney)).setText(String.format(getResources().getString(R.string.daf_00039363), order.getJSONObject("other_info_note").getString("member_cash")));
                            ((LinearLayout)findViewById(R.id.list)).addView(extend);

                            // The key is "Report_" plus the order number, for example
                            // "Report_A100", so reopening the same order does not report the
                            // purchase twice.
                            SharedPreferences pref = getSharedPreferences("DAF_PREF", MODE_PRIVATE);
                            // If a parse inside the report throws, the flag below is never
                            // written, so a later load of the same order tries the report again.
                            if(!pref.getBoolean("Report_"+OrderNo, false))
                            {
                                RareFunction.debug("transactionid:" + transactionid, 5);

                                DafFunction.DafEvent_ECOMMERCE_PURCHASE(
                                        activity,
                                        RareFunction.getJsonString(order, "discount_str"),
                                        Double.parseDouble(RareFunction.getJsonString(order, "shipping_fee")),
                                        0.0,
                                        transactionid,
                                        Double.parseDouble(RareFunction.getJsonString(order, "final_amount")),
                                        "TWD",
                                        Detail == null ? 0 : Detail.length(),
                                        productIds);

                                // commit writes the flag synchronously before the checkout event
                                // is sent.
                                pref.edit().putBoolean("Report_"+OrderNo, true).commit();
                                DafInsiderEvent.Insider_checkoutPageView();
                            }

                            // Integer.valueOf throws on a non-numeric shipping_type, in which case
                            // no order modal is requested. The parsed value travels through
                            // message 201 into showDialogCart3.
                            int shipping_type = Integer.valueOf(order.getString("shipping_type"));
                            CartOrderModel(shipping_type);

                        } catch (Exception e) {
                            Error_log.ErrProcess(e);
                        }

                    } catch (Exception ex) {
                        Error_log.ErrProcess(ex);
                    }

                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, or the window feature cannot be
        // applied.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cart_step3);

        // Hidden by default. Only the 200 handler reveals it, and only for ATM pay type "1".
        findViewById(R.id.ll_atm).setVisibility(View.GONE);

        OrderNo = getIntent().getStringExtra("OrderNo");
        // A missing user, or a member_id of 0 or less, shows the login message and closes the
        // screen before any request is made.
        if (DafConfig.dafUser == null) {
            RareFunction.ToastMsg(activity, getResources().getString(R.string.daf_00000222));
            finish();
            return;
        } else {
            if (Integer.parseInt(DafConfig.dafUser.member_id) <= 0) {
                RareFunction.ToastMsg(activity, getResources().getString(R.string.daf_00000222));
                finish();
                return;
            }
        }

        // Without an order number there is nothing to load, so the screen closes without a
        // message.
        if (OrderNo == null || OrderNo.equals("")) {
            finish();
            return;
        }

        // The load is asynchronous. onCreate finishes setting up the order-number label and
        // buttons first, and the handler fills the rest once the reply arrives.
        LoadOrder(OrderNo);

        TextView tv_order_no = (TextView) findViewById(R.id.tv_order_no);
        tv_order_no.setText(getResources().getString(R.string.daf_00001568) + " " + OrderNo);

        // Both the OK and exit buttons go through the overridden finish below, so each returns
        // result code -999.
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * This shows a progress dialog, fetches the order detail on a worker thread and posts the raw
     * response string as what 200. A failed request only closes the dialog.
     */
    void LoadOrder(final String OrderNo) {

        // The progress dialog is shown before the worker thread is handed to ThreadCenter, and
        // that worker thread is what dismisses it.
        try {
            pd = RareFunction.getProgressDialog(activity);
            pd.show();

            ThreadCenter.addThread(new Thread() {

                @Override
                public void run() {
                    try {
                        String URL = DafConfig.getUrl(activity, "/member/APP_orderdetail");
                        OkHttp okHttp = new OkHttp(activity, URL);
                        okHttp.SetGet();

                        // The order number is the only parameter. The debug flag is added only
                        // when DafConfig.LUCKYBAG_DEBUG_MODE is set.
                        okHttp.SetParadata("orderNo", OrderNo);
                        if (DafConfig.LUCKYBAG_DEBUG_MODE) {
                            okHttp.SetParadata("DEBUG", 123);
                        }

                        String result = okHttp.getResponseString("UTF-8");
                        // Parsing here checks that the reply is valid JSON before it is posted.
                        // Invalid JSON lands in the catch, which dismisses the dialog and sends no
                        // message.
                        JSONObject resultjo = new JSONObject(result);
                        RareFunction.debug("cartstep3:" + resultjo, 5);

                        Message msg = new Message();
                        msg.what = 200;
                        msg.obj = result;

                        // The dialog is closed and cleared before the message is posted, so the
                        // 200 handler runs with no progress dialog open.
                        pd.dismiss();
                        pd = null;
                        handler.sendMessage(msg);

                    } catch (IOException | JSONException e) {
                        pd.dismiss();
                        Error_log.ErrProcess(e);
                    }
                }
            });
        } catch (Exception ex) {
            Error_log.ErrProcess(ex);
        }
    }

    void CartOrderModel(final int Shipping_type) {

        try {

            // No progress dialog and no request parameters are used here. The only input is the
            // shipping type, which is passed back in arg1.
            ThreadCenter.addThread(new Thread() {

                @Override
                public void run() {
                    try {
                        String URL = DafConfig.getUrl(activity, "/api/cart3OrderModal");
                        OkHttp okHttp = new OkHttp(activity, URL);
                        okHttp.SetGet();

                        String result = okHttp.getResponseString("UTF-8");

                        Message msg = new Message();
                        msg.what = 201;
                        msg.obj = result;
                        msg.arg1 = Shipping_type;
                        // Sent only when the request succeeds. An IOException is logged and no
                        // modal appears.
                        handler.sendMessage(msg);

                    } catch (IOException e) {
                        Error_log.ErrProcess(e);
                    }
                }
            });
        } catch (Exception ex) {
            Error_log.ErrProcess(ex);
        }
    }

    void showDialogCart3(String msg, int shipping_type)
    {
        try
        {
            // The parameter is reused: it starts as the raw reply and is cleared to empty. The
            // modal therefore gets empty text unless s is 1 and Data is present.
            JSONObject json = new JSONObject(msg);
            msg = "";
            if (json.getInt("s") == 1) {
                if (!json.isNull("Data")) {
                    String Lang = RareFunction.getLoginLang(activity);
                    // The login language picks the Data key: "en" uses "US", "jp" uses "JP", and
                    // any other value uses "TW".
                    switch(Lang)
                    {
                        default:
                            msg = json.getJSONObject("Data").getString("TW");
                            break;
                        case "en":
                            msg = json.getJSONObject("Data").getString("US");
                            break;
                        case "jp":
                            msg = json.getJSONObject("Data").getString("JP");
                            break;
                    }
                }
            }
            // The modal is opened even when the text is empty, together with the shipping type of
            // the order.
            Intent go = new Intent(activity, CartStep3_OrderModal.class);
            go.putExtra("orderModal", msg);
            go.putExtra("Shipping_type", shipping_type);
            activity.startActivity(go);
            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
        } catch(Exception ex){
            Error_log.ErrProcess(ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from ProductShow (request 367) get no extra handling here beyond the superclass
        // call.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // Every call to finish in this screen, including the early exits in onCreate and both
        // buttons, sets result code -999 before the activity closes.
        this.setResult(-999);
        super.finish();
    }

}
