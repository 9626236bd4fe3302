/*
 * Offers three ways in. The account form logs in on a worker through DafFunction.CallDAFLogin. The
 * phone password button opens LoginPhonePW directly. The phone registration button first asks
 * /api/AppGetPhoneAuth for a code. All background work reports to one handler, which hides the
 * shared progress dialog and acts on the message code. A 210 result from either LoginPhonePW start
 * ends this screen the same way a direct login does.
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
import com.welnerix.daf2019.DafFunction;
import com.welnerix.daf2019.R;

import org.json.JSONObject;

/**
 * Login: by account and password, or by phone and zone through LoginPhonePW (its password login, or
 * its registration once the server has sent a code). Answers 210 and closes once logged in.
 */
public class Login extends DafActivity {
    ProgressDialog pd;
    /**
     * account and password outlive the login thread, so the handler can store them on 210. Phone
     * and PhoneCode are filled by readPhone and forwarded to LoginPhonePW.
     */
    String account, password, Phone, PhoneCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_layout);

        findViewById(R.id.iv_exit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The account is trimmed but the password is not, so spaces in a password are
                // kept.
                account = ((EditText) findViewById(R.id.et_account)).getText().toString().trim();
                password = ((EditText) findViewById(R.id.et_pw)).getText().toString();
                if (account.length() == 0 || password.length() == 0)
                    return;
                showProgress();
                new Thread() {
                    public void run() {
                        // Runs off the main thread; the outcome has to come back through handler,
                        // whose cases are 210, 211 and 307.
                        DafFunction.CallDAFLogin(activity, handler, account, password);
                    }
                }.start();
            }
        });
        findViewById(R.id.btn_phone_pw).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (readPhone()) {
                    Intent i = new Intent(activity, LoginPhonePW.class);
                    i.putExtra("Phone", Phone);
                    i.putExtra("PhoneCode", PhoneCode);
                    i.putExtra("isLoginPW", true);
                    // Request code 218 is what onActivityResult matches to finish this screen
                    // after a login there.
                    activity.startActivityForResult(i, 218);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });
        findViewById(R.id.btn_phone_reg).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!readPhone())
                    return;
                showProgress();
                // Registration starts with a code sent to the phone; its token goes to LoginPhonePW.
                new Thread() {
                    public void run() {
                        OkHttp ok = new OkHttp(activity, DafConfig.getUrl(activity, "/api/AppGetPhoneAuth"));
                        ok.SetGet();
                        ok.SetParadata("zone", PhoneCode);
                        ok.SetParadata("phone", Phone);
                        // The message starts as 211 with no text; only an s of 1 turns it into 307
                        // with the token.
                        Message m = new Message();
                        m.what = 211;
                        try {
                            JSONObject json = new JSONObject(ok.getResponseString("UTF-8", false));
                            if (json.getInt("s") == 1) {
                                m.what = 307;
                                m.obj = json.getString("token");
                            } else
                                m.obj = RareFunction.getJsonString(json, "msg");
                        } catch (Exception e) {
                            // On an exception obj stays null, and case 211 falls back to the
                            // login_error text.
                            Error_log.ErrProcess(e);
                        }
                        handler.sendMessage(m);
                    }
                }.start();
            }
        });
    }

    /**
     * Trims both phone fields into the fields and returns false when either is empty, which stops
     * both phone buttons.
     */
    boolean readPhone() {
        PhoneCode = ((EditText) findViewById(R.id.et_zone)).getText().toString().trim();
        Phone = ((EditText) findViewById(R.id.et_phone)).getText().toString().trim();
        return PhoneCode.length() > 0 && Phone.length() > 0;
    }

    void showProgress() {
        // One dialog is created lazily and reused for every request.
        if (pd == null)
            pd = RareFunction.getProgressDialog(activity);
        pd.show();
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Hidden for every message code, including 307, before the next screen opens.
            if (pd != null && pd.isShowing())
                pd.dismiss();
            switch (msg.what) {
                case 210: // logged in
                    // Kept for BackgroundReloginProcess, which logs in again with them.
                    getSharedPreferences("DAF_PREF", MODE_PRIVATE).edit().putString("DafUserEmail", account).putString("PWPWPW", password).commit();
                    DafFunction.LoadProfile(activity, null);
                    setResult(210);
                    finish();
                    break;
                case 211:
                    RareFunction.ToastMsg(activity, msg.obj != null ? msg.obj.toString() : getResources().getString(R.string.login_error));
                    break;
                case 307: // code sent
                    Intent i = new Intent(activity, LoginPhonePW.class);
                    i.putExtra("Phone", Phone);
                    i.putExtra("PhoneCode", PhoneCode);
                    // For 307, obj always holds the token from getString, so toString does not see
                    // null here.
                    i.putExtra("token", msg.obj.toString());
                    i.putExtra("isReg", true);
                    activity.startActivityForResult(i, 218);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both phone flows use 218, so a login or a finished registration there ends this screen
        // alike; any other result leaves Login open.
        if (requestCode == 218 && resultCode == 210) {
            DafFunction.LoadProfile(activity, null);
            setResult(210);
            finish();
        }
    }
}
