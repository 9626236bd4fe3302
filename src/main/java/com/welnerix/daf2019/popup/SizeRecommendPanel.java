/*
 * Pre-fills foot length and width from the logged-in member, and on Send posts them with the
 * product id to the size-recommendation endpoint. Send opens a progress dialog before the request,
 * and the handler closes it on any reply. Only message 601 returns the response string to the
 * caller and finishes the panel. Any other reply leaves the panel open for another try.
 */
package com.welnerix.daf2019.popup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.welnerix.Lib.RareFunction;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.DafConfig;
import com.welnerix.daf2019.R;

/**
 * Size recommendation: sends the member's foot length and width for product "pid" to the server and
 * returns its answer as result 601 with the JSON in "data".
 */
public class SizeRecommendPanel extends DafActivity {
    int pid;
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.size_recommend_panel);

        // A caller that passes no "pid" gets -1, and Send still sends that value as the string
        // "-1".
        pid = getIntent().getIntExtra("pid", -1);
        final EditText et_foot_l = (EditText) findViewById(R.id.et_foot_l);
        final EditText et_foot_w = (EditText) findViewById(R.id.et_foot_w);
        // When no member is logged in, both fields stay empty and the user types the sizes.
        if (DafConfig.dafUser != null) {
            et_foot_l.setText(DafConfig.dafUser.foot_l);
            et_foot_w.setText(DafConfig.dafUser.foot_w);
        }

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Send(et_foot_l.getText().toString(), et_foot_w.getText().toString());
            }
        });
        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    void Send(final String foot_l, final String foot_w) {
        // pd is created here, so the handler's dismiss relies on Send having run before any
        // message arrives.
        pd = RareFunction.getProgressDialog(activity);
        pd.show();
        // The handler treats only 601 as success; any other message code, -601 included, just
        // closes the dialog.
        RareFunction.PostLoad(activity, DafConfig.getUrl(activity, "/api/sizeRecommend"), handler, 601, -601,
                "pid", String.valueOf(pid), "foot_l", foot_l, "foot_w", foot_w);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pd.dismiss();
            if (msg.what == 601) {
                Intent data = new Intent();
                data.putExtra("data", (String) msg.obj);
                setResult(601, data);
                finish();
            }
        }
    };
}
