/*
 * Order detail for a shop purchase: reads "OrderNo" from the intent, loads /member/APP_orderdetail
 * for it and fills the screen from the reply. The handler ignores replies that aren't 200. When
 * "s" isn't 1, it toasts "msg" and closes. Otherwise it reads Data.order for the number, date and
 * total, and Data.detail for one text row per item.
 */
package com.welnerix.daf2019.Order;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.DafConfig;
import com.welnerix.daf2019.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** An order bought in a shop: its number, date, items and total, from /member/APP_orderdetail. */
public class OrderDetailStore extends DafActivity {
    String OrderNo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_detail_store);
        OrderNo = getIntent().getStringExtra("OrderNo");

        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Load();
    }

    public void Load() {
        // Uri.encode escapes the order number for the query string, so characters such as "&" or
        // spaces can't break the URL.
        RareFunction.NextLoad(activity, DafConfig.getUrl(activity, "/member/APP_orderdetail?orderNo=" + Uri.encode(OrderNo)), handler, 200, -200, 0);
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 200)
                return;
            try {
                JSONObject jobj = new JSONObject(msg.obj.toString());
                // A refused request shows the server's reason and leaves the screen, rather than
                // showing empty fields.
                if (jobj.getInt("s") != 1) {
                    RareFunction.ToastMsg(activity, RareFunction.getJsonString(jobj, "msg"));
                    finish();
                    return;
                }
                JSONObject data = RareFunction.getJsonObject(jobj, "Data");
                // The order number, date and total come from this object; the total shows as "NT$
                // " plus final_amount, for example "NT$ 1280".
                JSONObject order = RareFunction.getJsonObject(data, "order");
                ((TextView) findViewById(R.id.tv_order_no_val)).setText(RareFunction.getJsonString(order, "orders_no"));
                ((TextView) findViewById(R.id.tv_ordertime_val)).setText(RareFunction.getJsonString(order, "create_dt"));
                ((TextView) findViewById(R.id.tv_total)).setText("NT$ " + RareFunction.getJsonString(order, "final_amount"));

                LinearLayout list = (LinearLayout) findViewById(R.id.list);
                JSONArray detail = RareFunction.getJsonArray(data, "detail");
                // The null check makes a reply without "detail" show no rows instead of failing.
                for (int i = 0; detail != null && i < detail.length(); i++) {
                    JSONObject item = detail.getJSONObject(i);
                    TextView tv = new TextView(activity);
                    // Each row reads as name, a space, spec, two spaces, then "NT$ " and the
                    // price, for example "Shirt M  NT$ 590".
                    tv.setText(RareFunction.getJsonString(item, "name") + " " + RareFunction.getJsonString(item, "spec")
                            + "  NT$ " + RareFunction.getJsonString(item, "final_price"));
                    // Rows are appended after whatever list already holds.
                    list.addView(tv);
                }
            } catch (Exception e) {
                // Any parse error is logged and leaves whatever was filled in so far.
                Error_log.ErrProcess(e);
            }
        }
    };
}
