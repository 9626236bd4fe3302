/*
 * Shown when the cart is empty. The exit button simply closes the screen. OK opens the product
 * list with a slide animation and closes this screen.
 */
package com.welnerix.daf2019.Cart;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.DafConfig;
import com.welnerix.daf2019.DafOnePageList;
import com.welnerix.daf2019.R;

/** The empty cart: says so and offers the way to the shop's product list. */
public class CartStep1_NoItem extends DafActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cart_step1_noitem);

        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The shop's product list, the one the app starts on.
                Intent intent = new Intent(activity, DafOnePageList.class);
                intent.putExtra("Uri", DafConfig.getUrl(activity, "/product/pageSet/1/"));
                intent.putExtra("Title", "");
                activity.startActivity(intent);
                // The list slides in from the right while this screen slides out to the left.
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                // Closing after the start means Back from the list skips the empty cart.
                finish();
            }
        });
    }
}
