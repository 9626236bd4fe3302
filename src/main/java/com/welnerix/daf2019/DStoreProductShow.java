/*
 * Shows one product from a coin-exchange store and lets a signed-in user pick a colour and size
 * before moving to the exchange cart. onCreate reads the product and colour ids from the intent
 * and calls Load, which fetches the product JSON on a background thread and passes it to the main
 * thread through the Handler. ParseDetailApi stores that JSON in fields and maps (images per
 * colour, descriptions, later-purchase times, exchange price) and then calls ChangeColor, which
 * reads them to rebuild the title, image pager, size grid, colour grid and exchange button for the
 * current colour. The two grid adapters and their click listeners share SC, Sizes, SC_ClickPos and
 * Size_ClickPos, and picking a colour calls ChangeColor again. A separate countdown banner is
 * driven by values in DafConfig.
 */
package com.welnerix.daf2019;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welnerix.Lib.OkHttp;
import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.DAFWebChromeClient;
import com.welnerix.Moudle.DAFWebViewClient;
import com.welnerix.Moudle.Error_log;
import com.welnerix.Moudle.ImageCenterV2;
import com.welnerix.Moudle.ThreadCenter;
import com.welnerix.daf2019.popup.BigPictureView;
import com.welnerix.daf2019.popup.Login;
import com.welnerix.obj.PageSetListContent;
import com.welnerix.obj.ShoeColor;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DStoreProductShow extends DafActivity {

    DafActivity activity;
    ProgressDialog pd;
    ViewPager product_image_page;
    String[] ProductImages;
    TabLayout mTablayout, Info_TabLayout;
    GridView gridView, gridViewColor;
    GridViewAdapter gridViewAdapter;
    GridViewAdapterColor gridViewAdapterColor;
    /**
     * Product and colour ids start at -1, meaning "not given"; onCreate calls finish() when either
     * is still -1 after all intent sources are read. ProductDetailID is the per-colour record id
     * that ChangeColor reads from AllData.
     */
    int PDID = -1, ProductID = -1, ColorID = -1, ProductDetailID = -1;
    String Title, TotalStock;
    /**
     * Set from anotherData.MoneyType.Type in ParseDetailApi; the price shown in this file is
     * exchange_point, not an amount in this currency.
     */
    String mType = "TWD";
    String SubTitle;
    ArrayList<View> viewList = new ArrayList<View>();
    ArrayList<View> info_viewList = new ArrayList<View>();
    /**
     * Maps a colour id string to that colour's image URLs from its image_show_dc array. Filled for
     * every colour of the product in ParseDetailApi, and read by ChangeColor for the current
     * colour only.
     */
    HashMap<String, String[]> AllProductImages = new HashMap<>();
    /**
     * Holds the four description HTML strings, keyed by their section names. ParseDetailApi fills
     * it before calling ChangeColor, which reads the exchange description from it.
     */
    HashMap<String, String> ProductInfo = new HashMap<>();
    /**
     * Maps a per-colour detail id (the "id" field, as a string) to its BuyNextTime value, so
     * ChangeColor can look it up by ProductDetailID.
     */
    HashMap<String, String> BuyNextTimeHashMap = new HashMap<>();
    /**
     * ProductSpec is given three localized labels in onCreate. Sizes holds the size names of the
     * current colour, rebuilt by each ChangeColor call.
     */
    String[] Sizes = null, ProductSpec;
    ShoeColor[] SC = null;
    String[] Product_Category = null;
    /**
     * Exchange price in coins, stored as a numeric string. It is parsed with Integer.parseInt when
     * the user taps the exchange button.
     */
    String exchange_point = "0";
    String buyNextTime = "";
    ArrayList<String> ProductBigImages = new ArrayList<>();
    /**
     * AllData is the response's Data object, nested as productId then colorId then the colour
     * record. AnotherData holds data shared by all colours: color, color_title, Stock,
     * description, youtubeVideoID and SizeImg.
     */
    JSONObject AllData = null, AnotherData = null, luckyBag = null, WishYouLike = null, RecommendSize = null, json_StoreStock = null;
    JSONArray WishYouLikeData = null, TagData = null;

    ImageView cart_picture;

    String imageUrl;
    /**
     * Seconds left on the countdown banner. It is set once from the time difference and then
     * decremented once per tick, not recomputed from millisUntilFinished.
     */
    int time_sec;
    CountDownTimer countDownTimer;

    /**
     * Kept in fields so ChangeColor can detach them from the tab layout and pager while it
     * rebuilds the tabs, then attach them again. OTSL2 and TLOPC2 are not assigned in this file.
     */
    TabLayout.OnTabSelectedListener OTSL = null, OTSL2 = null;
    TabLayout.TabLayoutOnPageChangeListener TLOPC = null, TLOPC2 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dstore_product_show);
        cart_picture = (ImageView) findViewById(R.id.cart_picture);

        activity = this;
        ImageCenterV2.getInstance(this);
        ProductSpec = new String[3];
        ProductSpec[0] = getResources().getString(R.string.daf_00000478);
        ProductSpec[1] = getResources().getString(R.string.daf_00000472);
        ProductSpec[2] = getResources().getString(R.string.daf_00001609);

        // Ids are read in a fixed order, and each later source overrides the one before it: int
        // extras, then the query of an ACTION_VIEW link, then string extras named productId and
        // color.
        PDID = this.getIntent().getIntExtra("pdid", -1);

        ProductID = this.getIntent().getIntExtra("ProductID", -1);
        ColorID = this.getIntent().getIntExtra("ColorID", -1);

        Intent intent = getIntent();
        if (intent != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                // 視為透明網址點擊
                Uri uri = intent.getData();
                String PdID = uri.getQueryParameter("productId");
                String ClID = uri.getQueryParameter("color");
                // Both values are parsed inside one try. A missing productId query parameter gives
                // a null string, and Integer.parseInt then throws NumberFormatException before the
                // colour is parsed, so both ids keep their earlier values.
                try {
                    ProductID = Integer.parseInt(PdID);
                    ColorID = Integer.parseInt(ClID);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        if (getIntent().hasExtra("productId")) {
            String mProductId = getIntent().getStringExtra("productId");
            // This string extra is parsed without a catch, so it must hold digits when it is
            // present.
            if (mProductId != null) ProductID = Integer.parseInt(mProductId);
        }

        if (getIntent().hasExtra("color")) {
            String mColorId = getIntent().getStringExtra("color");
            if (mColorId != null) ColorID = Integer.parseInt(mColorId);
        }

        if (ProductID == -1 || ColorID == -1)
            finish();

        ImageCenterV2.getInstance(activity);

        Load(ProductID, ColorID);

        if (DafConfig.dafUser != null) {
            TextView tv_ownDcoin = (TextView) findViewById(R.id.tv_ownDcoin);
            tv_ownDcoin.setText(DafConfig.dafUser.OwnDcoin);
        }

        TextView countdown = findViewById(R.id.countdown);
        countdown.setVisibility(View.GONE);

        // The banner shows only when DafConfig.CountDownTimer holds a date string in the
        // yyyy/MM/dd HH:mm:ss form. Both that date and the current time are read in the
        // Asia/Taipei zone, so the difference in milliseconds does not depend on the device's
        // zone.
        if (!"".equals(DafConfig.CountDownTimer)) {
            countdown.setVisibility(View.VISIBLE);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
            String currentDateandTime = sdf.format(new Date());

            Date d1 = null;
            Date d2 = null;
            try {
                d1 = sdf.parse(DafConfig.CountDownTimer);
                d2 = sdf.parse(currentDateandTime);

                // Example: a target one day, one hour, one minute and one second ahead gives diff
                // 90061000 ms and time_sec 90061. The first tick then shows 1 day, 1 hour, 1
                // minute and 1 second (90061 = 86400 + 3600 + 60 + 1).
                long diff = d1.getTime() - d2.getTime();

                time_sec = (int) (diff / 1000);

                countDownTimer = new CountDownTimer(diff, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        String str_CountDownView = "";
                        // Type 1 builds the day/hour/minute/second HTML from time_sec. Type 2
                        // shows ready-made HTML from DafConfig. Any other type hides the banner,
                        // although the timer keeps ticking.
                        switch (DafConfig.CountDownType) {
                            case 1:
                                int int_second = time_sec % 60;
                                int int_minute = (time_sec / 60) % 60;
                                int int_hour = (time_sec / 3600) % 24;
                                int int_day = (time_sec / 86400);
                                str_CountDownView = DafConfig.CountDownName + "&nbsp;&nbsp;&nbsp;&nbsp;" + String.format("<font><big>%s</big></font> <font><small>天</small></font>  <font><big>%s</big></font> <font><small>時</small></font>  <font><big>%s</big></font> <font><small>分</small></font>  <font color = '#db4b29'><big>%s</big></font> <font><small>秒</small></font>", int_day, int_hour, int_minute, int_second);
                                countdown.setPadding(0, 16, 0, 16);
                                countdown.setLetterSpacing(0.1f);
                                break;

                            case 2:
                                str_CountDownView = DafConfig.CountDownHtml;
                                break;

                            default:
                                countdown.setVisibility(View.GONE);
                                break;
                        }

                        countdown.setText(HtmlCompat.fromHtml(str_CountDownView, HtmlCompat.FROM_HTML_MODE_COMPACT));
                        countdown.setMovementMethod(LinkMovementMethod.getInstance());
                        // The click handler is attached again on every tick, but only when a
                        // target path is configured. It opens that path in DafOnePageList.
                        if (!"".equals(DafConfig.CountDownPath))
                            countdown.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    PageSetListContent pageSetListContent = new PageSetListContent("", DafConfig.getUrl(activity, DafConfig.CountDownPath));
                                    Intent intent = new Intent(activity, DafOnePageList.class);
                                    intent.putExtra("pslc", pageSetListContent);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }
                            });

                        --time_sec;

                    }

                    @Override
                    public void onFinish() {
                        countdown.setVisibility(View.GONE);
                    }

                };
                countDownTimer.start();

            } catch (ParseException e) {
                e.printStackTrace();
            }


        }

        final ImageButton ibtn_exit = (ImageButton) findViewById(R.id.ibtn_exit);
        ibtn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        product_image_page = (ViewPager) findViewById(R.id.product_image_page);

        mTablayout = (TabLayout) activity.findViewById(R.id.product_image_page_tabs);
        // Tapping an image tab moves the pager to the same position. TLOPC does the reverse,
        // selecting the tab that matches the page the user swipes to.
        OTSL = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                product_image_page.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
        TLOPC = new TabLayout.TabLayoutOnPageChangeListener(mTablayout);

        // Three placeholder views set the page count that infoAdapter reports.
        info_viewList.add(new TextView(activity));
        info_viewList.add(new TextView(activity));
        info_viewList.add(new TextView(activity));
    }

    /**
     * Rebuilds everything that depends on the colour. It needs AllData, AnotherData, ProductInfo,
     * BuyNextTimeHashMap and AllProductImages to be filled by ParseDetailApi first, and it throws
     * JSONException if the colour id is missing from color_title or from AllData for this product.
     */
    public void ChangeColor(final int ColorID) throws JSONException {
        this.ColorID = ColorID;
        TextView tv_color_tag = (TextView) findViewById(R.id.tv_color_tag);
        tv_color_tag.setText(getResources().getString(R.string.daf_00002038) + AnotherData.getJSONObject("color_title").getString(String.valueOf(ColorID)));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(8, 8, 12, 8);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(16, 8, 16, 8);

        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // The tab listener and page listener are detached before the tabs and pager views are
        // cleared. They are attached again only after the new tabs exist.
        mTablayout.removeOnTabSelectedListener(OTSL);
        mTablayout.removeAllTabs();
        product_image_page.removeOnPageChangeListener(TLOPC);
        viewList.clear();

        final TextView tv_title = (TextView) findViewById(R.id.tv_title);
        gridView = (GridView) findViewById(R.id.gv_size);

        gridViewAdapter = new GridViewAdapter();
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(new gridViewListener());

        JSONObject ColorTitle = AnotherData.getJSONObject("color_title");

        JSONObject product = AllData.getJSONObject(String.valueOf(ProductID)).getJSONObject(String.valueOf(ColorID));
        ProductDetailID = AllData.getJSONObject(String.valueOf(ProductID)).getJSONObject(String.valueOf(ColorID)).getInt("id");
        // Gives null when the colour's detail id was not stored by ParseDetailApi.
        buyNextTime = BuyNextTimeHashMap.get(Integer.toString(ProductDetailID));

        TotalStock = product.getString("stock");
        RareFunction.debug("bigya TotalStock:" + TotalStock, 5);

        Button btn_addchange = findViewById(R.id.btn_addchange);
        // Stock is compared as the string "0". Only a non-zero stock gets a click handler here. A
        // handler set by an earlier call stays on the button, but it reads the TotalStock field at
        // click time, so its check at the next level down blocks the exchange once the current
        // colour has no stock.
        if ("0".equals(TotalStock)) {
            btn_addchange.setText(getResources().getString(R.string.daf_00049246));
        } else {
            btn_addchange.setText(getResources().getString(R.string.daf_00028853));
            btn_addchange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Users who are not signed in are sent to Login. Nothing is exchanged, and the
                    // choices stay on this screen.
                    if (!DafFunction.isDafLogin(activity)) {
                        Intent intent = new Intent(activity, Login.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    } else {
                        if (!"0".equals(TotalStock)) {
                            // Coins are compared as whole numbers. For example, owning 500 against
                            // a price of 300 passes, while owning 200 gets the "not enough coins"
                            // message.
                            if (Integer.parseInt(DafConfig.dafUser.OwnDcoin) >= Integer.parseInt(exchange_point)) {
                                // A color and a size must both be chosen. ChangeColor keeps
                                // Size_ClickPos where the next color has a size at that index, so
                                // a size picked for one color is checked against the stock of the
                                // next.
                                if (SC_ClickPos > -1 && Size_ClickPos > -1) {

                                    if (!SC[SC_ClickPos].CheckStock(Sizes[Size_ClickPos])) {
                                        RareFunction.ToastMsg(activity, "此商品尺寸缺貨中,無法兌換");
                                    } else {
                                        // DCoinStoreCartStep1 receives the product id, the current
                                        // colour id read from the field, and the size name as
                                        // strings.
                                        Intent intent = new Intent(activity, DCoinStoreCartStep1.class);
                                        intent.putExtra("exchang_pid", String.valueOf(ProductID));
                                        intent.putExtra("exchang_cid", String.valueOf(DStoreProductShow.this.ColorID));
                                        intent.putExtra("exchang_sid", Sizes[Size_ClickPos]);
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    }
                                } else {
                                    RareFunction.ToastMsg(activity, getResources().getString(R.string.daf_00001625));
                                }
                            } else {
                                RareFunction.ToastMsg(activity, getResources().getString(R.string.daf_00049130));
                            }
                        }
                    }

                }
            });
        }

        View ll_preorder_tag = findViewById(R.id.ll_preorder_tag);
        // Only preorder_status "2" shows the preorder tag with its date. Any other value, or none,
        // hides it.
        if ("2".equals(RareFunction.getJsonString(product, "preorder_status"))) {
            ll_preorder_tag.setVisibility(View.VISIBLE);
            TextView tv_preorder_outday = (TextView) findViewById(R.id.tv_preorder_outday);
            tv_preorder_outday.setText(RareFunction.getJsonString(product, "preorder_dt", ""));
        } else
            ll_preorder_tag.setVisibility(View.GONE);

        ProductImages = AllProductImages.get(String.valueOf(ColorID));

        Title = product.getString("title");
        tv_title.setText(Title);

        String subTitle = RareFunction.getJsonString(product, "subTitle");

        TextView star = findViewById(R.id.tv_subtitlestar);
        TextView Subtitle = findViewById(R.id.tv_subtitle);
        // The star and the subtitle are hidden together when the colour's subTitle is null or
        // empty.
        if (subTitle == null || "".equals(subTitle)) {
            star.setVisibility(View.GONE);
            Subtitle.setVisibility(View.GONE);
        } else {
            star.setVisibility(View.VISIBLE);
            Subtitle.setVisibility(View.VISIBLE);
            Subtitle.setText(subTitle);
        }

        JSONArray jSize = product.getJSONArray("Sizes");
        Sizes = new String[jSize.length()];
        for (int s = 0; s < jSize.length(); s++) {
            try {
                Sizes[s] = jSize.getString(s);
            } catch (NumberFormatException e) {
            }
        }


        JSONArray jCategory = product.getJSONArray("category");
        Product_Category = new String[jCategory.length()];
        for (int s = 0; s < jCategory.length(); s++) {
            try {
                Product_Category[s] = jCategory.getString(s);
            } catch (NumberFormatException e) {
            }
        }

        // SC gets one entry per key of AnotherData.color, in the order that keys() returns them.
        // The colour grid's positions follow the same order, which is why SC_ClickPos is the index
        // of the current colour id in that order.
        JSONObject color = AnotherData.getJSONObject("color");

        SC = new ShoeColor[color.length()];

        Iterator keys = color.keys();
        for (int i = 0; keys.hasNext(); i++) {
            ShoeColor sc = new ShoeColor();

            String currentDynamicKey = (String) keys.next();
            sc.ProductID = String.valueOf(ProductID);
            sc.ColorID = currentDynamicKey;
            sc.ColorTitle = ColorTitle.getString(sc.ColorID);

            JSONObject tmp = color.getJSONObject(currentDynamicKey);

            if ("ColorCode".equals(tmp.getString("Type"))) {
                // The two-digit alpha prefix makes the six-digit code fully opaque; for example,
                // code DB4B29 becomes #FFDB4B29, which Color.parseColor accepts.
                sc.ColorCode = "#FF" + tmp.getString("Code");
            } else if ("Image".equals(tmp.getString("Type"))) {
                sc.ColorUrl = tmp.getString("Url");
            }


            // Each colour must also have an entry under AnotherData.Stock, mapping size names to
            // counts held as integer strings. Only sizes with a count above zero are added, and
            // CheckStock later answers from that set.
            JSONObject stock = AnotherData.getJSONObject("Stock").getJSONObject(currentDynamicKey);
            Iterator keys1 = stock.keys();
            while (keys1.hasNext()) {
                String currentDynamicKey1 = (String) keys1.next();

                if (Integer.parseInt(stock.getString(currentDynamicKey1)) > 0) {
                    sc.AddStock(currentDynamicKey1);
                }
            }

            SC[i] = sc;

            // SC_ClickPos is set only when some colour key matches. If none matches, it keeps
            // whatever value it had before.
            if (String.valueOf(ColorID).equals(sc.ColorID)) {
                SC_ClickPos = i;
            }

        }

        gridViewColor = (GridView) findViewById(R.id.gv_color);
        gridViewAdapterColor = new GridViewAdapterColor(activity, SC);
        gridViewColor.setAdapter(gridViewAdapterColor);
        gridViewColor.setOnItemClickListener(new gridViewColorListener());

        // A size picked for the previous color stays picked only where this color's size list
        // reaches its index.
        if (Size_ClickPos >= Sizes.length) {
            Size_ClickPos = -1;
        }

        /* 商品圖片 start */
        if (AllProductImages.containsKey(String.valueOf(ColorID))) {
            ProductBigImages.clear();
            ProductImages = AllProductImages.get(String.valueOf(ColorID));
            // Each image gets one pager view and one tab, so tab and page positions line up. The
            // same URLs also fill ProductBigImages, the list the full-screen viewer receives.
            for (int i = 0; i < ProductImages.length; i++) {
                ImageView img = new ImageView(activity);
                img.setLayoutParams(layoutParams3);
                img.setBackgroundColor(getResources().getColor(R.color.cool_grey));
                ImageCenterV2.Loader(activity, ProductImages[i], img);


                ProductBigImages.add(ProductImages[i]);
                viewList.add(img);
                mTablayout.addTab(mTablayout.newTab().setText("."));
            }

        }
        mTablayout.addOnTabSelectedListener(OTSL);
        product_image_page.addOnPageChangeListener(TLOPC);
        /* 商品圖片 end */

        LinearLayout ll_detail_img = (LinearLayout) findViewById(R.id.ll_detail_img);
        LinearLayout ll_video = (LinearLayout) findViewById(R.id.ll_video);
        LinearLayout ll_info1 = (LinearLayout) findViewById(R.id.ll_info1);


        // These containers are emptied first so that switching colour does not stack a second
        // description or video under the first.
        ll_detail_img.removeAllViews();
        ll_video.removeAllViews();
        ll_info1.removeAllViews();

        View productshow_webviewitem = activity.getLayoutInflater().inflate(R.layout.product_show_webviewitem, null);
        TextView tv_body = (TextView) productshow_webviewitem.findViewById(R.id.tv_body);
        // Html.fromHtml is called with the legacy-mode flag on Android N and later, and with the
        // older one-argument form below N. The same pattern is used wherever description HTML is
        // shown.
        tv_body.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(ProductInfo.get("兌換商品描述"), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(ProductInfo.get("兌換商品描述")));
        ll_info1.addView(productshow_webviewitem);

        // The video needs JavaScript in the WebView. The HTML comes from YoutubePlayer.getHTML for
        // the id, and an empty id hides the video area.
        if (!AnotherData.getString("youtubeVideoID").isEmpty()) {
            String videoID = AnotherData.getString("youtubeVideoID");
            View youtube_video = activity.getLayoutInflater().inflate(R.layout.youtube_video_show, null);

            WebView webView = youtube_video.findViewById(R.id.youTubePlayerWebView);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            webView.loadData(YoutubePlayer.getHTML(videoID), "text/html", "UTF-8");
            webView.setWebChromeClient(new DAFWebChromeClient(activity));
            webView.setWebViewClient(new DAFWebViewClient(activity, false));

            ll_video.addView(youtube_video);
        } else {
            ll_video.setVisibility(View.GONE);
        }

        // Because pagerAdapter.getItemPosition returns POSITION_NONE, this call makes the pager
        // drop every page and build them again from the new viewList.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Clicks reach this listener only for sizes that the adapter's isEnabled allows, meaning sizes
     * in stock for the selected colour. The redraw then shows the new selection.
     */
    class gridViewListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Size_ClickPos = position;
            gridViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * SC_ClickPos is an index into SC, and Size_ClickPos is an index into Sizes; -1 means nothing
     * is selected. Both are shared by the adapters, the listeners, ChangeColor and the exchange
     * button.
     */
    int SC_ClickPos = -1;
    int Size_ClickPos = -1;

    public class ViewHolder {
        public TextView tv;
        public ImageView iv;
    }

    /**
     * The size grid for the current colour. It reads the outer Sizes, SC and click positions
     * directly, so a notifyDataSetChanged after changing them is enough to redraw it.
     */
    private class GridViewAdapter extends BaseAdapter {
        public int getCount() {
            return (Sizes == null) ? 0 : Sizes.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A size can be tapped only when a colour is selected and that colour has stock for the
         * size.
         */
        public boolean isEnabled(int position) {
            return (SC_ClickPos > -1) && (SC[SC_ClickPos].CheckStock(Sizes[position]));
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                convertView = layoutInflater.inflate(R.layout.add_cart_sizeitem, parent, false);
                holder = new ViewHolder();
                holder.tv = (TextView) convertView.findViewById(R.id.tv_size);
                holder.iv = (ImageView) convertView.findViewById(R.id.iv_mask);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tv.setText(Sizes[position]);

            // Each cell takes one of four looks depending on whether it is selected and whether it
            // is in stock. When no colour is selected, only the text is set.
            if (SC_ClickPos > -1) {
                if (Size_ClickPos == position) {
                    if (!SC[SC_ClickPos].CheckStock(Sizes[position])) {
                        holder.iv.setImageResource(R.mipmap.material_size_pre);
                        holder.iv.setBackgroundColor(getResources().getColor(R.color.charcoal_grey));
                        holder.tv.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        holder.iv.setImageResource(R.mipmap.material_size_n);
                        holder.iv.setBackgroundColor(getResources().getColor(R.color.charcoal_grey));
                        holder.tv.setTextColor(getResources().getColor(R.color.white));
                    }
                } else {
                    if (!SC[SC_ClickPos].CheckStock(Sizes[position])) {
                        holder.iv.setImageResource(R.mipmap.material_size_dis);
                        holder.iv.setBackgroundColor(getResources().getColor(R.color.empty));
                        holder.tv.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    } else {
                        holder.iv.setImageResource(R.mipmap.material_circle_n);
                        holder.iv.setBackgroundColor(getResources().getColor(R.color.empty));
                        holder.tv.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    }

                }
            }
            return convertView;
        }
    }


    public class ViewHolderColor {
        public ImageView iv;
        public String ColorID;
    }


    /**
     * A tap records the position and then rebuilds the screen for that colour's id. Inside
     * ChangeColor, SC_ClickPos is set again from the key order.
     */
    class gridViewColorListener implements AdapterView.OnItemClickListener {


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            SC_ClickPos = position;
            gridViewAdapterColor.notifyDataSetChanged();
            try {
                ChangeColor(Integer.parseInt(SC[position].ColorID));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The colour swatch grid. getCount reads the outer SC, while getView reads tmpSC; both refer
     * to the same array because ChangeColor builds a new adapter from SC each time.
     */
    private class GridViewAdapterColor extends BaseAdapter {
        Activity activity;
        ShoeColor[] tmpSC;

        public GridViewAdapterColor(Activity tmpActivity, ShoeColor[] shoeColor) {
            super();
            activity = tmpActivity;
            tmpSC = shoeColor;

        }

        public int getCount() {
            return (SC == null) ? 0 : SC.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolderColor holder;
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                convertView = layoutInflater.inflate(R.layout.add_cart_coloritem, parent, false);
                holder = new ViewHolderColor();
                holder.iv = (ImageView) convertView.findViewById(R.id.iv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderColor) convertView.getTag();
            }

            // A swatch is either a solid colour from ColorCode or an image loaded from ColorUrl,
            // depending on the type that ShoeColor reports.
            if ("ColorCode".equals(tmpSC[position].getColorType())) {
                holder.iv.setBackgroundColor(Color.parseColor(tmpSC[position].ColorCode));
            } else if ("Image".equals(tmpSC[position].getColorType())) {
                ImageCenterV2.Loader(activity, tmpSC[position].ColorUrl, holder.iv);
            }

            TextView tv_color_tag = (TextView) activity.findViewById(R.id.tv_color_tag);
            // Besides drawing the selection ring, the selected swatch writes its title into the
            // colour label outside the grid.
            if (SC_ClickPos == position) {
                holder.iv.setForeground(getResources().getDrawable(R.mipmap.material_circle_pre));
                tv_color_tag.setText(getResources().getString(R.string.daf_00002038) + tmpSC[position].ColorTitle);
            } else {
                holder.iv.setForeground(getResources().getDrawable(R.mipmap.material_circle_n));
            }

            return convertView;
        }
    }

    /**
     * Pages come from viewList, which ChangeColor fills. Returning POSITION_NONE from
     * getItemPosition makes the pager rebuild every page after a notifyDataSetChanged.
     */
    PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }


        @NonNull
        @Override
        public CharSequence getPageTitle(int position) {
            return String.valueOf(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = (ImageView) viewList.get(position);
            // ProductImages and viewList are filled from the same array in ChangeColor, so the
            // same position is valid in both.
            ImageCenterV2.Loader(activity, ProductImages[position], iv);


            // For the first page, cart_picture gets the image only when no pager exists. Otherwise
            // it is hidden.
            if (position == 0)
                if (product_image_page == null) {
                    ImageCenterV2.Loader(activity, ProductImages[position], cart_picture);

                } else {
                    cart_picture.setVisibility(View.GONE);
                }

            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setBackgroundColor(getResources().getColor(R.color.empty));

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The full-screen viewer receives every image URL of the current colour, not
                    // just the one tapped.
                    Intent intent = new Intent(activity, BigPictureView.class);
                    intent.putStringArrayListExtra("Images", ProductBigImages);
                    startActivity(intent);
                }
            });

            container.addView(iv);

            return iv;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    };

    /**
     * An info pager that builds a new TextView for each position from one ProductInfo section.
     * getCount returns the size of info_viewList, which onCreate sets to three entries, so only
     * positions 0 to 2 are requested by a pager.
     */
    PagerAdapter infoAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return info_viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(info_viewList.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @NonNull
        @Override
        public CharSequence getPageTitle(int position) {
            return String.valueOf(position);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            switch (position) {
                case 0:
                    TextView tmp = new TextView(activity);
                    tmp.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(ProductInfo.get("商品資訊"), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(ProductInfo.get("商品資訊")));
                    container.addView(tmp);
                    return tmp;
                case 1:
                    TextView tmp2 = new TextView(activity);
                    tmp2.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(ProductInfo.get("商品描述"), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(ProductInfo.get("商品描述")));
                    container.addView(tmp2);
                    return tmp2;
                case 2:
                    TextView tmp3 = new TextView(activity);
                    tmp3.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(ProductInfo.get("試穿心得"), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(ProductInfo.get("試穿心得")));
                    container.addView(tmp3);
                    return tmp3;
                case 3:
                    RareFunction.debug("SizeImg:" + SizeImg, 4);
                    ImageView iv2 = (ImageView) info_viewList.get(position);
                    ImageCenterV2.Loader(activity, SizeImg, iv2);
                    iv2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    container.addView(iv2);
                    return iv2;
                default:
                    TextView tmp5 = new TextView(activity);
                    tmp5.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(ProductInfo.get("商品資訊"), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(ProductInfo.get("商品資訊")));
                    container.addView(tmp5);
                    return tmp5;
            }
        }


    };

    /**
     * Size chart image URL from AnotherData.SizeImg. The size table panel opens it full screen.
     */
    String SizeImg = null;

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent it) {
        // The branch is chosen by the result code alone; requestCode is not checked.
        switch (responseCode) {
            case 601:
                // Result 601 carries a JSON string in the data extra. Its s field selects how the
                // size recommendation panel is updated.
                String data = it.getStringExtra("data");
                try {
                    ConstraintLayout cl_sizerecommend = findViewById(R.id.cl_sizerecommend);
                    TextView tv_sizerecommend = findViewById(R.id.tv_sizerecommend);
                    TextView tv_sizerecommend_notice = findViewById(R.id.tv_sizerecommend_notice);

                    JSONObject tmp = new JSONObject(data);
                    switch (tmp.getInt("s")) {
                        // -7 has no body, so it falls through and gets the same handling as 0.
                        case -7:

                        case 0: {
                            tv_sizerecommend.setText(tmp.getString("m"));
                            // setFlags(0) replaces all paint flags with none, which removes the
                            // underline that case -2 sets.
                            tv_sizerecommend.getPaint().setFlags(0);
                            tv_sizerecommend_notice.setVisibility(View.GONE);

                            RareFunction.ToastMsg(activity, tmp.getString("m2"));
                        }
                        break;

                        case 1: {
                            // The recommended size rs is put into a localized template, and the
                            // notice line is shown.
                            tv_sizerecommend.setText(String.format(getResources().getString(R.string.daf_00032214), tmp.getString("rs")));
                            tv_sizerecommend.getPaint().setFlags(0);
                            tv_sizerecommend_notice.setVisibility(View.VISIBLE);

                            RareFunction.ToastMsg(activity, tmp.getString("m"));
                        }
                        break;

                        case -1:
                            tv_sizerecommend.setText(tmp.getString("m"));
                            tv_sizerecommend.getPaint().setFlags(0);
                            // Clicks on the panel are removed, so the user cannot open it again
                            // from here.
                            cl_sizerecommend.setOnClickListener(null);
                            break;

                        case -2:
                            RareFunction.ToastMsg(activity, tmp.getString("m"));
                            // performClick runs the click listener on the panel, if one is set, so
                            // the user is taken back into the recommendation step before the label
                            // is reset and underlined.
                            cl_sizerecommend.performClick();
                            tv_sizerecommend.setText(getResources().getString(R.string.daf_00031639));
                            tv_sizerecommend.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                            break;
                        case -3:
                        default:
                            RareFunction.ToastMsg(activity, tmp.getString("m"));
                            cl_sizerecommend.performClick();
                            break;

                    }

                } catch (JSONException e) {
                    Error_log.ErrProcess(e);
                }
                break;
            // -999 is passed to the caller as this screen's result before it closes.
            case -999:
                setResult(-999);
                finish();
                break;
        }

        super.onActivityResult(requestCode, responseCode, it);
    }

    /**
     * A Handler made without a Looper uses the looper of the thread that creates it. Here that is
     * the thread that builds the activity, so ParseDetailApi runs there, not on the loader thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 200:
                    ParseDetailApi((String) msg.obj);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Called with the raw response body. s == 1 is success, and any other value shows an error and
     * closes the screen. The progress dialog is dismissed on every path, including a JSON error.
     */
    public void ParseDetailApi(String api) {
        try {
            JSONObject json = new JSONObject(api);
            RareFunction.debug("json:" + json, 4);
            RareFunction.debug("s:" + json.getInt("s"), 4);
            if (json.getInt("s") == 1) {
                pd.dismiss();
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 8, 12, 8);

                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams2.setMargins(0, 8, 20, 8);

                // The adapter is attached before any data is parsed. It reports zero pages until
                // ChangeColor fills viewList.
                product_image_page.setAdapter(pagerAdapter);
                AllData = json.getJSONObject("Data");
                AnotherData = json.getJSONObject("anotherData");

                if (!json.isNull("TagData")) {
                    TagData = json.getJSONArray("TagData");
                }
                RareFunction.debug("bigya tagdata:" + TagData, 5);
                // FlapsStock and recom_size are read with getJSONObject, so a response without
                // either one goes to the outer catch and stops the parse. TagData and YouLike are
                // read only when present.
                json_StoreStock = AnotherData.getJSONObject("FlapsStock");

                RecommendSize = json.getJSONObject("recom_size");
                if (!json.isNull("YouLike")) {
                    WishYouLike = json.getJSONObject("YouLike");
                    WishYouLikeData = WishYouLike.getJSONArray("data");
                }

                // The lucky-bag and marketing tags have their own try, so a missing or bad field
                // there leaves the rest of the parse running.
                try {
                    if (!json.isNull("luckyBag")) {
                        final String luckyBagID;

                        luckyBag = json.getJSONObject("luckyBag");
                        luckyBagID = RareFunction.getJsonString(luckyBag, "id");

                        View tv = findViewById(R.id.tv_custom_tag_1);
                        tv.setVisibility(View.VISIBLE);
                        TextView tv_custom_tag_1 = (TextView) findViewById(R.id.tv_custom_tag_1);
                        tv_custom_tag_1.setText(RareFunction.getJsonString(luckyBag, "eventName"));

                        View ll_custom_tag = findViewById(R.id.ll_custom_tag);
                        ll_custom_tag.setVisibility(View.VISIBLE);

                        findViewById(R.id.tv_custom_tag_1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // The lucky-bag id captured when the response was parsed is
                                    // put into the query of the event page URL.
                                    PageSetListContent pslc = new PageSetListContent("", DafConfig.getUrl(activity, "/product/luckybag" + "?id=" + luckyBagID));
                                    Intent intent = new Intent(activity, DafOnePageList.class);
                                    intent.putExtra("pslc", pslc);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                                } catch (Exception e) {
                                    Error_log.ErrProcess(e);
                                }
                            }
                        });

                    }

                    if (!json.isNull("marketingF")) {
                        String marketingF = json.getString("marketingF");
                        View tag_2 = findViewById(R.id.tv_custom_tag_2);
                        tag_2.setVisibility(View.VISIBLE);

                        TextView tv_custom_tag_2 = (TextView) findViewById(R.id.tv_custom_tag_2);
                        tv_custom_tag_2.setText(marketingF);

                        View ll_custom_tag = findViewById(R.id.ll_custom_tag);
                        ll_custom_tag.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // the custom tags are optional
                }

                SizeImg = RareFunction.getJsonString(AnotherData, "SizeImg");
                View cl_sizetable = findViewById(R.id.cl_sizetable);
                cl_sizetable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArrayList BigImageUrl = new ArrayList<String>();
                        BigImageUrl.add(SizeImg);
                        Intent intent = new Intent(activity, BigPictureView.class);
                        intent.putStringArrayListExtra("Images", BigImageUrl);
                        startActivity(intent);
                    }
                });

                // Goes through every colour of the product, not only the one shown. SubTitle and
                // exchange_point are overwritten on each pass, so the value of the last colour in
                // key order is the one kept.
                JSONObject temp = AllData.getJSONObject(String.valueOf(ProductID));
                Iterator keys = temp.keys();
                while (keys.hasNext()) {
                    String currentDynamicKey = (String) keys.next();
                    temp = AllData.getJSONObject(String.valueOf(ProductID)).getJSONObject(currentDynamicKey);
                    // Colours without image_show_dc get no map entry. For those colours,
                    // ChangeColor adds no pager pages.
                    if (!temp.isNull("image_show_dc")) {
                        JSONArray image_show_dc = temp.getJSONArray("image_show_dc");
                        int iSize = image_show_dc.length();
                        String[] allImages = new String[iSize];

                        for (int i = 0; i < iSize; i++) {
                            allImages[i] = image_show_dc.getString(i);
                        }
                        AllProductImages.put(currentDynamicKey, allImages);
                    }

                    SubTitle = temp.getString("subTitle");

                    String detailProductID = temp.getString("id");
                    String strBuyNextTime = temp.getString("BuyNextTime");
                    BuyNextTimeHashMap.put(detailProductID, strBuyNextTime);

                    exchange_point = temp.getString("exchange_point");
                }

                JSONObject mt = AnotherData.getJSONObject("MoneyType");
                mType = mt.getString("Type");

                TextView tv_price = (TextView) findViewById(R.id.tv_price);
                tv_price.setText(exchange_point);

                // All four description sections must exist, each with a comment field, or
                // getJSONObject throws and the parse stops before ChangeColor.
                ProductInfo.put("商品資訊", AnotherData.getJSONObject("description").getJSONObject("商品資訊").getString("comment"));
                ProductInfo.put("商品描述", AnotherData.getJSONObject("description").getJSONObject("商品描述").getString("comment"));
                ProductInfo.put("試穿心得", AnotherData.getJSONObject("description").getJSONObject("試穿心得").getString("comment"));
                ProductInfo.put("兌換商品描述", AnotherData.getJSONObject("description").getJSONObject("兌換商品描述").getString("comment"));

                // Must come last, because ChangeColor reads every map and field filled above.
                ChangeColor(ColorID);


            } else {
                pd.dismiss();
                RareFunction.ToastMsg(activity, getResources().getString(R.string.daf_00004053));
                finish();
            }
        } catch (org.json.JSONException e) {
            pd.dismiss();
            Error_log.ErrProcess(e);
        }
    }

    /**
     * Stops the countdown so it no longer ticks on the closed screen.
     */
    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Shows a progress dialog and runs a GET on a thread from ThreadCenter. The response is handed
     * to the Handler as message 200 rather than parsed here.
     */
    public void Load(final int ProductID, final int ColorID) {
        pd = RareFunction.getProgressDialog(activity);
        pd.show();

        ThreadCenter.addThread(new Thread() {

            @Override
            public void run() {
                String url;

                // isDC=1 is sent with every request. The URL goes through DafConfig.getUrl
                // together with the activity.
                url = DafConfig.getUrl(activity, "/api/AppProductShow?productId=" + String.valueOf(ProductID) + "&color=" + String.valueOf(ColorID) + "&isDC=1" + (ProductID == 4847 ? "&jason=1" : ""));

                RareFunction.debug(url, 5);

                OkHttp okHttp = new OkHttp(activity, url);
                okHttp.SetGet();
                String strResponse = null;
                try {
                    // The body is read as UTF-8. Any body that arrives is passed on, and
                    // ParseDetailApi decides from s whether it is a success.
                    strResponse = okHttp.getResponseString("UTF-8", false);

                    android.os.Message msg = new android.os.Message();
                    msg.what = 200;
                    msg.obj = strResponse;
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    // On a network failure no message is sent, so the dialog is dismissed and the
                    // screen is closed here instead.
                    pd.dismiss();
                    finish();
                    e.printStackTrace();

                }
            }
        });
    }

}
