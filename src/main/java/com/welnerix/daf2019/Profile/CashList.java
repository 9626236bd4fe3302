/*
 * Coupon-ticket picker: the "CouponData" extra must be a JSON array string, and each ticket
 * becomes a tappable row showing its title, amount and expiry. Tapping a row sets result code 1
 * with that ticket's "coupon_ticket_id" and closes. Leaving by the exit button closes with no
 * result set.
 */
package com.welnerix.daf2019.Profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Coupon-ticket picker of the cart: lists the tickets of "CouponData" and answers 1 with the chosen
 * one's "coupon_ticket_id".
 */
public class CashList extends DafActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cart_picker);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.cart_coupon_title);
        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        try {
            // A missing or malformed extra throws here, is logged, and leaves the list empty.
            JSONArray tickets = new JSONArray(getIntent().getStringExtra("CouponData"));
            for (int i = 0; i < tickets.length(); i++) {
                final JSONObject ticket = tickets.getJSONObject(i);
                // Inflated with no parent, since the row is added to ll_list by hand below.
                TextView row = (TextView) getLayoutInflater().inflate(R.layout.cart_picker_item, null);
                // Each row has two lines: the title, two spaces and the amount, then the expiry
                // label, a colon and the date.
                row.setText(RareFunction.getJsonString(ticket, "title") + "  " + RareFunction.getJsonString(ticket, "amount") + "\n"
                        + getResources().getString(R.string.daf_00002536) + ":" + RareFunction.getJsonString(ticket, "expire_dt"));
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The ticket is captured per row, so each row answers with its own id.
                        setResult(1, new Intent().putExtra("coupon_ticket_id", RareFunction.getJsonString(ticket, "coupon_ticket_id")));
                        finish();
                    }
                });
                ((LinearLayout) findViewById(R.id.ll_list)).addView(row);
            }
        } catch (Exception e) {
            Error_log.ErrProcess(e);
        }
    }
}
