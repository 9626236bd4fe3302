/*
 * Holds the app-wide static state: the server address, the logged-in user and the sale countdown
 * fields, which the start screen fills from /api/AppCountDown.
 */
package com.welnerix.daf2019;

import android.app.Activity;

import com.welnerix.obj.DafUser;

/**
 * Shared state of the app: the shop server's address, the logged-in user and the sale countdown.
 */
public class DafConfig {
    /** The shop server's address; the system property "daf.server" sets it (tests point it at their own server). */
    public static String ServerUrl = System.getProperty("daf.server", "http://localhost:8080");
    public static DafUser dafUser = null;
    public static Activity activity = null;
    public static String myScoreMsg = "";
    public static String MoneyType = "TWD";
    public static boolean LUCKYBAG_DEBUG_MODE = false;
    /** Sale countdown end, "yyyy/MM/dd HH:mm:ss" in Asia/Taipei; "" when there is none. */
    public static String CountDownTimer = "";
    public static int CountDownType = 0;
    public static String CountDownName = "";
    public static String CountDownHtml = "";
    public static String CountDownPath = "";

    public static String getUrl(Activity activity, String path) {
        return ServerUrl + path;
    }
}
