/*
 * Static helpers shared across the app's activities: sign-in by password, phone, Facebook token
 * and Line ID, profile loading, push-token registration, Firebase and Facebook App Events
 * tracking, dialog building, viewed-item history, permission checks and currency label mapping.
 * Session state is shared through DafConfig.dafUser and the private "DAF_PREF" SharedPreferences
 * file. Each successful login stores PREF_UserLoginType, which BackgroundReloginProcess later
 * reads to pick how to sign in again. LoadProfile saves the user as a hex-encoded serialized
 * object in PREF_DAFUSER, which isDafLogin restores. Network methods report to an optional
 * Handler, with what 210 for success and 211 for failure, and every analytics method that sends a
 * currency first passes it through getTrueMoney.
 */
package com.welnerix.daf2019;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.AppOpsManagerCompat;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.welnerix.Lib.OkHttp;
import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.Moudle.ThreadCenter;
import com.welnerix.daf2019.popup.DafWebviewWindow;
import com.welnerix.obj.DafUser;
import com.welnerix.obj.PageSetListItem;
import com.welnerix.obj.ZipCodes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the instance method checkPermission(Activity), every member is static. State shared
 * between calls lives in login_ts, DafConfig.dafUser and the "DAF_PREF" preferences that many of
 * these methods open.
 */
public class DafFunction {
    /**
     * Epoch milliseconds of the last relogin pass started by BackgroundReloginProcess. Starting at
     * 0 lets the first call always pass the 300000 ms check, and being static, the throttle is
     * shared by every activity in the process.
     */
    public static long login_ts = 0;

