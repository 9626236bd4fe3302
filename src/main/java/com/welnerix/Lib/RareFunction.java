/*
 * Static helpers shared by the screens. NextLoad and PostLoad run an OkHttp call on a new thread
 * and report the outcome as a Message to the caller's Handler, so the screen reads the result on
 * that Handler's thread.
 */
package com.welnerix.Lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.welnerix.Moudle.Error_log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Locale;

/** Small helpers shared by the screens: log, toast, JSON reads, sizes, digests and paging. */
public class RareFunction {
    /**
     * Messages above this level are not logged. Every call in these files uses 5, so lowering this
     * to 4 silences them all.
     */
    public static int DEBUG_LEVEL = 5;

    public static void debug(String msg, int level) {
        if (level <= DEBUG_LEVEL)
            Log.d("DAF", String.valueOf(msg));
    }

    /** Shows a short toast; safe from any thread. */
    public static void ToastMsg(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // plus 0.5 is 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A spinner dialog, not shown yet. */
    public static ProgressDialog getProgressDialog(Activity activity) {
        ProgressDialog pd = new ProgressDialog(activity);
        // Back can't dismiss it, so the caller's handler has to.
        pd.setCancelable(false);
        pd.setMessage("...");
        return pd;
    }

    /** The value under key as text; "" when obj is null or the key is missing or null. */
    public static String getJsonString(JSONObject obj, String key) {
        return getJsonString(obj, key, "");
    }

    public static String getJsonString(JSONObject obj, String key, String dflt) {
        // isNull is true for a missing key and for a JSON null, so neither comes back as the text
        // "null". optString turns a number into text, so 5 becomes "5".
        if (obj == null || obj.isNull(key))
            return dflt;
        return obj.optString(key, dflt);
    }

    public static JSONObject getJsonObject(JSONObject obj, String key) {
        // Null when obj is null or the key holds no object.
        return obj == null ? null : obj.optJSONObject(key);
    }

    public static JSONArray getJsonArray(JSONObject obj, String key) {
        return obj == null ? null : obj.optJSONArray(key);
    }

    public static String getMD5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            Error_log.ErrProcess(e);
            // An empty string tells the caller the digest failed; the exception is only logged.
            return "";
        }
    }

    /** "en", "jp" or "tw", after the device's language. */
    public static String getLoginLang(Activity activity) {
        String lang = Locale.getDefault().getLanguage();
        if ("en".equals(lang))
            return "en";
        if ("ja".equals(lang))
            return "jp";
        // Every other language, Chinese included, falls through to "tw".
        return "tw";
    }

    /**
     * Fetches the next page at url on a worker thread and sends okWhat with the body in obj and
     * arg in arg1, or failWhat when it fails. Nothing happens without a url.
     */
    public static void NextLoad(Activity activity, String url, Handler h, int okWhat, int failWhat, int arg) {
        if (url == null || url.isEmpty())
            return;
        // Sent as a GET with no extra parameters; the url carries its own query.
        Load(activity, url, false, h, okWhat, failWhat, arg);
    }

    /**
     * Posts the form of name, value pairs to url on a worker thread and sends okWhat with the body in
     * obj, or failWhat when it fails.
     */
    public static void PostLoad(Activity activity, String url, Handler h, int okWhat, int failWhat, String... nameValuePairs) {
        Load(activity, url, true, h, okWhat, failWhat, 0, nameValuePairs);
    }

    private static void Load(final Activity activity, final String url, final boolean post, final Handler h, final int okWhat,
                             final int failWhat, final int arg, final String... nameValuePairs) {
        new Thread() {
            @Override
            public void run() {
                // A new Message is made for each call. On failure obj stays null and arg1 stays 0,
                // so a handler must not read them for failWhat.
                Message msg = new Message();
                try {
                    OkHttp ok = new OkHttp(activity, url);
                    if (post)
                        ok.SetPost();
                    // Reads the pairs two at a time. An odd last name has no value and is dropped,
                    // so ("a","1","b") sends only a=1.
                    for (int i = 0; i + 1 < nameValuePairs.length; i += 2)
                        ok.SetParadata(nameValuePairs[i], nameValuePairs[i + 1]);
                    msg.obj = ok.getResponseString("UTF-8");
                    msg.what = okWhat;
                    msg.arg1 = arg;
                } catch (Exception e) {
                    Error_log.ErrProcess(e);
                    msg.what = failWhat;
                }
                // Sent on success and on failure alike, so the handler always gets exactly one
                // message per call.
                h.sendMessage(msg);
            }
        }.start();
    }
}
