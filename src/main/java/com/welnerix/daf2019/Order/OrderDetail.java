/*
 * Shows one order on a three-tab pager: the order with its items and totals, the customer-service
 * questions about it, and its returns. onCreate reads the order number and options from the
 * intent, inflates the three page views once, and starts LoadP1 behind a progress dialog. Each
 * Load method hands ThreadCenter a thread that fetches JSON and posts it to the handler. The
 * handler stores it in P1Data, P2Data or P3Data, requests the other two pages once the order has
 * been read, and attaches the pager adapter, which reuses the same three views and refills them
 * through p1_init, p2_init and p3_init from the JSON stored at that moment. Child screens report
 * back through onActivityResult: a sent reply is appended under its question, a picked store is
 * shown and later saved with a fourth request, and a login or return-detail result may reload or
 * close the screen, while an unsaved store makes the exit button and the back key ask before
 * closing.
 */
package com.welnerix.daf2019.Order;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welnerix.Lib.OkHttp;
import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.Moudle.ImageCenterV2;
import com.welnerix.Moudle.ThreadCenter;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.DafConfig;
import com.welnerix.daf2019.DafFunction;
import com.welnerix.daf2019.ProductShow;
import com.welnerix.daf2019.R;
import com.welnerix.daf2019.Return.ReturnDetail;
import com.welnerix.daf2019.popup.CustomerReply;
import com.welnerix.daf2019.popup.DafWebviewWindow;
import com.welnerix.daf2019.popup.Login;
import com.welnerix.obj.OrderDetailItem;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetail extends DafActivity
{
    /**
     * Progress dialog shown from the end of onCreate until the handler has counted all three page
     * responses. It is set to null once dismissed, so later messages skip the dismiss.
     */
    ProgressDialog pd;
    /**
     * Order number from the "OrderNo" extra. The requests send it as "orderNo", "no" or "ono", and
     * onCreate closes the screen when the extra is absent.
     */
    String OrderNo=null;
    /**
     * JSON text of the store returned by the store window for request 334. It is kept until the
     * save button sends its storeid, storename and address.
     */
    String SevenDataString = null;
    /**
     * Question id from the "csReply" extra. When set, p2_init leaves only the question with this
     * id expanded; when null, only the first question stays expanded.
     */
    String csID=null;
    /**
     * Parsed order response, set by message 201. p1_init reads it on every build of page 0,
     * including the top-level "change_store" and "GetDCoin", and the handler tests its "s" before
     * attaching the adapter.
     */
    JSONObject P1Data=null;
    /**
     * Parsed questions response from message 202. It must be non-null before p2_init fills
     * anything or a reply from CustomerReply is appended.
     */
    JSONObject P2Data=null;
    /**
     * Parsed returns response from message 203, read by p3_init and by the attach test for tab 2.
     */
    JSONObject P3Data=null;
    /**
     * Counts page responses 201, 202 and 203. The progress dialog closes once the count passes 2,
     * which means all three have arrived. A request that throws IOException sends an empty body,
     * so it counts like any unreadable answer.
     */
    byte LoadCnt=0;
    /**
     * The tab to open first: 0, 1 or 2. 1 is forced when "csReply" is given, and 2 also opens the
     * first return automatically, once.
     */
    int FirstView=0;
    /**
     * Set when FirstView 2 has opened the first return, so that a returns page built again later
     * does not open it again.
     */
    boolean FirstReturnOpened=false;
    /**
     * From the "FinishPage" extra. It is read only when ReturnDetail returns with request 994.
     */
    boolean FinishPage=false;
    private TabLayout mTablayout;
    /**
     * Its listener is added in the handler together with the adapter, so swiping moves the tabs
     * only after data has arrived.
     */
    ViewPager viewPager;
    /**
     * The three page views are inflated once in onCreate and kept here. The adapter adds and
     * removes these same objects, so each init method clears its list before refilling it.
     */
    ArrayList<View> viewList;
    /**
     * Tab titles in page order; its size is the page count the adapter reports.
     */
    ArrayList<String> titleList;
    /**
     * True while no picked store is waiting to be saved. A store result for request 334 sets it
     * false, and a save answer with s == 1 sets it true again. While it is false, the exit button
     * and the back key show a confirm dialog instead of closing.
     */
    boolean store711SaveOrNotFlag=true;
    /**
     * Confirm dialog from the back key, kept in a field so that its own buttons can dismiss it
     * after AlertBox has returned it.
     */
    AlertDialog AD2;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * it is bound to that thread's Looper and handleMessage runs on the UI thread. This lets the
     * worker threads hand over bodies that then change views. Codes 201, 202 and 203 carry the
     * three page responses, and 335 carries the store-save answer.
     */
    private Handler handler=new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 201: //P1
                    try
                    {
                        // An empty body from a failed request, or any text that is not a JSON
                        // object, throws here and takes the catch path.
                        P1Data=new JSONObject(msg.obj.toString());
                    } catch (Exception ex) {
                        Error_log.ErrProcess(ex);
                        // Without the order there is nothing to show: the other two pages are not
                        // requested, all three count as arrived, and the screen closes.
                        LoadCnt=3;
                        finish();
                        break;
                    }

                    // The questions and returns are requested only after the order was read. Both
                    // run on their own threads, so 202 and 203 may arrive in either order.
                    LoadP2();
                    LoadP3();
                    LoadCnt++;
                    break;
                case 202: //P2
                    try
                    {
                        RareFunction.debug(msg.obj.toString(),5);
                        P2Data=new JSONObject(msg.obj.toString());
                    } catch (Exception ex) {
                        Error_log.ErrProcess(ex);
                    }
                    // For tabs 0 and 1 the adapter is attached here, when the order or the
                    // questions call reports s == 1, even if the questions could not be read.
                    // For tab 2 it waits for the returns response below.
                    if(FirstView<2&&("1".equals(RareFunction.getJsonString(P1Data,"s"))||"1".equals(RareFunction.getJsonString(P2Data,"s"))))
                    {
                        pagerAdapter.notifyDataSetChanged();
                        viewPager.setAdapter(pagerAdapter);
                        // Keeps the tab strip in step when the user swipes. The tab listener set
                        // in onCreate covers the other direction.
                        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTablayout));
                        if(FirstView==1)
                        {
                            // This is set after setAdapter, because the pager needs an adapter
                            // before it can move to page 1.
                            viewPager.setCurrentItem(1);
                        }
                    } else {
                        // A questions page built before this answer is filled here.
                        p2_init(viewList.get(1));
                    }
                    LoadCnt++;
                    break;
                case 203: //P3
                    try
                    {
                        RareFunction.debug(msg.obj.toString(),5);
                        P3Data=new JSONObject(msg.obj.toString());
                    } catch (Exception ex) {
                        Error_log.ErrProcess(ex);
                    }
                    // This is exclusive with the P2 branch, because FirstView == 2 never
                    // attaches there. The page-change listener is therefore added once per
                    // load. As there, the order loading is enough to attach the adapter.
                    if(FirstView==2&&("1".equals(RareFunction.getJsonString(P1Data,"s"))||"1".equals(RareFunction.getJsonString(P3Data,"s"))))
                    {
                        pagerAdapter.notifyDataSetChanged();
                        viewPager.setAdapter(pagerAdapter);
                        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTablayout));
                        viewPager.setCurrentItem(2);
                    } else {
                        // notifyDataSetChanged does not rebuild existing pages, so a returns page
                        // built before this answer is filled here.
                        pagerAdapter.notifyDataSetChanged();
                        p3_init(viewList.get(2));
                    }
                    LoadCnt++;
                    break;
                case 335: // 7-11儲存
                    try
                    {
                        RareFunction.debug(msg.obj.toString(),5);

                        // Answer to the store save sent by the save button. Any s other than 1
                        // leaves the save button showing and the flag false, so closing still
                        // asks.
                        JSONObject jobj=new JSONObject(msg.obj.toString());
                        if(jobj.getInt("s")==1)
                        {
                            RareFunction.ToastMsg(activity, jobj.getString("msg"));

                            // Looked up through the activity window rather than through the page
                            // view. It finds the button held by page 0 while that page is
                            // attached.
                            Button btn_save=(Button)findViewById(R.id.btn_seven_save);
                            btn_save.setVisibility(android.view.View.GONE);
                            store711SaveOrNotFlag=true;
                        }
                    } catch (Exception ex) {
                        Error_log.ErrProcess(ex);
                    }
                    break;
            }

            // Checked after every message, 335 included. Once the dialog has been dismissed, pd is
            // null and later messages pass over this.
            if(LoadCnt>2) {
                if (pd != null) {
                    pd.dismiss();
                    pd = null;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Serves the three views built in onCreate instead of creating new ones. A page built again
     * after scrolling away is refilled from the JSON stored at that time.
     */
    PagerAdapter pagerAdapter=new PagerAdapter()
    {
        @Override
        public int getCount() {
            // Three pages, from the titles added in onCreate.
            return titleList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the same stored view that instantiateItem added, so it has no parent and can
            // be added again later.
            container.removeView(viewList.get(position));
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Returns the PagerAdapter default, which reports every page as keeping its position.
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titleList.get(position);
        }

        // Adds the stored view for this position and fills it from the JSON held now. Position 2
        // may also open the first return.
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Position 0, 1 or 2 indexes viewList directly, and destroyItem takes a view out of
            // the container before the same view can be added again.
            View view=viewList.get(position);
            container.addView(view);
            switch(position)
            {
                case 0: //P1
                    p1_init(view);
                    break;
                case 1: //P2
                    p2_init(view);
                    break;
                case 2: //P3
                    p3_init(view);
                    // Opens the first return directly, once. With FinishPage set, coming back from
                    // it closes this screen as well.
                    if(FirstView==2&&!FirstReturnOpened)
                    {
                        LinearLayout ll_list=(LinearLayout)view.findViewById(R.id.list);
                        // The list has no child while the returns are still missing or empty. The
                        // flag then stays false, and the click is tried again the next time this
                        // page is built.
                        if(ll_list.getChildAt(0)!=null)
                        {
                            FirstReturnOpened=true;
                            ll_list.getChildAt(0).performClick(); //launch ReturnDetail Page
                        }
                    }
                    break;
            }

            // The view itself serves as the key object, which matches the identity test in
            // isViewFromObject.
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view==object;
        }
    };

    /**
     * One OrderDetailItem for each entry of Data.detail that p1_init reaches, rebuilt on every
     * call.
     */
    List<OrderDetailItem> P1_List;
    OrderDetailRecyclerViewAdapter orderDetailRecyclerViewAdapter;

    /**
     * Reads the intent, builds the three pages and tabs, wires the exit button and starts the
     * first load. Extras are read in order, so "csReply" overrides any "FirstView" value by
     * forcing tab 1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_detail);

        // When the user is not logged in, Login opens for request 889. The load at the end of this
        // method still starts, and onActivityResult loads the order again after a login or closes
        // the screen without one.
        if(DafFunction.isDafLogin(activity)==false)
        {
            Intent intent=new Intent(activity, Login.class);
            activity.startActivityForResult(intent, 889);
            activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
        }

        if(getIntent().hasExtra("OrderNo")==true)
        {
            OrderNo=getIntent().getStringExtra("OrderNo");
        }

        if(getIntent().hasExtra("FirstView")==true)
        {
            FirstView=getIntent().getIntExtra("FirstView",0);
        }

        if(getIntent().hasExtra("csReply")==true)
        {
            csID=getIntent().getStringExtra("csReply");
            FirstView=1;
        }

        if(getIntent().hasExtra("FinishPage")==true)
        {
            FinishPage=getIntent().getBooleanExtra("FinishPage",false);
        }

        // finish() only marks the activity to close. The rest of onCreate still runs after it.
        if(OrderNo==null)
        {
            finish();
        }

        viewPager=(ViewPager)findViewById(R.id.viewpager);
        mTablayout=(TabLayout)findViewById(R.id.tabs);
        viewList=new ArrayList<View>();
        titleList=new ArrayList<String>();
        // Inflated with no parent; the adapter attaches each one to the pager when its page is
        // built.
        viewList.add(activity.getLayoutInflater().inflate(R.layout.order_detail_p1,null));
        viewList.add(activity.getLayoutInflater().inflate(R.layout.order_detail_p2,null));
        viewList.add(activity.getLayoutInflater().inflate(R.layout.order_detail_p3,null));
        // The tabs and titleList take the same three strings in the same order, so tab i and page
        // i match.
        mTablayout.addTab(mTablayout.newTab().setText(getResources().getString(R.string.daf_00001573)));
        mTablayout.addTab(mTablayout.newTab().setText(getResources().getString(R.string.daf_00002723)));
        mTablayout.addTab(mTablayout.newTab().setText(getResources().getString(R.string.daf_00001882)));
        titleList.add(getResources().getString(R.string.daf_00001573));
        titleList.add(getResources().getString(R.string.daf_00002723));
        titleList.add(getResources().getString(R.string.daf_00001882));
        // Tapping a tab moves the pager. The page-change listener that the handler adds moves the
        // tabs when the user swipes.
        mTablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The exit button follows the same rule as the back key in onKeyDown: it closes at once,
        // or asks first while a picked store is unsaved.
        findViewById(R.id.ibtn_exit).setOnClickListener(new android.view.View.OnClickListener() {

            // The dialog is held by this listener so that its own buttons can dismiss it.
            private AlertDialog AD;

            @Override
            public void onClick(android.view.View v) {
                if(store711SaveOrNotFlag)
                {
                    finish();
                } else {

                    // Both listeners read AD only when clicked, which happens after AlertBox below
                    // has stored the dialog in it.
                    View.OnClickListener confirm_listener = new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                            finish();
                            AD.dismiss();
                        }
                    };

                    android.view.View.OnClickListener cancel_listener = new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                            AD.dismiss();
                        }
                    };

                    // The back-key dialog in onKeyDown builds the same five strings in the same
                    // order.
                    ArrayList<String> arrayList = new ArrayList<String>();
                    arrayList.add("");
                    arrayList.add(getResources().getString(R.string.daf_00038060));
                    arrayList.add("");
                    arrayList.add(getResources().getString(R.string.daf_00000420));
                    arrayList.add(getResources().getString(R.string.daf_00038213));

                    android.view.View view = activity.getLayoutInflater().inflate(R.layout.dialog_show_data2, null);

                    // Cancel only closes the dialog. Confirm closes the screen, and the picked
                    // store is left unsaved.
                    AD = DafFunction.AlertBox(activity, 4, view, cancel_listener, confirm_listener, null, arrayList, false, null);
                }

            }
        });

        // The dialog stays up until the handler has counted three page responses, or until a
        // failed order read sets the count to 3 itself.
        pd = RareFunction.getProgressDialog(activity);
        pd.show();
        LoadP1(OrderNo);

    }

    /**
     * Back closes the screen at once unless a picked store is unsaved; in that case it asks first,
     * like the exit button. Other keys go straight to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            RareFunction.debug("tester store711SaveOrNotFlag:"+store711SaveOrNotFlag,5);
            if(!store711SaveOrNotFlag)
            {
                android.view.View.OnClickListener confirm_listener = new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        finish();
                        AD2.dismiss();
                    }
                };

                android.view.View.OnClickListener cancel_listener = new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        AD2.dismiss();
                    }
                };

                ArrayList<String> arrayList = new ArrayList<String>();
                arrayList.add("");
                arrayList.add(getResources().getString(R.string.daf_00038060));
                arrayList.add("");
                arrayList.add(getResources().getString(R.string.daf_00000420));
                arrayList.add(getResources().getString(R.string.daf_00038213));

                android.view.View view = activity.getLayoutInflater().inflate(R.layout.dialog_show_data2, null);

                AD2 = DafFunction.AlertBox(activity, 4, view, cancel_listener, confirm_listener, null, arrayList, false, null);

                // super.onKeyDown is skipped on this path, so the activity's default back handling
                // does not run and only the dialog decides whether the screen closes.
                return false;
            } else {
                // After finish() the key still goes on to super.onKeyDown below.
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fetches the order on a thread handed to ThreadCenter and posts the body as message 201. It
     * is called from onCreate and again after a successful login. The order number sent is this
     * parameter, which shadows the field of the same name.
     */
    public void LoadP1(String OrderNo)
    {
        ThreadCenter.addThread(new Thread(){
            @Override
            public void run() {
                String URL= DafConfig.getUrl(activity,"/member/APP_orderdetail");
                OkHttp okHttp=new OkHttp(activity, URL);
                okHttp.SetGet();
                okHttp.SetParadata("orderNo",OrderNo);
                // In debug mode an extra DEBUG parameter is added. The same line appears in each
                // page request.
                if(DafConfig.LUCKYBAG_DEBUG_MODE==true)okHttp.SetParadata("DEBUG",123);
                try
                {
                    Message msg=new Message();
                    msg.what=201;
                    // The network call runs on this worker thread. An IOException sends an
                    // empty body.
                    msg.obj=okHttp.getResponseString("UTF-8",false);
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    Error_log.ErrProcess(e);
                    handler.obtainMessage(201,"").sendToTarget();
                }
            }
        });
    }

    /**
     * Fetches the customer-service questions for the order and posts them as message 202. An
     * IOException posts an empty body instead, which the handler still counts.
     */
    public void LoadP2()
    {
        ThreadCenter.addThread(new Thread(){
            @Override
            public void run() {
                String URL= DafConfig.getUrl(activity,"/member/cslist");
                OkHttp okHttp=new OkHttp(activity, URL);
                okHttp.SetGet();
                okHttp.SetParadata("orderNo",OrderNo);
                if(DafConfig.LUCKYBAG_DEBUG_MODE==true)okHttp.SetParadata("DEBUG",123);
                try
                {
                    Message msg=new Message();
                    msg.what=202;
                    msg.obj=okHttp.getResponseString("UTF-8");
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    Error_log.ErrProcess(e);
                    e.printStackTrace();
                    handler.obtainMessage(202,"").sendToTarget();
                }

            }
        });
    }

    /**
     * Fetches the order's returns, sending the order number under "no", and posts them as message
     * 203. An IOException posts an empty body.
     */
    public void LoadP3()
    {
        ThreadCenter.addThread(new Thread(){
            @Override
            public void run()
            {
                String URL= DafConfig.getUrl(activity,"/return/info");
                OkHttp okHttp=new OkHttp(activity, URL);
                okHttp.SetGet();
                okHttp.SetParadata("no",OrderNo);
                if(DafConfig.LUCKYBAG_DEBUG_MODE==true)okHttp.SetParadata("DEBUG",123);
                try
                {
                    Message msg=new Message();
                    msg.what=203;
                    msg.obj=okHttp.getResponseString("UTF-8");
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    Error_log.ErrProcess(e);
                    handler.obtainMessage(203,"").sendToTarget();
                }
            }
        });
    }

    /**
     * The questions page view last passed to p2_init. It is kept so that a reply from
     * CustomerReply can be added to it without rebuilding the page.
     */
    View P2=null;

    /**
     * Handles by request code the child screens this activity starts: 996 CustomerReply, 994
     * ReturnDetail, 889 Login and 334 the store window. Request 367 from ProductShow has no case
     * and only reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
        case 996: //CustomerReply
            {
                // Only result code 200 counts as a sent reply; any other result leaves the page as
                // it was.
                if(resultCode==200)
                {
                    if(P2Data!=null)
                    {
                        // The new reply is stamped with the device's current local time in this
                        // pattern, not with a time from the server.
                        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        String tg=data.getStringExtra("tg");
                        RareFunction.debug("tg：" + tg,4);
                        String AskText=data.getStringExtra("AskText");
                        RareFunction.debug("AskText：" + AskText,4);
                        // The "s" in P2Data must parse as an int. The reply is added only when s
                        // is positive, the page has been built and both extras came back.
                        int s= Integer.parseInt(RareFunction.getJsonString(P2Data,"s"));

                        if(s>0 && P2!=null && tg!=null && AskText!=null)
                        {
                            RareFunction.debug("111",4);
                            LinearLayout ll_list=(LinearLayout)P2.findViewById(R.id.list);
                            // Each question carries its id as its tag from p2_init. The loop stops
                            // at the first tag equal to tg, and when none matches nothing is
                            // added.
                            for(int i=0;i<ll_list.getChildCount();i++)
                            {
                                RareFunction.debug("Loop " + i,4);
                                if(tg.equals(ll_list.getChildAt(i).getTag().toString()))
                                {
                                    LinearLayout ll_ask_content=(LinearLayout)ll_list.getChildAt(i).findViewById(R.id.ask_content);

                                    //重新加入一筆Reply 到最後一筆之後
                                    android.view.View ReplyView=activity.getLayoutInflater().inflate(R.layout.customerr_ask_subitem,null);

                                    TextView tv_t1=(TextView)ReplyView.findViewById(R.id.tv_t1);
                                    TextView tv_t2=(TextView)ReplyView.findViewById(R.id.tv_t2);
                                    TextView tv_t3=(TextView)ReplyView.findViewById(R.id.tv_t3);
                                    TextView tv_ans=(TextView)ReplyView.findViewById(R.id.tv_ans);

                                    tv_t1.setText("A:");
                                    // This label is the same string p2_init uses for replies whose
                                    // reply_from is "2", so the new entry looks like those. Its
                                    // text is set as plain text, while server replies are parsed
                                    // as HTML.
                                    tv_t2.setText(getResources().getString(R.string.daf_00000756));
                                    tv_t3.setText(sdf.format(new Date()));
                                    tv_ans.setText(AskText);
                                    DafFunction.makeHyperLinkTextClickable(activity,tv_ans);

                                    // P2Data is not changed here, so when p2_init rebuilds the
                                    // page, the list comes only from the loaded data.
                                    ll_ask_content.addView(ReplyView);
                                    break;
                                }
                            }
                        } else {
                            RareFunction.debug("222",4);
                        }

                    }
                }
            } break;
        case 994: //從【退貨明細】返回
            {
                // The result code is not checked; any return from ReturnDetail closes the screen
                // when the flag is set.
                if(FinishPage)
                {
                    finish();
                }
            } break;
        case 889: //從【登入】返回
            {
                // A successful login reloads the order, and giving up on login closes the screen.
                if(DafFunction.isDafLogin(activity))
                {
                    LoadP1(OrderNo);
                } else {
                    finish();
                }
            } break;
        case 334: //從7-11門市
            {
                // Result code 111 means the window returned a store. Its "HTML" extra is parsed as
                // a JSON object holding storename, address and, for the save request, storeid.
                if(resultCode==111)
                {
                    SevenDataString = data.getStringExtra("HTML");
                    try {

                        JSONObject jobj = new JSONObject(SevenDataString);

                        TextView tv_receiver_address=(TextView)findViewById(R.id.tv_receiver_address);
                        Button btn_store=(Button)findViewById(R.id.btn_seven_store);
                        Button btn_save=(Button)findViewById(R.id.btn_seven_save);

                        // Shows the store name and the address joined by one space. Nothing
                        // reaches the server until the save button runs.
                        tv_receiver_address.setText(jobj.getString("storename") + " " + jobj.getString("address"));

                        // Only the save button stays visible, so no other store can be picked
                        // before saving. p1_init resets both buttons when page 0 is built again,
                        // but it does not touch store711SaveOrNotFlag.
                        btn_store.setVisibility(android.view.View.GONE);
                        btn_save.setVisibility(android.view.View.VISIBLE);

                        store711SaveOrNotFlag=false;

                    } catch (JSONException e) {
                        // A result that is not valid JSON, or that lacks storename or address,
                        // leaves the page and the flag unchanged, though SevenDataString already
                        // holds the new text.
                        Error_log.ErrProcess(e);
                    }


                }
            } break;
        }

        // Every case breaks out to here, so super also receives each result, whether it was
        // handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the returns page with one row per return from P3Data. It runs from the handler when
     * 203 arrives and from the adapter whenever page 2 is built, so it can run before P3Data
     * exists. In that case, or when s is not positive or the list is empty, the page is left as it
     * is, no-data mask included.
     */
    public void p3_init(android.view.View view)
    {
        LayoutInflater li=activity.getLayoutInflater();
        if(P3Data!=null && Integer.parseInt(RareFunction.getJsonString(P3Data,"s"))>0)
        {
            JSONArray info=RareFunction.getJsonArray(P3Data,"Data");
            if(info!=null && info.length()>0)
            {
                // The mask is hidden only when at least one return exists, and nothing here shows
                // it again.
                view.findViewById(R.id.mask_nodata).setVisibility(android.view.View.GONE);

                LinearLayout list=(LinearLayout)view.findViewById(R.id.list);
                // Cleared because the same view is refilled each time this runs.
                list.removeAllViews();

                RareFunction.debug(P3Data.toString(),5);

                for(int i=0;i<info.length();i++)
                {
                    try
                    {
                        JSONObject jobj=info.getJSONObject(i);

                        // Each entry needs a "return" object and a "detail" array. getJSONObject
                        // and getJSONArray throw when either is missing, and the catch at the end
                        // skips only that entry.
                        final JSONObject returnInfo=jobj.getJSONObject("return");                
                        final JSONArray detail=jobj.getJSONArray("detail");
                        // The index is captured for the click listener, which sends it as "di".
                        final int di = i;
                        
                        android.view.View return_view=li.inflate(R.layout.return_listitem,null);

                        TextView tv_buycnt=(TextView)return_view.findViewById(R.id.tv_buycnt);
                        TextView tv_buymoney=(TextView)return_view.findViewById(R.id.tv_buymoney);
                        ImageView iv_img1=(ImageView)return_view.findViewById(R.id.iv_img1);
                        ImageView iv_img2=(ImageView)return_view.findViewById(R.id.iv_img2);

                        TextView tv_item_title=(TextView) return_view.findViewById(R.id.tv_item_title);
                        if(RareFunction.getJsonString(returnInfo,"return_no")!=null) // 退貨單號
                            tv_item_title.setText(getResources().getString(R.string.daf_00001873) + RareFunction.getJsonString(returnInfo,"return_no"));

                        JSONObject curItemDetail = null;

                        // At most two product images come from the first two detail items. With a
                        // single item, iv_img2 keeps whatever image its layout gives it.
                        if(detail.length()>0)
                        {
                            curItemDetail=detail.getJSONObject(0); // 取第一項item
                            ImageCenterV2.Loader(activity,RareFunction.getJsonString(curItemDetail,"img_url"),iv_img1);   //商品圖1

                            if(detail.length()!=1)
                            {
                                JSONObject secondItemDetail=detail.getJSONObject(1);
                                ImageCenterV2.Loader(activity,RareFunction.getJsonString(secondItemDetail,"img_url"),iv_img2);   //商品圖2
                            }
                        }


                        // Counts detail entries: a return with three items formats the string with
                        // "3".
                        tv_buycnt.setText( //退貨件數
                                String.format(
                                        activity.getResources().getString(R.string.daf_00009361),
                                        String.valueOf(detail.length())
                                )
                        );

                        try
                        {
                            // The amount is return_amount minus return_shopping_point from
                            // return.info, both read as integer strings; 1200 and 200 show
                            // "NT$1000". This catch takes only JSONException, so a value that is
                            // not an integer throws NumberFormatException to the outer catch, and
                            // the whole row is left out.
                            int BuyMoney=Integer.parseInt(returnInfo.getJSONObject("info").getString("return_amount"))-Integer.parseInt(returnInfo.getJSONObject("info").getString("return_shopping_point"));
                            tv_buymoney.setText("NT$"+BuyMoney);
                        } catch (JSONException e) {
                            Error_log.ErrProcess(e);
                        }

                        TextView tv_order_status=(TextView)return_view.findViewById(R.id.tv_order_status);        // 退貨狀態
                        // The status comes from the first detail item. When the detail array is
                        // empty, curItemDetail is still null here.
                        tv_order_status.setText(RareFunction.getJsonString(curItemDetail,"status_title"));

                        // All five action buttons of the row layout are hidden on this page,
                        // leaving the row's own click as its only action.
                        return_view.findViewById(R.id.btn_ask).setVisibility(android.view.View.GONE);               //投訴按鈕
                        return_view.findViewById(R.id.btn_return_process).setVisibility(android.view.View.GONE);    //退貨說明按鈕
                        return_view.findViewById(R.id.btn_want_to_return).setVisibility(android.view.View.GONE);    //申請退貨按紐
                        return_view.findViewById(R.id.btn_cancel_order).setVisibility(android.view.View.GONE);      //取消訂單按紐
                        return_view.findViewById(R.id.btn_see_invoce).setVisibility(android.view.View.GONE);        //檢視發票按紐

                        // Opens ReturnDetail for request 994. With FirstView 2, the adapter clicks
                        // the first row through performClick, which runs this same listener.
                        return_view.setOnClickListener(new android.view.View.OnClickListener() // 進入退貨單明細
                        {
                            @Override
                            public void onClick(android.view.View v)
                            {
                                // Call ReturnDetail Page
                                Intent intent=new Intent(activity, ReturnDetail.class);
                                intent.putExtra("rno",RareFunction.getJsonString(returnInfo,"return_no"));
                                intent.putExtra("di",di);
                                activity.startActivityForResult(intent, 994);
                                activity.overridePendingTransition(R.anim.slide_in_down,R.anim.not_move);
                            }
                        });

                        list.addView(return_view);
                    } catch (Exception ex) {
                        Error_log.ErrProcess(ex);
                    }
                }

            }
        }

    }

    /**
     * Fills the questions page from P2Data: one block per question, with its replies below it. It
     * runs from the adapter and from the handler, and may run before P2Data exists, in which case
     * the page is only remembered in P2.
     */
    public void p2_init(android.view.View view)
    {
        // Recorded before any check, so a reply result can reach this page even when it was built
        // before the questions arrived, though it then has no question to match.
        P2=view;
        android.view.View mask_nodata=view.findViewById(R.id.mask_nodata);
        LinearLayout list=(LinearLayout)view.findViewById(R.id.list);

        if(P2Data!=null)
        {
            RareFunction.debug(P2Data.toString(),5);
            // Cleared before s is tested, so an answer whose s is not above 0 leaves an empty list
            // with the mask as it was.
            list.removeAllViews();
            LayoutInflater li=activity.getLayoutInflater();
            // s must parse as an int here; only a positive value builds the questions.
            if(Integer.parseInt(RareFunction.getJsonString(P2Data,"s"))>0)
            {
                JSONArray csArray=RareFunction.getJsonArray(P2Data,"csAry");
                // Questions come from "csAry". The mask is hidden only when the array holds at
                // least one entry.
                if(csArray!=null)
                {
                    if(csArray.length()>0)
                    {
                        mask_nodata.setVisibility(android.view.View.GONE);
                    }

                    for(int i=0;i<csArray.length();i++)
                    {
                        try
                        {
                            JSONObject jobj=csArray.getJSONObject(i);
                            // The id becomes the tag that a reply result looks for and the "tg"
                            // extra sent to CustomerReply. getString throws when it is missing,
                            // and that question is skipped.
                            final String csId=jobj.getString("id");
                            final android.view.View postView=li.inflate(R.layout.customerr_ask_item,null);

                            postView.setTag(csId);

                            final LinearLayout ll_ask_content=(LinearLayout)postView.findViewById(R.id.ask_content);
                            TextView tv_t1=(TextView)postView.findViewById(R.id.tv_t1);
                            TextView tv_t2=(TextView)postView.findViewById(R.id.tv_t2);
                            TextView tv_t3=(TextView)postView.findViewById(R.id.tv_t3);
                            TextView tv_ans=(TextView)postView.findViewById(R.id.tv_ans);

                            ImageView iv_dropdown=(ImageView)postView.findViewById(R.id.dropdown);
                            final Button btn_reply=(Button)postView.findViewById(R.id.btn_reply);

                            // The title line puts a fixed suffix from resources in parentheses
                            // after the question title.
                            tv_t1.setText("Q: " + jobj.getString("title") + " (" + getResources().getString(R.string.daf_00002720) + ")");

                            // This label is a fixed literal, unlike the other labels, which come
                            // from string resources.
                            tv_t2.setText("我的提問");

                            tv_t3.setText(jobj.getString("create_time"));

                            tv_ans.setText(jobj.getString("content"));

                            DafFunction.makeHyperLinkTextClickable(activity,tv_ans);

                            ImageView dropdown = (ImageView) postView.findViewById(R.id.dropdown);

                            // 只展開當下選中的項目
                            if (csID != null)
                            {
                                if(!csID.equals(csId))
                                {
                                    dropdown.setImageResource(R.mipmap.leftbar_dropdown_n);
                                    ll_ask_content.setVisibility(View.GONE);
                                    btn_reply.setVisibility(android.view.View.GONE);
                                }
                            } else {
                                if (i > 0)
                                {
                                    dropdown.setImageResource(R.mipmap.leftbar_dropdown_n);
                                    ll_ask_content.setVisibility(View.GONE);
                                    btn_reply.setVisibility(android.view.View.GONE);
                                }
                            }

                            // Tapping a title flips that question between open and closed,
                            // switching the arrow image, the replies and the reply button
                            // together.
                            postView.findViewById(R.id.titlebar).setOnClickListener(new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(android.view.View v)
                                {
                                    ImageView dropdown = (ImageView) postView.findViewById(R.id.dropdown);
                                    if(ll_ask_content.getVisibility()==View.GONE)
                                    {
                                        dropdown.setImageResource(R.mipmap.leftbar_dropdown_pre);
                                        ll_ask_content.setVisibility(View.VISIBLE);
                                        btn_reply.setVisibility(android.view.View.VISIBLE);
                                    } else {
                                        dropdown.setImageResource(R.mipmap.leftbar_dropdown_n);
                                        ll_ask_content.setVisibility(View.GONE);
                                        btn_reply.setVisibility(android.view.View.GONE);
                                    }
                                }
                            });

                            // Starts CustomerReply for request 996 with this question's id. The
                            // result handler appends the sent text under the block whose tag
                            // matches.
                            postView.findViewById(R.id.btn_reply).setOnClickListener(new android.view.View.OnClickListener() {

                                @Override
                                public void onClick(android.view.View v) {
                                    Intent intent=new Intent(activity, CustomerReply.class);

                                    intent.putExtra("tg",csId);

                                    activity.startActivityForResult(intent, 996);
                                    activity.overridePendingTransition(R.anim.slide_in_down,R.anim.not_move);

                                }

                            });


                            // 產生出回覆的項目
                            if (!jobj.isNull("reply"))
                            {
                                JSONArray replyArray=jobj.getJSONArray("reply");
                                for(int j=0;j<replyArray.length();j++)
                                {
                                    JSONObject replyObj = replyArray.getJSONObject(j);

                                    android.view.View replyView = li.inflate(R.layout.customerr_ask_subitem, null);

                                    TextView tr_t1 = (TextView) replyView.findViewById(R.id.tv_t1);
                                    TextView tr_t2 = (TextView) replyView.findViewById(R.id.tv_t2);
                                    TextView tr_t3 = (TextView) replyView.findViewById(R.id.tv_t3);
                                    TextView tr_ans = (TextView) replyView.findViewById(R.id.tv_ans);

                                    // Any reply_from other than "2" gets the first label, and "2"
                                    // gets the second, which is also used for replies added after
                                    // CustomerReply.
                                    if(!"2".equals(replyObj.getString("reply_from")))
                                    {
                                        tr_t1.setText("A:");
                                        tr_t2.setText(getResources().getString(R.string.daf_00000089));
                                    } else {
                                        tr_t1.setText("A:");
                                        tr_t2.setText(getResources().getString(R.string.daf_00000756));
                                    }

                                    tr_t3.setText(replyObj.getString("create_time"));

                                    // Line breaks become <br/> before parsing, since HTML parsing
                                    // treats raw newlines as spaces. The movement method makes
                                    // links in the reply tappable.
                                    tr_ans.setText(HtmlCompat.fromHtml(
                                            replyObj.getString("recontent").replace("\n", " <br/> "), HtmlCompat.FROM_HTML_MODE_COMPACT));

                                    tr_ans.setMovementMethod(LinkMovementMethod.getInstance());

                                    ll_ask_content.addView(replyView);
                                }
                            }

                            // A question whose fields fail to read is skipped by the catch below,
                            // and the remaining questions are still added.
                            list.addView(postView);
                        } catch (Exception ex) {
                            Error_log.ErrProcess(ex);
                        }
                    }
                }
            }

        }
    }

    /**
     * Fills the order page: payment and receiver sections, one row per item, and a summary row at
     * the end. It runs each time the adapter builds page 0, clearing the list first, and wires the
     * store change and save buttons used with request 334 and message 335.
     */
    public void p1_init(android.view.View view)
    {
        try {
            // A status other than 1 shows the server message and closes the screen. finish() does
            // not leave this method, so the page is still filled from P1Data.
            if(P1Data.getInt("s")!=1) {
                RareFunction.ToastMsg(activity, P1Data.getString("msg"));
                finish();
            }
        } catch (JSONException e) {
            Error_log.ErrProcess(e);
        }

        final LinearLayout ll_atm = (LinearLayout) view.findViewById(R.id.ll_atm);
        final LinearLayout ll_receiver_info = (LinearLayout) view.findViewById(R.id.ll_receiver_info);

        LinearLayout list=(LinearLayout)view.findViewById(R.id.list);
        list.removeAllViews();
        ConstraintLayout clOrderInfo=(ConstraintLayout)view.findViewById(R.id.cl_orderinfo);
        final ConstraintLayout clPaytypeInfo = (ConstraintLayout)view.findViewById(R.id.cl_paytypeinfo);


        TextView tv_atm_account = (TextView) view.findViewById(R.id.tv_atm_account);
        final TextView tv_receiver_name = (TextView) view.findViewById(R.id.tv_receiver_name);
        final TextView tv_receiver_phone = (TextView) view.findViewById(R.id.tv_receiver_phone);
        final TextView tv_receiver_address = (TextView) view.findViewById(R.id.tv_receiver_address);

        final TextView tv_order_no_val = (TextView) view.findViewById(R.id.tv_order_no_val);
        final TextView tv_ordertime_val = (TextView) view.findViewById(R.id.tv_ordertime_val);
        TextView tv_atm_time = (TextView) view.findViewById(R.id.tv_atm_time);

        final TextView tv_paytype_info = (TextView) view.findViewById(R.id.tv_paytype_info);
        TextView order_StatusStr = (TextView) view.findViewById(R.id.tv_order_status_str);

        final Button btn_store = (Button) view.findViewById(R.id.btn_seven_store);
        final Button btn_save = (Button) view.findViewById(R.id.btn_seven_save);


        // Data.order and Data.detail feed everything below. order is final so that the listeners
        // can read it.
        JSONObject data=RareFunction.getJsonObject(P1Data,"Data");
        final JSONObject order = RareFunction.getJsonObject(data,"order");
        RareFunction.debug("orderDetail order :" + order, 5);
        JSONArray detail = RareFunction.getJsonArray(data,"detail");

        String pay_atm = RareFunction.getJsonString(order,"pay_atm");
        String pay_expire_dt =RareFunction.getJsonString(order, "pay_expire_dt");
        final String pay_type = RareFunction.getJsonString(order, "pay_type");

        order_StatusStr.setText("● " + RareFunction.getJsonString(order, "order_status"));
        tv_paytype_info.setText(RareFunction.getJsonString(order, "fee_title"));

        // The ATM block, with its account and deadline, is shown only for pay_type "1" and hidden
        // for other types. The deadline line is set only when pay_expire_dt is present.
        if ("1".equals(pay_type)) { //1 為 ATM
            if (pay_expire_dt != null) { //訂單截止時間
                tv_atm_time.setText(String.format(getResources().getString(R.string.daf_00007602), pay_expire_dt));
            }
            tv_atm_account.setText(pay_atm); //替代繳費帳號
            ll_atm.setVisibility(android.view.View.VISIBLE);
        } else {
            ll_atm.setVisibility(android.view.View.GONE);
        }

        // For pay_type "1" the header opens and closes the fee text and the ATM block together;
        // for other types it toggles only the fee text. The arrow is found through the activity,
        // not through this page view.
        clPaytypeInfo.setOnClickListener(new android.view.View.OnClickListener(){

            @Override
            public void onClick(android.view.View v) {
                ImageView dropdown=(ImageView)OrderDetail.this.findViewById(R.id.pay_dropdown);
                if ("1".equals(pay_type)) {
                    if (ll_atm.getVisibility() == android.view.View.GONE) {
                        tv_paytype_info.setVisibility(android.view.View.VISIBLE);
                        ll_atm.setVisibility(android.view.View.VISIBLE);
                        dropdown.setImageResource(R.mipmap.leftbar_dropdown_pre);
                    } else {
                        ll_atm.setVisibility(android.view.View.GONE);
                        tv_paytype_info.setVisibility(android.view.View.GONE);
                        dropdown.setImageResource(R.mipmap.leftbar_dropdown_n);
                    }
                } else {
                    if (tv_paytype_info.getVisibility() == android.view.View.GONE) {
                        tv_paytype_info.setVisibility(android.view.View.VISIBLE);
                        dropdown.setImageResource(R.mipmap.leftbar_dropdown_pre);
                    } else {
                        tv_paytype_info.setVisibility(android.view.View.GONE);
                        dropdown.setImageResource(R.mipmap.leftbar_dropdown_n);
                    }
                }
            }
        });

        // Opens and closes the receiver block, switching the order arrow in the same way.
        clOrderInfo.setOnClickListener(new android.view.View.OnClickListener(){

            @Override
            public void onClick(android.view.View v) {
                ImageView dropdown=(ImageView)OrderDetail.this.findViewById(R.id.order_dropdown);
                if (ll_receiver_info.getVisibility() == android.view.View.GONE) {
                    ll_receiver_info.setVisibility(android.view.View.VISIBLE);
                    dropdown.setImageResource(R.mipmap.leftbar_dropdown_pre);
                } else {
                    ll_receiver_info.setVisibility(android.view.View.GONE);
                    dropdown.setImageResource(R.mipmap.leftbar_dropdown_n);
                }
            }
        });

        tv_receiver_name.setText(RareFunction.getJsonString(order,"receiver_name"));
        tv_receiver_phone.setText(RareFunction.getJsonString(order,"receiver_mobile"));


        // A store change is offered only when the top-level change_store is "1", read with "0" as
        // its default. The address is then shown in a dark red font through an HTML font tag.
        if("1".equals(RareFunction.getJsonString(P1Data,"change_store","0")))
        {
            btn_store.setVisibility(android.view.View.VISIBLE);
            btn_store.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // The map page opens in DafWebviewWindow for request 334. onActivityResult
                    // then shows the chosen store and swaps this button for the save button.
                    Intent intent = new Intent(activity, DafWebviewWindow.class);
                    intent.putExtra("URL", DafConfig.getUrl(activity, "/cart/AppCall711Map"));
                    activity.startActivityForResult(intent, 334);
                    activity.overridePendingTransition(R.anim.slide_in_down,R.anim.not_move);
                }
            });
            tv_receiver_address.setText(Html.fromHtml("<font color=\"#8E1013\">" + RareFunction.getJsonString(order, "receiver_address") + "</font>"));
        } else {
            btn_store.setVisibility(android.view.View.GONE);
            tv_receiver_address.setText(RareFunction.getJsonString(order,"receiver_address"));
        }

        // Save starts hidden on every build; only a store result for request 334 shows it.
        btn_save.setVisibility(android.view.View.GONE);
        btn_save.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v)
            {
                // 送出新選的 7-11 門市
                ThreadCenter.addThread(new Thread() {
                    @Override
                    public void run() {

                        try
                        {
                            // Parses the stored store on this worker thread. If the text is not a
                            // JSON object, or the request throws IOException, no message is
                            // posted, so the save button stays and closing still asks.
                            JSONObject jobj=new JSONObject(SevenDataString);

                            // Sends the order number as "ono" with the store's id, name and
                            // address. The answer comes back to the handler as message 335.
                            String URL=DafConfig.getUrl(activity,"/api/chgEinStore?AppAjax=1");
                            OkHttp okHttp=new OkHttp(activity, URL);
                            okHttp.SetGet();
                            okHttp.SetParadata("ono",OrderNo);
                            okHttp.SetParadata("storeid",jobj.getString("storeid"));
                            okHttp.SetParadata("storename",jobj.getString("storename"));
                            okHttp.SetParadata("address",jobj.getString("address"));

                            Message msg=new Message();
                            msg.what=335;
                            msg.obj=okHttp.getResponseString("UTF-8");

                            handler.sendMessage(msg);

                        } catch (IOException e) {
                            Error_log.ErrProcess(e);
                        } catch (JSONException e) {
                            Error_log.ErrProcess(e);
                        }

                    }
                });

            }
        });



        tv_order_no_val.setText(RareFunction.getJsonString(order,"orders_no"));
        tv_ordertime_val.setText(RareFunction.getJsonString(order,"create_dt"));

        // An entry is added here before the rest of its row is read, so an item whose row later
        // fails still appears in this list.
        P1_List = new ArrayList<OrderDetailItem>();
        if (detail != null)
        {
            RareFunction.debug("detail length:"+detail.length(), 4);
            for(int i=0;i<detail.length();i++)
            {
                try {
                    final JSONObject itemDetail = detail.getJSONObject(i);
                    P1_List.add(new OrderDetailItem(detail.getJSONObject(i)));
                    android.view.View item;
                    // shipping_type "1", with "0" as its default, picks the other row layout. The
                    // progress code below checks for a missing stage-4 icon in either layout.
                    if(("1".equals(RareFunction.getJsonString(itemDetail,"shipping_type","0"))))
                    {
                        item = activity.getLayoutInflater().inflate(R.layout.order_detail_sevenitem, null);
                    } else {
                        item = activity.getLayoutInflater().inflate(R.layout.order_detailitem, null);
                    }

                    //商品圖
                    ImageCenterV2.Loader(activity,RareFunction.getJsonString(itemDetail,"img"),(ImageView) item.findViewById(R.id.iv_img1));

                    //商品名稱
                    ((TextView) item.findViewById(R.id.tv_itemname)).setText(RareFunction.getJsonString(itemDetail,"name"));
                    ((TextView) item.findViewById(R.id.tv_buymoney)).setText("NT$ "+RareFunction.getJsonString(itemDetail,"final_price")); //商品價錢

                    TextView tv_out_date=(TextView)item.findViewById(R.id.tv_out_date);
                    // An empty preorder_dt hides the ship date with INVISIBLE, which keeps its
                    // space in the row, unlike the GONE used for the fields below.
                    if(!"".equals(RareFunction.getJsonString(itemDetail,"preorder_dt")))
                    {
                        tv_out_date.setVisibility(android.view.View.VISIBLE);
                        tv_out_date.setText(getResources().getString(R.string.daf_00017851)+RareFunction.getJsonString(itemDetail,"preorder_dt"));   //預計出貨日
                    }
                    else
                    {
                            tv_out_date.setVisibility(android.view.View.INVISIBLE);
                    }

                    TextView tv_eventName = (TextView)item.findViewById(R.id.tv_eventName);
                    // The offer label prefers mitem_name, then eventName, and hides the view when
                    // both are empty.
                    if(!"".equals(RareFunction.getJsonString(itemDetail, "mitem_name"))) //優惠活動名稱
                    {
                        tv_eventName.setText(RareFunction.getJsonString(itemDetail, "mitem_name"));
                    } else if (!"".equals(RareFunction.getJsonString(itemDetail, "eventName")))
                    {
                        tv_eventName.setText(RareFunction.getJsonString(itemDetail, "eventName"));
                    } else {
                        tv_eventName.setVisibility(android.view.View.GONE);
                    }
                    //尺寸規格
                    ((TextView) item.findViewById(R.id.tv_sizecolor)).setText( //
                            RareFunction.getJsonString(itemDetail, "spec") //
                    );

                    TextView tv_tryout_d = (TextView) item.findViewById(R.id.tv_tryout_d); // 試穿天數
                    // Try-on days show after a fixed label only when tryout_d is not empty.
                    if(!"".equals(RareFunction.getJsonString(itemDetail, "tryout_d"))) { //商品試穿天數
                        String tryout_d = getResources().getString(R.string.daf_00001946) //
                                + RareFunction.getJsonString(itemDetail, "tryout_d");

                        tv_tryout_d.setVisibility(View.VISIBLE);
                        tv_tryout_d.setText(tryout_d);
                    } else {
                        tv_tryout_d.setVisibility(View.GONE);
                    }


                    //狀態敘述字
                    ((TextView) item.findViewById(R.id.tv_statetxt)).setText(String.format(getResources().getString(R.string.daf_00011220),RareFunction.getJsonString(itemDetail,"status"),RareFunction.getJsonString(itemDetail,"shipping_txt")));

                    ImageView iv_stateicon = (ImageView)item.findViewById(R.id.iv_stateicon);
                    ImageView iv_ship_state1 = (ImageView)item.findViewById(R.id.iv_ship_state1);
                    ImageView iv_ship_state2 = (ImageView)item.findViewById(R.id.iv_ship_state2);
                    ImageView iv_ship_state3 = (ImageView)item.findViewById(R.id.iv_ship_state3);
                    ImageView iv_ship_state4 = (ImageView)item.findViewById(R.id.iv_ship_state4);
                    ImageView iv_ship_state5 = (ImageView)item.findViewById(R.id.iv_ship_state5);
                    android.view.View state1_line_af = item.findViewById(R.id.state1_line_af);
                    android.view.View state2_line_af = item.findViewById(R.id.state2_line_af);
                    android.view.View state3_line_af = item.findViewById(R.id.state3_line_af);
                    android.view.View state4_line_af = item.findViewById(R.id.state4_line_af);
                    android.view.View state2_line_bf = item.findViewById(R.id.state2_line_bf);
                    android.view.View state3_line_bf = item.findViewById(R.id.state3_line_bf);
                    android.view.View state4_line_bf = item.findViewById(R.id.state4_line_bf);
                    android.view.View state5_line_bf = item.findViewById(R.id.state5_line_bf);

                    // shipping_progress must parse as an int. Otherwise NumberFormatException
                    // skips this row through the catch at the end.
                    int state = Integer.parseInt(RareFunction.getJsonString(itemDetail,"shipping_progress")); //物流狀態
                    String Status_Val=RareFunction.getJsonString(itemDetail,"status_val");

                    // The status icon starts orange. It turns green only at stage 5 with a
                    // status_val other than "404", and only when the order is not cancelled.
                    iv_stateicon.setImageResource(R.mipmap.icon_circle_orange4x);
                    // 較後的進度會一路點亮前面所有的階段
                    switch (state)
                    {
                        case 5:
                            //完成
                            iv_ship_state5.setImageResource(R.mipmap.icon_circle_gray4x);
                            iv_stateicon.setImageDrawable(ContextCompat.getDrawable(activity,R.mipmap.icon_circle_green4x));

                            if("404".equals(Status_Val))
                            {
                                iv_stateicon.setImageDrawable(ContextCompat.getDrawable(activity,R.mipmap.icon_circle_orange4x));
                            }

                            state5_line_bf.setBackgroundColor(ContextCompat.getColor(activity,R.color.charcoal_grey));
                            // Without a stage-4 icon, the line after stage 3 is colored instead of
                            // the line after stage 4, so the drawn path joins stage 3 to stage 5.
                            if(iv_ship_state4!=null) {
                                state4_line_af.setBackgroundColor(ContextCompat.getColor(activity, R.color.charcoal_grey));
                            } else {
                                state3_line_af.setBackgroundColor(ContextCompat.getColor(activity,R.color.charcoal_grey));
                            }
                        case 4:
                            //已送達
                            if(iv_ship_state4!=null) {
                                iv_ship_state4.setImageResource(R.mipmap.icon_circle_gray4x);
                                state4_line_bf.setBackgroundColor(ContextCompat.getColor(activity, R.color.charcoal_grey));
                                state3_line_af.setBackgroundColor(ContextCompat.getColor(activity, R.color.charcoal_grey));

                            }
                        case 3:
                            //配送中
                            iv_ship_state3.setImageResource(R.mipmap.icon_circle_gray4x);
                            state3_line_bf.setBackgroundColor(ContextCompat.getColor(activity,R.color.charcoal_grey));
                            state2_line_af.setBackgroundColor(ContextCompat.getColor(activity,R.color.charcoal_grey));

                        case 2:
                            //已出貨
                            iv_ship_state2.setImageResource(R.mipmap.icon_circle_gray4x);
                            state2_line_bf.setBackgroundColor(ContextCompat.getColor(activity,R.color.charcoal_grey));
                            state1_line_af.setBackgroundColor(ContextCompat.getColor(activity,R.color.charcoal_grey));

                        case 1:
                            //待出貨
                            iv_ship_state1.setImageResource(R.mipmap.icon_circle_gray4x);
                        default:
                    }
                    // 取消訂單，所以狀態為灰色
                    String isCancel = RareFunction.getJsonString(order,"isCancel");
                    // A cancelled order overrides the progress: every icon turns light gray and
                    // every line cool grey, whatever stage was reached, and the status icon goes
                    // back to orange.
                    if("1".equals(isCancel)) {
                        iv_ship_state1.setImageResource(R.mipmap.icon_circle_lightgray4x);
                        iv_ship_state2.setImageResource(R.mipmap.icon_circle_lightgray4x);
                        iv_ship_state3.setImageResource(R.mipmap.icon_circle_lightgray4x);
                        if (iv_ship_state4 != null) {
                            iv_ship_state4.setImageResource(R.mipmap.icon_circle_lightgray4x);
                        }
                        iv_ship_state5.setImageResource(R.mipmap.icon_circle_lightgray4x);

                        state5_line_bf.setBackgroundColor(ContextCompat.getColor(activity, R.color.cool_grey));
                        // Here the presence of the stage-4 line, not of the icon, decides whether
                        // the stage-4 lines are recolored.
                        if (state4_line_af != null) {
                            state4_line_af.setBackgroundColor(ContextCompat.getColor(activity, R.color.cool_grey));
                            state4_line_bf.setBackgroundColor(ContextCompat.getColor(activity, R.color.cool_grey));
                        }
                        state3_line_af.setBackgroundColor(ContextCompat.getColor(activity, R.color.cool_grey));
                        state3_line_bf.setBackgroundColor(ContextCompat.getColor(activity, R.color.cool_grey));
                        state2_line_af.setBackgroundColor(ContextCompat.getColor(activity, R.color.cool_grey));
                        state2_line_bf.setBackgroundColor(ContextCompat.getColor(activity, R.color.cool_grey));
                        state1_line_af.setBackgroundColor(ContextCompat.getColor(activity, R.color.cool_grey));

                        iv_stateicon.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.icon_circle_orange4x));

                    }

                    // Opens ProductShow for request 367 with the product id and color id as ints.
                    // Both are parsed when the row is tapped, not while it is built.
                    item.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                            Intent intent = new Intent(activity, ProductShow.class);
                            intent.putExtra("ProductID", Integer.parseInt(RareFunction.getJsonString(itemDetail, "product_id")));
                            intent.putExtra("ColorID", Integer.parseInt(RareFunction.getJsonString(itemDetail,"spec_color_id")));
                            activity.startActivityForResult(intent, 367);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    });

                    list.addView(item);
                } catch (Exception ex)
                {
                    // A row that fails to build is left out, and the next row is still tried.
                    Error_log.ErrProcess(ex);
                }
            }
        } else {
            RareFunction.debug("detail length:null",4);
        }

        // The summary row is added after every item row, so it always ends the list.
        android.view.View e_view=activity.getLayoutInflater().inflate(R.layout.order_endlitem,null);

        final TextView tv_total=(TextView)e_view.findViewById(R.id.tv_total);
        final TextView tv_total2=(TextView)e_view.findViewById(R.id.tv_total2);

        TextView tv_luckybagtxt4=(TextView)e_view.findViewById(R.id.tv_luckybagtxt4);
        tv_luckybagtxt4.setText("*"+getResources().getString(R.string.daf_00044486));
        TextView tv_luckybagtxt5=(TextView)e_view.findViewById(R.id.tv_luckybagtxt5);
        tv_luckybagtxt5.setText("*"+getResources().getString(R.string.daf_00045148));

        TextView tv_discount_type=(TextView)e_view.findViewById(R.id.tv_discount_type);
        tv_discount_type.setText(RareFunction.getJsonString(order, "discount_str"));

        TextView tv_discount_val=(TextView)e_view.findViewById(R.id.tv_discount_val);
        try
        {
        	// discount_value must parse as an int: 150 shows "-NT$ 150". Any failure shows "NT$
        	// 0", without the minus.
        	tv_discount_val.setText("-NT$ " + Integer.parseInt(RareFunction.getJsonString(order, "discount_value")));
		} catch (Exception ex) {
			tv_discount_val.setText("NT$ 0");
		}


        final TextView tv_cnt=(TextView)e_view.findViewById(R.id.tv_cnt);
        final TextView tv_weight=(TextView)e_view.findViewById(R.id.tv_weight);

        //取消訂單的話，以原價扣除購物金作為總額
        if ("1".equals(RareFunction.getJsonString(order, "isCancel"))) {
            int originalPrice = Integer.parseInt(RareFunction.getJsonString(order, "original_price"));
            int shippingFee=Integer.parseInt(RareFunction.getJsonString(order, "shipping_fee"));
            int otherFee=Integer.parseInt(RareFunction.getJsonString(order, "other_fee"));

            tv_total.setText("NT$ "+ RareFunction.getJsonString(order, "SmallTotal"));
            tv_total2.setText("NT$ "+ (originalPrice-Integer.parseInt(RareFunction.getJsonString(order,"member_cash","0"))));
        } else {
            // For an order that is not cancelled, both totals are shown as the server sends them:
            // amount first, final_amount second.
            tv_total.setText("NT$ "+RareFunction.getJsonString(order,"amount"));
            tv_total2.setText("NT$ "+RareFunction.getJsonString(order,"final_amount"));
        }

        final TextView tv_myr_str = (TextView)e_view.findViewById(R.id.tv_myr_str);
        final TextView tv_total_myr = (TextView)e_view.findViewById(R.id.tv_total_myr);
        TextView tv_money_notice = (TextView)e_view.findViewById(R.id.tv_money_notice);

        //tap_pay_foreign_info 外幣支付資訊
        if ("".equals(RareFunction.getJsonString(order, "tap_pay_foreign_info"))) {
            tv_myr_str.setVisibility(android.view.View.GONE);
            tv_total_myr.setVisibility(android.view.View.GONE);
            tv_money_notice.setVisibility(android.view.View.GONE);
        } else {
            tv_total_myr.setText("RM " + RareFunction.getJsonString(RareFunction.getJsonObject(order, "tap_pay_foreign_info"), "value"));
        }


        final TextView tv_shipfee = (TextView)e_view.findViewById(R.id.tv_shipfee);
        final TextView tv_shipfee_val = (TextView)e_view.findViewById(R.id.tv_shipfee_val);

        final TextView tv_fee = (TextView)e_view.findViewById(R.id.tv_fee);
        final TextView tv_fee_val = (TextView)e_view.findViewById(R.id.tv_fee_val);

        final TextView tv_4 = (TextView)e_view.findViewById(R.id.tv_4);

        tv_weight.setText(RareFunction.getJsonString(order,"weight"));

        // Each fee label joins a fixed word and the order's own text with a slash. The amounts are
        // shown unparsed from shipping_fee and other_fee.
        tv_shipfee.setText(getResources().getString(R.string.daf_00001896) + "/" + RareFunction.getJsonString(order,"shipping_txt"));
        tv_shipfee_val.setText("NT$ " + RareFunction.getJsonString(order,"shipping_fee"));

        tv_fee.setText(getResources().getString(R.string.daf_00000771) + "/" + RareFunction.getJsonString(order,"fee_title"));
        tv_fee_val.setText("NT$ " + RareFunction.getJsonString(order,"other_fee"));

        // Both item counts use the length of Data.detail, rows that failed to build included.
        // Without a detail array, both views keep their layout text.
        if(detail!=null)
        {
            tv_cnt.setText(getResources().getString(R.string.daf_00000238)+detail.length() + getResources().getString(R.string.daf_00000234));
            tv_4.setText(String.format(getResources().getString(R.string.daf_00007557),String.valueOf(detail.length())));
        }
        TextView tv_dcoin_val=(TextView)e_view.findViewById(R.id.tv_dcoin_val);
        // UseDCoin and member_cash default to "0", which shows as "-NT$ 0".
        tv_dcoin_val.setText("-NT$ "+RareFunction.getJsonString(order,"UseDCoin","0"));

        TextView tv_cash_val=(TextView)e_view.findViewById(R.id.tv_cash_val);
        tv_cash_val.setText("-NT$ "+RareFunction.getJsonString(order,"member_cash","0"));


        TextView ev_customer_msg2=(TextView)e_view.findViewById(R.id.ev_customer_msg2);  //傳送給賣家的訊息
        ev_customer_msg2.setText(RareFunction.getJsonString(order,"customer_note"));

        TextView tv_buymoney=(TextView)e_view.findViewById(R.id.tv_buymoney);
        tv_buymoney.setText(String.format(getResources().getString(R.string.daf_00039364), RareFunction.getJsonString(order,"earn_shopping_point"))); //購物金

        TextView tv_buydcoin=(TextView)e_view.findViewById(R.id.tv_buydcoin);
        // GetDCoin is read from the top level of P1Data, not from the order.
        tv_buydcoin.setText(String.format(getResources().getString(R.string.daf_00039037),RareFunction.getJsonString(P1Data,"GetDCoin","0"))); //D幣

        TextView tv_savemoney=(TextView)e_view.findViewById(R.id.tv_savemoney);
        JSONObject otherInfoNote=RareFunction.getJsonObject(order,"other_info_note");
        // This member_cash comes from order.other_info_note, not from the member_cash used for the
        // credit line above.
        tv_savemoney.setText(String.format(getResources().getString(R.string.daf_00039363),RareFunction.getJsonString(otherInfoNote,"member_cash"))); //使用折扣



        list.addView(e_view);

    }



}
