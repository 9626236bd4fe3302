/*
 * Shows one product listing screen, for a pageset, category, heel, lucky-bag, search or AI-tag
 * URL, either as a switchable grid or list or as a web page. onCreate works out the listing URL
 * from the launching intent or a deep link, builds or reuses a PageSetListContent, and asks it to
 * load with the shared handler. The handler's messages then drive the UI: a successful load
 * rebuilds the adapter and header, and failures show the empty mask. Scrolling to the bottom asks
 * the same content object for the next page. An optional countdown banner ticks once a second from
 * a deadline held in DafConfig.
 */
package com.welnerix.daf2019;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.DAFWebView;
import com.welnerix.Moudle.Error_log;
import com.welnerix.Moudle.ImageCenterV2;
import com.welnerix.daf2019.popup.ScreenFilter;
import com.welnerix.obj.PageSetListContent;
import com.welnerix.obj.PageSetListItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Keeps one PageSetListContent (pslc) as the data source for the RecyclerView adapter, the header
 * tags and the title. The isLoading flag is shared between the scroll listener and the handler, so
 * only one page request runs at a time.
 */
public class DafOnePageList extends DafActivity {
    /**
     * RecyclerView that holds the header view plus one row or cell per item in pslc.ITEMS; its
     * layout manager and adapter are replaced whenever ChangeAdapter runs.
     */
    RecyclerView lv;
    /**
     * Chosen by the header switch button, which cycles it 2 → 1 → 3 → 2. ChangeAdapter maps it to
     * a layout manager and to pageset_item.
     */
    int NumOfCol = 2; //1:ListView 2: 兩排 3:四排
    /**
     * Passed to PagesetRecyclerViewAdapter as the item layout type. ChangeAdapter sets it to 2 for
     * the two-column grid, 1 for NumOfCol 1 and 3 for any other value.
     */
    int pageset_item = 0; //adapter_item type一般1,二排2,四排3
    WebView webView;
    String title,g1,g2,g3,g4,g5;
    /**
     * isLoading is set by the scroll listener before pslc.Next and cleared by the handler on cases
     * 200, 2001 and 404. isLuckyBag makes a successful load show the lucky-bag image in place of
     * the tab menu. aitag_flag makes ShowAitag show the aitag_title strip.
     */
    boolean isPageSet = false,isLoading = false,isLuckyBag = false,isSearch = false,aitag_flag = false;
    /**
     * IntentUri starts as the "Uri" extra and may be replaced by a URL built from a deep link;
     * onCreate picks the content type by matching path fragments in it.
     */
    String IntentUri = "", aitag_title, aitag_url;
    /**
     * Either passed in whole through the "pslc" extra or created in onCreate from IntentUri; the
     * handler, adapter and scroll listener all read it after that.
     */
    PageSetListContent pslc = null;
    /**
     * Inflated once in onCreate and handed to each new adapter as its header, so filter chips, AI
     * tags and button listeners set on it survive layout switches.
     */
    View headerview;

