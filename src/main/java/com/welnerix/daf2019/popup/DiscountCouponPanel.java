/*
 * Shows the coupon's title and serial; on tap, a worker thread posts the serial to
 * /api/couponExchange. The worker fills one Message, with s in arg1 and msg in obj, and sends it
 * to the handler. The handler either finishes with the result or shows the text and enables the
 * button again. The button stays disabled while a request runs, so each tap has at most one
 * exchange in flight.
 */
package com.welnerix.daf2019.popup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.welnerix.Lib.OkHttp;
import com.welnerix.Moudle.Error_log;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.DafConfig;
import com.welnerix.daf2019.R;

import org.json.JSONObject;

/**
 * Exchanges the coupon of serial "sn" (titled "title") on the server. Success closes with result
 * 301 and extras "s" (1) and "msg"; a refusal shows the server's "msg".
 */
public class DiscountCouponPanel extends DafActivity {
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only an arg1 of 1 counts as success; the worker's preset -1 and any other s take the
            // error path.
            if (msg.arg1 == 1) {
                Intent data = new Intent();
                data.putExtra("s", msg.arg1);
                data.putExtra("msg", (String) msg.obj);
                setResult(301, data);
                finish();
            } else {
                ((TextView) findViewById(R.id.tv_msg)).setText((String) msg.obj);
                findViewById(R.id.btn_exchange).setEnabled(true);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discount_coupon_panel);
        final String sn = getIntent().getStringExtra("sn");
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.tv_sn)).setText(getResources().getString(R.string.daf_00002746) + ":" + sn);
        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.btn_exchange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays disabled until the handler answers.
                view.setEnabled(false);
                new Thread() {
                    @Override
                    public void run() {
                        // Preset to failure, with arg1 -1 and the network-failure text. If the
                        // request or the parsing throws, this message is still sent, so the
                        // handler shows the text and enables the button again.
                        Message msg = handler.obtainMessage(301, -1, 0, getResources().getString(R.string.list_network_fail));
                        OkHttp ok = new OkHttp(activity, DafConfig.getUrl(activity, "/api/couponExchange"));
                        ok.SetPost();
                        ok.SetParadata("sn", sn);
                        try {
                            JSONObject json = new JSONObject(ok.getResponseString("UTF-8"));
                            msg.arg1 = json.getInt("s");
                            // optString gives "" when msg is missing, so a refusal without msg
                            // clears tv_msg.
                            msg.obj = json.optString("msg");
                        } catch (Exception e) {
                            Error_log.ErrProcess(e);
                        }
                        msg.sendToTarget();
                    }
                }.start();
            }
        });
    }
}
