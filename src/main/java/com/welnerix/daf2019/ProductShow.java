/*
 * Shows one product and lets the user pick a colour and size, add it to the cart, or add it to a
 * wish list. The product and colour ids come from intent extras or a VIEW deep link. Two
 * background threads fetch the product detail and the recommendation lists, then post the JSON
 * text to a main-thread Handler by message code. ParseDetailApi fills the shared fields (AllData,
 * AnotherData, AllProductImages, BuyNextTimeHashMap, ProductInfo) and must finish them before
 * ChangeColor reads them to rebuild every colour-specific view. The colour grid, size grid and
 * cart button share SC, Sizes, SC_ClickPos and Size_ClickPos. Cart, wish-list, badge and
 * arrival-notice requests report back through the same Handler.
 */
package com.welnerix.daf2019;

import android.animation.Animator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.codezlab.flytocartanimation.util.CircleAnimationUtil;
import com.google.android.material.tabs.TabLayout;
import com.welnerix.Lib.OkHttp;
import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.DAFWebChromeClient;
import com.welnerix.Moudle.DAFWebViewClient;
import com.welnerix.Moudle.Error_log;
import com.welnerix.Moudle.ImageCenterV2;
import com.welnerix.Moudle.ThreadCenter;
import com.welnerix.daf2019.Cart.CartStep1;
import com.welnerix.daf2019.popup.BigPictureView;
import com.welnerix.daf2019.popup.SizeRecommendPanel;
import com.welnerix.obj.PageSetListContent;
import com.welnerix.obj.ShoeColor;
import com.useinsider.insider.Insider;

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

public class ProductShow extends DafActivity {


