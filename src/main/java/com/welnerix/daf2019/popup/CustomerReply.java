/*
 * Posts the typed reply for question tg. When the answer has s equal to 1, it returns the id and
 * the reply text to the caller. AskText is read at click time and kept in a field, so the handler
 * can put the same text into the result after the post completes. No result is set up front, so
 * closing without sending gives the default canceled result.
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
 * The member's reply to a customer-service question ("tg"), posted to /member/csReply; once sent it
 * closes with result 200 and the question id and text in "tg" and "AskText".
 */
public class CustomerReply extends DafActivity {
    String tg = null;
    String AskText = null;
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_reply);
        tg = getIntent().getStringExtra("tg");

        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before Send, which reads this field for the post.
                AskText = ((EditText) findViewById(R.id.ev_content)).getText().toString();
                Send();
            }
        });
    }

    public void Send() {
        pd = RareFunction.getProgressDialog(activity);
        pd.show();
        RareFunction.PostLoad(activity, DafConfig.getUrl(activity, "/member/csReply"), handler, 200, -200,
                "tg", tg, "content", AskText);
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog goes away for every message, including -200, before the code is tested.
            pd.dismiss();
            if (msg.what != 200)
                return;
            try {
                JSONObject jobj = new JSONObject(msg.obj.toString());
                // Any s other than 1 keeps the screen and shows the server's msg, so the reply can
                // be sent again.
                if (jobj.getInt("s") == 1) {
                    Intent data = new Intent();
                    data.putExtra("tg", tg);
                    data.putExtra("AskText", AskText);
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
