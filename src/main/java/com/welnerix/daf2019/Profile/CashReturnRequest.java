/*
 * Refund request screen: shows the "RemainCash" extra, and the submit button, disabled while busy,
 * posts it as "cash" to /member/cashReturn on a new thread. The thread always sends one message to
 * the handler. arg1 holds the reply's "s" and obj its "msg", or -1 and the network-failure text
 * when the request or parse fails. The handler closes with RESULT_OK on 1; otherwise it shows the
 * text and enables the button again.
 */
package com.welnerix.daf2019.Profile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.welnerix.Lib.OkHttp;
import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.DafConfig;
import com.welnerix.daf2019.R;

import org.json.JSONObject;

/**
 * Asks the server to refund the member's remaining cash ("RemainCash"). Success toasts the
 * server's "msg" and closes with RESULT_OK; a refusal shows the "msg".
 */
public class CashReturnRequest extends DafActivity {
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only "s" equal to 1 counts as success; -1 from a failed request and any other server
            // code go to the else branch.
            if (msg.arg1 == 1) {
                RareFunction.ToastMsg(activity, (String) msg.obj);
                setResult(RESULT_OK);
                finish();
            } else {
                ((TextView) findViewById(R.id.tv_msg)).setText((String) msg.obj);
                // Enabled again so the member can retry after a refusal or failure.
                findViewById(R.id.btn_submit).setEnabled(true);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cash_return_request);
        final String RemainCash = getIntent().getStringExtra("RemainCash");
        ((TextView) findViewById(R.id.tv_remain_cash)).setText(getResources().getString(R.string.daf_00001414) + " $" + RemainCash);
        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled so a second tap can't send another request while one is running.
                view.setEnabled(false);
                new Thread() {
                    @Override
                    public void run() {
                        // Made with the failure values first, so an exception below still sends a
                        // meaningful message.
                        Message msg = handler.obtainMessage(444, -1, 0, getResources().getString(R.string.list_network_fail));
                        OkHttp ok = new OkHttp(activity, DafConfig.getUrl(activity, "/member/cashReturn"));
                        ok.SetPost();
                        ok.SetParadata("cash", RemainCash);
                        try {
                            JSONObject json = new JSONObject(ok.getResponseString("UTF-8"));
                            // arg1 is set before obj. If "s" is missing or the body isn't JSON,
                            // the exception leaves -1 and the failure text in place.
                            msg.arg1 = json.getInt("s");
                            msg.obj = json.optString("msg");
                        } catch (Exception e) {
                            Error_log.ErrProcess(e);
                        }
                        // The handler was made on the UI thread, so this message is handled there,
                        // where the views may be touched.
                        msg.sendToTarget();
                    }
                }.start();
            }
        });
    }
}