    /**
     * Makes the first "http" run in the TextView's text tappable, opening it in DafWebviewWindow,
     * and tints it. Texts under five characters are left untouched. Otherwise the text is replaced
     * with a spannable copy and LinkMovementMethod is set even when no "http" is found.
     */
    public static void makeHyperLinkTextClickable(Activity activity, TextView contentTXV) {
        if (activity == null || contentTXV == null)
            return;
        String target_string = contentTXV.getText().toString();
        if (target_string.length() < 5)
            return;

        SpannableStringBuilder clickSpannableString = new SpannableStringBuilder();
        clickSpannableString.append(target_string);
        // Only the first occurrence is linked; later links in the same text stay plain.
        int s = target_string.indexOf("http", 0);
        int e;
        RareFunction.debug("s:" + s, 5);
        if (s > -1) {
            final String url;
            // The link ends at the first newline after its start, else at the first space, else
            // at the text's end.
            if ((e = target_string.indexOf("\n", s + 1)) == -1)
                if ((e = target_string.indexOf(" ", s + 1)) == -1)
                    e = target_string.length();

            // For the text "ab http xy", s is 3 and the first space searched from index 4 is at 7,
            // so the link covers "http". With no newline or space after it, the link runs to the
            // end of the text.
            RareFunction.debug("e:" + e, 5);
            // e is never -1 here, since the fallback sets it to the length, so this branch runs
            // whenever "http" was found.
            if (e > -1) {
                url = target_string.substring(s, e);

                // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge of the link is not
                // covered by the span.
                clickSpannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // url was fixed when the span was built, so the click opens that address
                        // even if the TextView's text changes later.
                        Intent intent = new Intent(activity, DafWebviewWindow.class);
                        intent.putExtra("URL", url);
                        activity.startActivity(intent);
                        // Sets the enter and exit animations for this launch; it has to follow
                        // startActivity to apply to it.
                        activity.overridePendingTransition(R.anim.slide_in_down, R.anim.not_move);
                    }
                }, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                clickSpannableString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.charcoal_grey)), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // setMovementMethod is what routes touches to the ClickableSpan; without it the span is
        // drawn but tapping does nothing.
        contentTXV.setText(clickSpannableString);
        contentTXV.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Logs one unit added to the cart to Firebase Analytics, then the same add to Facebook App
     * Events with price as the value to sum. price and value arrive as strings and are parsed with
     * Double.parseDouble before either event is logged. A non-numeric string therefore logs
     * nothing and goes to Error_log.ErrProcess, and an empty currency also logs nothing.
     */
    public static void DafEvent_ADD_TO_CART(final Activity activity, String item_category, String item_name, String item_id, String location_id, String value, String price, String currency) {
        try {
            // A null currency passes this test and reaches getTrueMoney, whose trim() throws; the
            // catch below reports it.
            if ("".equals(currency))
                return;
            // Turns a display label such as "NT$" into its ISO code "TWD"; unknown labels pass
            // through unchanged.
            String _currency=getTrueMoney(currency);
            Bundle params;
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            //======firebase=======
            params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CURRENCY, _currency);
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, item_category);
            params.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
            params.putString("location_id", location_id);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
            params.putDouble(FirebaseAnalytics.Param.PRICE, Double.parseDouble(price));
            // Quantity is fixed at 1, and value and price are logged separately as given; the code
            // never multiplies them.
            params.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
            params.putDouble(FirebaseAnalytics.Param.VALUE, Double.parseDouble(value));

            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, params);

            //=======Facebook===================
			AppEventsLogger logger = AppEventsLogger.newLogger(activity);
			Bundle parameters = new Bundle();
			parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, _currency);
			parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
			parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, item_id);
			// Facebook receives price, not value, as the amount for this event.
			logger.logEvent("fb_mobile_add_to_cart", Double.parseDouble(price), parameters);
        } catch (Exception e) {
            Error_log.ErrProcess(e);
        }
    }

    /**
     * Logs a completed purchase to Firebase, then a purchase with its amount to Facebook App
     * Events. putDouble unboxes the Double arguments, so a null shipping, tax or value throws
     * before the Firebase event and nothing is logged.
     */
    public static void DafEvent_ECOMMERCE_PURCHASE(Activity activity, String coupon, Double shipping, Double tax, String transaction_id, Double value, String currency, int total_item_quantity, String products) {
        try {
            String _currency=getTrueMoney(currency);

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.COUPON, coupon);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, _currency);
            bundle.putDouble(FirebaseAnalytics.Param.SHIPPING, shipping);
            bundle.putDouble(FirebaseAnalytics.Param.TAX, tax);
            bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, transaction_id);
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, value);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);

            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            Bundle parameters = new Bundle();
            parameters.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, total_item_quantity);
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            // Facebook's content id here is the transaction id, not a product id.
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, transaction_id);
            parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, _currency);
            // Currency.getInstance accepts only ISO 4217 codes. A label that getTrueMoney does not
            // map, such as "EUR€", throws IllegalArgumentException here, after the Firebase event
            // has already been logged.
            logger.logPurchase(BigDecimal.valueOf(value), Currency.getInstance(_currency), parameters);
        } catch (Exception e) {
            Error_log.ErrProcess(e);
        }
    }

    /**
     * Sends the same pair of events as DafEvent_ADD_TO_CART for a wishlist add, but with
     * already-parsed numbers and location_id fixed at "0". A null price or value throws on
     * unboxing before the Firebase event, so neither event is logged.
     */
    public static void DafEvent_ADD_TO_WISHLIST(Activity activity, String item_category, String item_name, String item_id, Double value, Double price, String currency) {
        try {
            String _currency=getTrueMoney(currency);
            Bundle params;

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

            params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CURRENCY, _currency);
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, item_category);
            params.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
            params.putString("location_id", "0");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
            params.putDouble(FirebaseAnalytics.Param.PRICE, price);
            params.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
            params.putDouble(FirebaseAnalytics.Param.VALUE, value);

            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, params);

            //==========Facebook===============
			AppEventsLogger logger = AppEventsLogger.newLogger(activity);
			Bundle parameters = new Bundle();
			parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, _currency);
			parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
			parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, item_id);
			// The Facebook amount for this event is price.
			logger.logEvent("fb_mobile_add_to_wishlist", price, parameters);
        } catch (Exception e) {
            Error_log.ErrProcess(e);
        }
    }

    /**
     * Firebase only; no Facebook event is sent when checkout begins.
     */
    public static void DafEvent_BEGIN_CHECKOUT(final Activity activity, String coupon, Double value, String currency) {
        try {
            String _currency=getTrueMoney(currency);
            Bundle params;

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            params = new Bundle();
            params.putString(FirebaseAnalytics.Param.COUPON, coupon);
            params.putString(FirebaseAnalytics.Param.CURRENCY, _currency);
            params.putDouble(FirebaseAnalytics.Param.VALUE, value);

            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, params);
        } catch (Exception e) {
            Error_log.ErrProcess(e);
        }
    }

    /**
     * Firebase only; the refund is logged as one unit carrying the given total value.
     */
    public static void DafEvent_PURCHASE_REFUND(Activity activity, String transaction_id, Double value, String currency) {
        try {
            String _currency=getTrueMoney(currency);
            Bundle params;

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CURRENCY, _currency);
            params.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
            params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, transaction_id);
            params.putDouble(FirebaseAnalytics.Param.VALUE, value);

            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.REFUND, params);
        } catch (Exception e) {
            Error_log.ErrProcess(e);
        }
    }

    /**
     * Firebase receives item_id and location_id, while Facebook's viewed-content event uses
     * location_id as its content id. Unlike DafEvent_ADD_TO_CART, an empty currency is not
     * rejected and is logged as it is.
     */
    public static void DafEvent_VIEW_ITEM(Activity activity, String item_id, String location_id, Double value, String currency) {
        try {
            Bundle params;
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            String _currency=getTrueMoney(currency);
            params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CURRENCY, _currency);
            params.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
            params.putString("location_id", location_id);
            params.putDouble(FirebaseAnalytics.Param.VALUE, value);
            // The literal "view_item" is the same name as Firebase's standard view-item event.
            mFirebaseAnalytics.logEvent("view_item", params);
            //===========Facebook==============
			AppEventsLogger logger = AppEventsLogger.newLogger(activity);
			Bundle parameters = new Bundle();
			parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
			parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, location_id);
			parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, _currency);
			logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, value, parameters);
        } catch (Exception e) {
            Error_log.ErrProcess(e);
        }
    }

    /**
     * Firebase only, carrying just the category.
     */
    public static void DafEvent_VIEW_ITEM_LIST(Activity activity, String item_category) {
        try {
            Bundle params;

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

            params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, item_category);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, params);
        } catch (Exception e) {
            Error_log.ErrProcess(e);
        }
    }

    /**
     * view_search_result goes only to Facebook, as its success parameter; Firebase receives only
     * the search term.
     */
    public static void DafEvent_VIEW_SEARCH_RESULTS(Activity activity, String search_term, String view_search_result) {
        try {
            Bundle params;
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

            params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SEARCH_TERM, search_term);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_SEARCH_RESULTS, params);

            //=======Facebook==============
			AppEventsLogger logger = AppEventsLogger.newLogger(activity);
			Bundle parameters = new Bundle();
			parameters.putString(AppEventsConstants.EVENT_PARAM_SEARCH_STRING, search_term);
			parameters.putString(AppEventsConstants.EVENT_PARAM_SUCCESS, view_search_result);
			logger.logEvent(AppEventsConstants.EVENT_NAME_SEARCHED, parameters);

        } catch (Exception e) {
            Error_log.ErrProcess(e);
        }
    }

    /**
     * Sends a free-form string to Firebase under the custom event "RD_LOG".
     */
    public static void DafEvent_RD_LOG_FIREBASE(Activity activity, String rd_log_string) {
        try {
            Bundle params;
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

            params = new Bundle();
            params.putString("RD_LOG_String", rd_log_string);

            mFirebaseAnalytics.logEvent("RD_LOG", params);
        } catch (Exception e) {
            Error_log.ErrProcess(e);
        }
    }

    // DafEvent

    public static void DafEvent(Activity activity, String id, String name, String type) {
        // Logs a select_content event. Unlike the DafEvent_ methods above, this method and the
        // next two have no try/catch, so any exception reaches the caller.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Logs EventName with a single parameter whose name is Param and whose value is id.
     */
    public static void DafCustomEvent(Activity activity, String Param, String id, String EventName) {
        Bundle bundle = new Bundle();
        bundle.putString(Param, id);
        FirebaseAnalytics.getInstance(activity).logEvent(EventName, bundle);
    }

    /**
     * The login methods call this after success, passing "D+AF", "FB" or "Line" as the method.
     */
    public static void DafLoginLog(Activity activity, String type) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, type);
        FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    // Restores the saved user on first use and reports whether it is logged in
    public static boolean isDafLogin(Activity act) {
        // The saved copy is read only while DafConfig.dafUser is null. Once a user object exists
        // in memory, later calls in the same process only ask it isLoginOK.
        if (DafConfig.dafUser == null) {
            SharedPreferences pref = act.getSharedPreferences("DAF_PREF", Context.MODE_PRIVATE);
            // PREF_DAFUSER holds the hex string that LoadProfile writes through SerializableObj.
            String seria_u = pref.getString("PREF_DAFUSER", null);
            if (seria_u != null) {
                DafConfig.dafUser = (DafUser) DafFunction.UnSerializableObj(seria_u);
                // A string that cannot be turned back into an object is removed, so later calls do
                // not retry it. A restored user who is not logged in still stays in
                // DafConfig.dafUser, and false is returned.
                if (DafConfig.dafUser == null)
                    pref.edit().remove("PREF_DAFUSER").commit();
                else if (DafConfig.dafUser.isLoginOK())
                    return true;
            }
            return false;
        } else if (DafConfig.dafUser.isLoginOK())
            return true;
        return false;
    }

    /**
     * Returns 1 for an acceptable password that matches pw_2, -2 on a mismatch and -1 for a weak
     * one. Later checks overwrite earlier ones, so weakness wins: "abc" with "abd" goes -1, then
     * -2, then -1. "abc123" with "abc124" gives -2. pw_1 must be non-null; a null pw_2 simply
     * counts as a mismatch.
     */
    public static int CheckPwIsOk(String pw_1, String pw_2) {
        int ret = 1;
        if (pw_1.length() < 6)
            ret = -1;
        if (!pw_1.equals(pw_2))
            ret = -2;
        // Requires at least one digit, one ASCII letter, no whitespace and six or more characters,
        // so it also covers the length check above.
        String pattern = "^(?=.*[0-9])(?=.*[a-zA-Z])(?=\\S+$).{6,}$";
        if (!pw_1.matches(pattern))
            ret = -1;
        return ret;
    }

    /**
     * Signs in again at most once per 300000 ms (five minutes), using the method that the last
     * successful login stored in PREF_UserLoginType. With login_ts at 0 the first call always
     * runs; a second call two minutes later sees 120000 ms and does nothing. No Handler is passed,
     * so results are not reported.
     */
    public static void BackgroundReloginProcess(final Activity activity) {
        final SharedPreferences pref = activity.getSharedPreferences("DAF_PREF", Context.MODE_PRIVATE);
        long ts = System.currentTimeMillis();
        if (ts - login_ts > 300000) {
            // The timestamp is set before the login starts, so a failed relogin is not retried
            // until the window has passed.
            login_ts = ts;
            switch (pref.getInt("PREF_UserLoginType", -1)) {
                case 1:
                    (new Thread() {
                        @Override
                        public void run() {
                            // Email and password come from DafUserEmail and PWPWPW in DAF_PREF;
                            // empty strings are sent when those keys are missing.
                            CallDAFLogin(activity, null, pref.getString("DafUserEmail", ""), pref.getString("PWPWPW", ""));
                        }
                    }).start();
                    break;
                case 2:
                    String token = pref.getString("PREF_KEY_FB_TOKEN", null);
                    // Without a saved token, the relogin is skipped with no report.
                    if (token != null)
                        CallFBLogin(activity, null, token);
                    break;
                case 4:
                    String line_id = pref.getString("PREF_KEY_LINE_ID", null);
                    if (line_id != null)
                        CallLineLogin(activity, null, line_id);
                    break;
                // Any other value, including -1 when nothing is stored and 16 from phone login,
                // only calls LoadProfile.
                default:
                    LoadProfile(activity, null);
            }
        }
    }

    /**
     * Fetches the profile on a new thread, copies it into DafConfig.dafUser (creating it if
     * needed), saves it as PREF_DAFUSER, then registers the push token. h, if given, receives what
     * 210 after a successful save and 211 when the server's s is 0 or below. An exception outside
     * the inner try sends nothing.
     */
    public static void LoadProfile(final Activity activity, final Handler h) {
        (new Thread() {
            @Override
            public void run() {
                OkHttp ok = new OkHttp(activity, DafConfig.getUrl(activity, "/api/getProfile"));
                ok.SetGet();
                ok.SetIsUpdateCookie(true);
                try {
                    JSONObject json = new JSONObject(ok.getResponseString("UTF-8", false));
                    RareFunction.debug("bigya loginresult:" + json, 5);
                    // Success here is s > 0, whereas the login methods require s == 1.
                    if (json.getInt("s") > 0) {
                        if (DafConfig.dafUser == null) {
                            DafConfig.dafUser = new DafUser();
                        }
                        if (!json.isNull("myScoreMsg"))
                            DafConfig.myScoreMsg = json.getString("myScoreMsg");
                        if (!json.isNull("needScore"))
                            DafConfig.dafUser.needScore = Integer.parseInt(json.getString("needScore"));
                        if (!json.isNull("OwnDCoin"))
                            DafConfig.dafUser.OwnDcoin = json.getString("OwnDCoin");

                        JSONObject data = json.getJSONObject("Data");
                        DafConfig.dafUser.member_id = RareFunction.getJsonString(data, "member_id");
                        DafConfig.dafUser.account = RareFunction.getJsonString(data, "account");
                        DafConfig.dafUser.member_from = RareFunction.getJsonString(data, "member_from");
                        DafConfig.dafUser.user_name = RareFunction.getJsonString(data, "user_name");
                        DafConfig.dafUser.birthday_day = RareFunction.getJsonString(data, "birthday_day");
                        DafConfig.dafUser.birthday_day_effect_date = RareFunction.getJsonString(data, "birthday_day_effect_date");
                        // age is parsed outside the inner try. A missing or non-numeric age jumps
                        // to the outer catch, so nothing is saved, no message is sent and
                        // AppPushTokenApi is skipped.
                        DafConfig.dafUser.age = Integer.parseInt(data.getString("age"));
                        DafConfig.dafUser.gender = RareFunction.getJsonString(data, "gender");
                        DafConfig.dafUser.city_code = RareFunction.getJsonString(data, "city_code");
                        DafConfig.dafUser.zip_id = RareFunction.getJsonString(data, "zip_id");
                        DafConfig.dafUser.zip_code = RareFunction.getJsonString(data, "zip_code");
                        DafConfig.dafUser.lv_name = RareFunction.getJsonString(data, "lv_name");
                        DafConfig.dafUser.country = RareFunction.getJsonString(data, "country");
                        DafConfig.dafUser.fbName = RareFunction.getJsonString(data, "fbName");
                        DafConfig.dafUser.lineName = RareFunction.getJsonString(data, "lineName");
                        // getString and getBoolean throw on a missing key. The first failure skips
                        // the rest of this block, but the user is still saved and 210 is sent with
                        // the fields read so far.
                        try {
                            DafConfig.dafUser.address = "".equals(data.getString("address")) ? "" : data.getString("address");
                            DafConfig.dafUser.mobile = "".equals(data.getString("mobile")) ? "" : data.getString("mobile");
                            // Numeric fields treat an empty string as 0, so Integer.parseInt never
                            // sees "".
                            DafConfig.dafUser.cash = "".equals(data.getString("cash")) ? 0 : Integer.parseInt(data.getString("cash"));
                            DafConfig.dafUser.point = "".equals(data.getString("point")) ? 0 : Integer.parseInt(data.getString("point"));
                            DafConfig.dafUser.lv = "".equals(data.getString("lv")) ? 0 : Integer.parseInt(data.getString("lv"));
                            DafConfig.dafUser.black_lv = "".equals(data.getString("black_lv")) ? 0 : Integer.parseInt(data.getString("black_lv"));
                            DafConfig.dafUser.card_img = "".equals(data.getString("card_img")) ? "" : data.getString("card_img");
                            DafConfig.dafUser.flaps_status = "".equals(data.getString("flaps_status")) ? 0 : Integer.parseInt(data.getString("flaps_status"));

                            // Foot sizes of "0.0" (and "0" for foot_cs) are stored as "", so an
                            // unmeasured size reads as blank rather than zero.
                            DafConfig.dafUser.foot_l = "0.0".equals(data.getString("foot_l")) ? "" : data.getString("foot_l");
                            DafConfig.dafUser.foot_w = "0.0".equals(data.getString("foot_w")) ? "" : data.getString("foot_w");
                            DafConfig.dafUser.foot_r = "0.0".equals(data.getString("foot_r")) ? "" : data.getString("foot_r");
                            DafConfig.dafUser.foot_cs = "0".equals(data.getString("foot_cs")) ? "" : data.getString("foot_cs");
                            DafConfig.dafUser.foot_shape = "".equals(data.getString("foot_shape")) ? "" : data.getString("foot_shape");
                            DafConfig.dafUser.foot_scan_status = "".equals(data.getString("foot_scan_status")) ? 0 : Integer.parseInt(data.getString("foot_scan_status"));

                            // Any value other than "0", including "", counts as opted in.
                            DafConfig.dafUser.isEdmEmail = !"0".equals(data.getString("checkEdmEmail"));
                            DafConfig.dafUser.invoice_number = !"".equals(data.getString("invoice_number")) ? data.getString("invoice_number") : "";
                            DafConfig.dafUser.isEmailOK = data.getBoolean("isEmailOk");
                            DafConfig.dafUser.isMobileOK = data.getBoolean("isMobileOk");
                            DafConfig.dafUser.isFbOK = data.getBoolean("isFbOk");
                            DafConfig.dafUser.isLineOK = data.getBoolean("isLineOk");
                        } catch (Exception e) {
                            Error_log.ErrProcess(e);
                        }
                        // commit() writes synchronously on this background thread, so the saved
                        // user is on disk before the handler receives 210.
                        SharedPreferences pref = activity.getSharedPreferences("DAF_PREF", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("PREF_DAFUSER", DafFunction.SerializableObj(DafConfig.dafUser));
                        editor.commit();
                        if (h != null) {
                            Message msg = new Message();
                            msg.what = 210;
                            h.sendMessage(msg);
                        }
                    } else {
                        if (h != null) {
                            Message msg = new Message();
                            msg.what = 211;
                            h.sendMessage(msg);
                        }
                    }
                    // Runs after both success and a non-positive s, but not after an exception.
                    AppPushTokenApi(activity);
                } catch (Exception e) {
                    Error_log.ErrProcess(e);
                }
            }
        }).start();
    }

    // DAF Login Server
    public static void CallDAFLogin(final Activity activity, final Handler h, String LoginAc, String Password) {
        // Logs in with account and password on the calling thread. h receives what 210 with the
        // server's msg as obj when s == 1, 211 with msg otherwise, and 211 with no obj when the
        // request or parsing throws. On success it records login type 1, so
        // BackgroundReloginProcess relogs by password.
        long t = System.currentTimeMillis();
        String url = DafConfig.getUrl(activity, "/auth/ajaxLogin");
        OkHttp ok = new OkHttp(activity, url);
        ok.SetIsUpdateCookie(true);

        ok.SetPost();
        ok.SetParadata("fromApp", "App");
        ok.SetParadata("t", String.valueOf(t));
        ok.SetParadata("account", LoginAc);
        ok.SetParadata("password", Password);
        // verifyKey is the MD5 of t, a fixed string, the account and the password concatenated.
        // The t hashed here is the same reading sent as "t", so both come from the single
        // currentTimeMillis call above.
        ok.SetParadata("verifyKey", RareFunction.getMD5(String.valueOf(t) + "YOUR_VERIFY_SALT" + LoginAc + Password));
        try {
            String json_str = ok.getResponseString("UTF-8");
            RareFunction.debug(json_str, 2);
            JSONObject json = new JSONObject(json_str);
            Message localMessage = new Message();
            if (json.getInt("s") == 1) {
                localMessage.what = 210;
                // Only member_id, user_name and the login type are set here; the rest of the
                // profile keeps its old values until LoadProfile fills them.
                if (DafConfig.dafUser == null) {
                    DafConfig.dafUser = new DafUser();
                }
                DafConfig.dafUser.member_id = json.getString("memberId");
                DafConfig.dafUser.user_name = json.getString("user_name");

                DafConfig.dafUser.UserLoginType = 1;
                RareFunction.debug("MenuReset:" + DafConfig.dafUser.UserLoginType, 4);
                SharedPreferences pref = activity.getSharedPreferences("DAF_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("PREF_UserLoginType", 1);
                editor.commit();
                DafLoginLog(activity, "D+AF");
            } else {
                localMessage.what = 211;
            }
            // This is read after the branch, so a response without "msg" throws into the catch.
            // The caller then receives a bare 211, even when s was 1 and the preference was
            // already written.
            localMessage.obj = json.getString("msg");
            if (h != null) {
                h.sendMessage(localMessage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Message localMessage = new Message();
            localMessage.what = 211;
            if (h != null) {
                h.sendMessage(localMessage);
            }
        }
    }

    // DAF Login Server  phone
    public static void CallDAFLoginByPhone(final Activity activity, final Handler h, String mobile, String zone, String password) {
        // Works the same as CallDAFLogin, but the account is a mobile number sent with a separate
        // zone field. Success records login type 16, and for that type BackgroundReloginProcess
        // only refreshes the profile.
        long t = System.currentTimeMillis();
        String url = DafConfig.getUrl(activity, "/auth/ajaxLogin");
        OkHttp ok = new OkHttp(activity, url);
        ok.SetIsUpdateCookie(true);

        ok.SetPost();
        ok.SetParadata("fromApp", "App");
        ok.SetParadata("t", String.valueOf(t));
        ok.SetParadata("account", mobile);
        ok.SetParadata("zone", zone);
        ok.SetParadata("password", password);
        // zone is sent but not hashed; verifyKey covers only t, the fixed string, mobile and
        // password.
        ok.SetParadata("verifyKey", RareFunction.getMD5(String.valueOf(t) + "YOUR_VERIFY_SALT" + mobile + password));
        try {
            String json_str = ok.getResponseString("UTF-8");
            RareFunction.debug(json_str, 2);
            JSONObject json = new JSONObject(json_str);
            Message localMessage = new Message();
            if (json.getInt("s") == 1) {
                localMessage.what = 210;
                if (DafConfig.dafUser == null) {
                    DafConfig.dafUser = new DafUser();
                }
                DafConfig.dafUser.member_id = json.getString("memberId");
                DafConfig.dafUser.user_name = json.getString("user_name");

                DafConfig.dafUser.UserLoginType = 16;
                RareFunction.debug("MenuReset:" + DafConfig.dafUser.UserLoginType, 4);
                SharedPreferences pref = activity.getSharedPreferences("DAF_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("PREF_UserLoginType", 16);
                editor.commit();
                DafLoginLog(activity, "D+AF");
            } else {
                localMessage.what = 211;
            }
            localMessage.obj = json.getString("msg");
            if (h != null) {
                h.sendMessage(localMessage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Message localMessage = new Message();
            localMessage.what = 211;
            if (h != null)
                h.sendMessage(localMessage);
        }
    }

    // DAF LogOut (To web server)
    public static void CallDAFLogout(final Activity activity) {
        // Runs InsiderAttr_logout on the calling thread. Then, on a new thread, it removes every
        // key in DAF_PREF, including the saved user, login type, stored sign-in values and viewing
        // history, before calling the server's logout.
        DafInsiderEvent.InsiderAttr_logout();
        (new Thread() {
            @Override
            public void run() {
                SharedPreferences appSP = activity.getSharedPreferences("DAF_PREF", Context.MODE_PRIVATE);
                // The preferences are cleared before the network call, so the local logout holds
                // even if the request below fails.
                appSP.edit().clear().commit();
                String url = DafConfig.getUrl(activity, "/member/logout");
                OkHttp ok = new OkHttp(activity, url);
                ok.SetIsUpdateCookie(true);
                ok.SetGet();
                try {
                    ok.getResponseString("UTF-8", false);
                    // The toast appears only after the server call returns without throwing.
                    RareFunction.ToastMsg(activity, activity.getResources().getString(R.string.daf_00001234));
                } catch (Exception e) {
                    Error_log.ErrProcess(e);
                }
            }
        }).start();
    }

    // Facebook Login Server
    public static void CallFBLogin(final Activity activity, final Handler h, final String FB_TOKEN) {
        (new Thread() {
            @Override
            public void run() {
                // Runs on its own thread and posts the Facebook access token to /member/fbauth. h
                // receives 210 on s == 1 and 211 otherwise or on error, with no obj in any case.
                // Success records login type 2, and BackgroundReloginProcess then reads the token
                // from PREF_KEY_FB_TOKEN.
                String url = DafConfig.getUrl(activity, "/member/fbauth");
                OkHttp ok = new OkHttp(activity, url);
                ok.SetIsUpdateCookie(true);
                ok.SetPost();
                ok.SetParadata("source2", "1");
                ok.SetParadata("access_token", FB_TOKEN);
                try {
                    String json_str = ok.getResponseString("UTF-8");
                    JSONObject json = new JSONObject(json_str);
                    Message localMessage = new Message();
                    if (json.getInt("s") == 1) {
                        localMessage.what = 210;
                        if (DafConfig.dafUser == null) {
                            DafConfig.dafUser = new DafUser();
                        }
                        DafConfig.dafUser.member_id = json.getString("memberId");
                        DafConfig.dafUser.user_name = json.getString("user_name");

                        DafConfig.dafUser.UserLoginType = 2;
                        SharedPreferences pref = activity.getSharedPreferences("DAF_PREF", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt("PREF_UserLoginType", 2);
                        editor.commit();
                        DafLoginLog(activity, "FB");
                    } else {
                        localMessage.what = 211;
                    }
                    if (h != null)
                        h.sendMessage(localMessage);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Message localMessage = new Message();
                    localMessage.what = 211;
                    if (h != null)
                        h.sendMessage(localMessage);
                }
            }
        }).start();
    }

    /**
     * Works like CallFBLogin, but posts the Line ID with a timestamp and an MD5 verifyKey of t, a
     * fixed string and the ID. Success records login type 4, which BackgroundReloginProcess pairs
     * with PREF_KEY_LINE_ID.
     */
    public static void CallLineLogin(final Activity activity, final Handler h, final String LineID) {
        (new Thread() {
            @Override
            public void run() {
                String url = DafConfig.getUrl(activity, "/auth/AppLineLogin");
                OkHttp ok = new OkHttp(activity, url);
                ok.SetIsUpdateCookie(true);
                ok.SetPost();
                ok.SetParadata("LineID", LineID);
                long t = System.currentTimeMillis();
                ok.SetParadata("t", String.valueOf(t));
                ok.SetParadata("verifyKey", RareFunction.getMD5(String.valueOf(t) + "YOUR_VERIFY_SALT" + LineID));
                String json_str;
                try {
                    json_str = ok.getResponseString("UTF-8");
                    JSONObject json = new JSONObject(json_str);
                    Message localMessage = new Message();
                    if (json.getInt("s") == 1) {
                        localMessage.what = 210;
                        if (DafConfig.dafUser == null) {
                            DafConfig.dafUser = new DafUser();
                        }
                        DafConfig.dafUser.member_id = json.getString("memberId");
                        DafConfig.dafUser.user_name = json.getString("user_name");

                        DafConfig.dafUser.UserLoginType = 4;
                        SharedPreferences pref = activity.getSharedPreferences("DAF_PREF", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt("PREF_UserLoginType", 4);
                        editor.commit();
                        DafLoginLog(activity, "Line");
                    } else {
                        localMessage.what = 211;
                    }
                    if (h != null)
                        h.sendMessage(localMessage);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Message localMessage = new Message();
                    localMessage.what = 211;
                    if (h != null)
                        h.sendMessage(localMessage);
                }
            }
        }).start();
    }

    /**
     * Asks Firebase Messaging for the current token without blocking. Only when that succeeds does
     * it start a thread that adds the advertising ID and posts both, with the device model, to
     * /api/AppPushToken. Failures are only logged and never reported to the caller.
     */
    public static void AppPushTokenApi(Activity activity) {
        // Get token
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            final String token = task.getResult();
                            Log.d("FCM", "FCM:" + token);
                            (new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
                                        String adId = null;
                                        // When no info is returned, adId stays null and null is
                                        // passed to SetParadata.
                                        if (adInfo != null) adId = adInfo.getId();
                                        String url = DafConfig.getUrl(activity, "/api/AppPushToken");
                                        OkHttp ok = new OkHttp(activity, url);
                                        ok.SetPost();
                                        ok.SetParadata("DType", "Android " + Build.MODEL);
                                        ok.SetParadata("pushToken", token);
                                        ok.SetParadata("ADToken", adId);
                                        String json_str = ok.getResponseString();
                                        RareFunction.debug("FCM:" + json_str, 2);
                                    } catch (Exception ex) {
                                        Error_log.ErrProcess(ex);
                                    }
                                }
                            }).start();

                        } else {
                            Log.w("FCM", "getInstanceId failed", task.getException());
                        }
                    }
                });
    }

    // AlertView
    public static AlertDialog AlertBox(final Activity activity, int type, final View view, final View.OnClickListener OnClickListener1,
                                       final View.OnClickListener OnClickListener2, View.OnClickListener OnClickListener3,
                                       ArrayList<String> view_data, boolean notCancelable, DialogInterface.OnCancelListener cancelListener) {

        // Fills the caller's inflated layout according to type, shows it as a dialog, and returns
        // that dialog, or null if the activity is finishing. view_data holds texts by position.
        // Types 1 and 6: title, hint, second hint, button1, button2. Types 2 and 3: title,
        // button1, button2. Types 4 and 7: title, text, second text, button1, button2. Type 5 adds
        // button3 at index 5. Any other type shows view unchanged.
        if (activity.isFinishing())
            return null;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        switch (type) {
            case 1: {
                TextView title = (TextView) view.findViewById(R.id.title);
                EditText data = (EditText) view.findViewById(R.id.data);
                EditText data2 = (EditText) view.findViewById(R.id.data2);
                Button button1 = (Button) view.findViewById(R.id.button1);
                Button button2 = (Button) view.findViewById(R.id.button2);
                //------------------
                if (view_data.get(0) != null) {
                    title.setVisibility(View.VISIBLE);
                    title.setText(view_data.get(0));
                }
                data.setHint(view_data.get(1));
                if (!view_data.get(2).equals("")) {
                    data2.setVisibility(View.VISIBLE);
                    data2.setHint(view_data.get(2));
                } else
                    data2.setVisibility(View.GONE);

                button1.setText(view_data.get(3));
                button1.setOnClickListener(OnClickListener1);
                button2.setText(view_data.get(4));
                button2.setOnClickListener(OnClickListener2);
                break;
            }

            // Types 2 and 3 bind the same views in the same way; an empty title is hidden with
            // GONE.
            case 2: {
                TextView title = (TextView) view.findViewById(R.id.title);
                Button button1 = (Button) view.findViewById(R.id.button1);
                Button button2 = (Button) view.findViewById(R.id.button2);
                if (!view_data.get(0).equals("")) {
                    title.setVisibility(View.VISIBLE);
                    title.setText(view_data.get(0));
                } else {
                    title.setVisibility(View.GONE);
                }
                button1.setText(view_data.get(1));
                button1.setOnClickListener(OnClickListener1);
                button2.setText(view_data.get(2));
                button2.setOnClickListener(OnClickListener2);
                break;
            }

            case 3: {
                TextView title = (TextView) view.findViewById(R.id.title);
                Button button1 = (Button) view.findViewById(R.id.button1);
                Button button2 = (Button) view.findViewById(R.id.button2);
                if (!view_data.get(0).equals("")) {
                    title.setVisibility(View.VISIBLE);
                    title.setText(view_data.get(0));
                } else
                    title.setVisibility(View.GONE);
                button1.setText(view_data.get(1));
                button1.setOnClickListener(OnClickListener1);
                button2.setText(view_data.get(2));
                button2.setOnClickListener(OnClickListener2);
                break;
            }

            case 4: {
                TextView title = (TextView) view.findViewById(R.id.title);
                ImageView underline = (ImageView) view.findViewById(R.id.underline);
                TextView data = (TextView) view.findViewById(R.id.data);
                TextView data2 = (TextView) view.findViewById(R.id.data2);
                Button button1 = (Button) view.findViewById(R.id.button1);
                Button button2 = (Button) view.findViewById(R.id.button2);

                if (!view_data.get(0).equals("")) {
                    title.setVisibility(View.VISIBLE);
                    title.setText(view_data.get(0));
                } else {
                    // INVISIBLE keeps the title's space, while the underline is removed entirely.
                    title.setVisibility(View.INVISIBLE);
                    underline.setVisibility(View.GONE);
                }
                if (!view_data.get(1).equals("")) {
                    data.setText(view_data.get(1));
                    data.setGravity(Gravity.CENTER);
                } else
                    data.setVisibility(View.GONE);
                if (!view_data.get(2).equals("")) {
                    data2.setVisibility(View.VISIBLE);
                    data2.setText(view_data.get(2));
                } else
                    data2.setVisibility(View.GONE);
                // A null listener hides its button and its view_data text is never read, so
                // entries for unused trailing buttons may be left out of the list.
                if (OnClickListener1 != null) {
                    button1.setText(view_data.get(3));
                    button1.setOnClickListener(OnClickListener1);
                } else {
                    button1.setVisibility(View.GONE);
                }
                if (OnClickListener2 != null) {
                    button2.setText(view_data.get(4));
                    button2.setOnClickListener(OnClickListener2);
                } else {
                    button2.setVisibility(View.GONE);
                }
                break;
            }

            // Handles buttons the same way as type 4, but with EditText fields, a null hint that
            // hides the first field, and a third button labelled from entry 5.
            case 5: {
                TextView title = (TextView) view.findViewById(R.id.title);
                EditText data = (EditText) view.findViewById(R.id.data);
                EditText data2 = (EditText) view.findViewById(R.id.data2);
                Button button1 = (Button) view.findViewById(R.id.button1);
                Button button2 = (Button) view.findViewById(R.id.button2);
                Button button3 = (Button) view.findViewById(R.id.button3);
                //------------------
                if (view_data.get(0) != null) {
                    title.setVisibility(View.VISIBLE);
                    title.setText(view_data.get(0));
                }
                if (view_data.get(1) != null) {
                    data.setHint(view_data.get(1));
                } else {
                    data.setVisibility(View.GONE);
                }
                if (!view_data.get(2).equals("")) {
                    data2.setVisibility(View.VISIBLE);
                    data2.setHint(view_data.get(2));
                } else
                    data2.setVisibility(View.GONE);
                if (OnClickListener1 != null) {
                    button1.setText(view_data.get(3));
                    button1.setOnClickListener(OnClickListener1);
                } else {
                    button1.setVisibility(View.GONE);
                }
                if (OnClickListener2 != null) {
                    button2.setText(view_data.get(4));
                    button2.setOnClickListener(OnClickListener2);
                } else {
                    button2.setVisibility(View.GONE);
                }
                if (OnClickListener3 != null) {
                    button3.setText(view_data.get(5));
                    button3.setOnClickListener(OnClickListener3);
                } else {
                    button3.setVisibility(View.GONE);
                }
                break;
            }

            case 6: {
                TextView titleTXV = (TextView) view.findViewById(R.id.title);
                EditText data = (EditText) view.findViewById(R.id.data);
                EditText data2 = (EditText) view.findViewById(R.id.data2);
                Button button1 = (Button) view.findViewById(R.id.button1);
                Button button2 = (Button) view.findViewById(R.id.button2);
                //------------------
                if (view_data.get(0) != null) {
                    titleTXV.setVisibility(View.VISIBLE);
                    titleTXV.setText(view_data.get(0));
                }
                data.setHint(view_data.get(1));
                // Only type 6 switches the first field to numeric input; otherwise it matches type
                // 1.
                data.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (!view_data.get(2).equals("")) {
                    data2.setVisibility(View.VISIBLE);
                    data2.setHint(view_data.get(2));
                } else
                    data2.setVisibility(View.GONE);
                button1.setText(view_data.get(3));
                button1.setOnClickListener(OnClickListener1);
                button2.setText(view_data.get(4));
                button2.setOnClickListener(OnClickListener2);
                break;
            }
            // Same as type 4, except the text keeps the layout's gravity instead of being centred.
            case 7: {
                TextView title = (TextView) view.findViewById(R.id.title);
                ImageView underline = (ImageView) view.findViewById(R.id.underline);
                TextView data = (TextView) view.findViewById(R.id.data);
                TextView data2 = (TextView) view.findViewById(R.id.data2);
                Button button1 = (Button) view.findViewById(R.id.button1);
                Button button2 = (Button) view.findViewById(R.id.button2);

                if (!view_data.get(0).equals("")) {
                    title.setVisibility(View.VISIBLE);
                    title.setText(view_data.get(0));
                } else {
                    title.setVisibility(View.INVISIBLE);
                    underline.setVisibility(View.GONE);
                }
                if (!view_data.get(1).equals(""))
                    data.setText(view_data.get(1));
                else
                    data.setVisibility(View.GONE);
                if (!view_data.get(2).equals("")) {
                    data2.setVisibility(View.VISIBLE);
                    data2.setText(view_data.get(2));
                } else
                    data2.setVisibility(View.GONE);
                if (OnClickListener1 != null) {
                    button1.setText(view_data.get(3));
                    button1.setOnClickListener(OnClickListener1);
                } else {
                    button1.setVisibility(View.GONE);
                }
                if (OnClickListener2 != null) {
                    button2.setText(view_data.get(4));
                    button2.setOnClickListener(OnClickListener2);
                } else {
                    button2.setVisibility(View.GONE);
                }
                break;
            }
        }
        builder.setView(view);
        // Only true changes the builder; false keeps the builder's default cancelable state.
        if (notCancelable)
            builder.setCancelable(false);
        if (cancelListener != null)
            builder.setOnCancelListener(cancelListener);
        builder.create();
        // show() builds a dialog from the builder and shows it; that dialog is what callers
        // receive.
        return builder.show();
    }

    /**
     * Turns a Serializable into uppercase hex of its Java serialization bytes, so it fits in a
     * SharedPreferences string; LoadProfile stores DafUser this way. Returns null for a null
     * object, or on an IOException such as a non-serializable field.
     */
    static public String SerializableObj(Serializable obj) {
        if (obj == null) return null;
        ObjectOutputStream oos;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
        } catch (IOException e) {
            Error_log.ErrProcess(e, "IOException in SerializableObj");
            return null;
        }
        // Two hex characters per byte, so the string is twice as long as the byte count.
        return DafFunction.byteArrayToHexString(baos.toByteArray());
    }

    /**
     * Inverse of SerializableObj. It returns the object read, or null after logging an I/O or
     * unknown-class error. objStr must be non-null, since its length is read first.
     */
    static public Object UnSerializableObj(String objStr) {
        byte[] tmp = DafFunction.hexStringToByteArray(objStr);
        ObjectInputStream ois;
        ByteArrayInputStream bais = new ByteArrayInputStream(tmp);
        try {
            ois = new ObjectInputStream(bais);
            return ois.readObject();
        } catch (IOException e) {
            Error_log.ErrProcess(e, "IOException in UnSerializableObj");
        } catch (ClassNotFoundException e) {
            Error_log.ErrProcess(e, "ClassNotFoundException in UnSerializableObj");
        }
        return null;
    }

    /**
     * Masking with 0xFF turns a negative byte into 0..255. For example, -1 becomes 255, written
     * "ff" and uppercased to "FF"; 10 becomes "a", padded to "0a" and output as "0A".
     */
    static public String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            int i = b & 0xFF;
            if (i < 0x10) sb.append('0');
            sb.append(Integer.toHexString(i));
        }
        return sb.toString().toUpperCase(Locale.US);
    }

    /**
     * Expects an even number of hex digits, upper or lower case; an odd length makes charAt(i + 1)
     * throw on the last pair. "0A" gives (0 << 4) + 10 = 10, and "FF" gives 240 + 15 = 255, cast
     * to byte -1.
     */
    static public byte[] hexStringToByteArray(String hexString) {
        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
            bytes[i / 2] = (byte) (
                    (Character.digit(hexString.charAt(i), 16) << 4)
                            + Character.digit(hexString.charAt(i + 1), 16));
        return bytes;
    }

    /**
     * Rebuilds a history entry saved by SaveSeeHistory and sets its bottomColor by whether
     * identify is in local_like. Returns null when nothing was saved under identify. A stored
     * string that is not valid JSON throws JSONException to the caller.
     */
    static public PageSetListItem ReadSeeHistoryObject(Activity activity, String identify, Set local_like) throws JSONException {
        SharedPreferences pref = activity.getSharedPreferences("DAF_PREF", Context.MODE_PRIVATE);
        PageSetListItem item = new PageSetListItem(identify);
        String json_str = pref.getString("PREF_HISTORY_TOKEN_" + identify, null);
        if (json_str != null) {
            JSONObject json;
            json = new JSONObject(json_str);
            // bottomColor is recomputed on every read and overrides any saved value, so it follows
            // local_like at read time, not at save time.
            if (local_like.contains(identify))
                json.put("bottomColor", true);
            else
                json.put("bottomColor", false);
            item.FromJSON(json);
            return item;
        }
        return null;
    }

    /**
     * Formats a duration in milliseconds as zero-padded fields joined by ":", dropping leftover
     * milliseconds. 3725000 ms is 3725 s, or 62 min 5 s, or 1 h 2 min 5 s, giving "01:02:05" with
     * h and m set. Hours are not folded back when h is false, so the same input with only m gives
     * "02:05".
     */
    public static String secondsToTime(long Mtime, boolean h, boolean m) {
        long hours = 0;
        long minutes = 0;

        long seconds = Mtime / 1000;
        if (seconds >= 60) {
            minutes = seconds / 60;
            seconds = seconds % 60;
        }
        if (minutes >= 60) {
            hours = minutes / 60;
            minutes = minutes % 60;
        }
        StringBuilder stringBuilder = new StringBuilder();
        if (h) {    // 顯示小時開關
            // Padding adds at most one zero, so 100 or more hours print in full, as in
            // "100:00:00".
            if (hours < 10)
                stringBuilder.append("0");
            stringBuilder.append(hours);
            stringBuilder.append(":");
        }
        if (m) {      // 顯示分數開關
            if (minutes < 10)
                stringBuilder.append("0");
            stringBuilder.append(minutes);
            stringBuilder.append(":");
        }
        if (seconds < 10)
            stringBuilder.append("0");
        stringBuilder.append(seconds);
        return stringBuilder.toString();
    }

    /**
     * Stores item only the first time identify is seen. It appends identify to the JSON array in
     * PREF_HISTORY_INDEX and writes item's JSON under PREF_HISTORY_TOKEN_ plus identify. Returns
     * true when both were written, and false when an entry already existed or a write failed.
     */
    public static boolean SaveSeeHistory(Activity activity, String identify, PageSetListItem item) {
        SharedPreferences pref = activity.getSharedPreferences("DAF_PREF", Context.MODE_PRIVATE);
        String str = pref.getString("PREF_HISTORY_TOKEN_" + identify, null);
        if (str == null) {
            JSONArray jsa;
            try {
                // If the index cannot be parsed, or item fails to go through ObjectOutputStream,
                // the catch starts a new array that ends up holding only identify, and it replaces
                // the previous index on commit.
                jsa = new JSONArray(pref.getString("PREF_HISTORY_INDEX", "[]"));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(item);
            } catch (Exception ex) {
                Error_log.ErrProcess(ex);
                jsa = new JSONArray();
            }
            try {
                jsa.put(identify);
                // The index is committed before the entry. If toJSONObject throws, identify is
                // listed in the index with no entry, and false is returned.
                pref.edit().putString("PREF_HISTORY_INDEX", jsa.toString()).commit();
                pref.edit().putString("PREF_HISTORY_TOKEN_" + identify, item.toJSONObject().toString()).commit();
            } catch (Exception ex) {
                Error_log.ErrProcess(ex);
                return false;
            }
            return true;
        }
        return false;
    }

    // Storage permission
    public static boolean isStoragePermissionGranted(Activity activity) {
        // On API 23 and above, returns whether WRITE_EXTERNAL_STORAGE is granted now. If it is
        // not, the method also starts the system request with code 1 and returns false; the answer
        // arrives later in the activity's onRequestPermissionsResult. Below API 23, permissions
        // are granted at install, so it returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
            int res = activity.checkSelfPermission(permission);
            if (res == PackageManager.PERMISSION_GRANTED) {
                RareFunction.debug("Permission is granted 1", 3);
                return true;
            } else {
                RareFunction.debug("Permission is granted 2", 3);
                ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            RareFunction.debug("Permission is granted 3", 3);
            return true;
        }
    }

    /**
     * This is an instance method, so it needs a DafFunction object. It checks the app's own
     * package through the package manager, and if any of the three permissions is missing, it
     * requests all three together with request code 1.
     */
    void checkPermission(Activity activity) {
        String permission1 = "android.permission.READ_EXTERNAL_STORAGE";
        String permission2 = "android.permission.WRITE_EXTERNAL_STORAGE";
        String permission3 = "android.permission.RECORD_AUDIO";

        PackageManager pm = activity.getPackageManager();
        boolean hasPermission1 = (pm.checkPermission(permission1, activity.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        boolean hasPermission2 = (pm.checkPermission(permission2, activity.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        boolean hasPermission3 = (pm.checkPermission(permission3, activity.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission1 || !hasPermission2 || !hasPermission3) {
            ActivityCompat.requestPermissions(activity, new String[]{permission1, permission2, permission3}, 1);
        }
    }

    /**
     * Returns 0 when the permission itself is denied, 1 when it is granted and either has no app
     * op or its op is allowed, and -1 when the op is not allowed. noteProxyOp also records the
     * access for packageName under that op, so the check has a side effect.
     */
    public static int checkPermission(Context context, String permission, int pid, int uid,
                                      String packageName) {
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return 0;
        }
        String op = AppOpsManagerCompat.permissionToOp(permission);
        if (op == null) {
            // Permissions without an app op are decided by the first check alone.
            return 1;
        } else if (AppOpsManagerCompat.noteProxyOp(context, op, packageName) != AppOpsManagerCompat.MODE_ALLOWED) {
            return -1;
        }
        return 1;
    }

    // load ZipCodes
    public static void LoadZipCode(final Activity activity) {
        // Skips the download when ZipCodes already reports ready. Otherwise it hands
        // ThreadCenter.addThread a thread that fetches /api/zipcode and passes the response to
        // ZipCodes.init; errors are only logged.
        if (!ZipCodes.isReady()) {
            ThreadCenter.addThread(new Thread() {
                @Override
                public void run() {
                    String url = DafConfig.getUrl(activity, "/api/zipcode");
                    OkHttp ok = new OkHttp(activity, url);
                    ok.SetGet();
                    try {
                        ZipCodes.init(ok.getResponseString(true));
                    } catch (Exception e) {
                        Error_log.ErrProcess(e);
                    }
                }
            });
        }
    }

    public static void ReportLog() {
    }

    /**
     * Maps the app's display labels, such as "NT$" or "RMB¥", to ISO 4217 codes for analytics.
     * Matching uses the trimmed text, so " US$ " gives "USD", but an unmatched label is returned
     * untrimmed, exactly as passed. A null argument throws on trim().
     */
    public static String getTrueMoney(String money) {
        switch(money.trim()){
            case "NT$": return "TWD";
            case "US$": return "USD";
            case "HK$": return "HKD";
            case "JPY¥": return "JPY";
            case "RM": return "MYR";
            case "MOP$": return "MOP";
            case "S$": return "SGD";
            case "RMB¥": return "CNY";
            default: return money;
        }
    }

    /**
     * Reverse of getTrueMoney for the same eight pairs, and the server's "RMB" for yuan too, so
     * getFakeMoney(getTrueMoney(x)) gives the trimmed x for the known labels.
     */
    public static String getFakeMoney(String money) {
        // As in getTrueMoney, matching trims the input, but an unmatched code is returned as
        // passed, so " EUR" stays " EUR".
        switch(money.trim()){
            case "TWD": return "NT$";
            case "USD": return "US$";
            case "HKD": return "HK$";
            case "JPY": return "JPY¥";
            case "MYR": return "RM";
            case "MOP": return "MOP$";
            case "SGD": return "S$";
            case "RMB":
            case "CNY": return "RMB¥";
            default: return money;
        }
    }
}
