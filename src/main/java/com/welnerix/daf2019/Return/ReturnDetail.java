/*
 * Return detail screen: reads "rno" and "NeedGa" from the intent, loads /return/detail for that
 * return, and fills in the title, status, refund amount and one text row per returned item. A
 * refused reply toasts "msg" and closes. When NeedGa is set, the first good reply also sends the
 * refund event through DafFunction.DafEvent_PURCHASE_REFUND with the return number and the amount
 * in TWD.
 */
package com.welnerix.daf2019.Return;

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
import com.welnerix.daf2019.DafFunction;
import com.welnerix.daf2019.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One return ("rno"): number, status, refund and items, from /return/detail. Opened right after a
 * new return ("NeedGa"), it also logs the refund event.
 */
public class ReturnDetail extends DafActivity {
    String rno = null;
    boolean NeedGa = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.return_detail);
        rno = getIntent().getStringExtra("rno");
        NeedGa = getIntent().getBooleanExtra("NeedGa", false);

        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Load();
    }

    public void Load() {
        // Uri.encode escapes the return number for the query string.
        RareFunction.NextLoad(activity, DafConfig.getUrl(activity, "/return/detail?rno=" + Uri.encode(rno)), handler, 200, -200, 0);
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 200)
                return;
            try {
                JSONObject jobj = new JSONObject(msg.obj.toString());
                // A refusal shows the server's reason and closes, instead of showing empty fields.
                if (jobj.getInt("s") != 1) {
                    RareFunction.ToastMsg(activity, RareFunction.getJsonString(jobj, "msg"));
                    finish();
                    return;
                }
                ((TextView) findViewById(R.id.tv_item_title)).setText(getResources().getString(R.string.daf_00001873) + RareFunction.getJsonString(jobj, "return_no"));
                ((TextView) findViewById(R.id.tv_order_status)).setText(RareFunction.getJsonString(jobj, "status_title"));
                ((TextView) findViewById(R.id.tv_buymoney)).setText("NT$ " + RareFunction.getJsonString(jobj, "return_amount"));

                LinearLayout list = (LinearLayout) findViewById(R.id.list);
                JSONArray detail = RareFunction.getJsonArray(jobj, "detail");
                // With no "detail" array the loop doesn't run and no rows are added.
                for (int i = 0; detail != null && i < detail.length(); i++) {
                    JSONObject item = detail.getJSONObject(i);
                    TextView tv = new TextView(activity);
                    // Each row reads as the name, a space, then size and color joined by "/", for
                    // example "Shirt M/Blue".
                    tv.setText(RareFunction.getJsonString(item, "name") + " " + RareFunction.getJsonString(item, "product_size")
                            + "/" + RareFunction.getJsonString(item, "product_color"));
                    list.addView(tv);
                }

                if (NeedGa) {
                    // Cleared before logging, so another good reply on this screen doesn't log the
                    // same refund twice.
                    NeedGa = false;
                    // An amount such as "590" becomes 590.0. An empty or non-numeric amount throws
                    // and ends in the catch, and no event is sent.
                    DafFunction.DafEvent_PURCHASE_REFUND(activity, RareFunction.getJsonString(jobj, "return_no"),
                            Double.parseDouble(RareFunction.getJsonString(jobj, "return_amount")), "TWD");
                }
            } catch (Exception e) {
                Error_log.ErrProcess(e);
            }
        }
    };
}
