/*
 * Shows the coin-store products in a ListView fed from a JSON array. onCreate wires the exit
 * button, the adapter and item clicks, then Load shows a progress dialog and requests
 * /api/dcoinStore. The handler dismisses the dialog and, when the reply's "s" is 1, swaps the
 * reply's "Data" array into Items and refreshes the adapter. Items is the state that the adapter,
 * the click listener and the handler share, and it stays empty (zero rows) until a good reply
 * arrives.
 */
package com.welnerix.daf2019;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.Moudle.ImageCenterV2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The coin store: the products members redeem with their coins; a tap opens the product's coin-store page. */
public class DCoinStoreList extends DafActivity {
    ProgressDialog pd;
    /**
     * Starts as an empty array, so getCount is 0 and the list draws nothing before the first
     * reply.
     */
    JSONArray Items = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dcoin_store_list);

        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView lv_items = (ListView) findViewById(R.id.lv_items);
        lv_items.setAdapter(adapter);
        lv_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent i = new Intent(activity, DStoreProductShow.class);
                    // The row position indexes Items directly, since getCount is Items.length(). A
                    // missing "pid" or "colorId" throws JSONException, which is logged, and
                    // nothing opens.
                    i.putExtra("ProductID", Items.getJSONObject(position).getInt("pid"));
                    i.putExtra("ColorID", Items.getJSONObject(position).getInt("colorId"));
                    activity.startActivity(i);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } catch (JSONException e) {
                    Error_log.ErrProcess(e);
                }
            }
        });

        Load();
    }

    void Load() {
        // Kept in pd because the handler dismisses it when the reply comes.
        pd = RareFunction.getProgressDialog(activity);
        pd.show();
        // 200 and -200 are the message codes handed to NextLoad; the handler acts only on 200.
        RareFunction.NextLoad(activity, DafConfig.getUrl(activity, "/api/dcoinStore"), handler, 200, -200, 0);
    }

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return Items.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the JSON object; the click listener reads Items on
            // its own.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused as it is, and only its texts and image are set again below.
            if (view == null)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dcoin_store_item, parent, false);
            try {
                JSONObject item = Items.getJSONObject(position);
                ((TextView) view.findViewById(R.id.tv_title)).setText(item.getString("title"));
                ((TextView) view.findViewById(R.id.tv_point)).setText(item.getString("exchange_point"));
                ImageCenterV2.Loader(activity, item.getString("front_cover_image"), (ImageView) view.findViewById(R.id.img_cover));
            } catch (JSONException e) {
                Error_log.ErrProcess(e);
            }
            return view;
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed first, so the dialog closes on every reply, including replies that aren't
            // 200.
            pd.dismiss();
            if (msg.what == 200) {
                try {
                    JSONObject json = new JSONObject((String) msg.obj);
                    // A reply whose "s" isn't 1 leaves the old Items and the list untouched.
                    if (json.getInt("s") == 1) {
                        Items = json.getJSONArray("Data");
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    Error_log.ErrProcess(e);
                }
            }
        }
    };
}
