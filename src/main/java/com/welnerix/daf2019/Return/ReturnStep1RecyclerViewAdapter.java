/*
 * Shows the order's returnable items in a grid, each as an image plus size and color text, and
 * toggles an item's selection mask on each click. Selections are stored by item id in the
 * adapter's own set, so a recycled holder redraws the mask of the item it now shows. Each toggle
 * is reported to the one listener set by SetOnItemClick, with the id and the new state placed in
 * the clicked view's tags.
 */
package com.welnerix.daf2019.Return;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.ImageCenterV2;
import com.welnerix.daf2019.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

class ReturnStep1RecyclerViewAdapter extends RecyclerView.Adapter<ReturnStep1RecyclerViewAdapter.ViewHolder> {

    private final List<JSONObject> mValues;
    /** The ids of the selected items, so a recycled holder shows its own item's selection. */
    private final Set<String> selected = new HashSet<String>();
    /**
     * Only one listener is kept, and a new call replaces it. While it is null, clicks only change
     * the mask.
     */
    View.OnClickListener listener=null;
    RecyclerView.LayoutManager lm=null;
    Activity activity;

    public ReturnStep1RecyclerViewAdapter(Activity act, List<JSONObject> items) {
        mValues = items;
        activity = act;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.return_step1_item, parent, false);
        return new ViewHolder(view);
    }



    /**
     * The selection state is taken from the selected set by id, not from the holder's earlier
     * flag, because holders are reused across positions.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        ImageCenterV2.Loader(activity,RareFunction.getJsonString(holder.mItem, "img_url"),holder.img);
        holder.text.setText(RareFunction.getJsonString(holder.mItem, "product_size")+"/"+
                            RareFunction.getJsonString(holder.mItem, "product_color"));
        final String id = RareFunction.getJsonString(holder.mItem, "id");
        holder.isSelected = selected.contains(id);
        holder.mask.setVisibility(holder.isSelected ? View.VISIBLE : View.GONE);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Selection flips on each click and is kept per item id. The mask follows the flag.
                holder.isSelected= !holder.isSelected;
                if(holder. isSelected){
                    selected.add(id);
                    holder.mask.setVisibility(View.VISIBLE);
                }else{
                    selected.remove(id);
                    holder.mask.setVisibility(View.GONE);
                }

                // Written before the listener runs, because the listener reads the id and the "1"
                // or "0" state from these tags.
                v.setTag(R.string.adapter_view_index,RareFunction.getJsonString(holder.mItem,"id"));
                v.setTag(R.string.adapter_view_data,holder.isSelected?"1":"0");
                if(listener!=null) {
                    listener.onClick(v);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void SetOnItemClick(View.OnClickListener newlistener){
        listener=newlistener;
    }




    /**
     * Holds one cell's views. The mask starts hidden, and isSelected is reset on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public JSONObject mItem;
        public ImageView img;
        public TextView text;
        public ImageView mask;
        public boolean isSelected=false;

        public ViewHolder(View view) {
            super(view);
            mView = view;


            mask=mView.findViewById(R.id.mask);
            mask.setVisibility(View.GONE);

            img =  mView.findViewById(R.id.img);
            text =  mView.findViewById(R.id.text);
        }
    }
}
