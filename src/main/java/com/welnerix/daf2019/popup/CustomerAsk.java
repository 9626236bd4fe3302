/*
 * Collects a title and content and posts them with the order number through RareFunction.PostLoad,
 * which is given this screen's handler. Send shows the progress dialog, and the handler dismisses
 * it for any message. A reply whose s is 1 ends the screen with the result. Any other s shows the
 * server's msg and leaves the form open for another try.
 */
package com.welnerix.daf2019.popup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.DafConfig;
import com.welnerix.daf2019.R;

import org.json.JSONObject;

/**
 * A new customer-service question about an order ("OrderNo"), posted to /member/csAsk. Until one is
 * sent the result is RESULT_OK (-1), which OrderList's "resultCode > -1" test skips; once sent it
 * closes with result 200 and the order number in "OrderNo".
 */
public class CustomerAsk extends DafActivity {
    String OrderNo = null;
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_ask);
        OrderNo = getIntent().getStringExtra("OrderNo");
        // Set before any send, so leaving with the exit or back button reports RESULT_OK with no
        // data.
        setResult(RESULT_OK);

        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty title or content is posted as it is, because nothing here checks it.
                Send(((EditText) findViewById(R.id.ev_title)).getText().toString(),
                        ((EditText) findViewById(R.id.ev_content)).getText().toString());
            }
        });
    }

    public void Send(final String title, final String content) {
        pd = RareFunction.getProgressDialog(activity);
        pd.show();
        // 200 and -200 are the message codes handed to PostLoad; the handler parses msg.obj as
        // JSON only for 200.
        RareFunction.PostLoad(activity, DafConfig.getUrl(activity, "/member/csAsk"), handler, 200, -200,
                "orderNo", OrderNo, "title", title, "content", content);
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed before the code test, so a -200 message still removes it.
            pd.dismiss();
            if (msg.what != 200)
                return;
            try {
                JSONObject jobj = new JSONObject(msg.obj.toString());
                // If s is missing, getInt throws; the catch logs it and the screen stays open.
                if (jobj.getInt("s") == 1) {
                    Intent data = new Intent();
                    data.putExtra("OrderNo", OrderNo);
                    setResult(200, data);
                    finish();
                } else {
                    RareFunction.ToastMsg(activity, RareFunction.getJsonString(jobj, "msg"));
                }
            } catch (Exception e) {
                Error_log.ErrProcess(e);
            }
        }
    };
}
