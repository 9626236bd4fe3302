/*
 * Shows the text from its "orderModal" extra and closes on OK without setting any result.
 */
package com.welnerix.daf2019.Cart;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.R;

/** The notice shown over the order-complete screen, with the text CartStep3 passes as "orderModal". */
public class CartStep3_OrderModal extends DafActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cart_step3_ordermodal);

        ((TextView) findViewById(R.id.tv_msg)).setText(getIntent().getStringExtra("orderModal"));
        // OK only closes the notice; the screen underneath decides what follows.
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