    /**
     * Shared layout params for the search-condition chips; onCreate sets its margins to 8dp top
     * and bottom and 16dp left before any chip is added.
     */
    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    );

    String lookbookUrl = ""; //記錄 lookbook 網址

    /**
     * Filter context passed on to ScreenFilter when the filter button is pressed. Each value is
     * filled from an intent extra, from the text after "/pageSet/", "/list/" or "/heel/" in
     * IntentUri, or from pslc for the tag fields.
     */
    String searchV2ForPageset_pageSetID = null; //for 商品搜尋：searchV2ForPageset
    String searchV2ForPageset_HeelVal = null; //for 鞋跟搜尋：searchV2ForPageset
    String searchV2ForPageset_CatID = null; //for 商品搜尋別搜尋：searchV2ForPageset
    String searchV2_tagID = null; //for 搜尋:AITag ExpID
    String searchV2TagIDText = null; //for 搜尋:AITag ExpID Text

    /**
     * Created on the thread that builds the activity, so messages sent from loader or login
     * threads run their UI work on that thread. Case 200 is the load result, 2001 refreshes the
     * adapter in place, 404 shows the empty mask, and 210 starts a profile load.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A finished load: loading stops and the spinner overlay hides whatever the arg2
                // display mode is.
                case 200:
                    isLoading = false;
                    RareFunction.debug("STATUS_LOAD_OK", 5);
                    RareFunction.debug("msg.arg1：" + msg.arg1, 5);
                    RareFunction.debug("msg.arg2：" + msg.arg2, 5);
                    RareFunction.debug("pslc.ITEMS.size()：" + pslc.ITEMS.size(), 5);
                    findViewById(R.id.cl_loading).setVisibility(View.GONE);
                    // arg2 chooses the display: 1 builds the native list and header; 2 opens
                    // msg.obj as a URL in the web view; any other value renders msg.obj as HTML in
                    // the web view.
                    if(msg.arg2 == 1){
                        ((TextView)findViewById(R.id.tv_title)).setText(pslc.PagersetName);
                        ChangeAdapter();
                        ViewSearchResults();
                        ShowAitag();
                        // In lucky-bag mode the header image takes the place of the tab menu;
                        // otherwise only the image is hidden, and the tab menu keeps its current
                        // visibility.
                        if(isLuckyBag) {
                            //如果有luckybag
                            headerview.findViewById(R.id.luckybag_img).setVisibility(View.VISIBLE);
                            headerview.findViewById(R.id.tab_menu).setVisibility(View.GONE);
                            ImageCenterV2.Loader(activity, pslc.LuckyBagImg, (ImageView) headerview.findViewById(R.id.luckybag_img));
                        }else{
                            headerview.findViewById(R.id.luckybag_img).setVisibility(View.GONE);
                        }
                    }else if(msg.arg2 == 2){
                        RareFunction.debug("bigya msg.obj:" + msg.obj.toString(), 5);
                        ((TextView)findViewById(R.id.tv_title)).setText(pslc.PagersetName);
                        webView = (WebView)findViewById(R.id.webview);
                        new DAFWebView(webView,activity,msg.obj.toString(),1);
                        webView.setVisibility(View.VISIBLE);
                    }else{
                        RareFunction.debug("bigya msg.arg2 = " + msg.arg2, 5);
                        ((TextView)findViewById(R.id.tv_title)).setText(pslc.PagersetName);
                        webView = (WebView)findViewById(R.id.webview);
                        DAFWebView df =  new DAFWebView(webView,activity);
                        df.SetHtml(msg.obj.toString());
                        webView.setVisibility(View.VISIBLE);
                    }
                    // Dismisses and clears the progress dialog, so a later load in onCreate's
                    // branches can create a new one when pd is null.
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                        pd = null;
                    }
                    break;

                // When there is no user yet, the profile load reports back to this handler; when a
                // user exists, the profile is loaded with no callback.
                case 210:
                    //登入需要
                    if(DafConfig.dafUser == null)
                        DafFunction.LoadProfile(activity, this);
                    else
                        DafFunction.LoadProfile(activity, null);
                    break;

                // Appends the next page in place: the adapter already holds pslc.ITEMS, so
                // notifyDataSetChanged is enough and the adapter is not rebuilt.
                case 2001:
                    if (pd != null) {
                        pd.dismiss();
                        pd = null;
                    }
                    isLoading = false;
                    myItemRecyclerViewAdapter.notifyDataSetChanged();
                    break;

                // Failed load: clears the loading flag so scrolling can retry, drops the dialog
                // and shows the empty-state mask in place of the spinner.
                case 404: //網路連線問題
                    isLoading = false;
                    RareFunction.debug("STATUS_LOAD_FAIL", 5);
                    if (pd != null) {
                        pd.dismiss();
                        pd = null;
                    }
                    findViewById(R.id.cl_mask).setVisibility(View.VISIBLE);
                    findViewById(R.id.cl_loading).setVisibility(View.GONE);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    PagesetRecyclerViewAdapter myItemRecyclerViewAdapter;
    RecyclerView.LayoutManager LM = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daf_onepage_list);
        // The header is inflated here, before any lookup on it below, and without a parent so the
        // adapter can attach it later as its header.
        headerview = activity.getLayoutInflater().inflate(R.layout.header_aitag, null);
        lv = (RecyclerView) findViewById(R.id.list);
        ImageCenterV2.getInstance(activity);
        // The loading overlay stays visible until the handler receives case 200 or 404.
        findViewById(R.id.cl_loading).setVisibility(View.VISIBLE);
        // webView is assigned before the exit button and back handlers are set, because both read
        // its visibility.
        webView = (WebView)findViewById(R.id.webview);
        Intent temp = this.getIntent();
        IntentUri = temp.getStringExtra("Uri");

        //記錄 lookbook 網址
        lookbookUrl = IntentUri;

        String Title = temp.getStringExtra("Title");
        RareFunction.debug("bigya dafonepagelist IntentUri:" + IntentUri,5);
        RareFunction.debug("bigya dafonepagelist Title:" + Title,5);

        //記錄使用者最後瀏覽的分類頁名稱
        if(!"".equals(Title)) {
            DafInsiderEvent.InsiderAttr_CustomWithString("last_visted_category_page_name",Title);
        }

        TextView tv_title = ((TextView) findViewById(R.id.tv_title));
        tv_title.setText(Title);

        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar2);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(activity, R.color.cool_grey), PorterDuff.Mode.MULTIPLY);

        // dip2px turns dp into pixels, so chip spacing keeps the same physical size on any screen
        // density.
        param.topMargin = RareFunction.dip2px(activity, 8);
        param.bottomMargin = RareFunction.dip2px(activity, 8);
        param.leftMargin = RareFunction.dip2px(activity, 16);
        LinearLayout ll_search_items = (LinearLayout)headerview.findViewById(R.id.ll_search_item);
        // The AI-tag text strip starts hidden; ShowAitag shows it only when aitag_flag is set.
        headerview.findViewById(R.id.ll_aitag_txt).setVisibility(View.GONE);

        //deeplink lookbook or single item 2.0
        //先進入app在進行按1次返回回到app的deeplink
        Intent intent = getIntent();
        if(intent != null)
        {
            final String intentAction =intent.getAction();
            // Only a VIEW intent (a deep link) rewrites IntentUri; other launches keep the "Uri"
            // extra as is.
            if(Intent.ACTION_VIEW.equals(intentAction))
            {
                Uri intentData = intent.getData();
                RareFunction.debug("bigya intentData:"+intentData,5);
                String id=intentData.getQueryParameter("id");

                //id 也可能由 extra 帶入
                if(id == null)
                    id = intent.getStringExtra("id");

                String cat=intentData.getQueryParameter("cat");
                String heel=intentData.getQueryParameter("heel");

                //for searchV2ForPageset
                String searchName=intentData.getQueryParameter("searchName");

                //for aitag expid search
                String aitag = intentData.getQueryParameter("aitag");

                intentData.getQueryParameter("luckybag");

                // Branch order matters here. An id opens a pageset only when the link has no
                // "/luckybag" path; otherwise cat, then heel, are tried. A link with no "luckybag"
                // anywhere then tries aitag, then searchName. Any other link becomes a lucky-bag
                // URL built from id.
                if(id != null && String.valueOf(intentData).indexOf("/luckybag") <= -1) {
                    Title = "";
                    IntentUri = DafConfig.getUrl(activity, "/product/pageSet/"+id+"/");
                }else if(cat != null) {
                    Title = "";
                    IntentUri = DafConfig.getUrl(activity, "/product/list/"+cat+"/");
                }else if(heel != null) {
                    Title = "";
                    IntentUri = DafConfig.getUrl(activity, "/product/heel/"+heel+"/");
                }else if(intentData.toString().indexOf("luckybag") <= -1) {
                    if(aitag != null) { //aitag expid search
                        // Commas in the tag list become spaces for the title, so "a,b" shows as "a
                        // b", while the URL keeps the raw value.
                        Title = aitag.replace(",", " ");
                        IntentUri = DafConfig.getUrl(activity, "/product/aitag/"+aitag+"/");
                    }else if(searchName != null) {
                        Title = getResources().getString(R.string.daf_00000801);
                        IntentUri = DafConfig.getUrl(activity, "/product/search?searchName="+Uri.encode(searchName));
                    }
                }else {
                    Title = "";
                    IntentUri = DafConfig.getUrl(activity, "/product/luckybag?id="+id);
                    isLuckyBag = true;
                }

                // A searchV2ForPageset link overrides whatever the branches above chose. It
                // rebuilds the URL with all ten query keys, each encoded and set to "" when
                // missing, so the request always has the same key set.
                if(String.valueOf(intentData).indexOf("/product/searchV2ForPageset") > -1){
                    searchName=intentData.getQueryParameter("searchName") != null ? intentData.getQueryParameter("searchName"):"";
                    String searchSize=intentData.getQueryParameter("searchSize") != null ? intentData.getQueryParameter("searchSize"):"";
                    String searchColor=intentData.getQueryParameter("searchColor") != null ? intentData.getQueryParameter("searchColor"):"";
                    String searchHeel=intentData.getQueryParameter("searchHeel") != null ? intentData.getQueryParameter("searchHeel"):"";
                    String searchTagID=intentData.getQueryParameter("searchTagID") != null ? intentData.getQueryParameter("searchTagID"):"";
                    String orderby=intentData.getQueryParameter("orderby") != null ? intentData.getQueryParameter("orderby"):"";
                    String PageTag=intentData.getQueryParameter("PageTag") != null ? intentData.getQueryParameter("PageTag"):"";
                    String PageSetID=intentData.getQueryParameter("PageSetID") != null ? intentData.getQueryParameter("PageSetID"):"";
                    String Heelval=intentData.getQueryParameter("HeelVal") != null ? intentData.getQueryParameter("HeelVal"):"";
                    String catID=intentData.getQueryParameter("CatID") != null ? intentData.getQueryParameter("CatID"):"";
                    IntentUri = DafConfig.getUrl(activity, "/product/searchV2ForPageset?searchName="+Uri.encode(searchName)+
                            "&searchSize="+Uri.encode(searchSize)+"&searchColor="+Uri.encode(searchColor)+"&searchHeel="+Uri.encode(searchHeel)+"&searchTagID="+Uri.encode(searchTagID)+"&orderby="+Uri.encode(orderby)+"&PageTag="+Uri.encode(PageTag)+"&PageSetID="+Uri.encode(PageSetID)+"&HeelVal="+Uri.encode(Heelval)+"&CatID="+Uri.encode(catID));
                    Title = getResources().getString(R.string.daf_00000801);
                }

                // No listing URL could be formed from the deep link, so the screen closes before
                // any login or loading starts.
                if(IntentUri == null) {
                    finish();
                    return;
                }

                RareFunction.debug("bigya dafonepagelist  IntentUri (deep link):" + IntentUri, 5);

                // A deep link can start this screen with no other screen open first, so the shared
                // DafConfig.activity is pointed here before the login calls use it.
                activity = this;
                DafConfig.activity = this;

                SharedPreferences pref = getSharedPreferences("DAF_PREF",MODE_PRIVATE);
                RareFunction.debug("DEEP LINK PREF_UserLoginType:" + pref.getInt("PREF_UserLoginType",-1),4);
                // Restores the saved session by the stored login type, with results sent to this
                // activity's handler; -1, meaning no saved type, falls to the default profile
                // load.
                switch (pref.getInt("PREF_UserLoginType",-1)) {
                    default:
                        //其他登入類型或無資料時載入個人資料
                        DafFunction.LoadProfile(activity, handler);
                        break;

                    case 1:
                        //EMAIL
                        new Thread() {
                            @Override
                            public void run() {
                                DafFunction.CallDAFLogin(
                                        activity, handler,
                                        pref.getString("DafUserEmail",""),
                                        pref.getString("PWPWPW",""));
                            }
                        }.start();
                        break;

                    case 2:
                        //FB
                        String access_token = pref.getString("PREF_KEY_FB_TOKEN", null);
                        RareFunction.debug("access_token:" + access_token, 5);

                        // The FB and LINE logins are only tried when a token was saved; otherwise
                        // no login call is made.
                        if (access_token != null)
                            DafFunction.CallFBLogin(activity, handler, access_token);
                        break;

                    case 4:
                        //LINE
                        String token = pref.getString("PREF_KEY_LINE_ID", null);
                        if (token != null) {
                            DafFunction.CallLineLogin(activity, handler, token);
                        }
                        break;

                    case 16:
                        new Thread() {
                            @Override
                            public void run() {
                                //手機號碼登入
                                DafFunction.CallDAFLoginByPhone(activity, handler,
                                        pref.getString("DafUserPhone", ""),
                                        pref.getString("DafUserPhoneCode", ""),
                                        pref.getString("PWPWPW", ""));
                            }
                        }.start();
                        break;
                }
            }
            activity = this;
            DafConfig.activity = this;
        }
        //end deeplink lookbook or single item 2.0

        if(temp.getStringExtra("title") != null) {
            title = temp.getStringExtra("title");
        }
        if(temp.getStringExtra("g1") != null) {
            g1 = temp.getStringExtra("g1");
        }
        if(temp.getStringExtra("g2") != null) {
            g2 = temp.getStringExtra("g2");
        }
        if(temp.getStringExtra("g3") != null) {
            g3 = temp.getStringExtra("g3");
        }
        if(temp.getStringExtra("g4") != null) {
            g4 = temp.getStringExtra("g4");
        }
        if(temp.getStringExtra("g5") != null) {
            g5 = temp.getStringExtra("g5");
        }

        if(temp.getStringExtra("searchV2ForPageset_pageSetID") != null) { //pageset
            searchV2ForPageset_pageSetID = temp.getStringExtra("searchV2ForPageset_pageSetID");
        }
        if(temp.getStringExtra("searchV2ForPageset_CatID") != null) { //catID
            searchV2ForPageset_CatID = temp.getStringExtra("searchV2ForPageset_CatID");
        }
        if(temp.getStringExtra("searchV2ForPageset_HeelVal") != null) { //HeelVal
            searchV2ForPageset_HeelVal = temp.getStringExtra("searchV2ForPageset_HeelVal");
        }

        // AITag SearchV2ForPageset
        if(temp.getStringExtra("searchV2_tagID") != null) {
            searchV2_tagID = temp.getStringExtra("searchV2_tagID");
            searchV2TagIDText = temp.getStringExtra("searchV2TagIDText");

            aitag_flag = true;
            aitag_title = searchV2TagIDText;
        }

        // The strip label and URL are only taken when both extras are present, so a half-filled
        // pair leaves aitag_flag unchanged.
        if(temp.getStringExtra("aitag_title") != null && temp.getStringExtra("aitag_url") != null) {
            aitag_flag = true;
            aitag_title=temp.getStringExtra("aitag_title");
            aitag_url = temp.getStringExtra("aitag_url");
        }

        if(temp.hasExtra("isSearch")) {
            isSearch = temp.getBooleanExtra("isSearch",false);
        }

        // A ready-made PageSetListContent takes priority over IntentUri; it is reloaded, and one
        // chip is shown for each active search condition.
        if(temp.hasExtra("pslc")) {
            pslc = (PageSetListContent) getIntent().getSerializableExtra("pslc");
            tv_title.setText(pslc.PagersetName);
            // The lucky-bag mode is detected from the object's base URL, because this path skips
            // the URL matching below.
            if(pslc.Base_PagersetUrl.indexOf("/product/luckybag") > -1)
                isLuckyBag = true;

            pslc.Reload(handler);
            if(pslc.searchName != null) ll_search_items.addView(makeSearchTag(pslc.searchName),param);
            // Comma-separated condition texts become one chip per part, for example "Red,Blue"
            // gives two chips; a text with no comma gives a single chip.
            if(pslc.searchColorText != null){
                if(pslc.searchColorText.contains(",")) {
                    String[] searchColorText = pslc.searchColorText.split(",");
                    for(int i = 0; i < searchColorText.length; i++)
                    {
                        ll_search_items.addView(makeSearchTag(searchColorText[i]),param);
                    }
                }else {
                    ll_search_items.addView(makeSearchTag(pslc.searchColorText),param);
                }
            }
            if(pslc.searchHeelText != null) {
                if(pslc.searchHeelText.contains(",")) {
                    String[] searchHeelText = pslc.searchHeelText.split(",");
                    for(int i = 0; i < searchHeelText.length; i++)
                    {
                        ll_search_items.addView(makeSearchTag(searchHeelText[i]),param);
                    }
                }else {
                    ll_search_items.addView(makeSearchTag(pslc.searchHeelText),param);
                }
            }
            if(pslc.searchSizeText != null){
                if(pslc.searchSizeText.contains(",")) {
                    String[] searchSizeText = pslc.searchSizeText.split(",");
                    for(int i = 0; i < searchSizeText.length; i++)
                    {
                        ll_search_items.addView(makeSearchTag(searchSizeText[i]),param);
                    }
                }else {
                    ll_search_items.addView(makeSearchTag(pslc.searchSizeText),param);
                }
            }
            if(pslc.searchOrderText != null) ll_search_items.addView(makeSearchTag(pslc.searchOrderText),param);
            if(pslc.searchShoesText != null) {
                if(pslc.searchShoesText.contains(",")) {
                    String[] searchShoesText = pslc.searchShoesText.split(",");
                    for(int i = 0; i < searchShoesText.length; i++)
                    {
                        ll_search_items.addView(makeSearchTag(searchShoesText[i]),param);
                    }
                }else {
                    ll_search_items.addView(makeSearchTag(pslc.searchShoesText),param);
                }
            }
            // Carries the AI-tag ID from the passed-in content so the filter button can forward it
            // to ScreenFilter.
            if(pslc.searchV2TagID != null){
                searchV2_tagID = pslc.searchV2TagID;
                searchV2TagIDText = pslc.searchV2TagIDText;
            }
        }else if(IntentUri == null){
            finish();
            return;
        }else if(IntentUri.indexOf("/product/pageSet/") > -1){
            isPageSet = true;
            pslc = new PageSetListContent(Title, IntentUri);
            // The text between "/pageSet/" and the next "/" or "?" becomes the pageset ID, so
            // "/product/pageSet/123/" gives "123". The same rule applies to the list and heel
            // branches below.
            searchV2ForPageset_pageSetID = IntentUri.split("/pageSet/|/?\\?|/$")[1]; //pageset
            // Each loading branch shows a progress dialog only when none is already open; the
            // handler dismisses it when the load ends.
            if (pd == null) {
                pd = RareFunction.getProgressDialog(activity);
                pd.show();
            }
            pslc.Reload(handler);
        }else if(IntentUri.indexOf("/product/list/") > -1){
            isPageSet = false;
            pslc = new PageSetListContent(Title, IntentUri);
            searchV2ForPageset_CatID = IntentUri.split("/list/|/?\\?|/$")[1]; //catID
            if (pd == null) {
                pd = RareFunction.getProgressDialog(activity);
                pd.show();
            }
            pslc.Reload(handler);
        }else if(IntentUri.indexOf("/product/heel/") > -1){
            isPageSet = false;
            pslc = new PageSetListContent(Title, IntentUri);
            searchV2ForPageset_HeelVal = IntentUri.split("/heel/|/?\\?|/$")[1]; //HeelVal
            if (pd == null) {
                pd = RareFunction.getProgressDialog(activity);
                pd.show();
            }
            pslc.Reload(handler);
        }else if(IntentUri.indexOf("/product/luckybag") > -1){
            isPageSet = false;
            isLuckyBag = true;
            pslc = new PageSetListContent(Title, IntentUri);
            if (pd == null) {
                pd = RareFunction.getProgressDialog(activity);
                pd.show();
            }
            pslc.Reload(handler);
        }else if(IntentUri.indexOf("/product/searchV2ForPageset") > -1){
            isPageSet = false;
            pslc = new PageSetListContent(Title, IntentUri);
            if (pd == null) {
                pd = RareFunction.getProgressDialog(activity);
                pd.show();
            }
            pslc.Reload(handler);
        }else if(IntentUri.indexOf("/product/search") > -1){
            isPageSet = false;
            pslc = new PageSetListContent(Title, IntentUri);
            if (pd == null) {
                pd = RareFunction.getProgressDialog(activity);
                pd.show();
            }
            pslc.Reload(handler);
        }else if(IntentUri.indexOf("/product/aitag") > -1){
            isPageSet = false;
            pslc = new PageSetListContent(Title, IntentUri);
            if (pd == null) {
                pd = RareFunction.getProgressDialog(activity);
                pd.show();
            }
            pslc.Reload(handler);
        }else {
            finish();
        }

        TextView countdown = (TextView)findViewById(R.id.countdown);
        countdown.setVisibility(View.GONE);
        // The banner is shown only when DafConfig holds a non-empty deadline string.
        if(! "".equals(DafConfig.CountDownTimer)) {
            //for pageset倒數計時器
            countdown.setVisibility(View.VISIBLE);

            // Both the deadline and "now" are read as Asia/Taipei wall-clock time, so their
            // difference does not depend on the device's own time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
            String currentDateandTime = sdf.format(new Date());

            try {
                Date enddate = sdf.parse(DafConfig.CountDownTimer);
                // Formatting the current time and parsing it back drops the milliseconds, so
                // duration is a whole number of seconds.
                Date currentDate = sdf.parse(currentDateandTime);
                long duration = enddate.getTime() - currentDate.getTime();
                // time_sec is the seconds left, counted down by onTick; the CountDownTimer itself
                // runs on the millisecond duration. A deadline already past gives a negative
                // duration.
                time_sec = (int) (duration / 1000);

                countDownTimer = new CountDownTimer(duration, 1000) {
                    //此處會將上方設定的時間帶入了，1000(1秒)作為間隔時間
                    @Override
                    public void onTick(long millisUntilFinished) {
                        String showhtml = "";
                        // DafConfig.CountDownType picks the banner: 1 builds the day, hour, minute
                        // and second text; 2 uses ready-made HTML; any other value hides the
                        // banner.
                        switch(DafConfig.CountDownType) {
                            case 1:
                                //type fixed
                                //顯示倒數時間
                                int sec = time_sec % 60;
                                int min = (time_sec / 60) % 60;
                                int hour = (time_sec / 3600) % 24;
                                int dat = (time_sec / 86400);
                                showhtml = DafConfig.CountDownName + "&nbsp;&nbsp;&nbsp;&nbsp;" +
                                    String.format("<font><big>%s</big></font> <font><small>天</small></font>  <font><big>%s</big></font> <font><small>時</small></font>  <font><big>%s</big></font> <font><small>分</small></font>  <font color = '#db4b29'><big>%s</big></font> <font><small>秒" +
                                    "</small></font>", dat,hour,min,sec);
                                countdown.setPadding(0, 16, 0, 16);
                                countdown.setLetterSpacing(0.1f);
                                break;
                            case 2:
                                showhtml = DafConfig.CountDownHtml;
                                break;
                            default:
                                countdown.setVisibility(View.GONE);
                                break;
                        }

                        // LinkMovementMethod lets links inside the countdown HTML be tapped.
                        countdown.setText(HtmlCompat.fromHtml(showhtml, HtmlCompat.FROM_HTML_MODE_COMPACT));
                        countdown.setMovementMethod(LinkMovementMethod.getInstance());
                        // When a target path is set, tapping the banner opens a new instance of
                        // this screen for that path, passing a fresh PageSetListContent.
                        if(! "".equals(DafConfig.CountDownPath)) {
                            countdown.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    PageSetListContent pslc = new PageSetListContent("",DafConfig.getUrl(activity,DafConfig.CountDownPath));
                                    Intent intent = new Intent(activity, DafOnePageList.class);
                                    intent.putExtra("pslc", pslc);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }
                            });
                        }
                        // Decremented after drawing, so the first tick shows the full time left
                        // and later ticks each show one second less.
                        time_sec --;
                    }

                    @Override
                    public void onFinish() {
                        //倒數計時結束時呼叫
                        countdown.setVisibility(View.GONE);
                    }
                }.start();
            }catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The close button first steps back through the web view's history when it is showing, and
        // only closes the screen when there is nothing left to go back to.
        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(webView.getVisibility() == View.VISIBLE && webView.canGoBack()){
                    RareFunction.debug("bigya webview go back page.", 5);
                    webView.goBack();
                }else{
                    finish();
                }
            }
        });

        headerview.findViewById(R.id.cl_changeview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles the layout: grid (2), then single list (1), then the third style (3),
                // then back to grid.
                if(NumOfCol == 2) {
                    NumOfCol = 1;
                } else if(NumOfCol == 1) {
                    NumOfCol = 3;
                } else {
                    NumOfCol = 2;
                }
                ChangeAdapter();
            }
        });

        // Opens ScreenFilter as a repeat multi-filter search, passing only the context values that
        // are set so it can start with the current choices.
        headerview.findViewById(R.id.cl_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RareFunction.debug("bigya ScreenFilter DafOnePageList ", 5);
                Intent intent = new Intent(activity, ScreenFilter.class);
                intent.putExtra("isSearch",true);
                intent.putExtra("isMutiSearch",true);
                intent.putExtra("isSearchAgain",true);
                if(title != null)
                    intent.putExtra("title",title);
                if(g1 != null)
                    intent.putExtra("g1Ary",g1);
                if(g2 != null)
                    intent.putExtra("g2Ary",g2);
                if(g3 != null)
                    intent.putExtra("g3Ary",g3);
                if(g4 != null)
                    intent.putExtra("g4Ary",g4);
                if(g5 != null)
                    intent.putExtra("g5Ary",g5);
                if(searchV2ForPageset_pageSetID != null)
                    intent.putExtra("searchV2ForPageset_pageSetID",searchV2ForPageset_pageSetID);
                if(searchV2ForPageset_CatID != null)
                    intent.putExtra("searchV2ForPageset_CatID",searchV2ForPageset_CatID);
                if(searchV2ForPageset_HeelVal != null)
                    intent.putExtra("searchV2ForPageset_HeelVal",searchV2ForPageset_HeelVal);
                if(searchV2_tagID != null) {
                    intent.putExtra("searchV2_tagID", searchV2_tagID);
                    intent.putExtra("searchV2TagIDText", searchV2TagIDText);
                }
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
            }
        });

        // Infinite scroll: when the list can no longer scroll down and no load is running, the
        // next page is requested and the handler clears isLoading when it arrives.
        lv.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // onScrollStateChanged fires on state changes, not on every pixel, so a resting
                // list at its end asks for the next page once per scroll gesture.
                if (!recyclerView.canScrollVertically(1) && !isLoading) {
                    if (pslc != null) {
                        isLoading = true;
                        pslc.Next(handler);
                    }
                }
            }
        });

        // Logs the item-list view under the title worked out above; any error is sent to Error_log
        // so analytics cannot stop the screen from opening.
        try{
            DafFunction.DafEvent_VIEW_ITEM_LIST(activity, Title);
        } catch (Exception e){ Error_log.ErrProcess(e);}
    }

    /**
     * Back follows the same rule as the close button: web history first, then the normal back
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        if(webView.getVisibility() == View.VISIBLE && webView.canGoBack()){
            RareFunction.debug("bigya webview onBackPressed go back page.", 5);
            webView.goBack();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Dismisses a still-showing dialog so its window does not outlive the activity, and stops the
     * countdown so it no longer ticks on the closed screen.
     */
    @Override
    protected void onDestroy() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the AI-tag buttons from pslc's parallel AiTag_title and AiTag_link lists, so each
     * index i pairs a title with its link. It is called from the handler and from every
     * ChangeAdapter call.
     */
    void ShowAitag() {
        LinearLayout ll_tags = (LinearLayout)headerview.findViewById(R.id.ll_tags);
        // Old tag views are removed first, because this runs again on each layout switch and would
        // otherwise add duplicates.
        ll_tags.removeAllViews();
        if(!pslc.AiTag_title.isEmpty()) {
            RareFunction.debug("bigya pslc.AiTag_title:" + pslc.AiTag_title, 5);
            // A local param with pixel margins, separate from the field used for search chips.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(24,32,24,16);

            for (int i=0;i<pslc.AiTag_title.size();i++) {
                String title = pslc.AiTag_title.get(i);
                String url = pslc.AiTag_link.get(i);
                TextView tv_tag = new TextView(activity);
                tv_tag.setText(title);
                tv_tag.setTextColor(getResources().getColor(R.color.aitagText));
                tv_tag.setBackground(getResources().getDrawable(R.drawable.tagbutton));
                tv_tag.setLayoutParams(param);
                tv_tag.setPadding(16, 16, 16, 16);
                // A tag tap opens a new listing for that tag's URL and passes its title and URL,
                // so the new screen shows the tag strip for it.
                tv_tag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PageSetListContent pslc = new PageSetListContent("", url);
                        Intent intent = new Intent(activity, DafOnePageList.class);
                        intent.putExtra("pslc", pslc);
                        intent.putExtra("aitag_title", title);
                        intent.putExtra("aitag_url", url);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });
                ll_tags.addView(tv_tag);
            }
        }else {
            // With no tags, the whole scrolling tag row is hidden rather than left as an empty
            // strip.
            headerview.findViewById(R.id.sv_tags).setVisibility(View.GONE);
            ll_tags.setVisibility(View.GONE);
        }

        //箭頭進入的顯示tag避免iv_changeview block
        LinearLayout ll_aitag_txt = (LinearLayout)headerview.findViewById(R.id.ll_aitag_txt);
        if(aitag_flag) {
            ll_aitag_txt.setVisibility(View.VISIBLE);
            TextView tv_aitag_txt = (TextView)headerview.findViewById(R.id.tv_aitag_txt);
            tv_aitag_txt.setText(aitag_title);
        }else {
            ll_aitag_txt.setVisibility(View.GONE);
        }
    }

    /**
     * Reports a search-results event only when the screen was opened with search extras (title or
     * g1–g5), and passes "1" or "0" for whether any items came back.
     */
    void ViewSearchResults() {
        Intent temp = this.getIntent();
        // Values are joined with a comma after each one, so title "Boots" and g1 "Red" give
        // "Boots,Red," with a trailing comma.
        StringBuffer searchTerm = new StringBuffer();

        if(temp.getStringExtra("title") != null) {
            searchTerm.append(temp.getStringExtra("title"));
            searchTerm.append(",");
        }
        if(temp.getStringExtra("g1") != null) {
            searchTerm.append(temp.getStringExtra("g1"));
            searchTerm.append(",");
        }
        if(temp.getStringExtra("g2") != null) {
            searchTerm.append(temp.getStringExtra("g2"));
            searchTerm.append(",");
        }
        if(temp.getStringExtra("g3") != null) {
            searchTerm.append(temp.getStringExtra("g3"));
            searchTerm.append(",");
        }
        if(temp.getStringExtra("g4") != null) {
            searchTerm.append(temp.getStringExtra("g4"));
            searchTerm.append(",");
        }
        if(temp.getStringExtra("g5") != null) {
            searchTerm.append(temp.getStringExtra("g5"));
            searchTerm.append(",");
        }
        try{
            if(searchTerm.length() > 0) {
                RareFunction.debug("bigya pslc.Items.size:" + Integer.toString(pslc.ITEMS.size()), 5);
                if(pslc.ITEMS.size() > 0)
                    DafFunction.DafEvent_VIEW_SEARCH_RESULTS(activity, searchTerm.toString(),"1");
                else
                    DafFunction.DafEvent_VIEW_SEARCH_RESULTS(activity, searchTerm.toString(),"0");
            }
        } catch (Exception e){ Error_log.ErrProcess(e);}
    }

    /**
     * Replaces the layout manager and adapter for the current NumOfCol. The new adapter is built
     * over the same pslc.ITEMS list, so later pages added to it show up after
     * notifyDataSetChanged.
     */
    void ChangeAdapter() {
        ShowAitag();
        ImageView iv_changeview = (ImageView)headerview.findViewById(R.id.iv_changeview);
        if(NumOfCol == 2) {
            LM = new GridLayoutManager(activity, 2);
            pageset_item = 2; //pageset_item 0 無
            iv_changeview.setImageResource(R.mipmap.icon_menudivide_n4x);
        }else if(NumOfCol == 1) {
            LM = new LinearLayoutManager(activity);
            pageset_item = 1; //pageset_item 0 無
            iv_changeview.setImageResource(R.mipmap.icon_menulist_n4x);
        }else {
            LM = new LinearLayoutManager(activity);
            pageset_item = 3; //pageset_item 0 無
            iv_changeview.setImageResource(R.mipmap.icon_menuall_n4x);
        }

        //沒有商品時顯示無商品頁
        if(pslc.ITEMS.size() > 0) {
            findViewById(R.id.cl_mask).setVisibility(View.GONE);
        }else {
            findViewById(R.id.cl_mask).setVisibility(View.VISIBLE);
        }

        myItemRecyclerViewAdapter = new PagesetRecyclerViewAdapter(
                activity, pslc.ITEMS, LM, pageset_item
        );

        lv.setLayoutManager(LM);
        lv.setAdapter(myItemRecyclerViewAdapter);
        // The one shared header view is attached to each new adapter, so the header's state
        // carries across layout switches.
        myItemRecyclerViewAdapter.setHeaderView(headerview);
        myItemRecyclerViewAdapter.SetOnItemClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter stores each item and its position as view tags; both are read back
                // here to open that product.
                PageSetListItem pageitem = (PageSetListItem) view.getTag(R.string.adapter_view_data);

                Intent intent = new Intent(activity, ProductShow.class);
                intent.putExtra("adapter_view_index", ((Integer)view.getTag(R.string.adapter_view_index)).intValue());
                // The product and colour IDs are stored as strings and parsed here; a value that
                // is not a number makes Integer.parseInt throw NumberFormatException.
                intent.putExtra("ProductID", Integer.parseInt(pageitem.pid));
                intent.putExtra("ColorID", Integer.parseInt(pageitem.colorId));
                activity.startActivityForResult(intent,367);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        myItemRecyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * A matching request and result code add the returned product and colour to the content object
     * and reload it, and the handler then rebuilds the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == 996) {
            if(resultCode == 996) {
                int ProductID = data.getIntExtra("ProductID", -1);
                int ColorID = data.getIntExtra("ColorID", -1);
                pslc.addFastCartBottomItem(ProductID, ColorID);
                pslc.Reload(handler);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Progress dialog shared by onCreate and the handler; null means none is open, which is what
     * the "pd == null" checks before show() rely on.
     */
    ProgressDialog pd = null;

    /**
     * Builds one grey, white-text chip for a search condition; the caller supplies the margins
     * through the shared param when adding it.
     */
    TextView makeSearchTag(String text) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setBackgroundColor(ContextCompat.getColor(activity, R.color.cool_grey));
        tv.setTextColor(ContextCompat.getColor(activity, R.color.white));
        tv.setPadding(
                RareFunction.dip2px(activity, 8),
                RareFunction.dip2px(activity, 4),
                RareFunction.dip2px(activity, 8),
                RareFunction.dip2px(activity, 4)
        );
        return tv;
    }
    /**
     * Seconds left on the countdown, set in onCreate from the deadline and decremented once per
     * tick.
     */
    int time_sec;
    /**
     * Kept in a field so onDestroy can cancel it; it stays null when there is no deadline or the
     * deadline failed to parse.
     */
    CountDownTimer countDownTimer;
}
