/*
 * Binds a list of OrderItem objects into RecyclerView rows that show order number, status, item
 * count, price and up to two thumbnails, plus action buttons chosen from string flags on each
 * item. The return-progress button, the cancel button and the row itself do not act on their own.
 * They tag the clicked view with the position, the item and an action value, then pass it to the
 * one listener set through SetOnItemClick. The other buttons act directly: they open dialogs built
 * by DafFunction.AlertBox or start activities on the Activity passed to the constructor, using
 * request codes 557 and 556.
 */
package com.welnerix.daf2019.Order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.Moudle.ImageCenterV2;
import com.welnerix.daf2019.DafFunction;
import com.welnerix.daf2019.R;
import com.welnerix.daf2019.Return.ReturnStep1;
import com.welnerix.daf2019.popup.CustomerAsk;
import com.welnerix.obj.OrderItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class OrderListRecyclerViewAdapter
        extends RecyclerView.Adapter<OrderListRecyclerViewAdapter.ViewHolder> {

    /**
     * This is the caller's list itself, not a copy. getItemCount and every bind read it, so a
     * change to the list only shows once the adapter is notified.
     */
    private final List<OrderItem> mValues;
    /**
     * Stays null until SetOnItemClick is called. The forwarding click handlers check for null, so
     * clicks made before then do nothing.
     */
    View.OnClickListener listener = null;
    /**
     * Supplies resources and inflaters, and is the target of startActivityForResult, so results
     * for codes 556 and 557 arrive in this activity's onActivityResult.
     */
    Activity activity;
    RecyclerView.LayoutManager lm = null;

    public OrderListRecyclerViewAdapter(Activity activity,List<OrderItem> items) {
        mValues = items;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false applies the RecyclerView's layout
        // params while leaving it to the RecyclerView to attach the row.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.order_listitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Handlers created below read holder.mItem when clicked, so they see the item of the
        // holder's most recent bind.
        holder.mItem = mValues.get(position);
        holder.tv_order_no.setText(holder.mItem.orders_no);
        // Paint.setFlags replaces every paint flag with underline alone, which clears
        // anti-aliasing. That is why anti-aliasing is turned back on afterwards, and why the two
        // calls must stay in this order.
        holder.tv_order_no.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //底線
        holder.tv_order_no.getPaint().setAntiAlias(true);//抗鋸齒
        holder.tv_order_status.setText(holder.mItem.order_status_str);
        holder.tv_buycnt.setText(String.format(activity.getResources().getString(R.string.daf_00009361), holder.mItem.ItemCnt));
        try {
            // A negative Value shows a fixed resource string instead of a price. For example,
            // Value -1 shows that string, while Label "L" with Value 350 shows "L 350". If either
            // key is missing, the catch only logs, and tv_buymoney keeps the text from the row's
            // earlier bind.
            if (holder.mItem.original_price_obj.getInt("Value") <0) {
                holder.tv_buymoney.setText(activity.getResources().getString(R.string.daf_00001859));
            }else{
                holder.tv_buymoney.setText(holder.mItem.original_price_obj.getString("Label") + " " + holder.mItem.original_price_obj.getString("Value"));
            }
        }catch (JSONException je){
            Error_log.ErrProcess(je);
        }
        // Caps thumbnails at two. An Image array of 5 gives n = 2. An array of 1 gives n = 1 and
        // leaves iv_img2 on the placeholder. An empty array leaves both placeholders.
        final int n = Math.min(2,holder.mItem.Image.length());
        // Both images are reset first because holders are recycled. Without this, a row with one
        // image would keep the previous row's second picture.
        holder.iv_img1.setImageResource(R.drawable.empty);
        holder.iv_img2.setImageResource(R.drawable.empty);

        // Index 0 goes to iv_img1 and index 1 to iv_img2. An unreadable entry only logs and keeps
        // its placeholder, and the other entry still loads.
        for (int i = 0; i < n ;i++){
           try {
               if (i == 0){
                   ImageCenterV2.Loader(activity,holder.mItem.Image.getString(i), holder.iv_img1);
               }else {
                   ImageCenterV2.Loader(activity,holder.mItem.Image.getString(i), holder.iv_img2);
               }
           }catch (JSONException je){
               Error_log.ErrProcess(je);
           }
        }

        if ("1".equals(holder.mItem.is_store)) {//如果是線下商店，不顯示按鈕
            // INVISIBLE keeps the buttons' space in the row layout, unlike the GONE used in the
            // branch below.
            holder.btn_return_process.setVisibility(View.INVISIBLE);
            holder.btn_want_to_return.setVisibility(View.INVISIBLE);
            holder.btn_cancel_order.setVisibility(View.INVISIBLE);
            holder.btn_see_invoce.setVisibility(View.INVISIBLE);
            holder.btn_ask.setVisibility(View.INVISIBLE);
        }else{
            // Only an empty return_str hides this button. A null value fails the equals check too,
            // so the button is shown.
            if ("".equals(holder.mItem.return_str)) {
                holder.btn_return_process.setVisibility(View.GONE);
            } else {
                holder.btn_return_process.setVisibility(View.VISIBLE);
                holder.btn_return_process.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // String resource ids serve as unique tag keys. The listener reads the
                        // index, the item and the action "FirstViewReturn", with position fixed
                        // when this row was bound.
                        v.setTag(R.string.adapter_view_index, Integer.valueOf(position));
                        v.setTag(R.string.adapter_view_data, mValues.get(position));
                        v.setTag(R.string.adapter_view_action, "FirstViewReturn");
                        if (listener != null)
                            listener.onClick(v);
                    }
                });
            }

            // Only the exact string "1" shows the button. Any other value, including null, hides
            // it.
            if ("1".equals(holder.mItem.flgforreturn)) {
                holder.btn_want_to_return.setVisibility(View.VISIBLE);
                holder.btn_want_to_return.setOnClickListener(new View.OnClickListener() {
                    // Holds the dialog from the latest click so the nested callbacks can dismiss
                    // it. It is assigned after those callbacks are built, which works because they
                    // only read it when tapped, after AlertBox has returned.
                    AlertDialog AD;

                    @Override
                    public void onClick(View v) {
                        // return_str is checked again at click time. When it is empty, a
                        // two-button dialog opens, and its right button closes the dialog and
                        // starts ReturnStep1. Otherwise a one-button dialog opens that only
                        // closes.
                        if ("".equals(holder.mItem.return_str)) {

                            View view = activity.getLayoutInflater().inflate(R.layout.dialog_show_data2, null);
                            View.OnClickListener click_left = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AD.dismiss();
                                }
                            };
                            View.OnClickListener click_right = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AD.dismiss();

                                    Intent returnStep1 = new Intent(activity, ReturnStep1.class);
                                    returnStep1.putExtra("OrderNo", holder.mItem.orders_no);
                                    // The result comes back to the activity's onActivityResult
                                    // with request code 557, together with this order number.
                                    activity.startActivityForResult(returnStep1, 557);
                                }
                            };

                            // AlertBox takes these five strings by position. Here the third slot
                            // is blank, while the single-button branch below leaves the fifth slot
                            // blank instead.
                            ArrayList<String> data = new ArrayList<String>();
                            data.add(activity.getResources().getString(R.string.daf_00015020));
                            data.add(activity.getResources().getString(R.string.daf_00048036));
                            data.add("");
                            data.add(activity.getResources().getString(R.string.daf_00003582));
                            data.add(activity.getResources().getString(R.string.daf_00001284));
                            AD = DafFunction.AlertBox(activity, 7, view, click_left, click_right, null, data, false,null);

                        } else {

                            View view = activity.getLayoutInflater().inflate(R.layout.dialog_show_data2, null);
                            View.OnClickListener click_button = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AD.dismiss();
                                }
                            };
                            ArrayList<String> data = new ArrayList<String>();
                            data.add(activity.getResources().getString(R.string.daf_00015020));
                            data.add(activity.getResources().getString(R.string.daf_00042365));
                            data.add(activity.getResources().getString(R.string.daf_00048036));
                            data.add(activity.getResources().getString(R.string.daf_00001284));
                            data.add("");
                            // Only the first handler is given and the second is null, unlike the
                            // two-handler call above.
                            AD = DafFunction.AlertBox(activity, 7, view, click_button, null, null, data, false,null);
                        }
                    }
                });
            } else {
                holder.btn_want_to_return.setVisibility(View.GONE);
            }


            // Forwards with the action "Cancel", using the same three tags as the return-progress
            // button.
            if ("1".equals(holder.mItem.flgforcancel)) {

                holder.btn_cancel_order.setVisibility(View.VISIBLE);
                holder.btn_cancel_order.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setTag(R.string.adapter_view_index, Integer.valueOf(position));
                        v.setTag(R.string.adapter_view_data, mValues.get(position));
                        v.setTag(R.string.adapter_view_action, "Cancel");
                        if (listener != null)
                            listener.onClick(v);
                    }
                });
            } else {
                holder.btn_cancel_order.setVisibility(View.GONE);
            }


            if ("1".equals(holder.mItem.flgforInvoice)) {
                holder.btn_see_invoce.setVisibility(View.VISIBLE);
                holder.btn_see_invoce.setOnClickListener(new View.OnClickListener() {
                    AlertDialog AD;

                    @Override
                    public void onClick(View v) {

                        View view;
                        // paperListener stays null unless the invoice status is "1" and the
                        // invoice_hasfp flag is false or cannot be read. In every other case
                        // AlertBox gets no handler for that button.
                        View.OnClickListener paperListener = null;
                        View.OnClickListener closeListener;

                        view = activity.getLayoutInflater().inflate(R.layout.dialog_show_data2, null);
                        ArrayList<String> data = new ArrayList<String>();
                        // Status "1" lists the invoice number and may set a paper handler. Any
                        // other status shows invoice_str and two blank slots, and never sets one.
                        if ("1".equals(holder.mItem.Invoice_status)) {
                            try {
                                // getBoolean throws JSONException when the key is missing or not a
                                // boolean. The catch builds the same handler, so an unreadable
                                // flag acts like false.
                                if (!holder.mItem.Invoice.getBoolean("invoice_hasfp")) {
                                    paperListener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(activity,InvoiceNeedPaper.class);
                                            intent.putExtra("OrderNo",holder.mItem.orders_no);
                                            activity.startActivity(intent);

                                            AD.dismiss();
                                        }
                                    };
                                }
                            }catch (JSONException je){
                                paperListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity,InvoiceNeedPaper.class);
                                        intent.putExtra("OrderNo",holder.mItem.orders_no);
                                        activity.startActivity(intent);
                                        AD.dismiss();
                                    }
                                };
                            }
                            data.add(activity.getResources().getString(R.string.daf_00001243));
                            try {
                                // The flag is read again to build the label. When it is true, a
                                // resource string in parentheses is added before the colon. If it
                                // cannot be read, the catch writes the label followed directly by
                                // the number.
                                if (!holder.mItem.Invoice.getBoolean("invoice_hasfp")) {
                                    data.add("發票號碼:"+RareFunction.getJsonString(holder.mItem.Invoice, "invoice_no"));
                                }else{
                                    data.add("發票號碼("+activity.getResources().getString(R.string.daf_00000653)+"):"+RareFunction.getJsonString(holder.mItem.Invoice, "invoice_no"));
                                }
                            }catch (Exception je){
                                data.add("發票號碼"+RareFunction.getJsonString(holder.mItem.Invoice, "invoice_no"));
                            }
                            data.add("");
                            data.add(activity.getResources().getString(R.string.daf_00001221));
                            data.add(activity.getResources().getString(R.string.daf_00001970));
                        }else{
                            data.add(activity.getResources().getString(R.string.daf_00001243));
                            data.add(RareFunction.getJsonString(holder.mItem.Invoice, "invoice_str"));
                            data.add("");
                            data.add("");
                            data.add(activity.getResources().getString(R.string.daf_00001970));
                        }

                        closeListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AD.dismiss();
                            }
                        };
                        // Dialog type 4 receives paperListener, which may be null, as its first
                        // handler and closeListener as its second.
                        AD = DafFunction.AlertBox(activity, 4, view, paperListener, closeListener, null, data, false,null);
                    }
                });
            } else {
                holder.btn_see_invoce.setVisibility(View.GONE);
            }

            // Every order that is not from a store shows this button. It opens CustomerAsk with
            // request code 556.
            holder.btn_ask.setVisibility(View.VISIBLE);
            holder.btn_ask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity,CustomerAsk.class);
                    intent.putExtra("OrderNo",holder.mItem.orders_no);
                    activity.startActivityForResult(intent, 556);
                }
            });
        }

        // The action tag here is the Integer position rather than a String, which separates row
        // clicks from "FirstViewReturn" and "Cancel".
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setTag(R.string.adapter_view_index, Integer.valueOf(position));
                v.setTag(R.string.adapter_view_data, mValues.get(position));
                v.setTag(R.string.adapter_view_action, Integer.valueOf(position));
                if (listener != null)
                    listener.onClick(v);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Replaces any earlier listener. Rows already bound use the new one too, because their
     * handlers read the field when clicked.
     */
    public void SetOnItemClick(View.OnClickListener listener1) {
        listener = listener1;
    }

    /**
     * An inner class, so each holder keeps a reference to its adapter. It looks views up once per
     * inflated row so that binding does not repeat findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView tv_order_no, tv_order_status, tv_buycnt, tv_buymoney, btn_order_detail;
        public ImageView iv_img1, iv_img2;
        public Button btn_cancel_order, btn_return_process, btn_want_to_return, btn_see_invoce, btn_ask;
        public OrderItem mItem;

        /**
         * Each lookup runs once. If an id is absent from order_listitem, findViewById returns
         * null, and onBindViewHolder fails when it uses that view.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            tv_order_no = (TextView) view.findViewById(R.id.tv_order_no);
            tv_order_status = (TextView) mView.findViewById(R.id.tv_order_status);
            tv_buycnt = (TextView) mView.findViewById(R.id.tv_buycnt);
            tv_buymoney = (TextView) mView.findViewById(R.id.tv_buymoney);
            iv_img1 = (ImageView) mView.findViewById(R.id.iv_img1);
            iv_img2 = (ImageView) mView.findViewById(R.id.iv_img2);
            btn_return_process = (Button) mView.findViewById(R.id.btn_return_process);
            btn_want_to_return = (Button) mView.findViewById(R.id.btn_want_to_return);
            btn_cancel_order = (Button) mView.findViewById(R.id.btn_cancel_order);
            btn_see_invoce = (Button) mView.findViewById(R.id.btn_see_invoce);
            btn_ask = (Button) mView.findViewById(R.id.btn_ask);
            btn_order_detail = (TextView) mView.findViewById(R.id.btn_order_detail);
        }
    }
}
