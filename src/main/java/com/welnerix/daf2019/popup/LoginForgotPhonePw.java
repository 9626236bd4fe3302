/*
 * Reads the zone and phone, then a worker asks /api/AppGetPhoneAuth for a code. On success it
 * opens LoginPhonePW in reset mode with the returned token. The worker reports through handler,
 * with 307 for success or 211 with a text. onActivityResult closes this screen with 210 once
 * LoginPhonePW answers request 220 with 210.
 */
package com.welnerix.daf2019.popup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.welnerix.Lib.OkHttp;
import com.welnerix.Lib.RareFunction;
import com.welnerix.Moudle.Error_log;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.DafConfig;
import com.welnerix.daf2019.R;

import org.json.JSONObject;

/**
 * Forgotten phone password: asks a code for the phone, then LoginPhonePW checks it and sets the new
 * password. Answers 210 once logged in with it.
 */
public class LoginForgotPhonePw extends DafActivity {
    /**
     * A new pd is created on each submit; the handler dismisses whichever one is current.
     */
    ProgressDialog pd;
    String Phone, PhoneCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_forgot_phone);

        findViewById(R.id.iv_exit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PhoneCode = ((EditText) findViewById(R.id.et_zone)).getText().toString().trim();
                Phone = ((EditText) findViewById(R.id.et_phone)).getText().toString().trim();
                // If either field is empty after trimming, nothing happens, not even a message.
                if (PhoneCode.length() == 0 || Phone.length() == 0)
                    return;
                pd = RareFunction.getProgressDialog(activity);
                pd.show();
                new Thread() {
                    public void run() {
                        OkHttp ok = new OkHttp(activity, DafConfig.getUrl(activity, "/api/AppGetPhoneAuth"));
                        ok.SetGet();
                        ok.SetParadata("zone", PhoneCode);
                        ok.SetParadata("phone", Phone);
                        Message m = new Message();
                        // Defaults to failure, so every path, exceptions included, sends a
                        // message.
                        m.what = 211;
                        try {
                            JSONObject json = new JSONObject(ok.getResponseString("UTF-8", false));
                            if (json.getInt("s") == 1) {
                                m.what = 307;
                                m.obj = json.getString("token");
                            } else
                                m.obj = RareFunction.getJsonString(json, "msg");
                        } catch (Exception e) {
                            Error_log.ErrProcess(e);
                            // Unlike in Login, the catch also sets a text, so after an exception
                            // the handler's toast has an obj.
                            m.obj = getResources().getString(R.string.login_error);
                        }
                        handler.sendMessage(m);
                    }
                }.start();
            }
        });
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (pd != null && pd.isShowing())
                pd.dismiss();
            // Any code other than 307 is treated as an error text.
            if (msg.what == 307) { // code sent
                Intent i = new Intent(activity, LoginPhonePW.class);
                i.putExtra("Phone", Phone);
                i.putExtra("PhoneCode", PhoneCode);
                i.putExtra("token", msg.obj.toString());
                // isResetPw is the flag this screen sets, where Login sets isLoginPW or isReg.
                i.putExtra("isResetPw", true);
                activity.startActivityForResult(i, 220);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else
                RareFunction.ToastMsg(activity, msg.obj.toString());
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 220 with result 210 closes this screen; a cancel there leaves it open to
        // try again.
        if (requestCode == 220 && resultCode == 210) {
            setResult(210);
            finish();
        }
    }
}
