/*
 * Builds a picker from the shipping_way JSON extra and hides key "1" when isCan711Shipping is
 * false. Tapping a row returns its key as the result code, except key "3". That key swaps the rows
 * for the areas of fee_area and returns 3 with the chosen area's fields. Both steps use addRow to
 * append to the same ll_list.
 */
package com.welnerix.daf2019.popup;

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

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shipping picker of the cart. shipping_way maps each way's result code (1 7-11, 2 convenience store,
 * 3 home delivery) to its name; home delivery then picks its area from fee_area (NName, NCode, PhoneCode).
 */
public class Cart_ShippingType extends DafActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cart_picker);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.daf_00001920);
        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Defaults to true, so a caller that omits the flag keeps the row with key "1".
        boolean isCan711Shipping = getIntent().getBooleanExtra("isCan711Shipping", true);
        try {
            JSONObject shipping_way = new JSONObject(getIntent().getStringExtra("shipping_way"));
            for (Iterator<String> keys = shipping_way.keys(); keys.hasNext(); ) {
                final String code = keys.next();
                if ("1".equals(code) && !isCan711Shipping)
                    continue;
                addRow(shipping_way.getString(code), new View.OnClickListener() {
                    public void onClick(View v) {
                        // Home delivery still needs an area, so this switches the same screen to
                        // the area list instead of finishing.
                        if ("3".equals(code))
                            ShowArea();
                        else {
                            // The result carries no data, only the code; for example, tapping key
                            // "2" finishes with result 2.
                            setResult(Integer.parseInt(code));
                            finish();
                        }
                    }
                });
            }
        } catch (Exception e) {
            Error_log.ErrProcess(e);
        }
    }

    /** Lists the home-delivery areas; the chosen one answers 3 with its name, code and phone code. */
    void ShowArea() {
        ((LinearLayout) findViewById(R.id.ll_list)).removeAllViews();
        // The shipping rows were removed just before this, so the areas replace them rather than
        // follow them. A missing or malformed fee_area leaves the list empty.
        try {
            JSONArray fee_area = new JSONArray(getIntent().getStringExtra("fee_area"));
            for (int i = 0; i < fee_area.length(); i++) {
                final JSONObject area = fee_area.getJSONObject(i);
                // getString throws for an area without NName, which ends the loop there: earlier
                // areas stay listed and later ones are dropped.
                addRow(area.getString("NName"), new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent data = new Intent();
                        // The area's PhoneCode goes back under the extra name CountryPhoneCode.
                        data.putExtra("NName", RareFunction.getJsonString(area, "NName"));
                        data.putExtra("NCode", RareFunction.getJsonString(area, "NCode"));
                        data.putExtra("CountryPhoneCode", RareFunction.getJsonString(area, "PhoneCode"));
                        setResult(3, data);
                        finish();
                    }
                });
            }
        } catch (Exception e) {
            Error_log.ErrProcess(e);
        }
    }

    /**
     * The row is inflated with a null parent, so it gets addView's default layout params rather
     * than those of the item layout's root.
     */
    void addRow(String text, View.OnClickListener listener) {
        TextView row = (TextView) getLayoutInflater().inflate(R.layout.cart_picker_item, null);
        row.setText(text);
        row.setOnClickListener(listener);
        ((LinearLayout) findViewById(R.id.ll_list)).addView(row);
    }
}
