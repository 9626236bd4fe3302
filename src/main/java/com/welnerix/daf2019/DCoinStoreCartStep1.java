/*
 * Shows one coin-store item and lets the user exchange coins for it. Load fetches the item as
 * message 200 or -200, and Exchange posts the exchange as 300 or -300, both through RareFunction,
 * so every result arrives on handler. A successful exchange disables the confirm button and
 * reloads the profile, and message 210 redraws the owned coins from DafConfig.dafUser.
 */
package com.welnerix.daf2019;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.Moudle.ImageCenterV2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Redeems one coin-store item ("exchang_pid", "exchang_cid", "exchang_sid"): shows it with its price
 * in coins and, on confirming, asks the server to exchange it; the server takes the coins and records
 * an order.
 */
public class DCoinStoreCartStep1 extends DafActivity {
    /**
     * Product, colour and size ids from the intent; sid is also the size text shown.
     */
    String pid, cid, sid;
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dcoin_store_cart_step1);

        pid = getIntent().getStringExtra("exchang_pid");
        cid = getIntent().getStringExtra("exchang_cid");
        sid = getIntent().getStringExtra("exchang_sid");

        ((TextView) findViewById(R.id.tv_size)).setText(sid);
        if (DafConfig.dafUser != null)
            ((TextView) findViewById(R.id.tv_ownDcoin)).setText(DafConfig.dafUser.OwnDcoin);

        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Exchange();
            }
        });

        Load();
    }

    /** The item's title, colour, picture and price in coins, from the coin-store product answer. */
    void Load() {
        // A failed fetch sends -200, which handleMessage ignores, so the labels keep their layout
        // text.
        RareFunction.NextLoad(activity, DafConfig.getUrl(activity, "/api/AppProductShow?productId=" + pid + "&color=" + cid + "&isDC=1"), handler, 200, -200, 0);
    }

    void Exchange() {
        // Only the exchange shows a spinner; the item load runs without one.
        pd = RareFunction.getProgressDialog(activity);
        pd.show();
        RareFunction.PostLoad(activity, DafConfig.getUrl(activity, "/api/dcoinExchange"), handler, 300, -300,
                "pid", pid, "cid", cid, "sid", sid);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the exchange's two outcomes close the spinner, which Exchange opened.
            if (msg.what == 300 || msg.what == -300)
                pd.dismiss();
            try {
                switch (msg.what) {
                    case 200: {
                        JSONObject json = new JSONObject((String) msg.obj);
                        // Any s other than 1 leaves the item unfilled, with no message.
                        if (json.getInt("s") == 1) {
                            // The answer nests the item under Data, then its product id, then its
                            // colour id.
                            JSONObject item = json.getJSONObject("Data").getJSONObject(pid).getJSONObject(cid);
                            ((TextView) findViewById(R.id.tv_title)).setText(item.getString("title"));
                            ((TextView) findViewById(R.id.tv_color)).setText(getResources().getString(R.string.daf_00002038)
                                    + json.getJSONObject("anotherData").getJSONObject("color_title").getString(cid));
                            ((TextView) findViewById(R.id.tv_point)).setText(item.getString("exchange_point"));
                            // Only the first picture in image_show_dc is shown; with none,
                            // img_cover stays as laid out.
                            JSONArray images = item.optJSONArray("image_show_dc");
                            if (images != null && images.length() > 0)
                                ImageCenterV2.Loader(activity, images.getString(0), (ImageView) findViewById(R.id.img_cover));
                        }
                        break;
                    }
                    case 300: {
                        JSONObject json = new JSONObject((String) msg.obj);
                        ((TextView) findViewById(R.id.tv_msg)).setText(RareFunction.getJsonString(json, "msg"));
                        // The server's msg is shown whatever the outcome. Only s 1 disables
                        // confirm, so this screen can't send the same exchange again.
                        if (json.getInt("s") == 1) {
                            findViewById(R.id.btn_confirm).setEnabled(false);
                            // LoadProfile gets this handler, so its answer comes back to this
                            // switch.
                            DafFunction.LoadProfile(activity, handler);
                        }
                        break;
                    }
                    // Redraws the owned-coin label from DafConfig.dafUser's OwnDcoin.
                    case 210:
                        ((TextView) findViewById(R.id.tv_ownDcoin)).setText(DafConfig.dafUser.OwnDcoin);
                        break;
                }
            } catch (JSONException e) {
                Error_log.ErrProcess(e);
            }
        }
    };
}
