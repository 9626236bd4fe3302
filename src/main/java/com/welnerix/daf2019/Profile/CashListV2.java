/*
 * Shows a signed-in member's cash, point, discount-coupon and DCoin histories as four tabs in a
 * ViewPager. Each Load method fetches one list on a worker thread and posts the raw JSON to the
 * handler as message 201 to 204, and the handler keeps it in P1Data to P4Data. The loads are
 * chained: the cash response starts the other three. The adapter is attached when the response for
 * the FirstView page arrives, and each page is then built from the stored JSON by its init method.
 * Scrolling the cash list to its bottom requests the next cash page through NextUrl, and that
 * response re-enters the handler as 201. A login is required before anything loads, and a
 * successful coupon exchange reloads the coupon list and reopens its tab.
 */
package com.welnerix.daf2019.Profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welnerix.Lib.OkHttp;
import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.Moudle.ScrollViewExt;
import com.welnerix.Moudle.ScrollViewListener;
import com.welnerix.Moudle.ThreadCenter;
import com.welnerix.daf2019.DCoinStoreList;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.DafConfig;
import com.welnerix.daf2019.DafFunction;
import com.welnerix.daf2019.Order.OrderDetail;
import com.welnerix.daf2019.R;
import com.welnerix.daf2019.popup.DafWebviewWindow;
import com.welnerix.daf2019.popup.DiscountCouponPanel;
import com.welnerix.daf2019.popup.Login;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ScrollViewListener so that the cash page's ScrollViewExt can report scrolling to
 * onScrollChanged, which drives paging of the cash list.
 */
public class CashListV2 extends DafActivity implements ScrollViewListener {
    /**
     * Tab bar above the pager. Selecting a tab moves the pager. The pager moves the tab only after
     * the handler adds a TabLayoutOnPageChangeListener.
     */
    private TabLayout mTablayout;
    ViewPager viewPager;

    /**
     * Holds the four page views, inflated once in tab order: 0 cash, 1 points, 2 coupons, 3 DCoin.
     * The index is also the pager position and the case in instantiateItem.
     */
    ArrayList<View>viewList;
    /**
     * Page titles. Their count is getCount, so this list must stay the same length as viewList and
     * the tab bar.
     */
    ArrayList<String> titleList;

    /**
     * Holds the latest parsed response for each page: cash (201), points (202), coupons (203) and
     * DCoin (204). Each stays null until its response arrives, and the init methods read whatever
     * value is here when the pager builds the page.
     */
    JSONObject
            P1Data = null,
            P2Data = null,
            P3Data = null,
            P4Data = null;

    /**
     * Cash balance string taken from the cash response's "cut" field. It is handed to the refund
     * request screen.
     */
    String RemainCash = null;

    /**
     * Shown in onCreate. The first handler message of any kind dismisses it and sets it to null,
     * so later messages skip the dismiss.
     */
    ProgressDialog pd;
    /**
     * Counts the handled 201 and 202 messages.
     */
    byte LoadCnt = 0;
    /**
     * FirstView is the page to open and picks which response attaches the adapter. isUpdate is
     * arg1 of the last 201 message, which is 0 for LoadCash messages because a new Message starts
     * with arg1 at 0. changePage is 0 until the coupon page is first built, then 1.
     */
    int
        FirstView = 0,
        isUpdate = 0,
        changePage = 0;
    boolean useMode = false;
    /**
     * Set to each page view that instantiateItem returns.
     */
    View lastItemView = null;

    String NextUrl = null;

