/*
 * Shows the signed-in member's orders as a paged list, with infinite scroll, searching by order
 * number and cancelling an order. Load, Search and CancelOrder each run an HTTP request on a
 * background thread and post the raw reply to the handler as message code 200, 300 or 400. The
 * handler parses the JSON on the main thread and appends to or replaces list_data, whose ITEMS
 * list backs the adapter. The flags and next-page URLs are shared between the scroll listener, the
 * dialogs and the handler, and they decide which request runs next and whether another page is
 * fetched at all. A successful cancel, or a result for request code 557, resets that state and
 * reloads the full list from its first page.
 */
package com.welnerix.daf2019.Order;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnerix.Lib.OkHttp;
import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.Moudle.ThreadCenter;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.DafConfig;
import com.welnerix.daf2019.DafFunction;
import com.welnerix.daf2019.R;
import com.welnerix.obj.ListContent;
import com.welnerix.obj.OrderItem;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderList extends DafActivity {

    /**
     * Stays true until the first time a full-list reply has no "List", so the empty-list toast
     * appears only on that reply.
     */
    boolean isInit = true;
    /**
     * Set before a request starts so the scroll listener does not start a second request for the
     * same page. It is cleared when the handler takes the response, or after an IOException, so
     * that scrolling loads again.
     */
    boolean isLoading = false;
    /**
     * Set when a reply has no "List", other than a new search's. Load and Search then return at
     * once until something clears it.
     */
    boolean isEnd = false;
    /**
     * Becomes true once a search returns items; from then on, until the full list is reloaded,
     * scrolling to the bottom fetches more search results instead of more of the full list.
     */
    boolean isSearch = false;

    /**
     * Page URL taken from the last full-list reply's "NextUrl"; while null, Load requests the base
     * member URL.
     */
    String NextUrl = null;
    /**
     * Search counterpart of NextUrl; cleared by each new search so the query starts again from its
     * first page.
     */
    String NextSearchUrl = null;
    /**
     * Order number of the current search, kept so that scroll paging can repeat the same query.
     */
    String SearchOrderId = null;

    /**
     * Adapter over list_data.ITEMS, so every change to list_data must be followed by
     * notifyDataSetChanged to show up.
     */
    OrderListRecyclerViewAdapter orderListRecyclerViewAdapter;
    ListContent<OrderItem> list_data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_list);

        //initial data
        Load();

        //get List object
        list_data = new ListContent<OrderItem>();

        //set recycler view
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter receives list_data.ITEMS, and Clear and addItem change the items that the
        // adapter reads.
        mRecyclerView.setAdapter(orderListRecyclerViewAdapter = new OrderListRecyclerViewAdapter(activity, list_data.ITEMS));
        orderListRecyclerViewAdapter.SetOnItemClick(detail_clickListener);

        //back button
        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    // 移動中
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // 判斷是否滑動到底部
                        if (!recyclerView.canScrollVertically(RecyclerView.FOCUS_DOWN) && isLoading == false) {
                            if (isSearch)
                                Search(SearchOrderId, 0);
                            else
                                Load();
                        }
                    }
        });

        //search button
        findViewById(R.id.ibtn_search).setOnClickListener(search_clickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 556:
                // Any result code above -1 opens the detail screen with FirstView set to 1, using
                // the order number returned in the data intent.
                if (resultCode > -1) {
                    Intent intent = new Intent(activity, OrderDetail.class);
                    intent.putExtra("OrderNo", data.getStringExtra("OrderNo"));
                    intent.putExtra("FirstView", 1);
                    startActivity(intent);
                }
                break;
            case 557:
                // Resets paging to the full list so the reload starts from page one with an empty
                // adapter; NextSearchUrl is left as it is.
                NextUrl = null;
                isLoading = false;
                isEnd = false;
                isSearch = false;
                list_data.Clear();
                orderListRecyclerViewAdapter.notifyDataSetChanged();
                Load();
                break;
        }
    }

    //載入訂單列表
    public void Load(){
        // After the server has reported no more orders, no request is made until something clears
        // isEnd.
        if(isEnd)
            return;

        // Set on the calling thread before the worker starts, so the scroll listener cannot start
        // a second load in between.
        isLoading = true;
        ProgressDialog pd = RareFunction.getProgressDialog(activity);
        pd.show();

        ThreadCenter.addThread(new Thread(){
            @Override
            public void run() {
                String url = DafConfig.getUrl(activity, "/member/");
                OkHttp okhttp;
                // The next-page URL from the previous reply wins; only when it is null is the base
                // member list requested.
                if(NextUrl != null)
                    okhttp = new OkHttp(activity, NextUrl);
                else
                    okhttp = new OkHttp(activity, url);

                okhttp.SetGet();
                okhttp.ShowPara();

                try {
                    String result = okhttp.getResponseString("UTF-8", false);
                    RareFunction.debug(result, 5);

                    Message msg = new Message();
                    msg.what = 200;
                    msg.obj = result;
                    // On success the dialog is dismissed before the message is posted, and
                    // isLoading is cleared by the handler rather than here.
                    pd.dismiss();
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    // Cleared on failure so that scrolling can retry; nothing is posted to the
                    // handler in this case.
                    isLoading = false;
                    pd.dismiss();
                    Error_log.ErrProcess(e);
                }
            }
        });
    }

    /**
     * firstSearch is 1 for a search started from the dialog and 0 for scroll paging; it travels to
     * the handler in msg.arg1.
     */
    public void Search(String orderID, int firstSearch){
        if(isEnd)
            return;

        isLoading = true;
        ProgressDialog pd = RareFunction.getProgressDialog(activity);
        pd.show();

        ThreadCenter.addThread(new Thread(){
            @Override
            public void run() {
                String url = DafConfig.getUrl(activity, "/member/");
                RareFunction.debug(url, 5);
                OkHttp okhttp;
                if(NextSearchUrl != null)
                    okhttp = new OkHttp(activity, NextSearchUrl);
                else
                    okhttp = new OkHttp(activity, url + "?qorderNo=" + Uri.encode(orderID));
                okhttp.SetGet();

                try {
                    String result = okhttp.getResponseString("UTF-8", false);
                    RareFunction.debug(result, 5);

                    Message msg = new Message();
                    msg.what = 300;
                    msg.obj = result;
                    // Tells the handler whether to replace the shown list (1) or append to it (0).
                    msg.arg1 = firstSearch;
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    isLoading = false;
                    Error_log.ErrProcess(e);
                }
                // Unlike Load, the dialog is dismissed after the try, so both the success path and
                // the IOException path close it.
                pd.dismiss();
            }
        });
    }

    /**
     * Posts the order's orders_no as "cancelno"; the handler's code-400 branch reports the outcome
     * and reloads on success.
     */
    public void CancelOrder(OrderItem orderItem){
        ProgressDialog pd = RareFunction.getProgressDialog(activity);
        pd.show();

        ThreadCenter.addThread(new Thread(){
            @Override
            public void run() {
                String url = DafConfig.getUrl(activity, "/member/cancel");
                OkHttp okhttp = new OkHttp(activity, url);
                okhttp.SetParadata("cancelno", orderItem.orders_no);
                okhttp.SetPost();

                try {
                    String result = okhttp.getResponseString("UTF-8");
                    RareFunction.debug("CancelOrder:" + result, 3);

                    Message msg = new Message();
                    msg.what = 400;
                    msg.obj = result;
                    pd.dismiss();
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    pd.dismiss();
                    Error_log.ErrProcess(e);
                }
            }
        });
    }

    /**
     * Handles taps on list rows; the row view carries its OrderItem and an optional action under
     * two resource-keyed tags.
     */
    View.OnClickListener detail_clickListener = new View.OnClickListener() {

        // Holds the confirmation dialog so that its button listeners can dismiss it; it is
        // assigned before either button can be pressed.
        AlertDialog AD;

        @Override
        public void onClick(View v) {
            final OrderItem orderItem = (OrderItem)v.getTag(R.string.adapter_view_data);

            // Orders with is_store "1" open the store detail screen, and no action tag is checked
            // for them.
            if("1".equals(orderItem.is_store)){
                Intent intent = new Intent(activity, OrderDetailStore.class);
                intent.putExtra("OrderNo", orderItem.orders_no);
                startActivity(intent);
            } else {
                Intent intent = new Intent(activity, OrderDetail.class);
                intent.putExtra("OrderNo", orderItem.orders_no);

                // A "FirstViewReturn" action opens the detail with FirstView 2, and "Cancel" asks
                // for confirmation first; any other tap just opens the detail.
                if ("FirstViewReturn".equals(v.getTag(R.string.adapter_view_action))) {
                    intent.putExtra("FirstView", 2);
                    startActivity(intent);
                } else if ("Cancel".equals(v.getTag(R.string.adapter_view_action))) {
                    final View dialog_view = activity.getLayoutInflater().inflate(R.layout.dialog_show_data2, null);

                    View.OnClickListener positiveListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The cancel request starts before the dialog is dismissed; its result
                            // arrives later through handler code 400.
                            CancelOrder(orderItem);
                            AD.dismiss();
                        }
                    };

                    View.OnClickListener negativeListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AD.dismiss();
                        }
                    };

                    ArrayList<String> nlist = new ArrayList<String>();
                    nlist.add(getResources().getString(R.string.daf_00000423));
                    nlist.add("");
                    nlist.add(getResources().getString(R.string.daf_00001559));
                    nlist.add(getResources().getString(R.string.daf_00001287));
                    nlist.add(getResources().getString(R.string.daf_00000420));

                    // The dialog type, layout, listeners and the five-item text list go to
                    // AlertBox, whose handling of them is not shown here.
                    AD = DafFunction.AlertBox(activity, 4, dialog_view, positiveListener, negativeListener, null, nlist, false, null);
                } else {
                    startActivity(intent);
                }
            }
        }
    };

    View.OnClickListener search_clickListener = new View.OnClickListener(){

        AlertDialog AD;
        @Override
        public void onClick(View v) {
            final View dialog_view = activity.getLayoutInflater().inflate(R.layout.dialog_change_data2, null);
            View.OnClickListener positiveListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The typed text is used exactly as entered, so an empty field searches with
                    // an empty qorderNo.
                    String data = ((EditText) dialog_view.findViewById(R.id.data)).getText().toString();
                    SearchOrderId = data;
                    // Clearing NextSearchUrl and isEnd starts the new query from its first page,
                    // even after a previous search reached its end.
                    NextSearchUrl = null;
                    isEnd = false;

                    RareFunction.debug("zanto orderID:" + data, 5);
                    DafFunction.DafEvent_RD_LOG_FIREBASE(activity, "OrderList Search");

                    // Passes 1 so that a non-empty reply replaces the current list instead of
                    // extending it.
                    Search(data, 1);
                    AD.dismiss();
                }
            };

            View.OnClickListener negativeListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AD.dismiss();
                }
            };

            ArrayList<String> nlist = new ArrayList<String>();
            nlist.add(getResources().getString(R.string.daf_00002148));
            nlist.add(getResources().getString(R.string.daf_00001568));
            nlist.add("");
            nlist.add(getResources().getString(R.string.daf_00000420));
            nlist.add(getResources().getString(R.string.daf_00001289));

            // The negative and positive listeners are passed in the opposite order from the cancel
            // dialog's AlertBox call.
            AD = DafFunction.AlertBox(activity, 6, dialog_view, negativeListener, positiveListener, null, nlist, false, null);
        }
    };

    /**
     * Created on the main thread, so every branch runs there and can touch the views and list_data
     * without extra locking.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    // Cleared here on the main thread, so no scroll starts a load before NextUrl below is updated.
                    isLoading = false;
                    try {
                        JSONObject jobj = new JSONObject(msg.obj.toString());
                        // Any "s" other than 1 only shows a failure toast, and list and paging
                        // state stay as they were.
                        if (jobj.getInt("s") == 1) {
                            //下一訂單頁
                            if (!jobj.isNull("NextUrl")) {
                                NextUrl = jobj.getString("NextUrl");
                                RareFunction.debug("NextUrl:" + NextUrl, 4);
                            }

                            //訂單資料
                            if (jobj.isNull("List")) {
                                if(isInit) {
                                    RareFunction.ToastMsg(activity, getResources().getString(R.string.daf_00023573));
                                    isInit = false;
                                }
                                // Stops further full-list loading until a 557 result or a
                                // successful cancel clears the flag.
                                isEnd = true;
                            } else {
                                JSONArray jarray = jobj.getJSONArray("List");
                                for (int i = 0; i < jarray.length(); i++) {
                                    // Each element of "List" becomes one OrderItem and is appended
                                    // after the orders already shown.
                                    OrderItem orderItem = new OrderItem(jarray.getJSONObject(i));
                                    list_data.addItem(orderItem);
                                }
                                orderListRecyclerViewAdapter.notifyDataSetChanged();
                            }
                        } else {
                            RareFunction.ToastMsg(activity, "連線失敗，請再試一次");
                        }
                    } catch (Exception e) {
                        Error_log.ErrProcess(e);
                    }
                    break;
                case 300:
                    isLoading = false;
                    try{
                        JSONObject jobj = new JSONObject(msg.obj.toString());
                        // Same reply shape as the full list: "s", an optional "NextUrl" and an
                        // optional "List" array.
                        if (jobj.getInt("s") == 1) {
                            //下一搜尋訂單資訊頁
                            if (!jobj.isNull("NextUrl")) {
                                NextSearchUrl = jobj.getString("NextUrl");
                                RareFunction.debug("NextSearchUrl:" + NextSearchUrl, 4);
                            }

                            if (jobj.isNull("List")) {
                                // The empty-result message is shown only for a search started from
                                // the dialog; the list it leaves shown keeps loading its next pages.
                                if(msg.arg1 == 1) {
                                    RareFunction.ToastMsg(activity, getResources().getString(R.string.daf_00023573));
                                } else {
                                    isEnd = true;
                                }
                            } else {
                                RareFunction.debug("msg.arg1:" + msg.arg1, 5);
                                // A search started from the dialog replaces whatever list was
                                // shown, whether orders or an earlier search's results.
                                if(msg.arg1 == 1)
                                    list_data.Clear();
                                // From now on scroll paging calls Search with SearchOrderId
                                // instead of Load.
                                isSearch = true;
                                JSONArray jarray = jobj.getJSONArray("List");
                                for (int i = 0; i < jarray.length(); i++) {
                                    OrderItem orderItem = new OrderItem(jarray.getJSONObject(i));
                                    list_data.addItem(orderItem);
                                }
                                orderListRecyclerViewAdapter.notifyDataSetChanged();
                            }
                        } else {
                            RareFunction.ToastMsg(activity, "連線失敗，請再試一次");
                        }
                    }catch (Exception e) {
                        Error_log.ErrProcess(e);
                    }
                    break;
                case 400:
                    try {
                        JSONObject jobj = new JSONObject(msg.obj.toString());
                        // A successful cancel resets both paging URLs and all flags, empties the
                        // list and reloads the full order list from page one.
                        if (jobj.getInt("s") == 1) {
                            RareFunction.ToastMsg(activity, getResources().getString(R.string.daf_00015127));
                            NextUrl = null;
                            NextSearchUrl = null;
                            isLoading = false;
                            isEnd = false;
                            isSearch = false;
                            list_data.Clear();
                            orderListRecyclerViewAdapter.notifyDataSetChanged();
                            Load();
                        } else {
                            // When "s" is not 1, the server's "msg" text is shown to the user as
                            // it is.
                            RareFunction.ToastMsg(activity, jobj.getString("msg"));
                        }
                    } catch (Exception e) {
                        Error_log.ErrProcess(e);
                        // Any failure while parsing, including a missing "s" or "msg" field, shows
                        // a generic toast after the error is logged.
                        RareFunction.ToastMsg(activity, getResources().getString(R.string.daf_00001560));
                    }
            }

            super.handleMessage(msg);
        }

    };
}
