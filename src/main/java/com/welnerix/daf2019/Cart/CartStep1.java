/*
 * Drives the first checkout step of the cart: it asks the server for the cart totals under the
 * current choices and draws the totals, item rows and discount buttons from the answer. The
 * choices are the discount mode, shipping method and area, payment type, discount code, coupon
 * ticket and coin use. Network calls run in Threads handed to ThreadCenter and report back to the
 * handler field by message number, so ProcessData runs on the main thread. The shipping, payment,
 * coupon and login screens return through onActivityResult, which updates the shared selection
 * fields and calls Load again. The OK button checks shipping, payment and login in turn, then
 * passes every selection and the product detail ids to CartStep2.
 */
package com.welnerix.daf2019.Cart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.welnerix.Lib.OkHttp;
import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.Moudle.ImageCenterV2;
import com.welnerix.Moudle.ThreadCenter;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.DafConfig;
import com.welnerix.daf2019.DafFunction;
import com.welnerix.daf2019.DafInsiderEvent;
import com.welnerix.daf2019.DafOnePageList;
import com.welnerix.daf2019.ProductShow;
import com.welnerix.daf2019.Profile.CashList;
import com.welnerix.daf2019.R;
import com.welnerix.daf2019.popup.Cart_PayType;
import com.welnerix.daf2019.popup.Cart_ShippingType;
import com.welnerix.daf2019.popup.DafWebviewWindow;
import com.welnerix.daf2019.popup.Login;
import com.welnerix.obj.PageSetListContent;
import com.useinsider.insider.Insider;
import com.useinsider.insider.InsiderProduct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the activity field inherited from DafActivity as the Context for views, dialogs and
 * requests, and to start every child screen.
 */
