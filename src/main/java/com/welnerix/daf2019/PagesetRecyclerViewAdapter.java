/*
 * Adapter for the product list that puts one header view at position 0 and the items of mValues
 * after it, so position p shows item p - 1. When given a GridLayoutManager, the constructor makes
 * position 0 span all columns while every item takes one. Rows are bound from the item's title,
 * price and image. A click tags the row with its item and index before passing it to the listener
 * set by SetOnItemClick.
 */
package com.welnerix.daf2019;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnerix.Moudle.ImageCenterV2;
import com.welnerix.obj.PageSetListItem;

import java.util.List;

/**
 * The product list: a header row, then one row per item. itemType 1 is a list row, 2 a grid card
 * (the header spans both columns) and 3 a full-width card.
 */
public class PagesetRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<PageSetListItem> mValues;
    Activity activity;
    int itemType;
    View headerView = null;
    View.OnClickListener listener = null;

    public PagesetRecyclerViewAdapter(Activity activity, List<PageSetListItem> items, RecyclerView.LayoutManager lm, int itemType) {
        this.activity = activity;
        mValues = items;
        this.itemType = itemType;
        if (lm instanceof GridLayoutManager) {
            final GridLayoutManager glm = (GridLayoutManager) lm;
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // With 2 columns, the header gets span 2 and each item gets 1, so items fill
                    // two per line under it.
                    return position == 0 ? glm.getSpanCount() : 1;
                }
            });
        }
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        // Full width and wrap height, so the header fills its row in both list and grid layouts.
        headerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void SetOnItemClick(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is reserved for the header; every item uses the type given to the
        // constructor.
        return position == 0 ? 0 : itemType;
    }

    @Override
    public int getItemCount() {
        // The extra one is the header, so an empty list still shows the header alone.
        return mValues.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // setHeaderView must be called before the list lays out, since this branch always uses
        // headerView. A view can have only one parent, and adding it while it is still attached
        // elsewhere throws.
        if (viewType == 0) {
            // The same header view moves to each new adapter the screen makes.
            if (headerView.getParent() != null)
                ((ViewGroup) headerView.getParent()).removeView(headerView);
            view = headerView;
        } else {
            // Type 1 uses the list-row layout; any other type, 2 or 3, uses the grid layout.
            view = LayoutInflater.from(parent.getContext()).inflate(
                    viewType == 1 ? R.layout.pageset_item_list : R.layout.pageset_item_grid, parent, false);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0)
            return;
        // Shifts past the header: position 3 is item index 2.
        final int index = position - 1;
        final PageSetListItem item = mValues.get(index);
        View v = holder.itemView;
        ((TextView) v.findViewById(R.id.tv_title)).setText(item.title);
        ((TextView) v.findViewById(R.id.tv_price)).setText(item.price);
        ImageView iv = v.findViewById(R.id.iv_img);
        // The placeholder clears a recycled row's old picture until the loader sets the new one.
        iv.setImageResource(R.drawable.empty);
        ImageCenterV2.Loader(activity, item.img, iv);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tags are set at click time, so the listener reads the item and its index
                // from the clicked view.
                view.setTag(R.string.adapter_view_data, item);
                view.setTag(R.string.adapter_view_index, Integer.valueOf(index));
                if (listener != null)
                    listener.onClick(view);
            }
        });
    }
}