    /**
     * Builds the four page views and matching tabs. It then either sends the user to Login
     * (request 889, answered in onActivityResult) or starts LoadCash. The pager shows nothing
     * until the handler attaches the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_info_v2);
        getIntent();
        // Without the extra, FirstView stays 0, so the cash tab opens and the points response
        // attaches the adapter.
        if (getIntent().hasExtra("FirstView")) {
            FirstView = getIntent().getIntExtra("FirstView", 0);
        }
        viewPager = findViewById(R.id.viewpager);
        mTablayout = findViewById(R.id.tabs);
        viewList = new ArrayList<View>();
        titleList = new ArrayList<String>();

        LayoutInflater layoutInflater = activity.getLayoutInflater();

        // This order must match the tabs below and the switch in instantiateItem. The null parent
        // leaves adding the views to the pager's container.
        viewList.add(layoutInflater.inflate(R.layout.profile_cash_v2, null));
        viewList.add(layoutInflater.inflate(R.layout.profile_point_v2, null));
        viewList.add(layoutInflater.inflate(R.layout.profile_discount_coupon_v2, null));
        viewList.add(layoutInflater.inflate(R.layout.profile_dcoin_v2, null));

        mTablayout.addTab(mTablayout.newTab().setText(getResources().getString(R.string.daf_00002149)));
        mTablayout.addTab(mTablayout.newTab().setText(getResources().getString(R.string.daf_00001796)));
        mTablayout.addTab(mTablayout.newTab().setText(getResources().getString(R.string.daf_00015128)));
        mTablayout.addTab(mTablayout.newTab().setText(getResources().getString(R.string.daf_00002793)));

        titleList.add(getResources().getString(R.string.daf_00002149));
        titleList.add(getResources().getString(R.string.daf_00001796));
        titleList.add(getResources().getString(R.string.daf_00015128));
        titleList.add(getResources().getString(R.string.daf_00002793));

        // Covers only the tab-to-pager direction. The handler adds the pager-to-tab direction each
        // time it attaches the adapter.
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


        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The dialog stays up until the first handler message. On the login path no load has
        // started yet, so it is dismissed at once.
        pd = RareFunction.getProgressDialog(activity);
        pd.show();
        if (!DafFunction.isDafLogin(activity)) {
            pd.dismiss();
            Intent Gi2 = new Intent(activity, Login.class);
            // Request code 889 is checked in onActivityResult, which loads cash if the user is now
            // logged in and otherwise finishes.
            activity.startActivityForResult(Gi2, 889);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            LoadCash();
        }
    }

    /**
     * Sends a GET for the cash history with parameter tr=3 on a thread given to ThreadCenter. A
     * response whose "s" is 1 is posted whole, as a string, with what 201, and the handler parses
     * it again. Any other "s", an unparseable body, a missing "s" or a request exception ends the
     * activity.
     */
    public void LoadCash() {
        Thread t = new Thread() {
            @Override
            public void run() {
                String url = DafConfig.getUrl(activity, "/member/cash");
                OkHttp ok = new OkHttp(activity, url);
                ok.SetGet();
                ok.SetParadata("tr", 3);
                try {
                    String result = ok.getResponseString("UTF-8");
                    RareFunction.debug("LoadCash:" + result, 5);
                    JSONObject Data = new JSONObject(result);
                    // getInt throws JSONException when "s" is missing or not numeric. The catch
                    // below then logs it and calls finish.
                    if (Data.getInt("s") == 1) {
                        Message msg = new Message();
                        msg.what = 201;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    Error_log.ErrProcess(e);
                    e.printStackTrace();
                    finish();
                }
            }
        };
        ThreadCenter.addThread(t);
    }

    /**
     * Same pattern as LoadCash, without parameters, posting 202. Only the 201 case of the handler
     * starts it.
     */
    public void LoadPoint() {
        Thread t = new Thread() {
            @Override
            public void run() {
                String url = DafConfig.getUrl(activity, "/member/point");
                OkHttp ok = new OkHttp(activity, url);
                ok.SetGet();
                try {
                    String result = ok.getResponseString("UTF-8");
                    RareFunction.debug("LoadPoint:" + result, 5);
                    JSONObject Data = new JSONObject(result);
                    if (Data.getInt("s") == 1) {
                        Message msg = new Message();
                        msg.what = 202;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    Error_log.ErrProcess(e);
                    e.printStackTrace();
                    finish();
                }
            }
        };
        ThreadCenter.addThread(t);
    }

    /**
     * Fetches the coupon list and posts 203. It is started after each 201 and again from
     * onActivityResult after a successful coupon exchange.
     */
    public void LoadDiscountCoupon() {
        Thread t = new Thread() {
            @Override
            public void run() {
                String url = DafConfig.getUrl(activity, "/api/couponTicket");
                OkHttp ok = new OkHttp(activity, url);
                ok.SetGet();
                try {
                    String result = ok.getResponseString("UTF-8", false);
                    RareFunction.debug("LoadDiscountCoupon:" + result, 5);
                    JSONObject Data = new JSONObject(result);
                    if (Data.getInt("s") == 1) {
                        Message msg = new Message();
                        msg.what = 203;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    Error_log.ErrProcess(e);
                    finish();
                }
            }
        };
        ThreadCenter.addThread(t);
    }

    /**
     * Fetches the DCoin history and posts 204. Like the other loads, a non-1 "s" or any failure
     * finishes the activity.
     */
    public void LoadDCoin() {
        Thread t = new Thread() {
            @Override
            public void run() {
                String url = DafConfig.getUrl(activity, "/api/getDCoinHistory");
                OkHttp ok = new OkHttp(activity, url);
                ok.SetGet();
                try {
                    String result = ok.getResponseString("UTF-8");
                    RareFunction.debug("LoadDCoin:" + result, 5);
                    JSONObject Data = new JSONObject(result);
                    if (Data.getInt("s") == 1) {
                        Message msg = new Message();
                        msg.what = 204;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    Error_log.ErrProcess(e);
                    e.printStackTrace();
                    finish();
                }
            }
        };
        ThreadCenter.addThread(t);
    }

    /**
     * Every page view is created once in onCreate and reused. destroyItem only detaches it, and
     * instantiateItem re-adds it and runs its init method again. Because of this, the init methods
     * clear their list before adding rows, and the cash page adds a page of rows only once.
     */
    PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            // Always 4 here, because onCreate adds exactly four titles.
            return titleList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(viewList.get(position));
        }

        // The inherited method returns POSITION_UNCHANGED, so notifyDataSetChanged alone does not
        // rerun the init method of a page that is already attached. Only the setAdapter calls in
        // the handler, or a page being re-added after it leaves the pager's kept range, rebuild a
        // page from newer data.
        @Override
        public int getItemPosition(@NonNull Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleList.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = viewList.get(position);
            container.addView(view);
            // Each case rebuilds the page from the P*Data field it reads. When the adapter is
            // attached on the points response, the coupon and DCoin responses may not have arrived
            // yet.
            switch(position) {
                case 0:
                    initCashView(view);
                    break;
                case 1:
                    initPointView(view);
                    break;
                case 2:
                    // initDiscountCouponView throws JSONException for a bad coupon entry. It is
                    // logged here, and rows added before the failure stay on the page.
                    try {
                        initDiscountCouponView(view);
                    } catch (Exception e) {
                        Error_log.ErrProcess(e);
                    }
                    break;
                case 3:
                    RareFunction.debug("jdoe initDcoin",5);
                    initDCoinView(view);
                    break;
            }
            lastItemView = view;
            return view;
        }
    };

    /**
     * Created during activity construction, so it is bound to the main thread's looper. All P*Data
     * writes and page building happen here, apart from the finish calls on the worker threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 201:
                    try {
                        P1Data = new JSONObject(msg.obj.toString());
                        // Paged cash responses requested through RareFunction.NextLoad also arrive
                        // as 201. Whatever arg1 they carry decides, together with changePage,
                        // whether initCashView clears the list.
                        isUpdate = msg.arg1;
                    } catch (Exception e) {
                        Error_log.ErrProcess(e);
                    }

                    // NextUrl is the page's next URL, null after the last page; onScrollChanged
                    // hands it on when the cash list is scrolled to the bottom.
                    if (!P1Data.isNull("NextUrl")) {
                        NextUrl = RareFunction.getJsonString(P1Data, "NextUrl");
                        RareFunction.debug("Nurl:" + NextUrl, 5);
                    } else
                        NextUrl = null;
                    // Every 201 starts these three loads, including each next-page cash response.
                    // The other pages are therefore fetched again, and with FirstView below 2 the
                    // adapter is set again when the new 202 arrives.
                    LoadPoint();
                    LoadDiscountCoupon();
                    LoadDCoin();
                    LoadCnt += 1;
                    break;
                case 202:
                    try {
                        P2Data = new JSONObject(msg.obj.toString());
                        // FirstView 0 or 1 attaches on the points response, 2 on the coupon
                        // response and 3 on the DCoin response. A negative value also takes this
                        // branch and stays on page 0. A value above 3 matches no branch, so the
                        // adapter is never attached.
                        if (FirstView < 2) {
                            pagerAdapter.notifyDataSetChanged();
                            // Setting the adapter again, even the same one, makes the pager drop
                            // and re-instantiate its pages. This is what reruns the init methods
                            // with the new data.
                            viewPager.setAdapter(pagerAdapter);
                            // Clearing first keeps repeated responses from stacking one more
                            // tab-sync listener each time.
                            viewPager.clearOnPageChangeListeners();
                            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTablayout));
                            if (FirstView == 1) {
                                viewPager.setCurrentItem(1);
                            }
                        }
                    } catch (Exception e) {
                        Error_log.ErrProcess(e);
                    }
                    LoadCnt += 1;
                    break;
                case 203:
                    try {
                        P3Data = new JSONObject(msg.obj.toString());
                        if (FirstView == 2) {
                            pagerAdapter.notifyDataSetChanged();
                            viewPager.setAdapter(pagerAdapter);
                            viewPager.clearOnPageChangeListeners();
                            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTablayout));
                            viewPager.setCurrentItem(2);
                        }else{
                            pagerAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        Error_log.ErrProcess(e);
                    }

                    break;
                case 204:
                    try {
                        P4Data = new JSONObject(msg.obj.toString());
                        if (FirstView == 3) {
                            pagerAdapter.notifyDataSetChanged();
                            viewPager.setAdapter(pagerAdapter);
                            viewPager.clearOnPageChangeListeners();
                            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTablayout));
                            viewPager.setCurrentItem(3);
                        }else{
                            pagerAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        Error_log.ErrProcess(e);
                    }

                    break;
                // Message 702 carries the raw coupon-usage JSON, which replaces the whole screen
                // with the usage list.
                case 702:
                    try {
                        initDiscountCouponUseView(msg.obj.toString(),false);
                    } catch (Exception e) {
                        Error_log.ErrProcess(e);
                    }
                    break;
            }
            // Placed after the switch so that whichever message comes first closes the dialog.
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Measures how far the scroll view's last child extends below the visible window. For example,
     * a child bottom of 2000 with height 800 and scrollY 1200 gives diff 0, which counts as
     * reaching the bottom.
     */
    @Override
    public void onScrollChanged(final ScrollViewExt scrollView,
                                int x, int y, int oldx, int oldy) {
        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
        RareFunction.debug("Diff:" + diff, 5);

        // This runs on every scroll event while at the bottom, not once. NextLoad receives
        // NextUrl, the handler, 201 as the message code for the result, -201, and FirstView + 1.
        if (diff < 1) { // have reached the bottom
            RareFunction.debug("NextUrl:" + NextUrl, 4);
            RareFunction.NextLoad(activity, NextUrl, handler, 201, -201, FirstView + 1);
        }
    }

    /**
     * Builds the cash page: the balance header, the refund link and one row per history entry.
     * Later paged responses add rows to the same list.
     */
    public void initCashView(View view) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();

        JSONArray listAry = RareFunction.getJsonArray(P1Data, "listAry");
        LinearLayout list = view.findViewById(R.id.list);
        // A page that the pager attaches again still holds the rows of the P1Data it last showed.
        if (list.getTag() == P1Data)
            return;
        list.setTag(P1Data);

        // Once the coupon page has been built, changePage stays 1. After that a new cash page
        // takes the else branch: no clearing and no header.
        if (isUpdate == 0 && changePage == 0) {
            ScrollViewExt scrollview = view.findViewById(R.id.nest_scroll);
            scrollview.setScrollViewListener(this);

            list.removeAllViews();
            // "cut" must be an integer string. Integer.parseInt throws NumberFormatException for
            // values such as "12.5" or an empty string, and nothing in this method catches it.
            RemainCash = RareFunction.getJsonString(P1Data, "cut");
            TextView tv = view.findViewById(R.id.tv_cash_title);
            TextView tv_des = view.findViewById(R.id.tv_description);
            TextView need_refund = view.findViewById(R.id.tv_need_refund);
            // The refund link is shown only for a positive balance. With 0 or less it keeps the
            // visibility set in the layout.
            if (Integer.parseInt(RemainCash) > 0) {
                need_refund.setVisibility(View.VISIBLE);
            }
            need_refund.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent Gi = new Intent(activity, CashReturnRequest.class);
                    Gi.putExtra("RemainCash", RemainCash);
                    // Passes the balance string to CashReturnRequest for request 444.
                    activity.startActivityForResult(Gi, 444);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
            tv.setText(getResources().getString(R.string.daf_00001414) + " $" + RemainCash);
            tv_des.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下底線
            tv_des.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent Gi_local = new Intent(activity, DafWebviewWindow.class);
                    // Opens a faqContent page from DafConfig.getUrl in DafWebviewWindow, sliding
                    // in from the top.
                    String url = DafConfig.getUrl(activity, "/index/faqContent?ft=1&m=1546590496686");
                    Gi_local.putExtra("URL", url);
                    activity.startActivity(Gi_local);
                    activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
                }
            });

        } else {
            list = view.findViewById(R.id.list);
        }

        // Each entry must hold date, event, orders_no, income, expense, comment and remain.
        // getString throws for a missing key, so that entry is logged and skipped while the other
        // rows are still added.
        if (listAry != null) {
            for (int i = 0; i < listAry.length(); i++) {
                try {
                    JSONObject job = listAry.getJSONObject(i);
                    View item = layoutInflater.inflate(R.layout.profile_cash_item, null);
                    TextView tv_title = item.findViewById(R.id.tv_title);
                    TextView tv_desc = item.findViewById(R.id.tv_desc);
                    TextView tv_desc2 = item.findViewById(R.id.tv_desc2);
                    TextView tv_income = item.findViewById(R.id.tv_income);
                    TextView tv_out = item.findViewById(R.id.tv_out);
                    TextView tv_cash_end = item.findViewById(R.id.tv_cash_end);

                    tv_title.setText(job.getString("date"));
                    tv_desc.setText(job.getString("event"));
                    tv_desc2.setText(job.getString("orders_no"));

                    // An amount of exactly "0" leaves that column's text as the layout defines it.
                    // The same applies to expense below.
                    if (!"0".equals(job.getString("income")))
                        tv_income.setText(job.getString("income"));


                    if (!"0".equals(job.getString("expense")))
                        tv_out.setText(job.getString("expense"));

                    // The last column shows the running balance ("remain") unless the entry has a
                    // non-empty comment, which takes its place.
                    if ("".equals(job.getString("comment")))
                        tv_cash_end.setText(job.getString("remain"));
                    else
                        tv_cash_end.setText(job.getString("comment"));


                    list.addView(item);
                } catch (JSONException e) {
                    Error_log.ErrProcess(e);
                }
            }
        }
    }

    /**
     * Rebuilds the point page from P2Data: the total, the expiring-points line, a link to a
     * faqContent page, and one row per entry. The list is cleared first because the page view is
     * reused.
     */
    public void initPointView(View view) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();

        JSONArray listAry = RareFunction.getJsonArray(P2Data, "listAry");
        LinearLayout list = view.findViewById(R.id.list);
        list.removeAllViews();

        SpannableString str1 = new SpannableString(RareFunction.getJsonString(P2Data, "sumcons") + "  "
                + getResources().getString(R.string.daf_00002150));
        // The 35 dip size covers only the sumcons characters. For example, "120" followed by two
        // spaces and the label is enlarged at indexes 0 to 3, while the label keeps its normal
        // size.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(35, true);
        str1.setSpan(ass, 0, RareFunction.getJsonString(P2Data, "sumcons").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv_point = view.findViewById(R.id.tv_havepoint);
        tv_point.setText(str1);

        ((TextView) view.findViewById(R.id.tv_point_desc)).setText(RareFunction.getJsonString(P2Data, "expire_point"));

        TextView tv_title_payment = view.findViewById(R.id.tv_field_title2);
        SpannableStringBuilder  str = new SpannableStringBuilder();
        str.append("(" + getResources().getString(R.string.daf_00014950)+")");
        // Underlines indexes 1 and 2, which are the first two characters of the resource string
        // inside the parentheses. The string must be at least one character long, or setSpan
        // throws.
        str.setSpan(new UnderlineSpan(), 1,3, 0);
        tv_title_payment.setText(str);


        tv_title_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RareFunction.debug("jdoe click",5);
                Intent Gi_local = new Intent(activity, DafWebviewWindow.class);
                String url = DafConfig.getUrl(activity, "/index/faqContent?ft=1&m=1463243551553");
                Gi_local.putExtra("URL", url);
                activity.startActivity(Gi_local);
                activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
            }
        });

        if (listAry != null) {
            for (int i = 0; i < listAry.length(); i++) {
                try {
                    JSONObject job = listAry.getJSONObject(i);
                    View item = layoutInflater.inflate(R.layout.profile_point_item, null);
                    TextView tv_title = item.findViewById(R.id.tv_title);
                    TextView tv_desc = item.findViewById(R.id.tv_desc);
                    TextView tv_desc2 = item.findViewById(R.id.tv_desc2);
                    TextView tv_point_end = item.findViewById(R.id.tv_point_end);
                    TextView tv_point_status= item.findViewById(R.id.tv_point_status);
                    // Exactly one of the four values is shown: the first one that is not "-". For
                    // example, cons_1 "-", cons_2 "-" and cons_3 "50" shows "-50". If all four are
                    // "-", the end column keeps its layout text.
                    String con1 = job.getString("cons_1");
                    String con2 =job.getString("cons_2");
                    String con3 = job.getString("cons_3");
                    String con4 = job.getString("cons_4");

                    if(!"-".equals(con1)){
                        tv_point_end.setText(job.getString("cons_1"));
                        // Only a cons_1 value sets this fixed status text. The other cases leave
                        // the status as the layout defines it.
                        tv_point_status.setText("尚未生效");
                    }else if(!"-".equals(con2)){
                        tv_point_end.setText(job.getString("cons_2"));
                    }else if(!"-".equals(con3)){
                        tv_point_end.setText("-"+job.getString("cons_3"));
                    }else if(!"-".equals(con4)){
                        tv_point_end.setText("-"+job.getString("cons_4"));
                    }

                    tv_title.setText(job.getString("event"));
                    tv_desc.setText(getResources().getString(R.string.daf_00002527) + job.getString("active_date"));
                    tv_desc2.setText(getResources().getString(R.string.daf_00002536) + job.getString("expire_date"));

                    list.addView(item);
                } catch (JSONException e) {
                    Error_log.ErrProcess(e);
                }
            }
        }
    }

    /**
     * Rebuilds the DCoin page from P4Data's "Data" array, with the balance, the next-expiry text,
     * a store link and one row per history entry. The list is cleared first because the page view
     * is reused.
     */
    public void initDCoinView(View view) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();

        RareFunction.debug("jdoe dcoin P4Data:"+P4Data,5);
        JSONArray listAry = RareFunction.getJsonArray(P4Data, "Data");

        LinearLayout list = view.findViewById(R.id.list);
        list.removeAllViews();

        ((TextView) view.findViewById(R.id.tv_dcoin_val)).setText(RareFunction.getJsonString(P4Data, "DCoin"));
        TextView tv_next_expire = view.findViewById(R.id.tv_dcoin_desc);
        tv_next_expire.setText(RareFunction.getJsonString(P4Data, "ExpireStr"));

        TextView tv_dstore = view.findViewById(R.id.tv_dstore_entry);
        SpannableString str_dstore = new SpannableString(getResources().getString(R.string.daf_00049127));
        // Underlines the whole store-entry text. Tapping it opens DCoinStoreList.
        str_dstore.setSpan(new UnderlineSpan(), 0, str_dstore.length(), 0);
        tv_dstore.setText(str_dstore);

        tv_dstore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(activity, DCoinStoreList.class);
                activity.startActivity(i);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // Same underlined title and faqContent link as on the point page.
        TextView tv_title_payment = view.findViewById(R.id.tv_field_title2);
        SpannableStringBuilder  str = new SpannableStringBuilder();
        str.append("(" + getResources().getString(R.string.daf_00014950)+")");
        str.setSpan(new UnderlineSpan(), 1,3, 0);
        tv_title_payment.setText(str);


        tv_title_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RareFunction.debug("jdoe click",5);
                Intent Gi_local = new Intent(activity, DafWebviewWindow.class);
                String url = DafConfig.getUrl(activity, "/index/faqContent?ft=1&m=1463243551553");
                Gi_local.putExtra("URL", url);
                activity.startActivity(Gi_local);
                activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
            }
        });

        if (listAry != null) {
            for (int i = 0; i < listAry.length(); i++) {
                try {
                    JSONObject job = listAry.getJSONObject(i);
                    View item = layoutInflater.inflate(R.layout.profile_dcoin_item, null);
                    TextView tv_title = item.findViewById(R.id.tv_title);
                    TextView tv_order_no = item.findViewById(R.id.tv_order_no);
                    TextView tv_desc = item.findViewById(R.id.tv_desc);
                    TextView tv_desc2 = item.findViewById(R.id.tv_desc2);
                    TextView tv_desc3 = item.findViewById(R.id.tv_desc3);
                    TextView tv_use = item.findViewById(R.id.tv_dcoin_end);

                    tv_use.setText(job.getString("UsePoint"));
                    tv_title.setText(job.getString("WhatToDo"));
                    // An empty OrderNo leaves the order field untouched and without a click
                    // handler.
                    if (!"".equals(job.getString("OrderNo"))) {
                        String orderNo = job.getString("OrderNo");
                        SpannableStringBuilder orderNoText = new SpannableStringBuilder();
                        orderNoText.append("(" + orderNo + ")");
                        // Underlines only the order number inside the parentheses. For example,
                        // "A123" becomes "(A123)" with indexes 1 to 5 underlined.
                        orderNoText.setSpan(new UnderlineSpan(), 1, 1 + orderNo.length(), 0);
                        tv_order_no.setText(orderNoText);

                        // EvType "1" opens OrderDetail for the order. "2" also passes FirstView 2
                        // and FinishPage true. Any other value shows the number without a click
                        // handler.
                        switch(job.getString("EvType")){
                            case "1":
                                tv_order_no.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent i = new Intent(activity, OrderDetail.class);
                                        i.putExtra("OrderNo",orderNo);
                                        activity.startActivity(i);
                                        activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
                                    }
                                });

                                break;
                            case "2":
                                tv_order_no.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent Gi = new Intent(activity, OrderDetail.class);
                                        Gi.putExtra("OrderNo", orderNo);
                                        Gi.putExtra("FirstView", 2);
                                        Gi.putExtra("FinishPage", true);
                                        activity.startActivity(Gi);
                                        activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
                                    }
                                });
                                break;
                        }
                    }

                    // Each of the three date lines is hidden when its value is empty. The last
                    // visible one gets 32 pixels of bottom padding, unless that line is the expiry
                    // line, which gets none.
                    if (!"".equals(job.getString("UpdateTime"))) {
                        tv_desc.setText(getResources().getString(R.string.daf_00002537)+":" + job.getString("UpdateTime"));
                        if("".equals(job.getString("VaildDate")) && "".equals(job.getString("ExpireDate"))){
                            tv_desc.setPadding(0,0,0,32);
                        }
                    } else {
                        tv_desc.setVisibility(View.GONE);
                    }

                    if (!"".equals(job.getString("VaildDate"))) {
                        tv_desc2.setText(getResources().getString(R.string.daf_00002527)+":" + job.getString("VaildDate"));
                        if("".equals(job.getString("ExpireDate"))){
                            tv_desc2.setPadding(0,0,0,32);
                        }
                    } else {
                        tv_desc2.setVisibility(View.GONE);
                    }

                    if (!"".equals(job.getString("ExpireDate"))) {
                        tv_desc3.setText(getResources().getString(R.string.daf_00002536)+":" + job.getString("ExpireDate"));
                    } else {
                        tv_desc3.setVisibility(View.GONE);
                    }
                    list.addView(item);
                } catch (JSONException e) {
                    Error_log.ErrProcess(e);
                }
            }
        }
    }

    /**
     * Rebuilds the coupon page from P3Data's coupponTickets array, with a link to a faqContent
     * page and one card per coupon. Its style, status line, discount value and exchange button
     * come from the coupon's fields.
     */
    public void initDiscountCouponView(View view) throws JSONException {
        LayoutInflater layoutInflater = activity.getLayoutInflater();

        JSONArray listAry = RareFunction.getJsonArray(P3Data,"coupponTickets");
        LinearLayout list = view.findViewById(R.id.list);
        list.removeAllViews();

        view.findViewById(R.id.click_rule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent Gi_local = new Intent(activity, DafWebviewWindow.class);
                String url = DafConfig.getUrl(activity, "/index/faqContent?ft=1&m=1463243551553");
                Gi_local.putExtra("URL", url);
                activity.startActivity(Gi_local);
            }
        });
        // Set on every build, before any card is added. From then on initCashView appends new cash
        // pages instead of clearing the list.
        changePage = 1;
        if (listAry != null) {
            for (int i = 0; i < listAry.length(); i++) {
                JSONObject listItem_local = listAry.getJSONObject(i);
                RareFunction.debug("jdoe couponTickets "+i+":"+listItem_local,5);

                RareFunction.getJsonString(listItem_local, "coupon_ticket_id");
                View item = layoutInflater.inflate(R.layout.profile_discount_coupon_listitem, null);

                LinearLayout coupon_bg = item.findViewById(R.id.ll_coupon);
                TextView tv1 = item.findViewById(R.id.tv1);
                TextView tv2 = item.findViewById(R.id.tv2);
                LinearLayout ll2_5 = item.findViewById(R.id.ll2_5);
                TextView tv2_5_1 = item.findViewById(R.id.tv2_5_1);
                TextView tv2_5_2 = item.findViewById(R.id.tv2_5_2);
                TextView tv3 = item.findViewById(R.id.tv3);
                TextView tv4 = item.findViewById(R.id.tv4);
                TextView tv5 = item.findViewById(R.id.tv5);
                Button btn_exchange = item.findViewById(R.id.btn_exchange);
                TextView tv_value = item.findViewById(R.id.tv_money_value);
                TextView tv_type = item.findViewById(R.id.tv_money_type);
                //檢查時間狀態與是否已使用
                if ("-1".equals(RareFunction.getJsonString(listItem_local, "timeStatus")) ||
                        "0".equals(RareFunction.getJsonString(listItem_local, "timeStatus")) ) {
                    // A timeStatus of "-1" or "0" gets the grey card whatever "used" says.
                    // Otherwise "used" and "type" pick the style.
                    coupon_bg.setBackgroundResource(R.mipmap.icon_coupon_n4x);
                } else {
                    // An unused coupon gets a bright card with white text. Type "16" uses a
                    // different background and also shows the tappable area row.
                    if ("0".equals(RareFunction.getJsonString(listItem_local, "used"))) { //是否有使用
                        if ("16".equals(RareFunction.getJsonString(listItem_local, "type"))) {
                            coupon_bg.setBackgroundResource(R.mipmap.icon_coupon_pre4x_b89f83);
                            ll2_5.setVisibility(View.VISIBLE);
                            tv2_5_1.setTextColor(ContextCompat.getColor(activity, R.color.white));
                            tv2_5_2.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        } else {
                            coupon_bg.setBackgroundResource(R.mipmap.icon_coupon_pre4x);
                        }
                        tv1.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        tv2.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        tv3.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        tv4.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        tv5.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        tv_type.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        tv_value.setTextColor(ContextCompat.getColor(activity, R.color.white));
                    } else {
                        // A used coupon gets the grey card with the default text colours. Type
                        // "16" still shows the area row.
                        coupon_bg.setBackgroundResource(R.mipmap.icon_coupon_n4x);
                        if ("16".equals(RareFunction.getJsonString(listItem_local,"type"))) {
                            ll2_5.setVisibility(View.VISIBLE);
                        }
                    }
                }

                tv1.setText(RareFunction.getJsonString(listItem_local, "title"));
                tv2.setText(activity.getResources().getString(R.string.daf_00002746) + ":" + RareFunction.getJsonString(listItem_local, "SN"));
                tv2_5_1.setText(activity.getResources().getString(R.string.daf_00045401) + ":");
                tv2_5_2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下底線
                // The area row opens a box listing "CanUseAreaStr" under its label. The AD field
                // belongs to this listener, so each card keeps its own dialog reference.
                ll2_5.setOnClickListener(new View.OnClickListener() {
                    AlertDialog AD;

                    @Override
                    public void onClick(View view) {
                        View layout_show_data = activity.getLayoutInflater().inflate(R.layout.dialog_show_data2, null);
                        View.OnClickListener click_listen = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // AD is read when the button is pressed, not when the listener is
                                // made, so it sees the dialog that AlertBox returned below.
                                AD.dismiss();
                            }
                        };
                        // AlertBox receives these five entries in this order: area label, area
                        // text, empty, second label, empty.
                        ArrayList<String> Msg = new ArrayList<String>();
                        Msg.add(CashListV2.this.getResources().getString(R.string.daf_00045401));
                        Msg.add(RareFunction.getJsonString(listItem_local, "CanUseAreaStr"));
                        Msg.add("");
                        Msg.add(CashListV2.this.getResources().getString(R.string.daf_00001284));
                        Msg.add("");

                        AD = DafFunction.AlertBox(activity, 4, layout_show_data, click_listen, null, null, Msg, false, null);
                    }
                });

                tv3.setText(activity.getResources().getString(R.string.daf_00002527) + ":" + RareFunction.getJsonString(listItem_local, "active_dt"));
                tv4.setText(activity.getResources().getString(R.string.daf_00002536) + ":" + RareFunction.getJsonString(listItem_local, "expire_dt"));
                // Only "used" equal to "1" counts as used here, while the card style above treats
                // anything other than "0" as used. A value outside "0" and "1" therefore gets the
                // grey card but an unused status text.
                if ("1".equals(RareFunction.getJsonString(listItem_local, "used"))) {
                    if ("8".equals(RareFunction.getJsonString(listItem_local, "area"))) {
                        tv5.setText(activity.getResources().getString(R.string.daf_00001176) + ":" + activity.getResources().getString(R.string.daf_00000643));
                    } else {
                        tv5.setText(Html.fromHtml(activity.getResources().getString(R.string.daf_00001176) + ":"
                                + activity.getResources().getString(R.string.daf_00000643) + "("
                                + getResources().getString(R.string.daf_00001568) + ":<u>" + RareFunction.getJsonString(listItem_local, "orders_no") + "</u>)"));
                    }
                    // The order link is attached for both area cases, including area "8", where no
                    // order number is shown.
                    tv5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent GPintent = new Intent(activity, OrderDetail.class);
                            GPintent.putExtra("OrderNo", RareFunction.getJsonString(listItem_local, "orders_no"));
                            startActivity(GPintent);
                        }
                    });
                } else {
                    // An unused coupon shows one status text for timeStatus "-1" and another for
                    // all other values.
                    if ("-1".equals(RareFunction.getJsonString(listItem_local, "timeStatus"))) {
                        tv5.setText(activity.getResources().getString(R.string.daf_00001176) + ":" + activity.getResources().getString(R.string.daf_00004085));
                    } else {
                        tv5.setText(activity.getResources().getString(R.string.daf_00001176) + ":" + activity.getResources().getString(R.string.daf_00030283));
                    }
                }

                try {
                    double amount = Double.parseDouble(RareFunction.getJsonString(listItem_local, "amount"));
                    // Amounts below 1 are shown as a 折 rate and the currency label is removed. For
                    // example, 0.5 gives percent 50, and 5.0 equals 5, so it shows "5折". 0.75 gives
                    // 75, and 7.5 does not equal 7, so it shows "75折". The int casts truncate
                    // toward zero, so 0 shows "0折".
                    if (amount < 1) {
                        int percent = new java.math.BigDecimal(RareFunction.getJsonString(listItem_local, "amount")).movePointRight(2).intValue();
                        if (percent / 10.0 == percent / 10) { //整十時只顯示一位數，例如０．８顯示８折
                            tv_value.setText((int) (amount * 10) + "折");
                        } else {
                            tv_value.setText(percent + "折"); //取整數點，例如９．８８折時顯示９８折
                        }
                        // Here the currency label is removed with GONE, unlike the usage list,
                        // which uses INVISIBLE.
                        item.findViewById(R.id.tv_money_type).setVisibility(View.GONE);
                    } else {
                        tv_value.setText(RareFunction.getJsonString(listItem_local, "amount"));
                    }
                } catch (NumberFormatException e) { //無法轉成數字時直接顯示原字串
                    // A non-numeric amount is shown exactly as received, with the currency label
                    // left visible.
                    tv_value.setText(RareFunction.getJsonString(listItem_local, "amount"));
                }

                // getInt throws JSONException when "storeBtn" or "storeBtnCanUse" is missing or
                // not numeric. That ends the loop, and instantiateItem logs it, so the following
                // coupons are not shown.
                if(listItem_local.getInt("storeBtn") == 1) {
                    int btnstate = listItem_local.getInt("storeBtnCanUse");
                    // -1 and 0 show different texts on a disabled button. 1 shows the same text as
                    // -1 on an enabled button. Any other value leaves the button as the layout
                    // defines it, with no click handler.
                    switch (btnstate) {
                        case -1:
                            btn_exchange.setText(activity.getResources().getString(R.string.daf_00028853));
                            btn_exchange.setEnabled(false);
                            btn_exchange.setBackgroundResource(R.drawable.roundbutton_disable);
                            break;
                        case 0:
                            btn_exchange.setText(activity.getResources().getString(R.string.daf_00028855));
                            btn_exchange.setEnabled(false);
                            btn_exchange.setBackgroundResource(R.drawable.roundbutton_disable);
                            break;
                        case 1:
                            btn_exchange.setText(activity.getResources().getString(R.string.daf_00028853));
                            btn_exchange.setEnabled(true);
                            btn_exchange.setBackgroundResource(R.drawable.roundbutton_white);
                            btn_exchange.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(activity, DiscountCouponPanel.class);
                                    intent.putExtra("title", RareFunction.getJsonString(listItem_local, "title"));
                                    intent.putExtra("sn", RareFunction.getJsonString(listItem_local, "SN"));
                                    // Request 996 returns to onActivityResult, which reloads
                                    // coupons when the exchange reports success.
                                    activity.startActivityForResult(intent, 996);
                                    activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);

                                }
                            });
                            break;
                    }
                }else{
                    // Coupons without store exchange have no button at all.
                    btn_exchange.setVisibility(View.GONE);
                }

                list.addView(item);

            }
        }
    }

    //優惠券使用列表
    void initDiscountCouponUseView(String msg,boolean isAdd) throws JSONException {
        // Builds a coupon usage list from the "coupon_ticket" array of the given JSON. With isAdd
        // true the method only parses the JSON and changes nothing on screen.
        JSONObject data = new JSONObject(msg);
        if (!isAdd) {
            // Replaces the whole screen, so the pager and tab bar are no longer shown, though the
            // fields still refer to them.
            setContentView(R.layout.profile_discount_coupon_uselist);
            JSONArray listAry = RareFunction.getJsonArray(data,"coupon_ticket");
            if (listAry != null) {
                LinearLayout list = findViewById(R.id.list);
                RareFunction.debug("coupponTickets.length():"+listAry.length(),4);
                for (int i = 0; i < listAry.length(); i++) {
                    JSONObject listItem_local = listAry.getJSONObject(i);
                    RareFunction.getJsonString(listItem_local, "coupon_ticket_id");
                    View item = this.getLayoutInflater().inflate(R.layout.profile_discount_coupon_item, null);
                    LinearLayout coupon_bg = item.findViewById(R.id.ll_coupon);
                    TextView tv1 = item.findViewById(R.id.tv1);
                    TextView tv2 = item.findViewById(R.id.tv2);
                    TextView tv3 = item.findViewById(R.id.tv3);
                    TextView tv4 = item.findViewById(R.id.tv4);
                    TextView tv_value = item.findViewById(R.id.tv_money_value);
                    // A "used" value other than "0" gets the grey card and hides the expiry line.
                    if ("0".equals(RareFunction.getJsonString(listItem_local, "used"))) {
                        coupon_bg.setBackgroundResource(R.mipmap.icon_coupon_pre4x);
                        tv1.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        tv2.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        tv3.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        tv4.setTextColor(ContextCompat.getColor(activity, R.color.white));
                    } else {
                        coupon_bg.setBackgroundResource(R.mipmap.icon_coupon_n4x);
                        tv4.setVisibility(View.GONE);
                    }
                    tv1.setText(RareFunction.getJsonString(listItem_local, "title"));
                    // Unlike the coupon page, these labels are joined to their values without a
                    // ":" separator.
                    tv2.setText(activity.getResources().getString(R.string.daf_00002746) + RareFunction.getJsonString(listItem_local, "SN"));
                    tv3.setText(activity.getResources().getString(R.string.daf_00002527) + RareFunction.getJsonString(listItem_local, "active_dt"));
                    tv4.setText(activity.getResources().getString(R.string.daf_00002536) + RareFunction.getJsonString(listItem_local, "expire_dt"));

                    try {
                        double amount = Double.parseDouble(RareFunction.getJsonString(listItem_local, "amount"));
                        if (amount < 1) {
                            // INVISIBLE keeps the label's space in the layout, so discount values
                            // line up with amount values.
                            item.findViewById(R.id.tv_money_type).setVisibility(View.INVISIBLE);
                            int percent = new java.math.BigDecimal(RareFunction.getJsonString(listItem_local, "amount")).movePointRight(2).intValue();
                            if (percent / 10.0 == percent / 10) { //整十時只顯示一位數，例如０．８顯示８折
                                tv_value.setText((int) (amount * 10) + "折");
                            } else {
                                tv_value.setText(percent + "折"); //取整數點，例如９．８８折時顯示９８折
                            }
                        } else {
                            tv_value.setText(RareFunction.getJsonString(listItem_local, "amount"));
                        }
                    } catch (NumberFormatException e) { //無法轉成數字時直接顯示原字串
                        tv_value.setText(RareFunction.getJsonString(listItem_local, "amount"));
                    }

                    // Checking any coupon's radio button closes the activity. No choice is stored
                    // or returned first.
                    RadioButton rb1 = item.findViewById(R.id.radioButton);
                    rb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if (b) {
                                finish();
                            }
                        }
                    });

                    list.addView(item);

                }

            }
        }
    }

    /**
     * Handles two results. After the login screen (889), cash is loaded if the user is now logged
     * in, and otherwise the activity closes. After a coupon exchange (996), a reply with result
     * code 301 and "s" equal to 1 shows the returned message and reloads coupons.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 889:
                if (DafFunction.isDafLogin(activity)) {
                    LoadCash();
                }else{
                    finish();
                }
                break;
            case 996:
                if(resultCode == 301){
                    if(data.getIntExtra("s",-1) == 1){

                        String msg = data.getStringExtra("msg");
                        RareFunction.ToastMsg(activity,msg);
                        // With FirstView at 2, the coming 203 response sets the adapter again and
                        // selects the coupon tab. This rebuilds the attached pages with the new
                        // coupon list.
                        FirstView = 2;
                        LoadDiscountCoupon();
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }
}
