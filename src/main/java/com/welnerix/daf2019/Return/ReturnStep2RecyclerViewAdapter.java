/*
 * Adapter for step 2 of a return. Each row shows one item's image and size/color, with a radio
 * button per reason from orders_return_reasons. The picked map remembers each item's reason by its
 * "id", so binding a row again restores its check. A tap records the pick, tags the button and
 * passes it to the listener from SetOnItemClick, which reads the item and reason from the tags.
 */
package com.welnerix.daf2019.Return;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.ImageCenterV2;
import com.welnerix.daf2019.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Step 2 of a return: each picked item with its reasons. Picking one tags the clicked button with the
 * item's "id" (adapter_view_index) and the reason's number from 1 (adapter_view_data), then calls the
 * listener.
 */
class ReturnStep2RecyclerViewAdapter extends RecyclerView.Adapter<ReturnStep2RecyclerViewAdapter.ViewHolder> {

    /**
     * The items as handed in; the adapter only reads them by position and counts them.
     */
    private final List<JSONObject> mValues;
    /** The reason picked for each item id, so a recycled row shows its own item's pick. */
    private final HashMap<String, String> picked = new HashMap<String, String>();
    View.OnClickListener listener = null;
    Activity activity;

    public ReturnStep2RecyclerViewAdapter(Activity act, List<JSONObject> items) {
        mValues = items;
        activity = act;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.return_step2_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        JSONObject item = mValues.get(position);
        // The id keys the picked map and is what the listener gets in adapter_view_index.
        final String id = RareFunction.getJsonString(item, "id");
        ImageCenterV2.Loader(activity, RareFunction.getJsonString(item, "img_url"), holder.img);
        holder.text.setText(RareFunction.getJsonString(item, "product_size") + "/" +
                RareFunction.getJsonString(item, "product_color"));

        // The order of this array fixes the numbers sent for each reason.
        String[] reasons = activity.getResources().getStringArray(R.array.orders_return_reasons);
        // A recycled row still holds the previous item's buttons, so they are removed before new
        // ones are added.
        holder.reasons.removeAllViews();
        for (int i = 0; i < reasons.length; i++) {
            // Numbers start at 1: the first reason in the array is "1", and the third is "3".
            final String reason = String.valueOf(i + 1);
            RadioButton rb = new RadioButton(activity);
            rb.setText(reasons[i]);
            // Nothing is checked until the item has a pick; after a pick of "2", only the second
            // button is checked when the row binds again.
            rb.setChecked(reason.equals(picked.get(id)));
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before the listener runs, so a later bind of this row shows the pick.
                    picked.put(id, reason);
                    v.setTag(R.string.adapter_view_index, id);
                    v.setTag(R.string.adapter_view_data, reason);
                    if (listener != null)
                        listener.onClick(v);
                }
            });
            holder.reasons.addView(rb);
        }
    }

    @Override
    public int getItemCount() {
        // One row per item, with no header row.
        return mValues.size();
    }

    public void SetOnItemClick(View.OnClickListener newlistener) {
        listener = newlistener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView img;
        public TextView text;
        public RadioGroup reasons;

        public ViewHolder(View view) {
            super(view);
            img = view.findViewById(R.id.img);
            text = view.findViewById(R.id.text);
            reasons = view.findViewById(R.id.reasons);
        }
    }
}
