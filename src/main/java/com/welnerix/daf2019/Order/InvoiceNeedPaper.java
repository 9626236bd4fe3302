/*
 * Screen that asks for a paper invoice. It reads the order number from the "OrderNo" extra, and
 * the send button posts that number with the typed receiver name and address to
 * /member/invoicePaper. The handler closes the progress dialog and toasts the server's "msg". It
 * closes the screen only when "s" is 1, so on a refusal the typed fields stay for another try.
 */
package com.welnerix.daf2019.Order;

import android.app.ProgressDialog;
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

/** Asks for the paper copy of an order's invoice: the receiver and address go to /member/invoicePaper. */
public class InvoiceNeedPaper extends DafActivity {
    String OrderNo = null;
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invoice_need_paper);
        // Null when the extra is absent; it is still posted as the "orderNo" value.
        OrderNo = getIntent().getStringExtra("OrderNo");

        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at click time, so each send carries what is typed then;
                // empty fields are sent as empty strings.
                Send(((EditText) findViewById(R.id.ev_username)).getText().toString(),
                        ((EditText) findViewById(R.id.ev_address)).getText().toString());
            }
        });
    }

    public void Send(final String name, final String address) {
        pd = RareFunction.getProgressDialog(activity);
        pd.show();
        // The arguments after the two codes are key and value pairs: orderNo, name and address.
        RareFunction.PostLoad(activity, DafConfig.getUrl(activity, "/member/invoicePaper"), handler, 200, -200,
                "orderNo", OrderNo, "name", name, "address", address);
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pd.dismiss();
            // Any reply that isn't 200 only closes the dialog, with no message shown.
            if (msg.what != 200)
                return;
            try {
                JSONObject jobj = new JSONObject(msg.obj.toString());
                RareFunction.ToastMsg(activity, RareFunction.getJsonString(jobj, "msg"));
                // The toast shows for both outcomes; only "s" equal to 1 closes the screen.
                if (jobj.getInt("s") == 1)
                    finish();
            } catch (Exception e) {
                Error_log.ErrProcess(e);
            }
        }
    };
}
