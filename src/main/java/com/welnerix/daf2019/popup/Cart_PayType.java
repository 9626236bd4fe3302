/*
 * Fills a list with one row per entry of the pay_way JSON extra. When a row is tapped, its key,
 * parsed as an integer, becomes the activity result.
 */
package com.welnerix.daf2019.popup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnerix.Moudle.Error_log;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.R;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Payment picker of the cart. pay_way maps each pay type (the result code) to its name. The choice
 * always comes back with data; no gateway runs here, so no prime token is added.
 */
public class Cart_PayType extends DafActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cart_picker);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.cart_pay_title);
        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        try {
            // A missing or malformed pay_way extra makes the parsing throw, and the catch below
            // logs it, leaving the picker empty.
            JSONObject pay_way = new JSONObject(getIntent().getStringExtra("pay_way"));
            for (Iterator<String> keys = pay_way.keys(); keys.hasNext(); ) {
                // Declared final so each click listener captures its own key.
                final String code = keys.next();
                TextView row = (TextView) getLayoutInflater().inflate(R.layout.cart_picker_item, null);
                row.setText(pay_way.getString(code));
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Keys must be integer strings, because the parse runs at click time,
                        // outside the try above.
                        setResult(Integer.parseInt(code), new Intent());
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