    /**
     * -1 means no id was supplied; onCreate closes the screen if either id is still -1 after all
     * intent sources are read. ProductDetailID is the per-colour "id" from AllData, set in
     * ChangeColor and sent to the wish-list and arrival-notice calls.
     */
    int ProductID = -1, ColorID = -1, ProductDetailID = -1;
    /**
     * mType starts as "TWD" and is replaced by anotherData.MoneyType.Type in ParseDetailApi. Title
     * is set per colour in ChangeColor and passed into every analytics event.
     */
    String Title, DealPrice, Price, mType = "TWD";
    ProgressDialog pd;
    ImageView ibtn_like;
    ViewPager product_image_page;
    GridView gridView, gridViewColor;
    TabLayout mTablayout, Info_TabLayout;
    String SubTitle;
    GridViewAdapter gridViewAdapter;
    GridViewAdapterColor gridViewAdapterColor;
    /**
     * viewList holds one ImageView per image of the current colour and is rebuilt by ChangeColor.
     * info_viewList gets three placeholder TextViews in onCreate, which sets infoAdapter's page
     * count.
     */
    ArrayList<View> viewList = new ArrayList<View>();
    ArrayList<View> info_viewList = new ArrayList<View>();
    /**
     * ProductImages is indexed by image-pager position and must stay as long as viewList. Both
     * come from the same AllProductImages entry in ChangeColor. ProductSpec holds the three info
     * tab titles in Info_TabLayout's tab order.
     */
    String[] ProductImages, ProductSpec;
    /**
     * Keys are a colour id for carousel images, the colour id plus "_detail_img" for detail
     * images, and the colour id plus "_model_img" for model images. All three are filled in
     * ParseDetailApi.
     */
    HashMap<String, String[]> AllProductImages = new HashMap<String, String[]>();
    /**
     * Holds the three description sections from anotherData.description, keyed by the same section
     * names used as JSON keys. ChangeColor reads them to fill ll_info1 to ll_info3.
     */
    HashMap<String, String> ProductInfo = new HashMap<String, String>();
    /**
     * Maps each per-colour detail id, as a string, to its "Y"/"N" wish-list flag. buyNextTime
     * holds the entry for the current ProductDetailID, and the like button toggles both.
     */
    HashMap<String, String> BuyNextTimeHashMap = new HashMap<String, String>();
    /**
     * Sizes lists the current colour's sizes in server order, and its index is the size-grid
     * position. Product_Category is the current colour's category list, sent with analytics
     * events.
     */
    String[] Sizes = null, Product_Category = null;
    /**
     * One ShoeColor per key of anotherData.color, in key-iteration order. An index here is a
     * colour-grid position and the value SC_ClickPos points at.
     */
    ShoeColor[] SC = null;
    /**
     * GAPrice is passed through Double.parseDouble for every analytics event. Its "0" default
     * keeps that parse valid before the detail response arrives.
     */
    String GAPrice = "0", buyNextTime = "", imageUrl, insider_imageUrl;
    int YouLikeColorID = -1, YouLikeProductID = -1;
    ImageView cart_picture;
    DafActivity activity;
    ArrayList<String> ProductBigImages = new ArrayList<String>();
    /**
     * AllData is the response's Data object, keyed first by product id and then by colour id.
     * AnotherData holds colour, stock, price, description, video and size-table data shared by all
     * colours.
     */
    JSONObject AllData = null, AnotherData = null, luckyBag = null, WishYouLike = null, RecommendSize = null, json_StoreStock = null;
    JSONArray WishYouLikeData = null, TagData = null;
    /**
     * These listeners are kept as fields so ChangeColor can detach them while it clears and
     * re-adds the image tabs, and reattach the same instances afterwards.
     */
    TabLayout.OnTabSelectedListener OTSL = null, OTSL2 = null;
    TabLayout.TabLayoutOnPageChangeListener TLOPC = null, TLOPC2 = null;
    String SizeImg = null;
    /**
     * -1 means nothing is selected. The add-to-cart button needs both to be at least 0, and the
     * size grid styles cells only once SC_ClickPos is set.
     */
    int SC_ClickPos = -1, Size_ClickPos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView; Android rejects it once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.product_show);
        cart_picture = findViewById(R.id.cart_picture);

        activity = this;
        ImageCenterV2.getInstance(this);

        // The order here must match the tab order added below and the position switch in OTSL2:
        // position 0 maps to the section titled with ProductSpec[0].
        ProductSpec = new String[3];
        ProductSpec[0] = getResources().getString(R.string.daf_00000478);
        ProductSpec[1] = getResources().getString(R.string.daf_00000472);
        ProductSpec[2] = getResources().getString(R.string.daf_00001609);

        // Ids are resolved in three passes, and later passes override earlier ones. First come the
        // int extras "ProductID"/"ColorID", then the deep-link query parameters, then the string
        // extras "productId"/"color". For example, int extras 10/2 plus a string extra color "5"
        // give ProductID 10 and ColorID 5.
        ProductID = getIntent().getIntExtra("ProductID", -1);
        ColorID = getIntent().getIntExtra("ColorID", -1);

        Intent intent = getIntent();
        // A deep link carries its ids as query parameters. If productId parses but color does not,
        // ProductID is updated while ColorID keeps its earlier value, because the assignments
        // happen one after another inside the try.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            String productId = uri.getQueryParameter("productId");
            String color = uri.getQueryParameter("color");

            try {
                ProductID = Integer.parseInt(productId);
                ColorID = Integer.parseInt(color);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // These lower-case string extras are distinct keys from the upper-case int extras read
        // above. A caller can supply ids either way.
        if (getIntent().hasExtra("productId")) {
            String productId = getIntent().getStringExtra("productId");
            if (productId != null) {
                ProductID = Integer.parseInt(productId);
            }
        }

        if (getIntent().hasExtra("color")) {
            String color = getIntent().getStringExtra("color");
            if (color != null) {
                ColorID = Integer.parseInt(color);
            }
        }

        // Neither id may be -1; a missing id closes the screen, since every request and JSON
        // lookup below is keyed by both.
        if (ProductID == -1 || ColorID == -1) {
            finish();
        }

        ImageCenterV2.getInstance(activity);
        // Load only starts the network threads. The views below are wired with listeners now, and
        // the product data fills them later when the Handler receives code 200.
        Load(ProductID, ColorID);

        final TextView countdown = (TextView) findViewById(R.id.countdown);
        countdown.setVisibility(View.GONE);
        // The countdown bar appears only when DafConfig.CountDownTimer holds an end time.
        // DafConfig.CountDownType decides on every tick how it is drawn.
        if (!"".equals(DafConfig.CountDownTimer)) {
            countdown.setVisibility(View.VISIBLE);
            // Both the end time and the current time are read in the same fixed time zone. Parsing
            // the formatted "now" drops milliseconds. With an end of 12:00:10 and a now of
            // 12:00:00, millis is 10000 and time_sec is 10.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
            String strNowTime = sdf.format(new Date());

            try {
                Date endDate = sdf.parse(DafConfig.CountDownTimer);
                Date now = sdf.parse(strNowTime);
                long millis = endDate.getTime() - now.getTime();
                // time_sec is a separate whole-second counter decremented once per tick. The
                // display uses it rather than millisUntilFinished.
                time_sec = (int) (millis / 1000);
                countDownTimer = new CountDownTimer(millis, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        String HTML = "";
                        switch (DafConfig.CountDownType) {
                            case 1:
                                // Splits time_sec into days, hours, minutes and seconds. For
                                // example, 90061 seconds gives day 1, hour 25 % 24 = 1, minute
                                // 1501 % 60 = 1 and second 1.
                                int second = time_sec % 60;
                                int minute = (time_sec / 60) % 60;
                                int hour = (time_sec / 3600) % 24;
                                int day = time_sec / 86400;

                                HTML = DafConfig.CountDownName + "&nbsp;&nbsp;&nbsp;&nbsp;"
                                        + String.format("<font><big>%s</big></font> <font><small>天</small></font>  <font><big>%s</big></font> <font><small>時</small></font>  <font><big>%s</big></font> <font><small>分</small></font>  <font color = '#db4b29'><big>%s</big></font> <font><small>秒</small></font>", day, hour, minute, second);
                                countdown.setPadding(0, 16, 0, 16);
                                countdown.setLetterSpacing(0.1F);
                                break;
                            case 2:
                                // Type 2 shows the configured HTML as is, without a computed
                                // countdown.
                                HTML = DafConfig.CountDownHtml;
                                break;
                            // Any other type hides the bar. setText below still runs with an empty
                            // string.
                            default:
                                countdown.setVisibility(View.GONE);
                                break;
                        }

                        // LinkMovementMethod makes any links inside the HTML clickable.
                        countdown.setText(HtmlCompat.fromHtml(HTML, HtmlCompat.FROM_HTML_MODE_COMPACT));
                        countdown.setMovementMethod(LinkMovementMethod.getInstance());
                        // The click listener is reattached on every tick. When a path is
                        // configured, a tap opens that list page.
                        if (!"".equals(DafConfig.CountDownPath)) {
                            countdown.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PageSetListContent pslc = new PageSetListContent("", DafConfig.getUrl(activity, DafConfig.CountDownPath));
                                    Intent i = new Intent(activity, DafOnePageList.class);
                                    i.putExtra("pslc", pslc);
                                    activity.startActivity(i);
                                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }
                            });
                        }
                        time_sec--;
                    }

                    @Override
                    public void onFinish() {
                        // When the timer runs out, the bar is hidden no matter which type was
                        // showing.
                        countdown.setVisibility(View.GONE);
                    }
                };

                countDownTimer.start();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        ImageButton exit = (ImageButton) findViewById(R.id.ibtn_exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageButton share = (ImageButton) findViewById(R.id.ibtn_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares a product link built from the current ids. ColorID changes with the
                // colour grid, so the shared link follows the colour picked last.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                String shareCont = "https://m.shop.example/product/show/" + ProductID + "/" + ColorID + "/";
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareCont);
                shareIntent.setType("text/plain");
                shareIntent = Intent.createChooser(shareIntent, null);
                startActivity(shareIntent);
            }
        });


        ImageView talkButton = (ImageView) findViewById(R.id.ibtn_talk);

        ibtn_like = (ImageView) findViewById(R.id.ibtn_like);
        ibtn_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "N" means the current colour is not on the wish list. The local flag flips at
                // once, before the server answers. The heart icon changes only when the Handler
                // gets 800 or 801 back from AddWish or DelWish.
                if (buyNextTime.equals("N")) {
                    AddWish(ProductDetailID);

                    DafFunction.DafEvent_ADD_TO_WISHLIST(activity, ProductID + ""
                            , Title, ProductID + "_" + ColorID
                            , Double.parseDouble(GAPrice), Double.parseDouble(GAPrice), mType);// 加入到會員的願望清單行為

                    DafInsiderEvent.Insider_itemAddedToWishlist();
                    DafInsiderEvent.InsiderAttr_CustomWithString("last_item_added_to_wishlist_name", Title);

                    // The map is updated first and buyNextTime is then reread from it, so the two
                    // stay equal. ChangeColor later reads the same map when the user returns to
                    // this colour.
                    BuyNextTimeHashMap.put(String.valueOf(ProductDetailID), "Y");
                    buyNextTime = BuyNextTimeHashMap.get(Integer.toString(ProductDetailID));

                } else {
                    DelWish(ProductDetailID);
                    BuyNextTimeHashMap.put(String.valueOf(ProductDetailID), "N");
                    buyNextTime = BuyNextTimeHashMap.get(Integer.toString(ProductDetailID));
                }
            }
        });

        product_image_page = (ViewPager) findViewById(R.id.product_image_page);
        mTablayout = (TabLayout) activity.findViewById(R.id.product_image_page_tabs);
        Info_TabLayout = (TabLayout) activity.findViewById(R.id.info_page_tabs);


        // Tapping an image tab moves the pager to that page. TLOPC handles the opposite direction,
        // moving the tab when the pager is swiped.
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

        // Each info tab scrolls the page to its section. Tab 0 goes to ll_info2 and tab 1 to
        // ll_info1, because ChangeColor gives ll_info2 the ProductSpec[0] title and ll_info1 the
        // ProductSpec[1] title.
        OTSL2 = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab text is reset from ProductSpec on both select and unselect, so each tab
                // keeps its fixed title.
                tab.setText(ProductSpec[tab.getPosition()]);
                NestedScrollView nsv = (NestedScrollView) activity.findViewById(R.id.nest_scroll);
                switch (tab.getPosition()) {
                    case 0:
                        nsv.smoothScrollTo(0, ((LinearLayout) findViewById(R.id.ll_info2)).getTop());
                        break;
                    case 1:
                        nsv.smoothScrollTo(0, ((LinearLayout) findViewById(R.id.ll_info1)).getTop());
                        break;
                    case 2:
                        nsv.smoothScrollTo(0, ((LinearLayout) findViewById(R.id.ll_info3)).getTop());
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.setText(ProductSpec[tab.getPosition()]);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };

        // These adapters forward pager swipes to their tab layouts. TLOPC is detached and
        // reattached around the image-tab rebuild in ChangeColor.
        TLOPC = new TabLayout.TabLayoutOnPageChangeListener(mTablayout);
        TLOPC2 = new TabLayout.TabLayoutOnPageChangeListener(Info_TabLayout);

        // The three placeholders only set infoAdapter's count. infoAdapter creates the real page
        // views itself.
        info_viewList.add(new TextView(activity));
        info_viewList.add(new TextView(activity));
        info_viewList.add(new TextView(activity));
        Info_TabLayout.addTab(Info_TabLayout.newTab().setText(getResources().getString(R.string.daf_00000478)));
        Info_TabLayout.addTab(Info_TabLayout.newTab().setText(getResources().getString(R.string.daf_00000472)));
        Info_TabLayout.addTab(Info_TabLayout.newTab().setText(getResources().getString(R.string.daf_00001609)));
        // The middle tab is selected before OTSL2 is attached in ParseDetailApi, so this first
        // selection does not scroll the page.
        Info_TabLayout.getTabAt(1).select();


        ConstraintLayout cl_sizerecommend = (ConstraintLayout) findViewById(R.id.cl_sizerecommend);
        cl_sizerecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is opened with request code 601. onActivityResult picks its branch by
                // the result code, so the panel must return 601 as resultCode for its JSON to be
                // shown.
                Intent intent = new Intent(activity, SizeRecommendPanel.class);
                intent.putExtra("pid", ProductID);
                activity.startActivityForResult(intent, 601);
                activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
            }
        });

        final View cl_gocart = findViewById(R.id.cl_gocart);
        Button btn_addcart = (Button) findViewById(R.id.btn_addcart);
        btn_addcart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both a colour and a size must be chosen. An out-of-stock combination asks for an
                // arrival notice when a user is signed in and shows a toast otherwise. Only an
                // in-stock combination sends analytics and calls AddCart.
                if (SC_ClickPos > -1 && Size_ClickPos > -1) {
                    if (!SC[SC_ClickPos].CheckStock(Sizes[Size_ClickPos])) {
                        if (DafConfig.dafUser == null) {
                            RareFunction.ToastMsg(activity, getResources().getString(R.string.daf_00015193));
                        } else {
                            ProductArrive();
                        }
                    } else {
                        // Product and colour ids come from the selected ShoeColor as strings, and
                        // the size from the selected Sizes entry. The same three values are passed
                        // to AddCart below.
                        DafFunction.DafEvent_ADD_TO_CART(activity, SC[SC_ClickPos].ProductID
                                , Title, SC[SC_ClickPos].ProductID + "_" + SC[SC_ClickPos].ColorID, Sizes[Size_ClickPos]
                                , GAPrice, GAPrice, mType);

                        DafInsiderEvent.Insider_itemAddedToCart(
                                Insider.Instance.createNewProduct(SC[SC_ClickPos].ProductID
                                        , Title, Product_Category, insider_imageUrl
                                        , Double.parseDouble(GAPrice), mType), SC[SC_ClickPos].ColorID, Sizes[Size_ClickPos]);

                        DafInsiderEvent.InsiderAttr_CustomWithString("last_item_added_to_cart_name", Title);

                        AddCart(SC[SC_ClickPos].ProductID, SC[SC_ClickPos].ColorID, Sizes[Size_ClickPos]);
                    }

                } else {
                    RareFunction.ToastMsg(activity, getResources().getString(R.string.daf_00001625));
                }
            }
        });

        cl_gocart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Going to the cart also closes this screen, so returning from the cart does not
                // land back here.
                Intent intent = new Intent(activity, CartStep1.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
                finish();
            }
        });

        // Asks the server for the cart count so the badge shows it before any product data
        // arrives.
        RefreshBadge();
    }


    /**
     * Rebuilds every colour-specific view for ColorID_temp. AllData, AnotherData,
     * AllProductImages, BuyNextTimeHashMap and ProductInfo must already be filled by
     * ParseDetailApi. A colour missing from color_title or from AllData throws JSONException out
     * to the caller.
     */
    public void ChangeColor(int ColorID_temp) throws JSONException {
        // ColorID is updated first. ProductDetailID below, the share link and the analytics calls
        // all read the field, not the parameter.
        ColorID = ColorID_temp;

        TextView tv_color_tag = (TextView) findViewById(R.id.tv_color_tag);
        tv_color_tag.setText(getResources().getString(R.string.daf_00002038) + AnotherData.getJSONObject("color_title").getString(String.valueOf(ColorID_temp)));

        LinearLayout.LayoutParams lp, lp2, lp3;
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(8, 8, 12, 8);
        lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(16, 8, 16, 8);
        lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The tab listener and the pager listener stay detached while the tabs are cleared and
        // rebuilt. They are reattached after the new tabs exist, so the rebuild does not drive the
        // pager.
        mTablayout.removeOnTabSelectedListener(OTSL);
        mTablayout.removeAllTabs();
        product_image_page.removeOnPageChangeListener(TLOPC);
        viewList.clear();


        LinearLayout ll_detail_img = (LinearLayout) findViewById(R.id.ll_detail_img);
        LinearLayout ll_video = (LinearLayout) findViewById(R.id.ll_video);
        LinearLayout ll_info1 = (LinearLayout) findViewById(R.id.ll_info1);
        LinearLayout ll_info2 = (LinearLayout) findViewById(R.id.ll_info2);
        LinearLayout ll_info3 = (LinearLayout) findViewById(R.id.ll_info3);
        TextView product_title = (TextView) findViewById(R.id.tv_title);
        // A new adapter is set on every call. The size grid then reads the new Sizes array and the
        // current selection fields.
        gridView = (GridView) findViewById(R.id.gv_size);
        gridViewAdapter = new GridViewAdapter();
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(new gridViewListener());


        JSONObject temp = AllData.getJSONObject(String.valueOf(ProductID)).getJSONObject(String.valueOf(ColorID_temp));

        ProductDetailID = AllData.getJSONObject(String.valueOf(ProductID)).getJSONObject(String.valueOf(ColorID)).getInt("id");

        // The like icon follows the stored flag for this colour's detail id. "Y" shows the
        // collected icon and anything else shows the not-collected icon.
        buyNextTime = BuyNextTimeHashMap.get(Integer.toString(ProductDetailID));
        if (buyNextTime.equals("Y")) {
            ibtn_like.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.btn_collect_n));
        } else {
            ibtn_like.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.btn_collectcancel_n));
        }

        View ll_preorder_tag = findViewById(R.id.ll_preorder_tag);

        // A preorder_status of "2" shows the preorder tag together with preorder_dt. Any other
        // value hides it.
        if ("2".equals(RareFunction.getJsonString(temp, "preorder_status"))) {
            ll_preorder_tag.setVisibility(View.VISIBLE);

            TextView tv_preorder_outday = (TextView) findViewById(R.id.tv_preorder_outday);

            tv_preorder_outday.setText(RareFunction.getJsonString(temp, "preorder_dt", ""));
        } else {
            ll_preorder_tag.setVisibility(View.GONE);
        }


        // This can be null when the colour had no image_show array. The carousel block below is
        // then skipped, so viewList stays empty.
        ProductImages = AllProductImages.get(String.valueOf(ColorID_temp));
        Title = temp.getString("title");
        product_title.setText(Title);

        String subTitle = RareFunction.getJsonString(temp, "subTitle");
        TextView tv_subtitlestar = (TextView) findViewById(R.id.tv_subtitlestar);
        TextView tv_subtitle = (TextView) findViewById(R.id.tv_subtitle);

        // The subtitle and its marker are shown only for a non-empty subTitle; both are hidden for
        // null or "".
        if (subTitle != null && !"".equals(subTitle)) {
            tv_subtitlestar.setVisibility(View.VISIBLE);

            tv_subtitle.setVisibility(View.VISIBLE);
            tv_subtitle.setText(subTitle);
        } else {
            tv_subtitlestar.setVisibility(View.GONE);

            tv_subtitle.setVisibility(View.GONE);
        }


        // Sizes is replaced for the new colour. Size_ClickPos is checked against the new length
        // further down.
        JSONArray Sizes_temp = temp.getJSONArray("Sizes");
        Sizes = new String[Sizes_temp.length()];

        for (int i = 0; i < Sizes_temp.length(); i++) {
            try {
                Sizes[i] = Sizes_temp.getString(i);
            } catch (NumberFormatException e) {

            }
        }

        JSONArray category = temp.getJSONArray("category");
        Product_Category = new String[category.length()];

        for (int i = 0; i < category.length(); i++) {
            try {
                Product_Category[i] = category.getString(i);
            } catch (NumberFormatException e) {

            }
        }

        // SC is rebuilt from every key of anotherData.color, not only the current colour. The
        // colour grid therefore always lists all colours.
        JSONObject ColorsJson = AnotherData.getJSONObject("color");
        SC = new ShoeColor[ColorsJson.length()];


        Iterator iterator = ColorsJson.keys();
        int i = 0;
        while (iterator.hasNext()) {

            ShoeColor sc = new ShoeColor();
            String cids = (String) iterator.next();

            sc.ProductID = String.valueOf(ProductID);
            sc.ColorID = cids;
            sc.ColorTitle = AnotherData.getJSONObject("color_title").getString(sc.ColorID);

            JSONObject ColorStockJson = ColorsJson.getJSONObject(cids);

            // A ColorCode entry gets "#FF" prepended, which adds an opaque alpha, so Code "1A2B3C"
            // becomes "#FF1A2B3C" for Color.parseColor. An Image entry keeps a swatch URL instead.
            if ("ColorCode".equals(ColorStockJson.getString("Type"))) {
                sc.ColorCode = "#FF" + ColorStockJson.getString("Code");
            } else if ("Image".equals(ColorStockJson.getString("Type"))) {
                sc.ColorUrl = ColorStockJson.getString("Url");
            }


            // Stock maps each size to a count written as a string. Only sizes with a count above
            // zero are added. For example, {"23":"0","24":"3"} records only "24", and CheckStock
            // is then false for size 23.
            JSONObject json_stock = AnotherData.getJSONObject("Stock").getJSONObject(cids);
            Iterator iterator2 = json_stock.keys();

            while (iterator2.hasNext()) {
                String key = (String) iterator2.next();
                if (Integer.parseInt(json_stock.getString(key)) > 0) {

                    sc.AddStock(key);
                }
            }

            SC[i] = sc;

            // Marks the grid position of the colour being shown. If no key matches, SC_ClickPos
            // keeps its previous value.
            if (String.valueOf(ColorID).equals(sc.ColorID)) {
                SC_ClickPos = i;
            }

            i++;
        }

        gridViewColor = (GridView) findViewById(R.id.gv_color);
        gridViewAdapterColor = new GridViewAdapterColor(activity, SC);
        gridViewColor.setAdapter(gridViewAdapterColor);
        gridViewColor.setOnItemClickListener(new gridViewColorListener());

        // A size picked for the previous colour stays picked only where this colour's size list
        // reaches its index, and the cart button is labelled for this colour's stock of it.
        if (Size_ClickPos >= Sizes.length) {
            Size_ClickPos = -1;
            ((Button) findViewById(R.id.btn_addcart)).setText(getResources().getString(R.string.daf_00000392));
        } else if (Size_ClickPos > -1) {
            // Replays a click on the kept size. The listener uses only the position, so the null
            // view is not read, and the replay relabels the cart button for the new colour's
            // stock.
            gridView.getOnItemClickListener().onItemClick(gridView, null, Size_ClickPos, Size_ClickPos);
        }


        // Each carousel image gets one ImageView, one "." tab and one entry in the full-screen
        // image list. The first image's URL is kept for analytics.
        if (AllProductImages.containsKey(String.valueOf(ColorID_temp))) {
            ProductBigImages.clear();
            String[] productImage = AllProductImages.get(String.valueOf(ColorID_temp));
            for (int ci = 0; ci < productImage.length; ci++) {
                ImageView img_product_carousel = new ImageView(activity);
                img_product_carousel.setLayoutParams(lp3);
                img_product_carousel.setBackgroundColor(getResources().getColor(R.color.cool_grey));
                ImageCenterV2.Loader(activity, productImage[ci], img_product_carousel);
                ProductBigImages.add(productImage[ci]);// 大圖用ImageView
                viewList.add(img_product_carousel);
                mTablayout.addTab(mTablayout.newTab().setText("."));

                if (ci == 0) {
                    insider_imageUrl = productImage[0];
                }
            }
        }

        mTablayout.addOnTabSelectedListener(OTSL);
        product_image_page.addOnPageChangeListener(TLOPC);


        // The containers are emptied first so repeated colour changes replace the sections instead
        // of stacking them.
        ll_detail_img.removeAllViews();
        ll_video.removeAllViews();
        ll_info1.removeAllViews();
        ll_info2.removeAllViews();
        ll_info3.removeAllViews();

        View product_info = activity.getLayoutInflater().inflate(R.layout.product_show_webviewitem, null);
        TextView tv_title = (TextView) product_info.findViewById(R.id.tv_title);
        TextView tv_body = (TextView) product_info.findViewById(R.id.tv_body);

        tv_title.setText(getResources().getString(R.string.daf_00000472));

        // API 24 and later take the mode flag. Older versions use the one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv_body.setText(Html.fromHtml(ProductInfo.get("商品描述"), Html.FROM_HTML_MODE_LEGACY));
        } else {
            tv_body.setText(Html.fromHtml(ProductInfo.get("商品描述")));
        }


        ll_info1.addView(product_info);


        // A non-empty youtubeVideoID puts a video player into ll_video. JavaScript is enabled
        // because the player page is built from HTML. An empty id hides the container.
        if (!AnotherData.getString("youtubeVideoID").isEmpty()) {
            String videoId = AnotherData.getString("youtubeVideoID");

            View view_youtube_video_show = activity.getLayoutInflater().inflate(R.layout.youtube_video_show, null);
            WebView youtubeWebView = (WebView) view_youtube_video_show.findViewById(R.id.youTubePlayerWebView);
            youtubeWebView.getSettings().setJavaScriptEnabled(true);
            youtubeWebView.loadData(YoutubePlayer.getHTML(videoId), "text/html", "UTF-8");
            youtubeWebView.setWebChromeClient(new DAFWebChromeClient(activity));
            youtubeWebView.setWebViewClient(new DAFWebViewClient(activity, false));

            ll_video.addView(view_youtube_video_show);
        } else {
            ll_video.setVisibility(View.GONE);
        }


        // Detail images and then model images are both appended to ll_detail_img, in that order,
        // each scaled to fit inside its view.
        if (AllProductImages.containsKey(String.valueOf(ColorID_temp) + "_detail_img")) {
            String[] detail_img_page = AllProductImages.get(String.valueOf(ColorID_temp) + "_detail_img");
            for (int n = 0; n < detail_img_page.length; n++) {
                ImageView detailimg = new ImageView(activity);
                detailimg.setLayoutParams(lp4);
                detailimg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                detailimg.setAdjustViewBounds(true);
                ImageCenterV2.Loader(activity, detail_img_page[n], detailimg);
                ll_detail_img.addView(detailimg);
            }
        }

        if (AllProductImages.containsKey(String.valueOf(ColorID_temp) + "_model_img")) {
            String[] model_img_page = AllProductImages.get(String.valueOf(ColorID_temp) + "_model_img");
            for (int n = 0; n < model_img_page.length; n++) {
                ImageView modelimg = new ImageView(activity);
                modelimg.setLayoutParams(lp4);
                modelimg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                modelimg.setAdjustViewBounds(true);
                ImageCenterV2.Loader(activity, model_img_page[n], modelimg);
                ll_detail_img.addView(modelimg);
            }
        }

        View product_info2 = activity.getLayoutInflater().inflate(R.layout.product_show_webviewitem, null);
        TextView tv_title2 = (TextView) product_info2.findViewById(R.id.tv_title);
        TextView tv_body2 = (TextView) product_info2.findViewById(R.id.tv_body);

        tv_title2.setText(getResources().getString(R.string.daf_00000478));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv_body2.setText(Html.fromHtml(ProductInfo.get("商品資訊"), Html.FROM_HTML_MODE_LEGACY));
        } else {
            tv_body2.setText(Html.fromHtml(ProductInfo.get("商品資訊")));
        }

        ll_info2.addView(product_info2);

        View product_info3 = activity.getLayoutInflater().inflate(R.layout.product_show_webviewitem, null);
        TextView tv_title3 = (TextView) product_info3.findViewById(R.id.tv_title);
        TextView tv_body3 = (TextView) product_info3.findViewById(R.id.tv_body);

        tv_title3.setText(getResources().getString(R.string.daf_00001609));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv_body3.setText(Html.fromHtml(ProductInfo.get("試穿心得"), Html.FROM_HTML_MODE_LEGACY));
        } else {
            tv_body3.setText(Html.fromHtml(ProductInfo.get("試穿心得")));
        }

        ll_info3.addView(product_info3);

        // Because pagerAdapter returns POSITION_NONE, this call makes the pager drop its old pages
        // and create new ones from the rebuilt viewList.
        pagerAdapter.notifyDataSetChanged();


        RareFunction.debug("BIGYA VIEW_ITEM mType:" + mType, 5);

        // Reports a product-page view with the current colour. Double.parseDouble(GAPrice) needs
        // GAPrice to hold a plain number.
        DafInsiderEvent.Insider_productDetailPageView(
                Insider.Instance.createNewProduct(String.valueOf(ProductID), Title, Product_Category
                        , insider_imageUrl, Double.parseDouble(GAPrice), mType), String.valueOf(ColorID));

        DafInsiderEvent.InsiderAttr_CustomWithString("last_visited_product_page_name", Title);
        DafInsiderEvent.InsiderAttr_CustomWithDouble("last_visited_product_page_price", Double.parseDouble(GAPrice));

        try {
            // The currency comes from the saved "money" preference and falls back to mType. Any
            // failure here is only logged, so the screen is already built by this point.
            SharedPreferences usesettings = getSharedPreferences("PREF_NAME", MODE_PRIVATE);
            String userMoney = usesettings.getString("money", mType);

            DafFunction.DafEvent_VIEW_ITEM(activity, ProductID + ""
                    , ProductID + "_" + ColorID
                    , Double.parseDouble(GAPrice), userMoney);
        } catch (Exception e) {
            Error_log.ErrProcess(e);
        }
    }

    /**
     * Serves the image carousel from viewList. Returning POSITION_NONE from getItemPosition forces
     * every page to be recreated on notifyDataSetChanged, which ChangeColor needs because it
     * replaces all the views.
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
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return String.valueOf(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Position indexes both viewList and ProductImages. ChangeColor fills both from the
            // same image array, so their lengths match.
            final ImageView named = (ImageView) viewList.get(position);

            ImageCenterV2.Loader(activity, ProductImages[position], named);

            // The first image is also loaded into cart_picture. That view is the source of the
            // fly-to-cart animation and stays invisible until the animation starts.
            if (position == 0) {
                ImageCenterV2.Loader(activity, ProductImages[position], cart_picture);

                if (product_image_page != null) {
                    cart_picture.setVisibility(View.INVISIBLE);
                }
            }


            named.setScaleType(ImageView.ScaleType.FIT_CENTER);
            named.setBackgroundColor(getResources().getColor(R.color.empty));
            // A tap opens the full-screen viewer with all images of the current colour.
            named.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, BigPictureView.class);
                    intent.putStringArrayListExtra("Images", ProductBigImages);
                    startActivity(intent);
                }
            });
            container.addView(named);
            return named;
        }
    };

    /**
     * Builds info pages as fresh TextViews from ProductInfo. Position 1 shows one section,
     * position 2 another, and position 0 takes the default branch with the third.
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
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(info_viewList.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return String.valueOf(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {


            switch (position) {
                case 1:
                    TextView tv = new TextView(activity);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tv.setText(Html.fromHtml(ProductInfo.get("商品描述"), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        tv.setText(Html.fromHtml(ProductInfo.get("商品描述")));
                    }

                    container.addView(tv);
                    return tv;
                case 2:
                    TextView tv2 = new TextView(activity);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tv2.setText(Html.fromHtml(ProductInfo.get("試穿心得"), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        tv2.setText(Html.fromHtml(ProductInfo.get("試穿心得")));
                    }

                    container.addView(tv2);
                    return tv2;
                case 3:
                    RareFunction.debug("SizeImg:" + SizeImg, 4);

                    ImageView named = (ImageView) info_viewList.get(position);
                    ImageCenterV2.Loader(activity, SizeImg, named);
                    named.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    container.addView(named);
                    return named;
                default:
                    TextView tv3 = new TextView(activity);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tv3.setText(Html.fromHtml(ProductInfo.get("商品資訊"), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        tv3.setText(Html.fromHtml(ProductInfo.get("商品資訊")));
                    }
                    container.addView(tv3);
                    return tv3;
            }


        }
    };


    /**
     * Caches the size label and mask views of a recycled size cell so getView does not look them
     * up again.
     */
    public class ViewHolder {
        public TextView tv;
        public ImageView iv;
    }


    /**
     * Draws the size grid from Sizes. Each cell's look depends on SC_ClickPos, Size_ClickPos and
     * the selected colour's stock.
     */
    private class GridViewAdapter extends BaseAdapter {

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return Sizes == null ? 0 : Sizes.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            final ViewHolder vh;

            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.add_cart_sizeitem, viewGroup, false);
                vh = new ViewHolder();
                vh.tv = (TextView) view.findViewById(R.id.tv_size);
                vh.iv = (ImageView) view.findViewById(R.id.iv_mask);
                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }

            vh.tv.setText(Sizes[position]);

            // Once a colour is selected, a cell has one of four looks. Selected cells get a dark
            // background and white text, unselected cells a clear background and grey text. Within
            // each, the mask image shows whether the size is in stock.
            if (SC_ClickPos > -1) {
                if (Size_ClickPos == position) {
                    if (!SC[SC_ClickPos].CheckStock(Sizes[position])) {
                        vh.iv.setImageResource(R.mipmap.material_size_pre);
                        vh.iv.setBackgroundColor(getResources().getColor(R.color.charcoal_grey));
                        vh.tv.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        vh.iv.setImageResource(R.mipmap.material_size_n);
                        vh.iv.setBackgroundColor(getResources().getColor(R.color.charcoal_grey));
                        vh.tv.setTextColor(getResources().getColor(R.color.white));
                    }
                } else {
                    if (!SC[SC_ClickPos].CheckStock(Sizes[position])) {
                        vh.iv.setImageResource(R.mipmap.material_size_dis);
                        vh.iv.setBackgroundColor(getResources().getColor(R.color.empty));
                        vh.tv.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    } else {
                        vh.iv.setImageResource(R.mipmap.material_circle_n);
                        vh.iv.setBackgroundColor(getResources().getColor(R.color.empty));
                        vh.tv.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    }
                }


            }

            return view;
        }

    }


    /**
     * Handles a size tap and is also called by ChangeColor to replay the kept size. It reads only
     * the position.
     */
    class gridViewListener implements GridView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {


            Button btn_addcart = (Button) findViewById(R.id.btn_addcart);

            // The cart button label shows whether tapping it will add to the cart or ask for an
            // arrival notice. Needs SC_ClickPos to be 0 or more.
            if (!SC[SC_ClickPos].CheckStock(Sizes[position])) {
                btn_addcart.setText("到貨通知");
            } else {
                btn_addcart.setText(getResources().getString(R.string.daf_00000392));
            }

            // Size_ClickPos is stored before the refresh so getView marks the new cell as
            // selected.
            ProductShow.this.Size_ClickPos = position;
            ProductShow.this.gridViewAdapter.notifyDataSetChanged();
        }
    }

    public class ViewHolderColor {
        public String ColorID;
        public ImageView iv;
    }

    class gridViewColorListener implements GridView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {


            // SC_ClickPos is updated before ChangeColor, which rebuilds the size grid.
            // Size_ClickPos stays selected in the new colour's size list when that list reaches
            // it.
            ProductShow.this.SC_ClickPos = position;
            ProductShow.this.gridViewAdapterColor.notifyDataSetChanged();

            // Removes the in-app message layer before the colour rebuild, which also happens in
            // finish().
            DafInsiderEvent.Insider_removeInapp(activity);

            try {
                // ShoeColor keeps the id as the JSON key string, so it is parsed back to int here.
                // A JSON error is printed and leaves the views partly rebuilt.
                ChangeColor(Integer.parseInt(SC[position].ColorID));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Draws the colour swatches. tmpSC is the same SC array that ChangeColor passes in, so
     * getCount, which reads SC, matches it.
     */
    private class GridViewAdapterColor extends BaseAdapter {
        Activity activity;
        ShoeColor[] tmpSC = null;

        public GridViewAdapterColor(Activity act, ShoeColor[] tmpSC) {
            this.tmpSC = tmpSC;
            this.activity = act;

        }

        @Override
        public int getCount() {
            return SC == null ? 0 : SC.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            final ViewHolderColor vh;

            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.add_cart_coloritem, viewGroup, false);
                vh = new ViewHolderColor();
                vh.iv = (ImageView) view.findViewById(R.id.iv);
                view.setTag(vh);
            } else {
                vh = (ViewHolderColor) view.getTag();
            }

            // Swatches come from getColorType: a solid colour from the code, or an image loaded
            // from its URL.
            if ("ColorCode".equals(tmpSC[position].getColorType())) {
                vh.iv.setBackgroundColor(Color.parseColor(tmpSC[position].ColorCode));
            } else if ("Image".equals(tmpSC[position].getColorType())) {
                ImageCenterV2.Loader(activity, tmpSC[position].ColorUrl, vh.iv);
            }

            // The selected swatch gets the selected ring. Drawing it also rewrites the colour
            // label, so the label follows SC_ClickPos on every grid refresh.
            TextView tv_color_tag = (TextView) activity.findViewById(R.id.tv_color_tag);
            if (SC_ClickPos == position) {
                vh.iv.setForeground(getResources().getDrawable(R.mipmap.material_circle_pre));
                tv_color_tag.setText(getResources().getString(R.string.daf_00002038) + tmpSC[position].ColorTitle);
            } else {
                vh.iv.setForeground(getResources().getDrawable(R.mipmap.material_circle_n));
            }

            return view;
        }
    }


    /**
     * time_sec counts down the whole seconds the countdown timer shows, one per tick.
     * countDownTimer is kept so onDestroy can cancel it.
     */
    int time_sec;
    CountDownTimer countDownTimer;

    /**
     * Runs on the main thread from Handler code 200. An "s" of 1 fills the shared fields and
     * builds the page, and any other value shows a toast and closes the screen. A JSONException is
     * logged and stops the build where it was thrown.
     */
    public void ParseDetailApi(String str) {

        try {
            JSONObject json = new JSONObject(str);
            RareFunction.debug("json:" + json, 4);
            RareFunction.debug("s:" + json.getInt("s"), 4);
            if (json.getInt("s") == 1) {


                LinearLayout.LayoutParams lp, lp2;
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 8, 12, 8);
                lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp2.setMargins(0, 8, 20, 8);

                // The adapter is set before ChangeColor fills viewList. The notifyDataSetChanged
                // at the end of ChangeColor then shows the pages.
                product_image_page.setAdapter(pagerAdapter);


                AllData = json.getJSONObject("Data");
                AnotherData = json.getJSONObject("anotherData");

                // TagData and YouLike are optional and stay null when absent. FlapsStock,
                // recom_size, Data and anotherData are required, and getJSONObject throws if any
                // is missing.
                if (!json.isNull("TagData")) {
                    TagData = json.getJSONArray("TagData");
                }

                RareFunction.debug("bigya tagdata:" + TagData, 5);

                json_StoreStock = AnotherData.getJSONObject("FlapsStock");

                RecommendSize = json.getJSONObject("recom_size");

                if (!json.isNull("YouLike")) {
                    WishYouLike = json.getJSONObject("YouLike");
                    WishYouLikeData = WishYouLike.getJSONArray("data");
                }

                ConstraintLayout cl_aitag = (ConstraintLayout) findViewById(R.id.cl_aitag);
                LinearLayout ll_tags = (LinearLayout) findViewById(R.id.ll_tags);

                ArrayList tagTitles = new ArrayList();
                ArrayList tagLinks = new ArrayList();

                LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp4.setMargins(24, 32, 24, 16);
                // Each tag becomes a clickable chip that opens a list page for its link and passes
                // the title and URL along. With no tags, the tag area and its header are hidden.
                if (TagData != null && TagData.length() > 0) {
                    for (int i = 0; i < TagData.length(); i++) {
                        JSONObject jsonObject = TagData.getJSONObject(i);
                        tagTitles.add(jsonObject.getString("text"));
                        tagLinks.add(jsonObject.getString("fullLink"));
                    }

                    ll_tags.removeAllViews();

                    for (int i = 0; i < tagTitles.size(); i++) {
                        String url = (String) tagLinks.get(i);
                        String title = (String) tagTitles.get(i);

                        TextView tv = new TextView(activity);
                        tv.setText(title);
                        tv.setTextColor(getResources().getColor(R.color.aitagText));
                        tv.setBackground(getResources().getDrawable(R.drawable.tagbutton));
                        tv.setLayoutParams(lp4);
                        tv.setPadding(16, 16, 16, 16);
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PageSetListContent pslc = new PageSetListContent("", url);
                                Intent i = new Intent(activity, DafOnePageList.class);
                                i.putExtra("pslc", pslc);
                                i.putExtra("aitag_title", title);
                                i.putExtra("aitag_url", url);
                                activity.startActivity(i);
                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }
                        });
                        ll_tags.addView(tv);
                    }
                } else {
                    cl_aitag.setVisibility(View.GONE);
                    ll_tags.setVisibility(View.GONE);
                }

                TextView tv_sizerecommend = (TextView) findViewById(R.id.tv_sizerecommend);
                TextView tv_sizerecommend_notice = (TextView) findViewById(R.id.tv_sizerecommend_notice);
                ConstraintLayout cl_sizerecommend = (ConstraintLayout) findViewById(R.id.cl_sizerecommend);

                // Picks how the size-recommend row is drawn from recom_size.s. -7 and 0 show the
                // message plainly, -2 shows an underlined prompt, and 1 fills the recommended size
                // into a format string and shows the notice. Any other value shows the message and
                // removes the row's click.
                switch (RecommendSize.getInt("s")) {
                    case -7:
                        tv_sizerecommend.setText(RecommendSize.getString("m"));
                        tv_sizerecommend.getPaint().setFlags(0);
                        tv_sizerecommend_notice.setVisibility(View.GONE);
                        break;
                    case -2:
                        tv_sizerecommend.setText(getResources().getString(R.string.daf_00031639));
                        tv_sizerecommend.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                        break;
                    case 0:
                        tv_sizerecommend.setText(RecommendSize.getString("m"));
                        tv_sizerecommend.getPaint().setFlags(0);
                        tv_sizerecommend_notice.setVisibility(View.GONE);
                        break;
                    case 1:
                        tv_sizerecommend.setText(String.format(getResources().getString(R.string.daf_00032214), RecommendSize.getString("rs")));
                        tv_sizerecommend.getPaint().setFlags(0);

                        tv_sizerecommend_notice.setVisibility(View.VISIBLE);
                        break;
                    default:
                        tv_sizerecommend.setText(RecommendSize.getString("m"));
                        tv_sizerecommend.getPaint().setFlags(0);

                        cl_sizerecommend.setOnClickListener(null);
                }


                // The lucky-bag and marketing tags are optional. Any exception in this block is
                // swallowed, so a bad entry only hides the tags and does not stop the rest of the
                // page.
                try {
                    if (!json.isNull("luckyBag")) {
                        luckyBag = json.getJSONObject("luckyBag");
                        final String luckyBagID = RareFunction.getJsonString(luckyBag, "id");
                        findViewById(R.id.tv_custom_tag_1).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tv_custom_tag_1)).setText(RareFunction.getJsonString(luckyBag, "eventName"));
                        findViewById(R.id.ll_custom_tag).setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_custom_tag_1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    // The lucky-bag id is captured as a final local when the tag
                                    // is built. Each tap opens that bag's list page.
                                    PageSetListContent pslc = new PageSetListContent("", DafConfig.getUrl(activity, "/product/luckybag?id=" + luckyBagID));
                                    Intent i = new Intent(ProductShow.this, DafOnePageList.class);
                                    i.putExtra("pslc", pslc);
                                    activity.startActivity(i);
                                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                } catch (Exception e) {
                                    Error_log.ErrProcess(e);
                                }
                            }
                        });
                    }
                    if (!json.isNull("marketingF")) {
                        String marketingF = json.getString("marketingF");
                        findViewById(R.id.tv_custom_tag_2).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tv_custom_tag_2)).setText(marketingF);
                        findViewById(R.id.ll_custom_tag).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {

                }


                // SizeImg is read once here. The size-table row opens it full screen as a
                // one-image list.
                SizeImg = RareFunction.getJsonString(AnotherData, "SizeImg");
                findViewById(R.id.cl_sizetable).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<String> showImages = new ArrayList<String>();
                        showImages.add(SizeImg);

                        Intent intent = new Intent(activity, BigPictureView.class);
                        intent.putStringArrayListExtra("Images", showImages);
                        startActivity(intent);
                    }
                });

                // Walks every colour of the product. It stores that colour's carousel, detail and
                // model image lists under the AllProductImages keys, and its wish-list flag under
                // its detail id.
                JSONObject color_object = AllData.getJSONObject(String.valueOf(ProductID));

                Iterator iterator = color_object.keys();
                while (iterator.hasNext()) {
                    String cids = (String) iterator.next();

                    JSONObject cidsJson = color_object.getJSONObject(cids);

                    if (!cidsJson.isNull("image_show")) {
                        JSONArray ProductImage = cidsJson.getJSONArray("image_show");
                        String[] tempPI = new String[ProductImage.length()];
                        for (int ii = 0; ii < ProductImage.length(); ii++) {
                            tempPI[ii] = ProductImage.getString(ii);
                        }
                        AllProductImages.put(cids, tempPI);
                    }

                    if (!cidsJson.isNull("detail_img")) {
                        JSONArray ProductDetailImage = cidsJson.getJSONArray("detail_img");
                        String[] tempPDI = new String[ProductDetailImage.length()];
                        for (int ii = 0; ii < ProductDetailImage.length(); ii++) {
                            tempPDI[ii] = ProductDetailImage.getString(ii);
                        }
                        AllProductImages.put(cids + "_detail_img", tempPDI);
                    }

                    if (!cidsJson.isNull("model_img")) {
                        JSONArray ProductModelImage = cidsJson.getJSONArray("model_img");
                        String[] tempPMI = new String[ProductModelImage.length()];
                        for (int ii = 0; ii < ProductModelImage.length(); ii++) {
                            tempPMI[ii] = ProductModelImage.getString(ii);
                        }
                        AllProductImages.put(cids + "_model_img", tempPMI);
                    }

                    // SubTitle is overwritten on each pass, so it ends as the last iterated
                    // colour's value. ChangeColor reads subTitle from the colour's own JSON
                    // instead.
                    SubTitle = cidsJson.getString("subTitle");// 商品標題說明

                    String detailProductID = cidsJson.getString("id");// 在AllData商品的詳細ID
                    String buynexttimetemp = cidsJson.getString("BuyNextTime");

                    BuyNextTimeHashMap.put(detailProductID, buynexttimetemp);


                }


                // Price pairs the label with the list price, and DealPrice with show_price. Only
                // DealPrice is displayed, and GAPrice keeps the bare show_price for analytics.
                Price = AnotherData.getString("priceLabel") + " " + AnotherData.getString("price");
                DealPrice = AnotherData.getString("priceLabel") + " " + AnotherData.getString("show_price");// 價格顯示
                GAPrice = AnotherData.getString("show_price");// GA用
                mType = AnotherData.getJSONObject("MoneyType").getString("Type");// GA用

                TextView product_price = (TextView) findViewById(R.id.tv_price);
                product_price.setText(DealPrice);

                RareFunction.debug("10001", 5);

                // All three description sections are required. A missing one throws and aborts the
                // parse before ChangeColor runs.
                ProductInfo.put("商品資訊", AnotherData.getJSONObject("description").getJSONObject("商品資訊").getString("comment"));
                ProductInfo.put("商品描述", AnotherData.getJSONObject("description").getJSONObject("商品描述").getString("comment"));
                ProductInfo.put("試穿心得", AnotherData.getJSONObject("description").getJSONObject("試穿心得").getString("comment"));


                // The info-tab scroll listener is attached only now, when the sections are about
                // to be filled by ChangeColor.
                Info_TabLayout.addOnTabSelectedListener(OTSL2);

                // Must come after all fields above are filled, because ChangeColor reads every one
                // of them.
                ChangeColor(ColorID);


                // Each recommended item stores its array index as the view tag. A tap reads that
                // index back and opens a new product screen with the item's pid and colorId as int
                // extras.
                if (WishYouLikeData != null) {
                    LinearLayout ll_wishyoulike = (LinearLayout) findViewById(R.id.ll_wishyoulike);
                    LayoutInflater factory = activity.getLayoutInflater();

                    for (int i = 0; i < WishYouLikeData.length(); i++) {
                        View v = factory.inflate(R.layout.product_show_wishyoulikeitem, null);
                        imageUrl = WishYouLikeData.getJSONObject(i).getString("front_cover_image");
                        ImageCenterV2.Loader(activity, imageUrl, (ImageView) v.findViewById(R.id.img_cover));

                        v.setTag(i);
                        ll_wishyoulike.addView(v);

                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int keyi = Integer.valueOf(v.getTag().toString());
                                try {
                                    Intent i = new Intent(activity, ProductShow.class);
                                    i.putExtra("ProductID", WishYouLikeData.getJSONObject(keyi).getInt("pid"));
                                    i.putExtra("ColorID", WishYouLikeData.getJSONObject(keyi).getInt("colorId"));
                                    activity.startActivity(i);
                                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                } catch (Exception ex) {
                                }
                            }
                        });
                    }
                } else {
                    TextView tv_youlike = (TextView) findViewById(R.id.tv_youlike);
                    tv_youlike.setVisibility(View.INVISIBLE);
                }
            } else {
                RareFunction.ToastMsg(activity, getResources().getString(R.string.daf_00004053));
                finish();
            }
        } catch (JSONException e) {
            Error_log.ErrProcess(e);
        }

    }


    /**
     * Fills the second recommendation row from the code-201 response. optJSONArray returns null
     * when "Data" is absent, and that hides the row's title. A non-1 "s" does nothing.
     */
    public void MaybeYouLike(String str) {

        try {
            JSONObject json = new JSONObject(str);

            if (json.getInt("s") == 1) {

                final JSONArray maybeYouLike = json.optJSONArray("Data");

                if (maybeYouLike != null) {
                    LinearLayout ll_wishyoulike2 = (LinearLayout) findViewById(R.id.ll_wishyoulike2);
                    LayoutInflater factory = activity.getLayoutInflater();

                    for (int i = 0; i < maybeYouLike.length(); i++) {
                        View v = factory.inflate(R.layout.product_show_wishyoulikeitem, null);
                        imageUrl = maybeYouLike.getJSONObject(i).getString("front_cover_image");
                        ImageCenterV2.Loader(activity, imageUrl, (ImageView) v.findViewById(R.id.img_cover));


                        v.setTag(i);
                        ll_wishyoulike2.addView(v);

                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int keyi = Integer.valueOf(v.getTag().toString());

                                try {
                                    Intent i = new Intent(activity, ProductShow.class);
                                    i.putExtra("ProductID", maybeYouLike.getJSONObject(keyi).getInt("pid"));
                                    i.putExtra("ColorID", maybeYouLike.getJSONObject(keyi).getInt("colorId"));
                                    activity.startActivity(i);
                                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                } catch (Exception ex) {
                                }

                            }
                        });
                    }
                } else {
                    TextView tv_maybeyoulike = (TextView) findViewById(R.id.tv_maybeyoulike);
                    tv_maybeyoulike.setVisibility(View.INVISIBLE);
                }
            }
        } catch (JSONException e) {
            Error_log.ErrProcess(e);
        }

    }


    /**
     * Created on the main thread with the activity, so every message runs on the UI thread. 200
     * and 201 carry response text, 300 and 301 cart results, 302 the arrival-notice reply, 700 the
     * cart count in arg1, and 800/801 wish-list success.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    ParseDetailApi((String) msg.obj);
                    break;
                case 201:
                    MaybeYouLike((String) msg.obj);
                    break;
                case 300:
                    // A successful add plays the fly-to-cart animation from the first product
                    // image to the cart icon, then refreshes the badge count.
                    makeFlyAnimation(cart_picture, findViewById(R.id.ibtn_gocart));
                    RefreshBadge();

                    break;
                case 301:
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());

                        RareFunction.ToastMsg(activity, json.getString("desc"));
                    } catch (JSONException e) {
                        Error_log.ErrProcess(e);
                    }
                    break;
                case 302:
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());

                        // Only a "code" of 1 shows the confirmation toast. Other codes are silent.
                        if (json.getInt("code") == 1) {
                            RareFunction.ToastMsg(activity, getResources().getString(R.string.daf_00000753));
                        }
                    } catch (JSONException e) {
                        Error_log.ErrProcess(e);
                    }
                    break;
                case 700:
                    TextView tv_cart_badge = (TextView) findViewById(R.id.tv_cart_badge);
                    ImageView ibtn_gocart = (ImageView) findViewById(R.id.ibtn_gocart);

                    // A count above zero shows the number and the filled cart icon. Zero or less
                    // hides the badge and clears its text.
                    if (msg.arg1 > 0) {
                        ibtn_gocart.setImageResource(R.mipmap.tabbar_cart_pre);
                        tv_cart_badge.setText(String.valueOf(msg.arg1));
                        tv_cart_badge.setVisibility(View.VISIBLE);
                    } else {
                        ibtn_gocart.setImageResource(R.mipmap.tabbar_cart_n);
                        tv_cart_badge.setText("");
                        tv_cart_badge.setVisibility(View.GONE);
                    }

                    break;
                case 800:
                    RareFunction.ToastMsg(activity, getResources().getString(R.string.daf_00000466));
                    // The icons follow the server reply. 800 shows collected and 801 not
                    // collected, matching the map flip done on tap.
                    ibtn_like.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.btn_collect_n));
                    break;
                case 801:
                    RareFunction.ToastMsg(activity, getResources().getString(R.string.daf_00023111));
                    ibtn_like.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.btn_collectcancel_n));
                    break;

            }
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Branches on resultCode, not requestCode. -999 is passed on to this screen's caller
        // before it closes, so a chain of screens closes together.
        switch (resultCode) {
            case -999:
                setResult(-999);
                finish();
                break;
            case 601:
                // The size panel returns its JSON under "data". Each status matches a case in
                // ParseDetailApi, and most cases also toast the panel's message.
                String strResult = data.getStringExtra("data");
                try {
                    ConstraintLayout cl_sizerecommend = (ConstraintLayout) findViewById(R.id.cl_sizerecommend);
                    TextView tv_sizerecommend = (TextView) findViewById(R.id.tv_sizerecommend);
                    TextView tv_sizerecommend_notice = (TextView) findViewById(R.id.tv_sizerecommend_notice);

                    JSONObject json = new JSONObject(strResult);
                    switch (json.getInt("s")) {
                        case -7:
                            tv_sizerecommend.setText(json.getString("m"));
                            tv_sizerecommend.getPaint().setFlags(0);
                            tv_sizerecommend_notice.setVisibility(View.GONE);
                            RareFunction.ToastMsg(activity, json.getString("m2"));
                            break;
                        case -2:
                            RareFunction.ToastMsg(activity, json.getString("m"));
                            // For -2 and unknown statuses the row is clicked again, which reopens
                            // the size panel.
                            cl_sizerecommend.performClick();
                            tv_sizerecommend.setText(getResources().getString(R.string.daf_00031639));
                            tv_sizerecommend.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                            break;
                        case -1:
                            tv_sizerecommend.setText(json.getString("m"));
                            tv_sizerecommend.getPaint().setFlags(0);
                            cl_sizerecommend.setOnClickListener(null);
                            break;
                        case 0:
                            tv_sizerecommend.setText(json.getString("m"));
                            tv_sizerecommend.getPaint().setFlags(0);
                            tv_sizerecommend_notice.setVisibility(View.GONE);
                            RareFunction.ToastMsg(activity, json.getString("m2"));
                            break;
                        case 1:
                            tv_sizerecommend.setText(String.format(getResources().getString(R.string.daf_00032214), json.getString("rs")));
                            tv_sizerecommend.getPaint().setFlags(0);
                            tv_sizerecommend_notice.setVisibility(View.VISIBLE);
                            RareFunction.ToastMsg(activity, json.getString("m"));
                            break;
                        default:
                            RareFunction.ToastMsg(activity, json.getString("m"));
                            cl_sizerecommend.performClick();
                            break;
                    }
                } catch (JSONException e) {
                    Error_log.ErrProcess(e);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Starts two independent requests: the product detail, which posts 200, and the
     * recommendations, which post 201. They may finish in either order, because MaybeYouLike uses
     * no field set by ParseDetailApi. The progress dialog covers only the detail request.
     */
    public void Load(final int ProductID, final int ColorID) {
        pd = RareFunction.getProgressDialog(activity);
        pd.show();
        ThreadCenter.addThread(new Thread() {
            public void run() {
                // One product id gets an extra query flag added to the detail request.
                String url = DafConfig.getUrl(activity, "/api/AppProductShow?productId=" + ProductID + "&color=" + ColorID + (ProductID == 4847 ? "&jason=1" : ""));
                RareFunction.debug(url, 5);
                OkHttp okhttp = new OkHttp(activity, url);
                okhttp.SetGet();

                try {
                    String res = okhttp.getResponseString("UTF-8", false);
                    pd.dismiss();
                    Message msg = new Message();
                    msg.what = 200;
                    msg.obj = res;
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    pd.dismiss();
                    finish();
                    e.printStackTrace();
                }

            }

        });

        ThreadCenter.addThread(new Thread() {
            public void run() {
                String url = DafConfig.getUrl(activity, "/api/AppYouLike");
                OkHttp okhttp = new OkHttp(activity, url);
                okhttp.SetGet();
                try {
                    String res = okhttp.getResponseString("UTF-8", false);
                    Message msg = new Message();
                    msg.what = 201;
                    msg.obj = res;
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * POSTs the product, colour and size as form fields. An "s" of 1 posts 300, and any other
     * value posts 301 with the response so the server's "desc" is shown. A network or parse
     * failure only dismisses the dialog.
     */
    public void AddCart(final String ProductID, final String ColorID, final String SizeID) {

        pd = RareFunction.getProgressDialog(activity);
        pd.show();
        ThreadCenter.addThread(new Thread() {
            public void run() {

                String url = DafConfig.getUrl(activity, "/api/addCart?AppAjax=1");
                RareFunction.debug(url, 5);
                OkHttp okhttp = new OkHttp(activity, url);
                okhttp.SetPost();

                okhttp.SetParadata("ProductID", ProductID);
                okhttp.SetParadata("ColorID", ColorID);
                okhttp.SetParadata("Size", SizeID);

                okhttp.ShowPara();

                try {
                    String res = okhttp.getResponseString("UTF-8");

                    RareFunction.debug(res, 4);

                    pd.dismiss();

                    JSONObject json = new JSONObject(res);

                    Message msg = new Message();

                    if (json.getInt("s") == 1) {
                        msg.what = 300;
                    } else {
                        msg.what = 301;
                    }

                    msg.obj = res;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                }

            }

        });

    }

    /**
     * Asks the server for an arrival notice for the current colour's detail id. The reply goes to
     * Handler code 302.
     */
    public void ProductArrive() {
        pd = RareFunction.getProgressDialog(activity);
        pd.show();
        ThreadCenter.addThread(new Thread() {
            public void run() {
                String url = DafConfig.getUrl(activity, "/product/show");
                OkHttp okhttp = new OkHttp(activity, url);
                okhttp.SetPost();
                okhttp.SetParadata("did", Integer.valueOf(ProductDetailID));
                okhttp.ShowPara();
                try {
                    String res = okhttp.getResponseString("UTF-8");
                    pd.dismiss();
                    Message msg = new Message();
                    msg.what = 302;
                    msg.obj = res;
                    handler.sendMessage(msg);

                } catch (IOException e) {
                    pd.dismiss();
                    Error_log.ErrProcess(e);
                }
            }

        });
    }


    /**
     * Runs only after cart_picture has been laid out with a non-zero size. cart_picture is visible
     * only during the 500 ms flight and is hidden again on end or cancel.
     */
    private void makeFlyAnimation(ImageView targetView, View destView) {
        if (targetView.getWidth() > 0 && targetView.getHeight() > 0) {
            new CircleAnimationUtil().attachActivity(this).setTargetView(targetView).setMoveDuration(500).setDestView(destView)
                    .setAnimationListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            cart_picture.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            cart_picture.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            cart_picture.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).startAnimation();
        }
    }

    /**
     * Fetches the cart count on a plain thread. Only an "s" of 1 posts 700, so on failure the
     * badge keeps its last value and the error is logged.
     */
    void RefreshBadge() {
        final ProductShow THISACTIVITY = this;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttp okhttp = new OkHttp(THISACTIVITY, DafConfig.getUrl(activity, "/cart/AppGetCountData"));
                okhttp.SetGet();
                try {
                    String str = okhttp.getResponseString("UTF-8", false);
                    JSONObject json = new JSONObject(str);
                    if (json.getInt("s") == 1) {
                        Message msg = new Message();
                        msg.what = 700;
                        msg.arg1 = json.getInt("cartProductCount");
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Error_log.ErrProcess(e);
                }

            }
        });
        t.start();
    }


    /**
     * Adds the detail id to the wish list. Success posts 800, which sets the collected icon. A
     * non-1 status shows the server's "msg".
     */
    void AddWish(final int ProductDetailID) {
        final ProductShow THISACTIVITY = this;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttp okhttp = new OkHttp(THISACTIVITY, DafConfig.getUrl(activity, "/member/AddNextBuy"));
                okhttp.SetGet();
                okhttp.SetParadata("pid", Integer.valueOf(ProductDetailID));

                try {
                    String str = okhttp.getResponseString("UTF-8", false);

                    RareFunction.debug("AddWish:" + str, 5);
                    JSONObject json = new JSONObject(str);
                    if (json.getInt("s") == 1) {
                        Message msg = new Message();
                        msg.what = 800;
                        handler.sendMessage(msg);
                    } else {
                        RareFunction.ToastMsg(activity, json.getString("msg"));
                    }
                } catch (Exception e) {
                    Error_log.ErrProcess(e);
                }

            }
        });
        t.start();
    }

    /**
     * Removes the detail id from the wish list. Success posts 801, which sets the not-collected
     * icon.
     */
    void DelWish(final int ProductDetailID) {
        final ProductShow THISACTIVITY = this;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttp okhttp = new OkHttp(THISACTIVITY, DafConfig.getUrl(activity, "/member/delNextBuy"));
                okhttp.SetGet();
                okhttp.SetParadata("pid", Integer.valueOf(ProductDetailID));

                try {
                    String str = okhttp.getResponseString("UTF-8", false);
                    RareFunction.debug("DelWish:" + str, 5);
                    JSONObject json = new JSONObject(str);
                    if (json.getInt("s") == 1) {
                        Message msg = new Message();
                        msg.what = 801;
                        handler.sendMessage(msg);
                    } else {
                        RareFunction.ToastMsg(activity, json.getString("msg"));
                    }
                } catch (Exception e) {
                    Error_log.ErrProcess(e);
                }

            }
        });
        t.start();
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

    @Override
    public void finish() {
        // Every path that closes this screen, including errors and the cart button, goes through
        // here, so the in-app message layer is removed each time.
        super.finish();
        DafInsiderEvent.Insider_removeInapp(activity);
    }

}