public class CartStep1 extends DafActivity {
    /**
     * Shipping_type keeps the raw result code of the shipping screen, Pay_type the payment result
     * code, and UseDCoin stays -1 until the coin checkbox changes, then holds 1 or 0. A value of
     * -1 in any of them means nothing chosen, and Load then leaves that parameter out of the
     * query.
     */
    int Shipping_type=-1,Pay_type=-1,UseDCoin=-1;
    /**
     * Country phone codes collected once per screen from the Tappay areas on the first full load,
     * starting with 886, and handed to CartStep2.
     */
    ArrayList<String> PhoneCode=new ArrayList<String>();
    /**
     * dt is the discount mode sent as the dt parameter: 0 for none, 1 from the buypoint button, 2
     * from the VIP button, 3 for the gift, 4 once a code is accepted and 6 for a coupon ticket. sp
     * is the shipping value sent to the server, and dropdownchange flips between 0 and 1 with the
     * rate drop-down icon.
     */
    int dt=0 ,sp=-1,dropdownchange=0;
    /**
     * spa and SeaAreaID both receive the area code from the shipping screen, and spa_name its
     * name. si is the ProductCash value of the last answer, starting at "0", and is sent back on
     * every Load and given to the coupon list.
     */
    String spa=null,spa_name=null,SeaAreaID=null,si="0";
    /**
     * One progress dialog, created on first use and shared by every request, so overlapping
     * requests show and dismiss the same dialog.
     */
    ProgressDialog pd;
    /**
     * Detail ids of the cart rows, refilled on each full load and joined with commas for
     * CartStep2; null until the first full answer arrives.
     */
    String[] pdids=null;
    /**
     * Text typed in the discount-code dialog. It is stored before the server answers and cleared
     * again when the answer refuses it or cannot be read.
     */
    String DiscountCode=null;
    LinearLayout ll_cart_detail;
    /**
     * The last parsed cart answer and its pay_way and shipping_way sections; the two sections are
     * passed as strings to the payment and shipping screens.
     */
    JSONObject CartDetail,shipping_way,pay_way;
    String CountryPhoneCode=null;
    /**
     * Tokens returned by the payment screen for results 102 and 103, passed on to CartStep2 with
     * the other choices.
     */
    String JkopayPrime=null,AtomepayPrime=null;
    /**
     * isInitOver is cleared at the start of each ProcessData and set only when the user touches a
     * size spinner, so selections made while rows are built do not post a size change.
     */
    boolean isInitOver=false,isFirst=true;
    String couponTicketId=null;
    /**
     * Discount button state. Each isXClick flag or isDiscountCode/isDiscountTicket marks the
     * button drawn as chosen. isShowAgain makes the automatic gift choice in ProcessData happen
     * only once until a deletion clears it. isLuckybag and fullGift are copied from the last
     * answer.
     */
    Boolean isShowAgain=false,isfullGiftClick=false,isBuyPointClick=false,isDiscountVIPClick=false,isDiscountTicket=false,isInsiderCartPageView = false,isLuckybag,fullGift,isDiscountCode=false;
    /**
     * Raw body of the last rate request, kept so that toggling the rate list redraws it without a
     * new request.
     */
    String MoneyRateInfo=null;
    /**
     * When true the rate table lists every currency the answer contains; when false only the
     * current currency.
     */
    boolean isOpenMoneyInfo=false;
    /**
     * Wires the close, OK, shipping, payment and discount buttons, then loads the profile and
     * starts the first cart fetch. The listeners read the shared selection fields at click time,
     * so they always see the state left by the last answer or result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cart_step1);

        ((TextView) findViewById(R.id.tv_luckybagtxt4)).setText("*"+getResources().getString(R.string.daf_00044486));                      // 禮品卡和抵用券不能合併使用
        ((TextView) findViewById(R.id.tv_luckybagtxt5)).setText("*"+getResources().getString(R.string.daf_00045148));                      // 福袋/商品包含禮品卡不能使用抵用券

        ((ImageButton)findViewById(R.id.ibtn_exit)).setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
        });
        ((Button)findViewById(R.id.btn_cancel)).setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
        });
        ((Button)findViewById(R.id.btn_ok)).setOnClickListener( new View.OnClickListener(){
            // The checks run in a fixed order: shipping, then payment, then login. A missing login
            // opens the login screen with request 889, and a successful login on return reloads
            // the cart.
            public void onClick(View v) {
                //沒選物流方式
                if(sp==-1){
                    RareFunction.ToastMsg(activity,getResources().getString(R.string.daf_00001748));// 您尚未選取物流方式
                }
                //沒選付款方式
                else if(Pay_type==-1){
                    RareFunction.ToastMsg(activity,getResources().getString(R.string.daf_00001734));// 您尚未選取付款方式
                }else {
                    //是否已登入
                    if(DafFunction.isDafLogin(activity)==false){

                        Intent intent = new Intent();
                        intent.setClass(activity, Login.class);
                        activity.startActivityForResult(intent, 889);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    else {
                        //begin checkout 事件
                        try {
                            // Reports the begin-checkout event with the discount code and the
                            // TotalCash value and label; a JSON error here is logged and checkout
                            // still goes on.
                            DafFunction.DafEvent_BEGIN_CHECKOUT(activity,DiscountCode, Double.parseDouble(CartDetail.getJSONObject("info").getJSONObject("Cash2019").getJSONObject("TotalCash").getString("Value")),CartDetail.getJSONObject("info").getJSONObject("Cash2019").getJSONObject("TotalCash").getString("Label"));
                        } catch (JSONException e) {
                            Error_log.ErrProcess(e);
                        }

                        // Every choice made on this screen travels in the extras, since CartStep2
                        // is given nothing else from here. Request 991 brings its result back to
                        // onActivityResult.
                        Intent intent = new Intent();
                        intent.setClass(activity,CartStep2.class);
                        intent.putExtra("couponTicketId",couponTicketId);
                        intent.putExtra("PhoneCode",PhoneCode);
                        intent.putExtra("dt",dt);
                        intent.putExtra("sp",sp);
                        intent.putExtra("spa",spa);
                        intent.putExtra("UseDCoin",UseDCoin);
                        intent.putExtra("spa_name",spa_name);
                        intent.putExtra("SeaAreaID",SeaAreaID);
                        intent.putExtra("JkopayPrime",JkopayPrime);
                        intent.putExtra("AtomepayPrime",AtomepayPrime);
                        intent.putExtra("HaveCardCnt",RareFunction.getJsonString(RareFunction.getJsonObject(RareFunction.getJsonObject(CartDetail,"info"),"Cash2019"),"HaveCardCnt"));
                        intent.putExtra("py",Pay_type);
                        intent.putExtra("DiscountCode",DiscountCode);
                        try {
                            // These extras share one try, so a missing key skips the extras after
                            // it in this block while the earlier ones stay set.
                            intent.putExtra("Tappay",CartDetail.getJSONArray("Tappay").toString());
                            intent.putExtra("abroadConvi",CartDetail.getJSONArray("abroadConvi").toString());

                            intent.putExtra("TotalCash",CartDetail.getJSONObject("info").getJSONObject("Cash2019").getJSONObject("TotalCash").getString("Label")+" "+CartDetail.getJSONObject("info").getJSONObject("Cash2019").getJSONObject("TotalCash").getString("Value"));
                            intent.putExtra("TotalCashVal",CartDetail.getJSONObject("info").getJSONObject("Cash2019").getJSONObject("TotalCash").getString("Value"));
                        } catch (JSONException e) {
                            Error_log.ErrProcess(e);
                        }

                        // Joins the ids with commas and no trailing comma; for example ids 11, 12
                        // and 13 become "11,12,13".
                        StringBuffer buffer=new StringBuffer();
                        for(int i=0;i<pdids.length;i++){
                            buffer.append(pdids[i]);
                            if((i+1)<pdids.length){
                                buffer.append(",");
                            }
                        }
                        intent.putExtra("pdids",buffer.toString());
                        activity.startActivityForResult(intent, 991);
                        activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
                    }
                }
            }
        });


        ll_cart_detail=findViewById(R.id.ll_cart_detail);

        //選擇運送方式
        final ConstraintLayout cl_shipingtype=findViewById(R.id.cl_shipingtype);
        // Opens the shipping screen with request 445 and the shipping list and area arrays from
        // the answer; before any answer has arrived, a tap closes this screen instead.
        cl_shipingtype.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                if(CartDetail!=null){
                    Intent intent = new Intent();
                    intent.setClass(activity, Cart_ShippingType.class);
                    intent.putExtra("shipping_way",shipping_way.toString());
                    try {
                        intent.putExtra("fee_area",CartDetail.getJSONArray("Tappay").toString());
                        intent.putExtra("seastore_area",CartDetail.getJSONArray("abroadConvi").toString());

                        try{
                            // Kept in its own try, so a missing or non-numeric flag only leaves
                            // this extra out and the shipping screen still opens.
                            intent.putExtra("isCan711Shipping",CartDetail.getJSONObject("info").getJSONObject("Cash2019").getInt("isCan711Shipping")==1);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        activity.startActivityForResult(intent, 445);
                        activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
                    } catch (JSONException e) {
                        Error_log.ErrProcess(e);
                    }

                }else {
                    finish();
                }
            }
        });

        //選擇付款方式
        final ConstraintLayout cl_paytype=findViewById(R.id.cl_paytype);
        // Payment can be chosen only after shipping; the payment screen receives pay_way from the
        // latest answer and returns its choice as request 446.
        cl_paytype.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                if(sp==-1){
                    RareFunction.ToastMsg(activity,getResources().getString(R.string.daf_00001748));// 您尚未選取物流方式
                }else
                {
                    Intent intent = new Intent();
                    intent.setClass(activity, Cart_PayType.class);
                    intent.putExtra("pay_way",pay_way.toString());
                    activity.startActivityForResult(intent, 446);
                    activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
                }
            }
        });

        final Button btn_discountcode = (Button)findViewById(R.id.btn_discountcode);//折扣碼
        final Button btn_discount_ticket = (Button)findViewById(R.id.btn_discount_ticket);//折扣券
        final Button btn_discount_vip =(Button)findViewById(R.id.btn_discount_vip);//折扣
        final Button btn_discount_buypoint =(Button)findViewById(R.id.btn_discount_buypoint);//購物金
        final Button btn_discount_fullgift =(Button)findViewById(R.id.btn_discount_fullgift);//贈品

        //折扣碼
        btn_discountcode.setOnClickListener( new View.OnClickListener(){
            // Dialog built on each click and held in this field so the inner button listeners can
            // dismiss it.
            AlertDialog AD;

            // Draws the code button as chosen as soon as the dialog opens; the cancel listener
            // below turns it back unless a code is already in effect.
            public void onClick(View v) {
                btn_discountcode.setBackgroundResource(R.drawable.roundbutton_checked);
                btn_discountcode.setTextColor(getResources().getColor(R.color.white));
                //AlertDialog
                View view = activity.getLayoutInflater().inflate(R.layout.dialog_change_data2, null);
                final EditText input = (EditText) view.findViewById(R.id.data);
                // Left button: posts the typed code with the site total to couponUse and sends the
                // answer as message 835, whose handler decides whether discount-code mode is
                // switched on.
                android.view.View.OnClickListener leftListener=new android.view.View.OnClickListener() {
                    public void onClick(View view) {
                        RareFunction.debug("input discountCode:"+input.getText().toString(),5);
                        if(pd==null){
                            pd=RareFunction.getProgressDialog(activity);
                        }
                        if(!pd.isShowing())
                            pd.show();
                        ThreadCenter.addThread(new Thread() {
                            public void run() {
                                String url= DafConfig.getUrl(activity,"/cart/couponUse?AppAjax=1");
                                OkHttp http=new OkHttp(activity,url);
                                http.SetPost();
                                http.SetParadata("couponId",input.getText().toString());
                                // Stored before the answer so that message 835 can keep or clear
                                // it. Load sends couponId whenever this field is not null, so a
                                // Load that starts in between already carries the code.
                                DiscountCode=input.getText().toString();
                                try {
                                    // sitotal is TotalCash plus SiteCash parsed as integers; for
                                    // example values "1200" and "100" send 1300.
                                    http.SetParadata("sitotal",Integer.parseInt(CartDetail.getJSONObject("info").getJSONObject("Cash2019").getJSONObject("TotalCash").getString("Value"))+Integer.parseInt(CartDetail.getJSONObject("info").getJSONObject("Cash2019").getJSONObject("SiteCash").getString("Value")));
                                } catch (JSONException e) {
                                    Error_log.ErrProcess(e);
                                }
                                try {
                                    http.ShowPara();
                                    String s = http.getResponseString("UTF-8");
                                    RareFunction.debug("devlog coupon:" + s, 5);
                                    Message msg = new Message();
                                    msg.what = 835;
                                    msg.obj = s;
                                    handler.sendMessage(msg);
                                } catch (Exception e) {
                                    // On a failed request the code is dropped, so the next Load
                                    // does not send it.
                                    isDiscountCode=false;
                                    DiscountCode=null;
                                    Error_log.ErrProcess(e);
                                    RareFunction.ToastMsg(activity,"Something Wrong");
                                }

                                if(pd.isShowing()){
                                    pd.dismiss();
                                }
                            }
                        });
                        // The dialog closes right away while the request goes on in its Thread.
                        AD.dismiss();
                    }
                };

                // Right button: sets dt 0, turns discount-code mode off and reloads. DiscountCode
                // itself is left as it is, and Load sends couponId whenever that field is not
                // null.
                android.view.View.OnClickListener rightListener=new android.view.View.OnClickListener() {
                    public void onClick(View view) {
                        btn_discountcode.setBackgroundResource(R.drawable.roundbutton);
                        btn_discountcode.setTextColor(getResources().getColor(R.color.charcoal_grey));
                        dt=0;
                        AD.dismiss();
                        isDiscountCode=false;
                        Load(false);
                    }
                };
                ArrayList<String> btnTitleArr=new ArrayList<String>();
                btnTitleArr.add(getResources().getString(R.string.daf_00000781));//取消
                btnTitleArr.add(getResources().getString(R.string.daf_00001686));//確定
                btnTitleArr.add("");
                btnTitleArr.add(getResources().getString(R.string.daf_00001284));//折扣碼
                btnTitleArr.add(getResources().getString(R.string.daf_00000420));//請輸入折扣碼

                DialogInterface.OnCancelListener onCancelListener=new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(!isDiscountCode) {
                            btn_discountcode.setBackgroundResource(R.drawable.roundbutton);
                            btn_discountcode.setTextColor(getResources().getColor(R.color.charcoal_grey));
                        }
                    }
                };
                AD = DafFunction.AlertBox(activity, 1,view,leftListener,rightListener,null,btnTitleArr,false,onCancelListener);
            }
        });

        //折扣券
        btn_discount_ticket.setOnClickListener( new View.OnClickListener(){
            // A second tap while ticket mode is on turns it off with dt 0 and reloads. Otherwise
            // the coupon_ticket list, when the answer has one, goes to CashList with the product
            // total, and the chosen ticket returns as request 7765.
            public void onClick(View v) {
                if(CartDetail!=null) {
                    if(isDiscountTicket){
                        btn_discount_ticket.setBackgroundResource(R.drawable.roundbutton);
                        btn_discount_ticket.setTextColor(getResources().getColor(R.color.charcoal_grey));
                        isDiscountTicket=false;
                        dt=0;
                        Load(false);
                    }else {

                        //篩選抵用券
                        JSONArray couponTickets = RareFunction.getJsonArray(CartDetail, "coupon_ticket");

                        RareFunction.debug("devlog jsonArray:" + couponTickets,5);
                        if(couponTickets!=null) {
                            Intent intent = new Intent();
                            intent.setClass(activity, CashList.class);
                            intent.putExtra("UseDiscountCoupon",true);
                            intent.putExtra("TotalPrice",si);
                            intent.putExtra("CouponData", couponTickets.toString());
                            activity.startActivityForResult(intent, 7765);
                        }
                    }
                }
            }
        });

        // Resets the other buttons to the plain look, then toggles VIP mode. Turning it on sets dt
        // 2 and clears the other mode flags; turning it off sets dt 0. Load sends the new dt in
        // both cases.
        btn_discount_vip.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {


                btn_discount_ticket.setBackgroundResource(R.drawable.roundbutton);
                btn_discount_ticket.setTextColor(getResources().getColor(R.color.charcoal_grey));


                btn_discountcode.setBackgroundResource(R.drawable.roundbutton);
                btn_discountcode.setTextColor(getResources().getColor(R.color.charcoal_grey));

                // The buypoint button is reset only for a user with a positive balance, so a
                // button drawn as disabled keeps that look.
                if(DafConfig.dafUser!=null&&DafConfig.dafUser.point>0){
                    btn_discount_buypoint.setBackgroundResource(R.drawable.roundbutton);
                    btn_discount_buypoint.setTextColor(getResources().getColor(R.color.charcoal_grey));
                }
                btn_discount_fullgift.setBackgroundResource(R.drawable.roundbutton);
                btn_discount_fullgift.setTextColor(getResources().getColor(R.color.charcoal_grey));

                if(isDiscountVIPClick){
                    btn_discount_vip.setBackgroundResource(R.drawable.roundbutton);
                    btn_discount_vip.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    isDiscountVIPClick=false;
                    dt=0;
                }else {
                    btn_discount_vip.setBackgroundResource(R.drawable.roundbutton_checked);
                    btn_discount_vip.setTextColor(getResources().getColor(R.color.white));
                    isDiscountVIPClick=true;
                    isBuyPointClick=false;
                    isfullGiftClick =false;
                    isDiscountCode =false;
                    isDiscountTicket =false;
                    dt=2;
                }
                Load(false);
            }
        });

        //購物金
        btn_discount_buypoint.setOnClickListener( new View.OnClickListener(){
            // Same toggle as the VIP button, with dt 1. The VIP button is redrawn and made
            // clickable only for a user level above 0, so it stays disabled otherwise.
            public void onClick(View v) {

                btn_discountcode.setBackgroundResource(R.drawable.roundbutton);
                btn_discountcode.setTextColor(getResources().getColor(R.color.charcoal_grey));

                if(DafConfig.dafUser!=null) {
                    if (DafConfig.dafUser.lv > 0) {
                        btn_discount_vip.setClickable(true);
                        btn_discount_vip.setBackgroundResource(R.drawable.roundbutton);
                        btn_discount_vip.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    }

                }
                btn_discount_ticket.setBackgroundResource(R.drawable.roundbutton);
                btn_discount_ticket.setTextColor(getResources().getColor(R.color.charcoal_grey));

                btn_discount_fullgift.setBackgroundResource(R.drawable.roundbutton);
                btn_discount_fullgift.setTextColor(getResources().getColor(R.color.charcoal_grey));

                if(isBuyPointClick){
                    btn_discount_buypoint.setBackgroundResource(R.drawable.roundbutton);
                    btn_discount_buypoint.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    isBuyPointClick=false;
                    dt=0;
                }else {
                    btn_discount_buypoint.setBackgroundResource(R.drawable.roundbutton_checked);
                    btn_discount_buypoint.setTextColor(getResources().getColor(R.color.white));
                    isBuyPointClick=true;
                    isDiscountVIPClick=false;
                    isfullGiftClick =false;
                    isDiscountCode =false;
                    isDiscountTicket =false;
                    dt=1;
                }
                Load(false);
            }
        });

        //贈品
        btn_discount_fullgift.setOnClickListener( new View.OnClickListener(){
            // Toggles gift mode with dt 3. The VIP and buypoint buttons are reset only where the
            // user's level or balance makes them usable.
            public void onClick(View v) {
                btn_discountcode.setBackgroundResource(R.drawable.roundbutton);
                btn_discountcode.setTextColor(getResources().getColor(R.color.charcoal_grey));

                if(DafConfig.dafUser!=null) {
                    if (DafConfig.dafUser.lv > 0) {
                        btn_discount_vip.setClickable(true);
                        btn_discount_vip.setBackgroundResource(R.drawable.roundbutton);
                        btn_discount_vip.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    }
                    if (DafConfig.dafUser.point > 0) {
                        btn_discount_buypoint.setBackgroundResource(R.drawable.roundbutton);
                        btn_discount_buypoint.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    }
                }

                if(isfullGiftClick){
                    btn_discount_fullgift.setBackgroundResource(R.drawable.roundbutton);
                    btn_discount_fullgift.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    dt=0;
                    isfullGiftClick =false;
                }else {
                    btn_discount_fullgift.setBackgroundResource(R.drawable.roundbutton_checked);
                    btn_discount_fullgift.setTextColor(getResources().getColor(R.color.white));
                    isfullGiftClick =true;
                    isDiscountVIPClick=false;
                    isBuyPointClick=false;
                    isDiscountCode =false;
                    isDiscountTicket =false;
                    dt=3;
                }
                Load(false);
            }
        });
        ((ConstraintLayout)findViewById(R.id.cl_myr)).setVisibility(View.GONE);

        //載入會員資料
        DafFunction.LoadProfile(activity,null);
        // First cart fetch; a full load, so the answer also builds the item rows, the phone code
        // list and the detail ids.
        Load(false);
    }

    /**
     * Builds the AppStep1CartDetail query from the current selections and fetches it in a Thread
     * handed to ThreadCenter. The body is posted as message 978 with arg1 1 for an update, and the
     * handler passes it to ProcessData; isUpdate only decides whether the item rows are rebuilt.
     * For example dt 3, sp 3 with area A1, Pay_type 102 and si 2500 give
     * district=main&dt=3&sp=3&spa=A1&py=10&si=2500.
     */
    public void Load(final boolean isUpdate){
        RareFunction.debug("devlog isShowAgain:"+isShowAgain,5);
        RareFunction.debug("devlog isDiscountCode:"+isDiscountCode,5);
        RareFunction.debug("devlog isfullGiftClick:"+isfullGiftClick,5);
        RareFunction.debug("devlog isBuyPointClick:"+isBuyPointClick,5);
        RareFunction.debug("devlog isDiscountVIPClick:"+isDiscountVIPClick,5);
        RareFunction.debug("devlog isDiscountTicket:"+isDiscountTicket,5);

        if(pd==null){
            pd=RareFunction.getProgressDialog(activity);
        }
        if(!pd.isShowing())
            pd.show();

        ThreadCenter.addThread(new Thread() {
            public void run() {
                String url= DafConfig.getUrl(activity,"/cart/AppStep1CartDetail?district=main");

                //折扣類型
                if(dt>-1){
                    // dt starts at 0 and is only ever set to 0, 1, 2, 3, 4 or 6, so the dt
                    // parameter is always present.
                    url=url+"&dt="+String.valueOf(dt);
                }

                //物流方式
                if(sp>-1){
                    url=url+"&sp="+String.valueOf(sp);
                    //宅配地區
                    if(sp==3){
                        // The area code goes out only with sp 3, the value that the home-delivery
                        // result sets in onActivityResult.
                        url=url+"&spa="+spa;
                    }
                }

                //付款方式
                if(Pay_type>-1){
                    // Result 102 is sent as py=10, while Pay_type itself keeps 102 for the label
                    // and for CartStep2.
                    if(Pay_type!=102){
                        url=url+"&py="+String.valueOf(Pay_type);
                    }else {
                        url=url+"&py=10";//Jkopay先變現金
                    }

                }

                //折扣碼
                if(DiscountCode!=null){
                    // The code is URI-encoded since it is free text from the dialog; the ticket id
                    // from CashList is appended as it is.
                    url=url+"&couponId="+Uri.encode(DiscountCode);
                }

                //抵用券序號
                if(couponTicketId!=null){
                    url=url+ "&couponTicketId=" + couponTicketId;
                }

                //購物金
                if(UseDCoin > -1){
                    url=url +"&UseDCoin="+UseDCoin;
                }

                //商品總金額
                url=url +"&si="+si;
                // si is the ProductCash value of the previous answer, or "0" before any answer.
                OkHttp http=new OkHttp(activity,url);
                http.SetGet();
                try {
                    String s = http.getResponseString("UTF-8",false);
                    RareFunction.debug(s,3);
                    Message msg =new Message();
                    msg.what=978;
                    msg.arg1 = isUpdate ? 1:0;
                    msg.obj=s;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    RareFunction.ToastMsg(activity,"Something Wrong");
                    finish();
                }

                // The request Thread dismisses the dialog when it ends, and the handler dismisses
                // it as well, so whichever runs first closes it.
                if(pd.isShowing()){
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * Fetches currency conversions of the given total from step1CartDetail with money_rate and
     * keeps the raw body in MoneyRateInfo before posting message 3362, which draws the rate table.
     * Errors are only printed and post nothing, so the table keeps its previous rows.
     */
    public void LoadMoneyRate(final String money){
        ThreadCenter.addThread(new Thread() {
            public void run() {
                String url= DafConfig.getUrl(activity,"/cart/step1CartDetail");
                OkHttp http=new OkHttp(activity,url);
                http.SetGet();
                http.SetParadata("money_rate",money);
                try {
                    String s = http.getResponseString("UTF-8");
                    RareFunction.debug(s,3);
                    Message msg =new Message();
                    msg.what=3362;
                    MoneyRateInfo = s;
                    msg.obj=s;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Builds one right-aligned row of the rate table: the label and currency sign joined in the
     * first cell with 8 pixel side margins, and the amount in the second. For example a label L,
     * tag "S$" and amount "35.2" give the cells "LS$" and "35.2".
     */
    TableRow getMoneyTag(String title,String tag,String number){
        TableRow tableRow = new TableRow(activity);
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.rightMargin=8;
        params.leftMargin=8;

        TextView moneyTag = new TextView(activity);
        moneyTag.setGravity(Gravity.RIGHT);
        moneyTag.setText(title+tag);

        tableRow.addView(moneyTag,params);

        TextView moneyNumber = new TextView(activity);
        moneyNumber.setGravity(Gravity.RIGHT);
        moneyNumber.setText(number);

        tableRow.addView(moneyNumber);
        return tableRow;
    }

    /**
     * Parses a cart answer. When s is 1 it fills the totals, notes, discount buttons, shipping and
     * payment values and, unless isUpdate, rebuilds the item rows. Otherwise a null or missing
     * message leads to the empty-cart screen and any other message is shown as a toast, and both
     * close this screen. It can start Load again itself, for the one-time gift choice and when
     * DS_D is B.
     */
    private void ProcessData(String s,final boolean isUpdate) throws JSONException{
        // Cleared so that selections made while the spinners are filled in this pass do not post
        // size changes until the user touches one.
        isInitOver=false;
        CartDetail = new JSONObject(s);
        if(CartDetail.getInt("s") == 1){//dt: 4-折扣碼 2-Vip 1-購物金
            JSONObject cash2019 =CartDetail.getJSONObject("info").getJSONObject("Cash2019");
            final JSONArray cart_items =CartDetail.getJSONObject("info").getJSONObject("detail").getJSONArray("values");
            RareFunction.debug("cart_items.length():"+cart_items.length(),4);

            TextView tv_use_save_cash =(TextView) findViewById(R.id.tv_use_save_cash);
            TextView tv_totalcash =(TextView) findViewById(R.id.tv_totalcash);//總付款金額
            TextView tv_price=(TextView) findViewById(R.id.tv_price);
            TextView tv_cnt=(TextView) findViewById(R.id.tv_cnt);
            TextView tv_weight=(TextView) findViewById(R.id.tv_weight);
            final CheckBox chk_dcoin = findViewById(R.id.chk_dcoin);
            TextView tv_dcoin=findViewById(R.id.tv_dcoin);
            TextView tv_savemoney=findViewById(R.id.tv_savemoney);
            TextView tv_buymoney=findViewById(R.id.tv_buymoney);
            TextView tv_buydcoin=findViewById(R.id.tv_buydcoin);

            //import money rate
            LoadMoneyRate(cash2019.getJSONObject("TotalCash").getString("Value"));

            // Each amount is its Label and Value joined by a space; for example Label "$" with
            // Value "1200" shows "$ 1200". The rate request started just above follows the
            // TotalCash of this answer.
            tv_use_save_cash.setText(cash2019.getJSONObject("SiteCash").getString("Label")+" "+cash2019.getJSONObject("SiteCash").getString("Value"));
            tv_totalcash.setText(cash2019.getJSONObject("TotalCash").getString("Label")+" "+cash2019.getJSONObject("TotalCash").getString("Value"));
            tv_price.setText(cash2019.getJSONObject("ProductCash").getString("Label")+" "+cash2019.getJSONObject("ProductCash").getString("Value"));
            // Kept for the next query and for the coupon list that the ticket button opens.
            si = cash2019.getJSONObject("ProductCash").getString("Value");
            tv_cnt.setText(getResources().getString(R.string.daf_00000238)+" "+cash2019.getString("ItemTotalNum"));//數量
            tv_weight.setText(getResources().getString(R.string.daf_00001933)+" "+cash2019.getString("Weight"));//重量
            chk_dcoin.setText(String.format(getResources().getString(R.string.daf_00039828),cash2019.getString("UseDCoin")));
            tv_dcoin.setText("-"+cash2019.getJSONObject("ProductCash").getString("Label")+" "+cash2019.getInt("UseDCoinSaveMoney"));
            tv_savemoney.setText(String.format(getResources().getString(R.string.daf_00039363),cash2019.getString("AfterTradeCash")));
            tv_buymoney.setText(String.format(getResources().getString(R.string.daf_00039364),cash2019.getString("AfterTradeGetPoint")));
            tv_buydcoin.setText(String.format(getResources().getString(R.string.daf_00039037),cash2019.getString("DCoin_GetAfterTrade")));


            pay_way =CartDetail.getJSONObject("pay_way");
            shipping_way =CartDetail.getJSONObject("shipping_way");

            //滿xxx元免運
            final ConstraintLayout cl_freeshipping=(ConstraintLayout)findViewById(R.id.cl_freeshipping);
            TextView tv_freeshipping=findViewById(R.id.tv_freeshipping);
            // The free-shipping note names the area only when the answer gives a non-empty area;
            // otherwise a general text with just the free_fee amount is used.
            if(CartDetail.getJSONObject("show_fee").getInt("is_show") ==1){
                cl_freeshipping.setVisibility(View.VISIBLE);

                //免運地區
                String area ="";
                if(!"".equals(CartDetail.getJSONObject("show_fee").getString("area"))){
                    area = CartDetail.getJSONObject("show_fee").getString("area");
                    RareFunction.debug("devlog area:"+CartDetail.getJSONObject("show_fee").getString("area"),5);

                    tv_freeshipping.setText(String.format(getResources().getString(R.string.daf_00029382), area,CartDetail.getJSONObject("show_fee").getString("free_fee")));
                }else{
                    tv_freeshipping.setText(String.format(getResources().getString(R.string.daf_00041653),CartDetail.getJSONObject("show_fee").getString("free_fee")));
                }

            }else{
                cl_freeshipping.setVisibility(View.GONE);
            }

            //寄送天數區間提示
            final ConstraintLayout cl_shippingdays = (ConstraintLayout)findViewById(R.id.cl_shippingdays);
            TextView tv_shippingdays = findViewById(R.id.tv_shippingdays);
            // The shipping-days note appears only when is_show is 1, with the area and day range
            // taken from the answer.
            if(CartDetail.getJSONObject("show_shipping_days").getInt("is_show")==1){
                cl_shippingdays.setVisibility(View.VISIBLE);
                tv_shippingdays.setText(String.format(getResources().getString(R.string.daf_00029380),CartDetail.getJSONObject("show_shipping_days").getString("area"),CartDetail.getJSONObject("show_shipping_days").getString("shipping_days")));
            }else{
                cl_shippingdays.setVisibility(View.GONE);
            }

            // A new listener replaces the old one on each pass. Any change stores 1 or 0 in
            // UseDCoin and reloads, so the coin parameter is sent only after the first change.
            chk_dcoin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        UseDCoin =1;
                        Load(false);
                    }else{
                        UseDCoin =0;
                        Load(false);
                    }
                }
            });


            //有折扣時顯示打折類型及打折金額
            if(dt>0){
                // With any discount mode above 0, the DiscountText gets a trailing link word that
                // opens a help page. The page depends on dt: mode 2 has its own page, and every
                // other mode opens the same one.
                findViewById(R.id.cl_ds).setVisibility(View.VISIBLE);//折扣資訊
                String openText=getResources().getString(R.string.daf_00014950);//開啟
                String tempText =cash2019.getString("DiscountText")+" ("+openText+")";

                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                spannableStringBuilder.append(tempText);

                // The link span starts at the first occurrence of the link word, so if
                // DiscountText itself contains that word, the span lands there instead of on the
                // appended part.
                int index =tempText.indexOf(openText);
                if(index >-1 ){
                    if(dt ==1){
                        spannableStringBuilder.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent =new Intent(activity,DafWebviewWindow.class);
                                intent.putExtra("URL",DafConfig.getUrl(activity,"/index/faqContent?ft=1&m=1463243551553"));
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
                            }
                        },index,index+openText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }else if(dt ==2){
                        spannableStringBuilder.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent =new Intent(activity,DafWebviewWindow.class);
                                intent.putExtra("URL",DafConfig.getUrl(activity,"/index/faqContent?ft=1&m=1463246116941"));
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
                            }
                        },index,index+openText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }else if(dt ==6){
                        spannableStringBuilder.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent =new Intent(activity,DafWebviewWindow.class);
                                intent.putExtra("URL",DafConfig.getUrl(activity,"/index/faqContent?ft=1&m=1463243551553"));
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
                            }
                        },index,index+openText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    else{
                        spannableStringBuilder.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent =new Intent(activity,DafWebviewWindow.class);
                                intent.putExtra("URL",DafConfig.getUrl(activity,"/index/faqContent?ft=1&m=1463243551553"));
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
                            }
                        },index,index+openText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                }

                // The grey colour spans the whole text, the link part included.
                spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.charcoal_grey)),0,tempText.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((TextView)findViewById(R.id.tv_ds_type)).setText(spannableStringBuilder);
                ((TextView)findViewById(R.id.tv_ds_type)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) findViewById(R.id.tv_ds_value)).setText("-" + cash2019.getJSONObject("Discount").getString("Label") + cash2019.getJSONObject("Discount").getString("Value"));
            }else{
                findViewById(R.id.cl_ds).setVisibility(View.GONE);//折扣資訊
            }

            // Both flags come from this answer and decide which discount buttons are enabled below
            // and how later clicks redraw them.
            isLuckybag =CartDetail.getJSONObject("info").getInt("is_this_lucky_bag") ==1;

            fullGift =CartDetail.getJSONObject("marketing").getInt("have")==1;

            final Button btn_discountcode =(Button)findViewById(R.id.btn_discountcode);//折扣碼
            final Button btn_discount_ticket =(Button)findViewById(R.id.btn_discount_ticket);//折扣券
            Button btn_discount_vip =(Button)findViewById(R.id.btn_discount_vip);//折扣
            Button btn_discount_buypoint =(Button)findViewById(R.id.btn_discount_buypoint);//購物金
            Button btn_discount_fullgift =(Button)findViewById(R.id.btn_discount_fullgift);//贈品

            // A lucky-bag cart draws all five discount buttons as disabled and makes them
            // unclickable.
            if(isLuckybag){
                //disable 折扣碼按鈕
                btn_discountcode.setBackgroundResource(R.drawable.roundbutton_disable);
                btn_discountcode.setTextColor(getResources().getColor(R.color.cool_grey));
                btn_discountcode.setClickable(false);

                //disable 折扣券
                btn_discount_ticket.setBackgroundResource(R.drawable.roundbutton_disable);
                btn_discount_ticket.setTextColor(getResources().getColor(R.color.cool_grey));
                btn_discount_ticket.setClickable(false);

                //disable 折扣
                btn_discount_vip.setBackgroundResource(R.drawable.roundbutton_disable);
                btn_discount_vip.setTextColor(getResources().getColor(R.color.cool_grey));
                btn_discount_vip.setClickable(false);

                //disable 購物金
                btn_discount_buypoint.setBackgroundResource(R.drawable.roundbutton_disable);
                btn_discount_buypoint.setTextColor(getResources().getColor(R.color.cool_grey));
                btn_discount_buypoint.setClickable(false);

                //disable 贈品
                btn_discount_fullgift.setBackgroundResource(R.drawable.roundbutton_disable);
                btn_discount_fullgift.setTextColor(getResources().getColor(R.color.cool_grey));
                btn_discount_fullgift.setClickable(false);
            }else{

                // Outside a lucky-bag cart, each button that is not marked chosen is redrawn from
                // the user: VIP needs a level above 0 and buypoint a positive balance. Chosen
                // buttons keep their look.
                if(!isDiscountCode){
                    btn_discountcode.setBackgroundResource(R.drawable.roundbutton);
                    btn_discountcode.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    btn_discountcode.setClickable(true);
                }else{
                    btn_discountcode.setBackgroundResource(R.drawable.roundbutton_checked);
                    btn_discountcode.setTextColor(getResources().getColor(R.color.white));
                }
                if(!isDiscountVIPClick){
                    if(DafConfig.dafUser!=null&&DafConfig.dafUser.lv>0){
                        btn_discount_vip.setClickable(true);
                        btn_discount_vip.setBackgroundResource(R.drawable.roundbutton);
                        btn_discount_vip.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    }else {
                        btn_discount_vip.setBackgroundResource(R.drawable.roundbutton_disable);
                        btn_discount_vip.setTextColor(getResources().getColor(R.color.cool_grey));
                        btn_discount_vip.setClickable(false);
                    }
                }

                if(!isBuyPointClick){
                    if(DafConfig.dafUser!=null&&DafConfig.dafUser.point>0){
                        RareFunction.debug("devlog 購物金按鈕可點",5);
                        RareFunction.debug("devlog 購物金額:"+DafConfig.dafUser.point,5);

                        btn_discount_buypoint.setClickable(true);
                        btn_discount_buypoint.setBackgroundResource(R.drawable.roundbutton);
                        btn_discount_buypoint.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    }else {
                        RareFunction.debug("devlog 購物金按鈕不能點",5);
                        btn_discount_buypoint.setBackgroundResource(R.drawable.roundbutton_disable);
                        btn_discount_buypoint.setTextColor(getResources().getColor(R.color.cool_grey));
                        btn_discount_buypoint.setClickable(false);
                    }
                }

                // Gift mode is chosen automatically on the first answer that offers a gift: it
                // sets dt 3 and reloads. isShowAgain keeps this from repeating until a deletion
                // (message 944) clears it. With no gift on offer, the button is drawn disabled
                // while isShowAgain is still false.
                if(!isfullGiftClick){
                    if(!isShowAgain){
                        if(fullGift){
                            btn_discount_fullgift.setClickable(true);
                            btn_discount_fullgift.setBackgroundResource(R.drawable.roundbutton_checked);
                            btn_discount_fullgift.setTextColor(getResources().getColor(R.color.white));
                            isfullGiftClick =true;
                            isShowAgain = true;
                            dt = 3;
                            Load(false);
                        }else{
                            btn_discount_fullgift.setBackgroundResource(R.drawable.roundbutton_disable);
                            btn_discount_fullgift.setTextColor(getResources().getColor(R.color.cool_grey));
                            btn_discount_fullgift.setClickable(false);
                            isfullGiftClick =false;
                        }
                    }
                }
            }

            // Full loads rebuild the item rows, detail ids and tracking list; update loads after a
            // shipping, payment or product change keep the rows already shown.
            if(isUpdate ==false){
                //初始化商品詳細資訊
                ll_cart_detail.removeAllViews();
                // Filled once per screen: 886 first, then each non-empty code from the Tappay
                // areas in order and without repeats. For example codes 852, "", 852 and 65 give
                // 886, 852, 65.
                if(PhoneCode.size()==0){
                    PhoneCode.add("886");
                    JSONArray tappay=CartDetail.getJSONArray("Tappay");
                    for(int i=0;i<tappay.length();i++){
                        JSONObject area=tappay.getJSONObject(i);
                        if(!"".equals(area.getString("PhoneCode")) && !PhoneCode.contains(area.getString("PhoneCode")))
                            PhoneCode.add(area.getString("PhoneCode"));
                    }
                }
                //pdids
                pdids = new String[cart_items.length()];
                ((TextView)findViewById(R.id.tv_totalstr)).setText(String.format(getResources().getString(R.string.daf_00007557), String.valueOf(cart_items.length())));

                List<InsiderProduct> insiderProducts = new ArrayList<InsiderProduct>();
                // For each item the detail id is stored and its row is built through
                // runOnUiThread. ProcessData already runs on the main thread, so each row is built
                // at once and the rows are added in item order.
                for(int k=0;k<cart_items.length();k++){
                    final JSONObject item =cart_items.getJSONObject(k);
                    pdids[k]=item.getString("productDetailId");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rows are inflated without a parent and appended to ll_cart_detail at
                            // the end of this block.
                            View itemView=LayoutInflater.from(activity).inflate(R.layout.cart_item,null,false);

                            try {
                                TextView item_title=(TextView)itemView.findViewById(R.id.item_title);
                                //初始化金額
                                TextView tv_price_item=(TextView)itemView.findViewById(R.id.tv_price_item);
                                TextView tv_out_date=(TextView)itemView.findViewById(R.id.tv_out_date);
                                TextView tv_subtitle=(TextView)itemView.findViewById(R.id.tv_subtitle);
                                //福袋
                                TextView tv_luckybag=(TextView) itemView.findViewById(R.id.tv_luckybag);

                                TextView tv_marketing=(TextView) itemView.findViewById(R.id.tv_marketing);

                                //顏色
                                TextView tv_color=(TextView) itemView.findViewById(R.id.tv_color);
                                //尺寸
                                TextView tv_size=(TextView) itemView.findViewById(R.id.tv_size);
                                //刪除 叉叉
                                ImageView del_cart=(ImageView) itemView.findViewById(R.id.del_cart);

                                //初始化item
                                item_title.setText(item.getString("title"));
                                if(!"".equals(item.getString("subTitle"))){
                                    tv_subtitle.setText(item.getString("subTitle"));
                                }else {
                                    tv_subtitle.setVisibility(View.GONE);
                                }

                                // The bag note is visible whenever the item has an event name, but
                                // its text and link are set only for a lucky-bag item. A match of
                                // "1" and a match of "0" use different texts, and any other match
                                // value leaves the layout's text.
                                if(!"".equals(item.getString("eventName"))){
                                    tv_luckybag.setVisibility(View.VISIBLE);
                                    //購買福袋
                                    if("1".equals(item.getString("isLuckyBag"))){
                                        //商品屬性正確
                                        if("1".equals(item.getString("match"))){
                                            String str = String.format(getResources().getString(R.string.daf_00023683),item.getString("eventName"));
                                            SpannableString spannableString = new SpannableString(str);
                                            spannableString.setSpan(new UnderlineSpan(),0,spannableString.length(),0);
                                            tv_luckybag.setText(spannableString);
                                        }//商品屬性不正確
                                        else if("0".equals(item.getString("match"))){
                                            String check_txt=String.format(getResources().getString(R.string.daf_00023684),item.getString("eventName"));
                                            SpannableString spannableString = new SpannableString(check_txt);
                                            spannableString.setSpan(new UnderlineSpan(),0,spannableString.length(),0);
                                            tv_luckybag.setText(spannableString);
                                        }

                                        // Opens the bag's product list page, built from
                                        // luckyBagId, in DafOnePageList.
                                        tv_luckybag.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    PageSetListContent pslc=new PageSetListContent("",DafConfig.getUrl(activity,"/product/luckybag?id="+item.getString("luckyBagId")));
                                                    Intent intent=new Intent(activity, DafOnePageList.class);
                                                    intent.putExtra("pslc",pslc);
                                                    activity.startActivity(intent);
                                                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                                } catch (Exception e) {
                                                    Error_log.ErrProcess(e);
                                                }
                                            }
                                        });
                                    }
                                }else {
                                    tv_luckybag.setVisibility(View.GONE);
                                }

                                // optString gives an empty string for a missing key, so the
                                // marketing line is shown only when the item carries a non-empty
                                // text.
                                if(item.optString("siba_marketing_full").isEmpty() == false){
                                    tv_marketing.setVisibility(View.VISIBLE);
                                    tv_marketing.setText(item.getString("siba_marketing_full"));
                                }

                                JSONObject priceObj =item.getJSONObject("MoneyType");

                                // A lucky-bag cart shows check_price and any other cart
                                // deal_price; the same choice sets the price of the tracking
                                // product below.
                                if(isLuckybag){
                                    tv_price_item.setText(priceObj.getString("Label")+" "+item.getString("check_price"));
                                }else{
                                    tv_price_item.setText(priceObj.getString("Label")+" "+item.getString("deal_price"));
                                }

                                // preorder_status "2" shows latest_time after a fixed label; any
                                // other status hides the line.
                                if("2".equals(item.getString("preorder_status"))){
                                    tv_out_date.setVisibility(View.VISIBLE);
                                    tv_out_date.setText(getResources().getString(R.string.daf_00017851)+" "+item.getString("latest_time"));
                                }else {
                                    tv_out_date.setVisibility(View.GONE);
                                }
                                final String pdid=item.getString("productDetailId");

                                tv_color.setText(getResources().getString(R.string.daf_00002038)+item.getJSONObject("spec").getString("color"));
                                final ArrayList<String> listSize= new ArrayList<String>();
                                JSONArray others=item.getJSONArray("others");
                                //選擇尺寸 初始化位置
                                int selectedPosition = -1;

                                // selectedPosition ends at the last option whose title equals the
                                // item's size, and stays -1 when none does.
                                for(int j=0;j<others.length();j++){
                                    JSONObject other=others.getJSONObject(j);
                                    listSize.add(other.getString("title"));
                                    if(other.getString("title").equals(item.getJSONObject("spec").getString("size")) ){
                                        selectedPosition = j;
                                    }
                                }

                                // dpaid is split at underscores into product id and colour id; for
                                // example "123_45" gives 123 and 45.
                                String[] split=item.getString("dpaid").split("_");
                                final String productId=split[0];
                                final String ColorID=split[1];
                                //init adapter
                                final ArrayAdapter<String> adapter  = new ArrayAdapter<String>( activity , android.R.layout.simple_spinner_item ,listSize );

                                //init spinner
                                final Spinner spinnerSize = (Spinner)itemView.findViewById(R.id.spinner_size);
                                spinnerSize.setAdapter( adapter );


                                //使用者觸碰後才允許切換尺寸
                                spinnerSize.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        isInitOver =true;
                                        return false;
                                    }
                                });

                                //選擇尺寸
                                spinnerSize.setOnItemSelectedListener( new Spinner.OnItemSelectedListener(){
                                    @Override
                                    public void onItemSelected( AdapterView<?> parent , View v , int position , long id ){
                                        String itemName = parent.getItemAtPosition(position).toString() ;
                                        RareFunction.debug( "SizeName:" + itemName , 5 );

                                        // Selections made by setSelection while rows are built
                                        // arrive with isInitOver false and post nothing.
                                        if(isInitOver){
                                            ChangeSize(pdid,productId,ColorID,itemName);
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected( AdapterView<?> parent ){
                                        return ;
                                    }
                                });
                                //選擇尺寸 切換Position
                                spinnerSize.setSelection(selectedPosition);

                                //刪除商品
                                del_cart.setOnClickListener( new View.OnClickListener(){
                                    // Deletes this detail with delCart. Success posts message 944,
                                    // which resets the gift choice and does a full reload; a
                                    // failed request posts 888, which reloads as well.
                                    public void onClick(View v) {
                                        if(pd==null){
                                            pd=RareFunction.getProgressDialog(activity);
                                        }
                                        if(!pd.isShowing())
                                            pd.show();


                                        // With two items before this deletion and shipping result
                                        // 2, the payment choice is cleared and its value shown as
                                        // unset.
                                        if(cart_items.length()==2&&Shipping_type==2){
                                            Pay_type=-1;
                                            ((TextView)findViewById(R.id.tv_payval)).setText(R.string.daf_00002742);//付款方式未設定
                                        }

                                        // Insider itemRemoveFromCart
                                        DafInsiderEvent.Insider_itemRemovedFromCart(productId+"_"+ColorID);
                                        // Deleting the only item also reports a cleared cart after
                                        // the item-removed event.
                                        if(cart_items.length()==1){
                                            //Insider_cartCleared
                                            DafInsiderEvent.Insider_cartCleared();
                                        }

                                        ThreadCenter.addThread(new Thread() {
                                            public void run() {
                                                String url= DafConfig.getUrl(activity,"/api/delCart?d="+pdid+"&luckyBagId=0&AppAjax=1");
                                                OkHttp http=new OkHttp(activity,url);
                                                http.SetGet();
                                                try {
                                                    String s = http.getResponseString("UTF-8",false);
                                                    RareFunction.debug(s,3);
                                                    Message msg =new Message();
                                                    msg.what=944;
                                                    handler.sendMessage(msg);

                                                } catch (IOException e) {
                                                    Error_log.ErrProcess(e);
                                                    handler.sendEmptyMessage(888);
                                                }
                                            }
                                        });
                                    }
                                });



                                ImageView img_cover=(ImageView)itemView.findViewById(R.id.img_cover);

                                ImageCenterV2.Loader(activity,item.getString("img"),img_cover);

                                // Title and cover both open the product page with productId and
                                // the colour from specd; request 7788 returns to an update load
                                // that keeps the rows.
                                item_title.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent =new Intent(activity, ProductShow.class);
                                        intent.putExtra("ProductID", Integer.parseInt(RareFunction.getJsonString(item, "productId")));
                                        intent.putExtra("ColorID", Integer.parseInt(RareFunction.getJsonString(RareFunction.getJsonObject(item,"specd"), "color")));
                                        activity.startActivityForResult(intent, 7788);
                                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    }
                                });
                                itemView.findViewById(R.id.img_cover).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent =new Intent(activity, ProductShow.class);
                                        intent.putExtra("ProductID", Integer.parseInt(RareFunction.getJsonString(item, "productId")));
                                        intent.putExtra("ColorID", Integer.parseInt(RareFunction.getJsonString(RareFunction.getJsonObject(item,"specd"), "color")));
                                        activity.startActivityForResult(intent, 7788);
                                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                           // The row is appended after its listeners are set; a JSON error earlier
                           // in the block still adds the partly filled row.
                           ll_cart_detail.addView(itemView);
                        }
                    });
                    //Insider
                    String[] itemDetail= item.getString("dpaid").split("_");
                    String id = itemDetail[0];
                    String color= itemDetail[1];
                    String price= isLuckybag?item.getString("check_price"):item.getString("deal_price");
                    JSONArray category=item.getJSONArray("category");
                    String[] cate=new String[category.length()];
                    for(int j=0;j<category.length();j++){
                        try {
                            cate[j]=category.getString(j);
                        } catch (NumberFormatException e) {

                        }
                    }
                    // The price is parsed as a double and the currency type comes from
                    // MoneyType.Type.
                    InsiderProduct product = Insider.Instance.createNewProduct(id,item.getString("title"),cate,item.getString("img"),Double.parseDouble(price),item.getJSONObject("MoneyType").getString("Type"));
                    product.setColor(color);
                    insiderProducts.add(product);
                }
                ll_cart_detail.invalidate();
                // The cart page view is reported once per screen, on the first full load.
                if(!isInsiderCartPageView){
                    isInsiderCartPageView=true;
                    InsiderProduct[] insiderProductsArr = new InsiderProduct[insiderProducts.size()];
                    insiderProducts.toArray(insiderProductsArr);
                    //Insider_cartPageView
                    DafInsiderEvent.Insider_cartPageView(insiderProductsArr);
                }
            }

            TextView tv_shiptxt=(TextView) findViewById(R.id.tv_shiptxt);
            TextView tv_shipval=(TextView) findViewById(R.id.tv_shipval);
            TextView tv_payval=(TextView) findViewById(R.id.tv_payval);
            // Shipping and payment values are drawn only once a choice exists. DS_D "A" replaces
            // the shown fee with DS_DisplayFee, while "B" cancels the shipping choice and coupon
            // ticket, resets every discount flag, marks shipping as unset and reloads.
            if(cash2019!=null){
                JSONObject tempShipping = RareFunction.getJsonObject(cash2019,"ShippingFee");
                if(sp >-1){
                    tv_shipval.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    tv_shipval.setText(RareFunction.getJsonString(tempShipping,"Label")+" "+RareFunction.getJsonString(tempShipping,"Value"));
                    if("A".equals(RareFunction.getJsonString(cash2019,"DS_D"))){
                        tv_shipval.setText(RareFunction.getJsonString(tempShipping,"Label")+" "+RareFunction.getJsonString(cash2019,"DS_DisplayFee"));
                    }else if("B".equals(RareFunction.getJsonString(cash2019,"DS_D"))){
                        // sp, spa and couponTicketId are cleared before the reload so the next
                        // query no longer sends them.
                        dt=0;
                        Shipping_type=-1;
                        sp=-1;
                        spa=null;
                        couponTicketId=null;
                        findViewById(R.id.cl_ds).setVisibility(View.GONE);//折扣資訊
                        btn_discount_ticket.setBackgroundResource(R.drawable.roundbutton);
                        btn_discount_ticket.setTextColor(getResources().getColor(R.color.charcoal_grey));
                        btn_discount_ticket.setClickable(true);
                        isDiscountTicket =false;
                        isDiscountVIPClick=false;
                        isBuyPointClick=false;
                        isfullGiftClick =false;
                        isDiscountCode =false;
                        RareFunction.ToastMsg(activity,getResources().getString(R.string.daf_00045403));//選擇不同運送方式，抵用券失效
                        RareFunction.debug("devlog couponTicketId"+couponTicketId,5);

                        tv_shiptxt.setText(R.string.daf_00001920);//選擇物流方式
                        tv_shipval.setText(R.string.daf_00002742);//未設定
                        tv_shipval.setTextColor(ContextCompat.getColor(activity,R.color.rouge));
                        Load(false);
                    }
                }

                // The payment fee is prefixed with the ShippingFee Label.
                if(Pay_type >-1){
                    String tempFee =RareFunction.getJsonString(cash2019,"Fee");
                    tv_payval.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    tv_payval.setText(RareFunction.getJsonString(tempShipping,"Label")+" "+tempFee);
                }
            }

            //是否需要強制選取 付款方式
            if((Shipping_type >0&&Shipping_type<4)&&Pay_type==-1){
                // Shipping results 1 to 3 with no payment yet reopen the payment screen on each
                // answer until one is picked. Otherwise a zero total with sp other than 1 sets
                // payment 10 and its label.
                Intent intent = new Intent();
                intent.setClass(activity, Cart_PayType.class);
                intent.putExtra("pay_way",pay_way.toString());
                activity.startActivityForResult(intent, 446);
                activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
            }else {
                //只能使用現金結帳
                try {
                    // For example TotalCash "0" with sp 3 picks 10. A value that parseInt cannot
                    // read, such as "0.00", lands in the empty catch and leaves the payment as it
                    // is.
                    if(Integer.parseInt(cash2019.getJSONObject("TotalCash").getString("Value"))==0&&sp!=1){
                        Pay_type = 10;
                        ((TextView) findViewById(R.id.tv_paytxt)).setText(R.string.daf_00001415);
                    }
                }catch (Exception e){

                }
            }


            // In ticket mode with an id, the ticket button is drawn as chosen and the other
            // buttons are reset where the user qualifies. Otherwise it is enabled only when the
            // answer lists tickets and the cart is not a lucky bag.
            JSONArray couponTickets =RareFunction.getJsonArray(CartDetail,"coupon_ticket");
            if(dt==6&&couponTicketId!=null){
                isDiscountTicket =true;
                btn_discount_ticket.setBackgroundResource(R.drawable.roundbutton_checked);
                btn_discount_ticket.setTextColor(getResources().getColor(R.color.white));
                btn_discountcode.setBackgroundResource(R.drawable.roundbutton);
                btn_discountcode.setTextColor(getResources().getColor(R.color.charcoal_grey));

                if(DafConfig.dafUser!=null&&DafConfig.dafUser.lv>0){
                    btn_discount_vip.setClickable(true);
                    btn_discount_vip.setBackgroundResource(R.drawable.roundbutton);
                    btn_discount_vip.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    isDiscountVIPClick=false;
                }
                if(DafConfig.dafUser!=null&&DafConfig.dafUser.point>0){
                    btn_discount_buypoint.setBackgroundResource(R.drawable.roundbutton);
                    btn_discount_buypoint.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    isBuyPointClick=false;
                }
                if(fullGift){
                    btn_discount_fullgift.setBackgroundResource(R.drawable.roundbutton);
                    btn_discount_fullgift.setTextColor(getResources().getColor(R.color.charcoal_grey));
                    isfullGiftClick =false;
                }

            }else if(couponTickets!=null &&couponTickets.length()>0&&!isLuckybag){
                btn_discount_ticket.setBackgroundResource(R.drawable.roundbutton);
                btn_discount_ticket.setTextColor(getResources().getColor(R.color.charcoal_grey));
                btn_discount_ticket.setClickable(true);
            }else {
                btn_discount_ticket.setBackgroundResource(R.drawable.roundbutton_disable);//折扣券
                btn_discount_ticket.setTextColor(getResources().getColor(R.color.cool_grey));
                btn_discount_ticket.setClickable(false);
            }
        }
        else if(CartDetail.isNull("message")){
            // isNull is true for both a missing and a null message, and either one opens the
            // empty-cart screen.
            RareFunction.debug("devlog no item 1",5);
            Intent intent = new Intent();
            intent.setClass(activity, CartStep1_NoItem.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
            finish();
        } else{
            RareFunction.debug("devlog no item 2",5);
            RareFunction.ToastMsg(activity,CartDetail.getString("message"));
            finish();
        }



    }



    /**
     * Applies results from the child screens to the selection fields, usually followed by Load,
     * then redraws the shipping and payment values from the last answer. The MYR total row and the
     * money notice are reset on each result and shown again only for payment 104 or checkout
     * result 501 with payType 104.
     */
    @Override
    protected void onActivityResult( int requestCode , int resultCode , Intent data ){
        super.onActivityResult( requestCode , resultCode , data );
        // finish does not return, so the switch and redraw below still run for this result.
        if(resultCode == -999){
            finish();
        }

        TextView tv_paytxt=(TextView) findViewById(R.id.tv_paytxt);//付款方式
        TextView tv_shiptxt=(TextView) findViewById(R.id.tv_shiptxt);
        TextView tv_shipval=(TextView) findViewById(R.id.tv_shipval);
        TextView tv_payval=(TextView) findViewById(R.id.tv_payval);
        TextView tv_money_notice=(TextView) findViewById(R.id.tv_money_notice);
        ConstraintLayout cl_myr=(ConstraintLayout) findViewById(R.id.cl_myr);
        TextView tv_total_myr=(TextView) findViewById(R.id.tv_total_myr);
        cl_myr.setVisibility(View.GONE);
        tv_money_notice.setText(R.string.daf_00001024);
        // Holds info first and then its Cash2019 object; before any answer it stays null and the
        // redraw at the end is skipped.
        JSONObject cash2019 =RareFunction.getJsonObject(CartDetail,"info");
        if(cash2019!=null){
            cash2019 =RareFunction.getJsonObject(cash2019,"Cash2019");
        }


        switch (requestCode) {
            case 889: // 登入
                if(DafFunction.isDafLogin(activity)){
                    Load(false);
                }
                break;
            case 7765: //折扣券
                // A result code of 0 or more with data switches to coupon-ticket mode (dt 6) with
                // the id that CashList returned; a back press brings no data.
                if(resultCode>-1&&data!=null) {
                    dt = 6;
                    couponTicketId = data.getStringExtra("coupon_ticket_id");
                    Load(false);
                }
                break;

            case 7788: //修改商品內容
                // Returning from the product page refreshes totals with an update load that keeps
                // the rows.
                Load(true);
                break;
            case 445: //運送方式
                // Shipping_type keeps the raw result while sp gets the value sent to the server:
                // result 1 sends sp 2, result 2 sends sp 1, and result 3 sends sp 3 with the area
                // from data. All three clear the payment choice; other results change
                // Shipping_type only.
                Shipping_type = resultCode;
                switch (resultCode){
                    case 1://7-11取貨
                        tv_shiptxt.setText(R.string.daf_00000447);//7-11取貨
                        sp = 2;
                        Pay_type = -1;
                        tv_paytxt.setText(R.string.daf_00002742);// 付款方式未設定
                        break;
                    case 2://超商取貨
                        tv_shiptxt.setText(R.string.daf_00000055);//超商取貨
                        sp = 1;
                        Pay_type = -1;
                        tv_paytxt.setText(R.string.daf_00002742);// 付款方式未設定
                        break;
                    case 3://宅配
                        tv_paytxt.setText(R.string.daf_00002742);  // 付款方式未設定
                        Pay_type = -1;
                        // Without data, a home-delivery result keeps the previous area, label and
                        // sp.
                        if(data!=null){
                            spa_name = data.getStringExtra("NName");
                            SeaAreaID =data.getStringExtra("NCode");
                            CountryPhoneCode =data.getStringExtra("CountryPhoneCode");
                            tv_shiptxt.setText(data.getStringExtra("NName"));
                            spa =data.getStringExtra("NCode");
                            sp = 3;
                        }
                        break;
                    default:
                        break;
                }
                Load(true);
                break;
            case 446: //付款方式
                // Every result code is stored in Pay_type, including codes with no case here,
                // which leave the label unchanged.
                Pay_type = resultCode;
                switch (resultCode){
                    case 1://信用卡
                        tv_paytxt.setText(R.string.daf_00001526);
                        break;
                    case 3://銀聯
                        tv_paytxt.setText(R.string.daf_00006892);
                        break;
                    case 8://J Wallet
                        tv_paytxt.setText(R.string.daf_00000816);
                        break;
                    case 9:
                        tv_paytxt.setText("LinePay");
                        break;
                    case 10://貨到付款 宅配特有
                        tv_paytxt.setText(R.string.daf_00001415);
                        break;
                    case 11://Paypal
                        tv_paytxt.setText("PayPal");
                        break;
                    case 102://街口支付
                        tv_paytxt.setText(R.string.daf_00038527);
                        JkopayPrime =data.getStringExtra("JkopayPrimeToken");
                        RareFunction.debug("devlog JkopayPrime received:"+(JkopayPrime!=null),5);
                        break;
                    case 103://AtomePay
                        tv_paytxt.setText("AtomePay");
                        AtomepayPrime =data.getStringExtra("AtomepayPrimeToken");
                        RareFunction.debug("devlog AtomepayPrimeToken received:"+(AtomepayPrime!=null),5);
                        break;
                    case 104:
                        try {
                            // Shown with two decimals in the default locale; for example 123.456
                            // shows "RM 123.46".
                            tv_total_myr.setText("RM "+String.format("%.2f", CartDetail.getJSONObject("info").getDouble("total_amount2_myr")));
                            tv_paytxt.setText(R.string.daf_00041988);
                            cl_myr.setVisibility(View.VISIBLE);
                            tv_money_notice.setText(R.string.daf_00041991);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                Load(true);
                break;
            case 888: //重新計算金額
                Load(false);
                break;
            case 991: //結帳
                // Checkout result 501 with payType 104 shows the MYR total and notice again.
                if(resultCode == 501 &&data.getIntExtra("payType",0)==104){
                    try {
                        tv_total_myr.setText("RM "+String.format("%.2f", CartDetail.getJSONObject("info").getDouble("total_amount2_myr")));
                        cl_myr.setVisibility(View.VISIBLE);
                        tv_money_notice.setText(R.string.daf_00041991);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
        }



        //初始化
        if(cash2019!=null) {
            // Draws from the answer held now, which the Load just started will replace. Unlike
            // ProcessData, the shipping value is drawn here without checking sp.
            JSONObject tempShipping = RareFunction.getJsonObject(cash2019,"ShippingFee");
            tv_shipval.setText(RareFunction.getJsonString(tempShipping, "Label") + " " + RareFunction.getJsonString(tempShipping, "Value"));
            if ("A".equals(RareFunction.getJsonString(cash2019,"DS_D"))) {
                tv_shipval.setText(RareFunction.getJsonString(tempShipping, "Label") + " " + RareFunction.getJsonString(cash2019, "DS_DisplayFee"));
            }
            if(Pay_type >-1){
                String tempFee = RareFunction.getJsonString(cash2019, "Fee");
                tv_payval.setText(RareFunction.getJsonString(tempShipping,"Label")+" "+tempFee);
            }
        }
    }



    /**
     * Posts the new product, colour and size for one cart detail. The cart is reloaded through
     * message 888 whatever the answer, so a refused or failed change shows the size the cart
     * holds; a refusal also shows the server's msg.
     */
    public void ChangeSize(final String pdid, final String newPid, final String newColorid,final String newSize){
        if(pd==null){
            pd=RareFunction.getProgressDialog(activity);
        }
        if(!pd.isShowing())
            pd.show();
        ThreadCenter.addThread(new Thread() {
            public void run() {
                // The detail id travels in the URL and the new product, colour and size in the
                // POST body.
                String url= DafConfig.getUrl(activity,"/api/editCart?d="+pdid+"&luckyBagId="+"0");
                OkHttp http=new OkHttp(activity,url);
                http.SetPost();
                http.SetParadata("ProductID",newPid);
                http.SetParadata("ColorID",newColorid);
                http.SetParadata("Size",newSize);

                try {
                    String s=http.getResponseString("UTF-8");
                    JSONObject temp = new JSONObject(s);
                    RareFunction.debug(s,4);
                    if(temp.getInt("s") ==1){
                        Message msg=new Message();
                        msg.what=888;
                        handler.sendMessage(msg);
                    }else{
                        RareFunction.ToastMsg(activity,temp.getString("msg"));
                        handler.sendEmptyMessage(888);
                    }
                }catch (Exception e){
                    Error_log.ErrProcess(e);
                    handler.sendEmptyMessage(888);
                }
            }
        });
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there. Each message
     * first dismisses the progress dialog. 888 reloads, 944 resets the gift choice and reloads,
     * 978 passes the cart answer to ProcessData, 835 applies a discount-code answer and 3362 draws
     * the rate table.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if(pd!=null&&pd.isShowing()){
                pd.dismiss();
            }
            switch(msg.what){
                case 888: //修改尺寸
                    Load(false);
                    break;
                case 944: //刪除資料
                    // Clearing isShowAgain lets the next answer choose gift mode again if a gift
                    // is still on offer.
                    isShowAgain =false;
                    isfullGiftClick =false;
                    Load(false);
                    // Cleared after the reload starts; the rate request that ProcessData sends for
                    // the new answer fills it again.
                    MoneyRateInfo=null;
                    break;
                case 978:
                    try {
                        RareFunction.debug("msg.arg1:"+msg.arg1,4);
                        // arg1 1 marks an update load and 0 a full one, matching the isUpdate that
                        // Load was given.
                        ProcessData(msg.obj.toString(),msg.arg1>0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        RareFunction.ToastMsg(activity,"Something Wrong");
                        // An answer that cannot be parsed closes the screen after a toast.
                        finish();
                    }
                    break;
                case 835:
                    Button btn_discountcode =(Button)findViewById(R.id.btn_discountcode);//折扣碼
                    Button btn_discount_ticket =(Button)findViewById(R.id.btn_discount_ticket);//折扣券
                    Button btn_discount_vip =(Button)findViewById(R.id.btn_discount_vip);//折扣
                    Button btn_discount_buypoint =(Button)findViewById(R.id.btn_discount_buypoint);//購物金
                    Button btn_discount_fullgift =(Button)findViewById(R.id.btn_discount_fullgift);//贈品
                    try {
                        JSONObject temp = new JSONObject(msg.obj.toString());
                        // s 1 turns discount-code mode on with dt 4, draws the code button as
                        // chosen and resets the other buttons where the user qualifies. Any other
                        // s clears the code, sets dt 0 and shows msg. Load runs in both cases.
                        if(temp.getInt("s") == 1){
                            dt = 4;

                            btn_discount_ticket.setBackgroundResource(R.drawable.roundbutton);
                            btn_discount_ticket.setTextColor(getResources().getColor(R.color.charcoal_grey));

                            btn_discountcode.setBackgroundResource(R.drawable.roundbutton_checked);
                            btn_discountcode.setTextColor(getResources().getColor(R.color.white));

                            isDiscountCode =true;

                            if(DafConfig.dafUser!=null&&DafConfig.dafUser.lv>0){
                                btn_discount_vip.setClickable(true);
                                btn_discount_vip.setBackgroundResource(R.drawable.roundbutton);
                                btn_discount_vip.setTextColor(getResources().getColor(R.color.charcoal_grey));
                                isDiscountVIPClick=false;
                            }

                            if(DafConfig.dafUser!=null&&DafConfig.dafUser.point>0){
                                btn_discount_buypoint.setBackgroundResource(R.drawable.roundbutton);
                                btn_discount_buypoint.setTextColor(getResources().getColor(R.color.charcoal_grey));
                                isBuyPointClick=false;
                            }

                            if(fullGift){
                                btn_discount_fullgift.setBackgroundResource(R.drawable.roundbutton);
                                btn_discount_fullgift.setTextColor(getResources().getColor(R.color.charcoal_grey));
                                isfullGiftClick =false;
                            }
                        }else {
                            isDiscountCode =false;
                            DiscountCode =null;
                            dt = 0;
                            RareFunction.ToastMsg(activity,temp.getString("msg"));
                        }
                        Load(false);
                    }catch (Exception e){
                        isDiscountCode =false;
                        DiscountCode =null;
                        Error_log.ErrProcess(e);
                    }
                    break;
                case 3362:
                    // The table is rebuilt from scratch on each message: the row for
                    // DafConfig.MoneyType comes first, with unknown types falling back to USD,
                    // then every other currency in the answer when the list is expanded.
                    TableLayout moneyInfoLayout = findViewById(R.id.ll_trans_money);
                    moneyInfoLayout.removeAllViews();
                    try {
                        JSONObject moneyInfo = new JSONObject(msg.obj.toString());
                        RareFunction.debug("devlog transMoney"+moneyInfo,5);

                        TextView textView = new TextView(activity);
                        textView.setGravity(Gravity.RIGHT);

                        String currencyType=DafConfig.MoneyType.toUpperCase();
                        String currentMoneyInfoTagKey = "";
                        switch (currencyType) {
                            case "JPY":

                                moneyInfoLayout.addView(getMoneyTag(getResources().getString(R.string.daf_00001351),"JPY\u00a5",moneyInfo.getString("jpy")));
                                currentMoneyInfoTagKey="jpy";
                                break;

                            case "SGD":
                                moneyInfoLayout.addView(getMoneyTag(getResources().getString(R.string.daf_00001350),"S$",moneyInfo.getString("sgd")));
                                currentMoneyInfoTagKey="sgd";
                                break;
                            case "HKD":
                                moneyInfoLayout.addView(getMoneyTag(getResources().getString(R.string.daf_00001352),"HK$",moneyInfo.getString("hkd")));
                                currentMoneyInfoTagKey="hkd";
                                break;

                            case "MYR":
                                // The MYR amount is read as a double and shown with two decimals;
                                // the other amounts are shown as the answer gives them.
                                moneyInfoLayout.addView(getMoneyTag(getResources().getString(R.string.daf_00001355),"RM$",String.format("%.2f", moneyInfo.getDouble("myr"))));
                                currentMoneyInfoTagKey="myr";
                                break;

                            case "RMB":
                                moneyInfoLayout.addView(getMoneyTag(getResources().getString(R.string.daf_00001349),"RMB\u00a5",moneyInfo.getString("cny")));
                                currentMoneyInfoTagKey="cny";
                                break;
                            case "MOP":
                                moneyInfoLayout.addView(getMoneyTag(getResources().getString(R.string.daf_00001353),"MOP$",moneyInfo.getString("mop")));
                                currentMoneyInfoTagKey="mop";
                                break;
                            case "USD":
                            default:
                                moneyInfoLayout.addView(getMoneyTag(getResources().getString(R.string.daf_00001354),"US$",moneyInfo.getString("usd")));
                                currentMoneyInfoTagKey="usd";
                                break;
                        }

                        // Each other currency is added only when its key is present and not null,
                        // in a fixed order, and the current one is skipped so it is not listed
                        // twice. For example current SGD with keys usd, sgd and jpy gives SGD,
                        // then USD, then JPY.
                        if(isOpenMoneyInfo){
                            if(!moneyInfo.isNull("usd")&&!currentMoneyInfoTagKey.equals("usd"))
                                moneyInfoLayout.addView(getMoneyTag(getResources().getString(R.string.daf_00001354),"US$",moneyInfo.getString("usd")));

                            if(!moneyInfo.isNull("cny")&&!currentMoneyInfoTagKey.equals("cny"))
                                moneyInfoLayout.addView(getMoneyTag(getResources().getString(R.string.daf_00001349),"RMB\u00a5",moneyInfo.getString("cny")));

                            if(!moneyInfo.isNull("hkd")&&!currentMoneyInfoTagKey.equals("hkd"))
                                moneyInfoLayout.addView(getMoneyTag(getResources().getString(R.string.daf_00001352),"HK$",moneyInfo.getString("hkd")));

                            if(!moneyInfo.isNull("mop")&&!currentMoneyInfoTagKey.equals("mop"))
                                moneyInfoLayout.addView(getMoneyTag(getResources().getString(R.string.daf_00001353),"MOP$",moneyInfo.getString("mop")));

                            if(!moneyInfo.isNull("myr")&&!currentMoneyInfoTagKey.equals("myr"))
                                moneyInfoLayout.addView(getMoneyTag(getResources().getString(R.string.daf_00001355),"RM$",String.format("%.2f", moneyInfo.getDouble("myr"))));

                            if(!moneyInfo.isNull("sgd")&&!currentMoneyInfoTagKey.equals("sgd"))
                                moneyInfoLayout.addView(getMoneyTag(getResources().getString(R.string.daf_00001350),"S$",moneyInfo.getString("sgd")));

                            if(!moneyInfo.isNull("jpy")&&!currentMoneyInfoTagKey.equals("jpy"))
                                moneyInfoLayout.addView(getMoneyTag(getResources().getString(R.string.daf_00001351),"JPY\u00a5", moneyInfo.getString("jpy")));
                        }

                        // The tap listener is replaced on each draw. A tap flips the icon and
                        // isOpenMoneyInfo and reposts the stored body as 3362, so no new request
                        // is made; with MoneyRateInfo null the redraw logs the error and leaves
                        // the table empty.
                        ImageView transLogo =(ImageView) findViewById(R.id.iv_trans_money);
                        transLogo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ImageView dropDownLogo = (ImageView)v;
                                if(dropdownchange==0){
                                    dropDownLogo.setImageResource(R.mipmap.leftbar_dropdown_pre);
                                    dropdownchange=1;
                                }else {
                                    dropDownLogo.setImageResource(R.mipmap.leftbar_dropdown_n);
                                    dropdownchange=0;
                                }

                                isOpenMoneyInfo = !isOpenMoneyInfo;
                                Message msg =new Message();
                                msg.what=3362;
                                msg.obj = MoneyRateInfo;
                                handler.sendMessage(msg);
                            }
                        });

                    } catch (Exception e) {
                        Error_log.ErrProcess(e);
                    }
                // The 3362 case has no break and falls into default, which does nothing.
                default:
            }
            super.handleMessage(msg);
        }
    };

}
