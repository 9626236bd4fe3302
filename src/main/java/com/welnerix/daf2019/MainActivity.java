/*
 * Start screen: asks DafFunction.LoadProfile to load the profile, then on a ThreadCenter thread
 * fetches /api/AppCountDown into DafConfig's countdown fields. After the fetch, whether it worked
 * or not, it switches to the UI thread, opens DafOnePageList on /product/pageSet/1/ and finishes
 * itself, so the start screen leaves the back stack.
 */
package com.welnerix.daf2019;

import android.content.Intent;
import android.os.Bundle;

import com.welnerix.Lib.OkHttp;
import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.Moudle.ThreadCenter;

import org.json.JSONObject;

/**
 * The app's start: loads the profile (which starts a guest's session, whose cart joins the member's
 * at login) and the sale countdown into DafConfig, then opens the shop's product list.
 */
public class MainActivity extends DafActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DafFunction.LoadProfile(activity, null);
        ThreadCenter.addThread(new Thread() {
            @Override
            public void run() {
                try {
                    OkHttp ok = new OkHttp(activity, DafConfig.getUrl(activity, "/api/AppCountDown"));
                    ok.SetGet();
                    // Runs off the UI thread, so the blocking read doesn't freeze the screen.
                    JSONObject json = new JSONObject(ok.getResponseString("UTF-8"));
                    DafConfig.CountDownTimer = RareFunction.getJsonString(json, "CountDownTimer");
                    // optInt gives 0 when "CountDownType" is missing, which matches DafConfig's
                    // default.
                    DafConfig.CountDownType = json.optInt("CountDownType");
                    DafConfig.CountDownName = RareFunction.getJsonString(json, "CountDownName");
                    DafConfig.CountDownHtml = RareFunction.getJsonString(json, "CountDownHtml");
                    DafConfig.CountDownPath = RareFunction.getJsonString(json, "CountDownPath");
                } catch (Exception e) {
                    // A failed fetch or bad JSON leaves the remaining fields as they were, and the
                    // product list still opens below.
                    Error_log.ErrProcess(e);
                }
                // startActivity and finish must run on the UI thread, hence runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, DafOnePageList.class);
                        intent.putExtra("Uri", DafConfig.getUrl(activity, "/product/pageSet/1/"));
                        // The product list is opened with an empty title.
                        intent.putExtra("Title", "");
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }
}
