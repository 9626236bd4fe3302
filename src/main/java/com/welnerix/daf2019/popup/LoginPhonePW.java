/*
 * Runs a phone-number sign-in screen in one of three modes picked from intent extras: password
 * login, registration after an SMS code check, or password reset after the same check. Every
 * network call runs on a plain background thread and reports back by posting a numbered Message to
 * the single handler, so all screen changes happen on the main thread in that switch. The fields
 * Phone, PhoneCode, PhoneToken, PhoneChain and pw are shared between steps: the code check reads
 * PhoneToken and, when resetting, fills PhoneChain, which later requests read. Registration goes
 * verifycodeAuth, then 303 to InitRegPW, then RegInputUserName and SubmitReg, then 305. Reset goes
 * verifycodeAuth, then 303 to InitRegPW, then ChangePhonePw, then 304 to AjaxLogin and 301. Every
 * successful path ends with result 210.
 */
package com.welnerix.daf2019.popup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.welnerix.Lib.OkHttp;
import com.welnerix.Lib.RareFunction;
import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.DafConfig;
import com.welnerix.daf2019.DafFunction;
import com.welnerix.daf2019.DafInsiderEvent;
import com.welnerix.daf2019.R;
import com.welnerix.obj.DafUser;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPhonePW extends DafActivity {
	/**
	 * PhoneToken starts from the optional "token" extra and is replaced by each successful resend.
	 * PhoneChain is only filled when the code check succeeds in reset mode. pw holds whichever
	 * password the current screen last read.
	 */
	String Phone, PhoneCode, pw, PhoneToken, PhoneChain;
	Activity activity;
	/**
	 * isReg, isLoginPW and isResetPw are read from the intent once in onCreate. isResetPw is read
	 * again later to choose the reset branches of the code check and of password submission.
	 */
	boolean isReg, isInputName, isLoginPW, isResetPw;
	/**
	 * Length in milliseconds of the first code countdown. The default 300000 is 5 minutes, and a
	 * "clock" extra can replace it.
	 */
	Integer clock = 300000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature has to run before any setContentView, and content is only set afterwards
		// by InitLoginPW or verifycodeAuth.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE); // 去除標題
		activity = this;
		DafConfig.activity = this;

		Phone = getIntent().getStringExtra("Phone");
		PhoneCode = getIntent().getStringExtra("PhoneCode");
		if (getIntent().hasExtra("token")) {
			PhoneToken = getIntent().getStringExtra("token");
			RareFunction.debug("bigya PhoneToken 1:" + PhoneToken, 5);
		}
		// With no "clock" extra the field keeps its 300000 default.
		if (getIntent().hasExtra("clock"))
			clock = getIntent().getIntExtra("clock", 300000);
		isReg = getIntent().getBooleanExtra("isReg", false);
		isLoginPW = getIntent().getBooleanExtra("isLoginPW", false);
		isResetPw = getIntent().getBooleanExtra("isResetPw", false);

		// isLoginPW wins if several flags are set. If none of the three is set, the activity
		// closes straight away without showing anything.
		if (isLoginPW)
			InitLoginPW();
		else {
			if (isReg || isResetPw)
				verifycodeAuth();
			else
				finish();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Either timer could still be ticking here. Cancelling them stops their callbacks from
		// touching views and resources after the activity is gone.
		if (CDT != null)
			CDT.cancel();
		if (CDT2 != null)
			CDT2.cancel();
	}

	/**
	 * 登入,秘密輸入頁
	 */
	public void InitLoginPW() {
		this.setContentView(R.layout.login_layout_pw);
		( (TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.daf_00002776));
		( (TextInputLayout) findViewById(R.id.tl_pw)).setHintEnabled(false);
		( (TextView) findViewById(R.id.btn_submit)).setOnClickListener(new View.OnClickListener() { // 送出按鈕
			@Override
			public void onClick(View arg0) {
				// An empty password is ignored silently and no request is sent.
				pw = ( (EditText) findViewById(R.id.et_pw)).getText().toString();
				if (pw.length() > 0)
					AjaxLogin();
			}
		});
		findViewById(R.id.iv_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		TextView phone_desc = (TextView) findViewById(R.id.phone_desc);
		phone_desc.setVisibility(View.VISIBLE);
		phone_desc.setText("手機號碼" + Phone + "已設定過密碼");

		TextView forgotpw = (TextView) findViewById(R.id.forgotpw);
		forgotpw.setVisibility(View.VISIBLE);
		forgotpw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Request code 219 is matched in onActivityResult, which closes this screen with
				// 210 when the forgot-password screen returns 210.
				Intent i = new Intent(activity, LoginForgotPhonePw.class);
				activity.startActivityForResult(i, 219);
				activity.overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			}
		});
		DafInsiderEvent.Insider_loginStarted();
	}

	/**
	 * 手機OTP驗證
	 */
	CountDownTimer CDT, CDT2;

	/**
	 * Shows the code-entry screen. It reuses the password layout and hides the password, name and
	 * email inputs, which InitRegPW and RegInputUserName show again later. CDT is the first
	 * countdown started here, and CDT2 is the one restarted after each resend.
	 */
	public void verifycodeAuth() {
		this.setContentView(R.layout.login_layout_setpw_phone);

		final EditText verifycode = (EditText) findViewById(R.id.verifycode);
		final TextView reverifycode = ( (TextView) findViewById(R.id.resend_verifycode));
		TextView submit = (TextView) findViewById(R.id.btn_submit);
		TextView tv_verifycode_msg = (TextView) findViewById(R.id.tv_verifycode_msg);

		findViewById(R.id.label1).setVisibility(View.GONE);
		findViewById(R.id.tl_setpw).setVisibility(View.GONE);
		findViewById(R.id.et_setpw).setVisibility(View.GONE);
		findViewById(R.id.label2).setVisibility(View.GONE);
		findViewById(R.id.tl_setpw2).setVisibility(View.GONE);
		findViewById(R.id.et_setpw2).setVisibility(View.GONE);
		findViewById(R.id.label3).setVisibility(View.GONE);
		findViewById(R.id.et_username).setVisibility(View.GONE);
		findViewById(R.id.label4).setVisibility(View.GONE);
		findViewById(R.id.et_email).setVisibility(View.GONE);
		tv_verifycode_msg.setText(getResources().getString(R.string.daf_00002767) + Phone);

		// A countdown of clock ms with a 1000 ms step; with the default that is about 300 ticks
		// showing the remaining time next to the resend label. Resending only becomes possible in
		// onFinish, where the label turns underlined and clickable.
		CDT = new CountDownTimer(clock, 1000) {// 驗證碼輸入回應秒數5分鐘失效
			@Override
			public void onTick(long millisUntilFinished) {
				RareFunction.debug(DafFunction.secondsToTime(millisUntilFinished, false, true), 5);
				reverifycode.setText(getResources().getString(R.string.daf_00002779) + " " + DafFunction.secondsToTime(millisUntilFinished, false, true));
			}

			@Override
			public void onFinish() {
				SpannableString spannableString = new SpannableString(getResources().getString(R.string.daf_00002779));
				spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
				reverifycode.setText(spannableString);
				reverifycode.setOnClickListener(new View.OnClickListener() {// 重新發送驗證碼

					@Override
					public void onClick(View v) {
						// Asks for a fresh code for the same zone and phone. On s == 1 it stores
						// the new token and posts 307, and countDownAgain then starts CDT2. Any
						// other status shows the server's "msg".
						new Thread() {
							@Override
							public void run() {

								String strURL = DafConfig.getUrl(activity, "/api/AppGetPhoneAuth");
								OkHttp ok = new OkHttp(activity, strURL);
								ok.SetGet();
								ok.SetParadata("zone", PhoneCode);
								ok.SetParadata("phone", Phone);
								try {
									String result = ok.getResponseString("UTF-8", false);
									RareFunction.debug(result, 3);
									JSONObject json = new JSONObject(result);
									Message m = new Message();
									if (json.getInt("s") == 1) {
										PhoneToken = json.getString("token");
										RareFunction.debug("bigya PhoneToken2:" + PhoneToken, 5);
										m.what = 307;
										handler.sendMessage(m);
									} else {
										RareFunction.ToastMsg(activity, json.getString("msg"));
									}
								} catch (IOException e) {
									e.printStackTrace();
									finish();
								} catch (JSONException e) {
									e.printStackTrace();
									finish();
								}
							}
						}.start();
						CDT.cancel();
					}
				});
			}
		}.start();

		submit.setOnClickListener(new View.OnClickListener() { // 提交
			@Override
			public void onClick(View arg0) {
				// 進度條
				final ProgressDialog pd = RareFunction.getProgressDialog(activity);
				pd.show();

				new Thread() {
					@Override
					public void run() {
						// The code check sends PhoneToken, so a token must already be set, either
						// from the intent or from a resend.
						String strURL = DafConfig.getUrl(activity, "/api/checkPhoneAuth");
						OkHttp ok = new OkHttp(activity, strURL);
						ok.SetGet();
						ok.SetParadata("token", PhoneToken);
						ok.SetParadata("code", verifycode.getText().toString());
						// The "restpw" flag is only sent in reset mode. In that mode the success
						// branch below also reads "chain" from the response.
						if (isResetPw)
							ok.SetParadata("restpw", 1);
						try {
							String result = ok.getResponseString("UTF-8", false);
							RareFunction.debug(result, 3);
							JSONObject json = new JSONObject(result);
							Message m = new Message();

							if (json.getInt("s") == 1) {// 驗證碼正確
								// Both timers are stopped on success so that no more ticks or
								// resend setup run once the flow leaves the code step.
								if (CDT != null)
									CDT.cancel();
								if (CDT2 != null)
									CDT2.cancel();

								if (isResetPw)
									PhoneChain = json.getString("chain");

								// InitRegPW replaces the content view, so it is reached through
								// the handler rather than called from this worker thread.
								m.what = 303; // 進入設定密碼頁
								pd.dismiss();
								handler.sendMessage(m);
							} else { // 驗證碼錯誤

								pd.dismiss();
								RareFunction.ToastMsg(activity, RareFunction.getJsonString(json, "msg"));
							}
						} catch (IOException e) {
							e.printStackTrace();
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
							finish();
						}
					}
				}.start();
			}
		});
		findViewById(R.id.iv_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * 設定密碼
	 */
	public void InitRegPW() {
		// Inflates the same layout again, which brings back every input. The code lines are hidden
		// and the two password fields are shown.
		this.setContentView(R.layout.login_layout_setpw_phone);
		findViewById(R.id.label0).setVisibility(View.GONE);
		findViewById(R.id.label1).setVisibility(View.VISIBLE);
		findViewById(R.id.label2).setVisibility(View.VISIBLE);
		findViewById(R.id.verifycode).setVisibility(View.GONE);
		findViewById(R.id.resend_verifycode).setVisibility(View.GONE);

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		final TextInputLayout tl_setpw = (TextInputLayout) findViewById(R.id.tl_setpw);
		final TextInputLayout tl_setpw2 = (TextInputLayout) findViewById(R.id.tl_setpw2);
		TextView tv_verifycode_msg = (TextView) findViewById(R.id.tv_verifycode_msg);
		tv_title.setText(getResources().getString(R.string.daf_00001598));
		tl_setpw.setVisibility(View.VISIBLE);
		tl_setpw.setHintEnabled(false);
		tl_setpw2.setVisibility(View.VISIBLE);
		tl_setpw2.setHintEnabled(false);

		final EditText et_setpw = (EditText) findViewById(R.id.et_setpw);
		final EditText et_setpw2 = (EditText) findViewById(R.id.et_setpw2);
		et_setpw.setVisibility(View.VISIBLE);
		et_setpw2.setVisibility(View.VISIBLE);
		TextView btn_submit = (TextView) findViewById(R.id.btn_submit);

		findViewById(R.id.label3).setVisibility(View.GONE);
		findViewById(R.id.et_username).setVisibility(View.GONE);
		findViewById(R.id.label4).setVisibility(View.GONE);
		findViewById(R.id.et_email).setVisibility(View.GONE);

		tv_verifycode_msg.setVisibility(View.GONE);

		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pw = et_setpw.getText().toString();
				int Check = 1;

				// Each later check overwrites Check, so order decides the message. Example:
				// "abc12" with a matching confirmation fails the length test (-1), passes the
				// match test, then fails the pattern (-1), giving the -1 message. "abc123" with
				// confirmation "abc124" gets -2, and the pattern passes, so the mismatch message
				// shows.
				if (pw.length() < 6)
					Check = -1;

				// 確認密碼+系統字元限制
				if (!pw.equals(et_setpw2.getText().toString()))
					Check = -2;

				// Requires at least one digit, at least one ASCII letter, no whitespace anywhere,
				// and six or more characters in total.
				if (!pw.matches("^(?=.*[0-9])(?=.*[a-zA-Z])(?=\\S+$).{6,}$"))
					Check = -1;

				switch (Check) {
					case -2:
						RareFunction.ToastMsg(activity, getResources().getString(R.string.daf_00000340));
						break;
					case -1:
						RareFunction.ToastMsg(activity, getResources().getString(R.string.daf_00000623));
						break;
					case 1:
						// Registration moves on to name entry on the same layout. Reset sends both
						// typed passwords to the server, using the chain saved by the code check.
						if (!isResetPw)
							RegInputUserName(Phone, PhoneCode, pw);
						else
							ChangePhonePw(pw, et_setpw2.getText().toString());
						break;
				}

			}

		});
		findViewById(R.id.iv_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		DafInsiderEvent.Insider_registerStarted();
	}

	/**
	 * 輸入姓名
	 * 
	 * @param phone
	 * @param phoneCode
	 * @param Password
	 */
	public void RegInputUserName(final String phone, final String phoneCode, final String Password) {
		// Does not call setContentView. It flips visibility on the layout InitRegPW inflated and
		// replaces the submit listener, so the password captured earlier travels only through the
		// Password parameter.
		TextView btn_submit = (TextView) findViewById(R.id.btn_submit);
		findViewById(R.id.label0).setVisibility(View.GONE);
		findViewById(R.id.label1).setVisibility(View.GONE);
		findViewById(R.id.label2).setVisibility(View.GONE);
		findViewById(R.id.verifycode).setVisibility(View.GONE);
		findViewById(R.id.resend_verifycode).setVisibility(View.GONE);
		findViewById(R.id.tl_setpw).setVisibility(View.GONE);
		findViewById(R.id.et_setpw).setVisibility(View.GONE);
		findViewById(R.id.tl_setpw2).setVisibility(View.GONE);
		findViewById(R.id.et_setpw2).setVisibility(View.GONE);
		findViewById(R.id.label3).setVisibility(View.VISIBLE);
		findViewById(R.id.et_username).setVisibility(View.VISIBLE);
		findViewById(R.id.label4).setVisibility(View.VISIBLE);
		findViewById(R.id.et_email).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_verifycode_msg).setVisibility(View.GONE);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getResources().getString(R.string.daf_00002768));

		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String username = ( (TextView) findViewById(R.id.et_username)).getText().toString();
				String email = ( (TextView) findViewById(R.id.et_email)).getText().toString();
				// An empty name is ignored. Email may be empty and is sent as "account".
				if (username.length() > 0)
					SubmitReg(phone, phoneCode, PhoneToken, Password, username, email);
			}
		});
	}

	/**
	 * 送出註冊資料
	 * 
	 * @param phone_code
	 * @param phone
	 * @param phone_token
	 * @param pw
	 * @param username
	 * @param email
	 */
	public void SubmitReg(final String phone, final String phone_code, final String phone_token, final String pw, final String username, final String email) {
		// 進度條
		final ProgressDialog pd = RareFunction.getProgressDialog(activity);
		pd.show();
		new Thread() {
			@Override
			public void run() {
				long tmpMils = System.currentTimeMillis();
				String strURL = DafConfig.getUrl(activity, "/member/signup");
				OkHttp ok = new OkHttp(activity, strURL);
				// Set here and in AjaxLogin, but not on the code and password-change requests.
				ok.SetIsUpdateCookie(true);
				ok.SetPost();
				ok.SetParadata("fromApp", "App");
				ok.SetParadata("t", String.valueOf(tmpMils));
				ok.SetParadata("account", email);
				ok.SetParadata("password", pw);
				ok.SetParadata("user_name", username);
				ok.SetParadata("zone", phone_code);
				ok.SetParadata("phone", phone);
				ok.SetParadata("p_token", phone_token);
				try {
					String result = ok.getResponseString("UTF-8");
					RareFunction.debug(result, 3);

					JSONObject json = new JSONObject(result);
					Message m = new Message();

					// On success, fills the static DafConfig.dafUser, creating it if absent, and
					// writes the same DAF_PREF keys with login type 16 that AjaxLogin writes.
					// commit runs synchronously, which is acceptable on this worker thread.
					if (json.getInt("s") == 1) {// 新增成功
						m.what = 305;
						if (DafConfig.dafUser == null)
							DafConfig.dafUser = new DafUser();
						DafConfig.dafUser.member_id = json.getString("memberId");
						DafConfig.dafUser.user_name = json.getString("user_name");
						DafConfig.dafUser.UserLoginType = 16;
						SharedPreferences settings = getSharedPreferences("DAF_PREF", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("DafUserPhone", Phone);
						editor.putString("DafUserPhoneCode", PhoneCode);
						editor.putString("PREF_KEY_MEMBER_ID", DafConfig.dafUser.member_id);
						editor.putString("PREF_KEY_NAME", DafConfig.dafUser.user_name);
						editor.putString("PWPWPW", pw);
						editor.putInt("PREF_UserLoginType", 16);
						editor.commit();
						RareFunction.debug("PREF_UserLoginType L:" + settings.getInt("PREF_UserLoginType", -1), 3);
					} else {
						m.what = 302; // 無法註冊
					}
					// The server "msg" is carried in m.obj for both results, and the handler shows
					// it for 305 and for 302.
					m.obj = json.getString("msg");
					pd.dismiss();
					handler.sendMessage(m);
				} catch (IOException e) {
					e.printStackTrace();
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					finish();
				}
			}
		}.start();
	}

	/**
	 * Sends the PhoneChain from the reset code check along with both passwords. On success, 304
	 * calls AjaxLogin, which logs in with Phone and the pw field InitRegPW just set to the new
	 * password.
	 */
	public void ChangePhonePw(final String pw1, final String pw2) {
		final ProgressDialog pd = RareFunction.getProgressDialog(activity);
		pd.show();
		new Thread() {
			@Override
			public void run() {
				String strURL = DafConfig.getUrl(activity, "/auth/changePhonePw");
				OkHttp ok = new OkHttp(activity, strURL);
				ok.SetGet();
				ok.SetParadata("chain", PhoneChain);
				ok.SetParadata("pass1", pw1);
				ok.SetParadata("pass2", pw2);
				try {
					String result = ok.getResponseString("UTF-8");
					JSONObject json = new JSONObject(result);
					Message m = new Message();
					if (json.getInt("s") == 1) {// 修改密碼成功
						m.what = 304;
					} else {
						m.what = 302;
						m.obj = json.getString("msg");
					}
					pd.dismiss();
					handler.sendMessage(m);
				} catch (JSONException e) {
					e.printStackTrace();
					pd.dismiss();
				} catch (IOException e) {
					e.printStackTrace();
					pd.dismiss();
				}
			}
		}.start();

	}

	/**
	 * 登入
	 */
	public void AjaxLogin() {
		// Logs in with Phone, PhoneCode and pw. Both the password screen and a finished reset call
		// it.
		final ProgressDialog pd = RareFunction.getProgressDialog(activity);
		pd.show();
		new Thread() {
			@Override
			public void run() {
				long tmpMils = System.currentTimeMillis();
				String strURL = DafConfig.getUrl(activity, "/auth/ajaxLogin");
				OkHttp ok = new OkHttp(activity, strURL);
				ok.SetIsUpdateCookie(true);
				ok.SetPost();
				ok.SetParadata("fromApp", "App");
				ok.SetParadata("t", String.valueOf(tmpMils));
				ok.SetParadata("account", Phone);
				ok.SetParadata("zone", PhoneCode);
				ok.SetParadata("password", pw);

				// The same timestamp is sent as "t" and is the start of the hashed string, so the
				// receiver can rebuild the key from the request fields. Example: for t=1000, phone
				// "0912" and password "ab1234", the MD5 covers "1000", the constant, then
				// "0912ab1234".
				String MD5Str = String.valueOf(tmpMils) + "VERIFY_KEY_SALT_PLACEHOLDER" + Phone + pw;
				ok.SetParadata("verifyKey", RareFunction.getMD5(MD5Str));

				try {
					String result = ok.getResponseString("UTF-8");
					RareFunction.debug(result, 3);

					JSONObject json = new JSONObject(result);
					Message m = new Message();

					if (json.getInt("s") == 1) {
						m.what = 301; // 登入完成
						if (DafConfig.dafUser == null)
							DafConfig.dafUser = new DafUser();
						DafConfig.dafUser.member_id = json.getString("memberId");
						DafConfig.dafUser.user_name = json.getString("user_name");
						DafConfig.dafUser.UserLoginType = 16;
						SharedPreferences settings = getSharedPreferences("DAF_PREF", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("DafUserPhone", Phone);
						editor.putString("DafUserPhoneCode", PhoneCode);
						editor.putString("PREF_KEY_MEMBER_ID", DafConfig.dafUser.member_id);
						editor.putString("PREF_KEY_NAME", DafConfig.dafUser.user_name);
						editor.putString("PWPWPW", pw);
						editor.putInt("PREF_UserLoginType", 16);
						editor.commit();
					} else {
						m.what = 302; // 帳號或密碼無效
					}
					// On success the message is also shown as a toast by case 301 before the
					// screen closes.
					m.obj = json.getString("msg");
					pd.dismiss();
					handler.sendMessage(m);
				} catch (IOException e) {
					e.printStackTrace();
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					finish();
				}
			}
		}.start();
	}

	/**
	 * Restarts the resend countdown after a new code is sent. It always runs 5 * 60000 = 300000
	 * ms, whatever the "clock" extra was.
	 */
	public void countDownAgain() {
		final TextView reverifycode = (TextView) findViewById(R.id.resend_verifycode);
		// Removes the resend click handler so the link cannot fire again while the new countdown
		// runs.
		reverifycode.setOnClickListener(null);
		// Keeps only one resend timer alive when the code has been resent several times.
		if (CDT2 != null)
			CDT2.cancel();
		// Same tick and expiry behaviour as CDT: the label shows the remaining time and becomes a
		// resend link when the countdown finishes.
		CDT2 = new CountDownTimer(5 * 60000, 1000) {// 驗證碼輸入回應秒數5分鐘失效

			@Override
			public void onTick(long millisUntilFinished) {
				RareFunction.debug(DafFunction.secondsToTime(millisUntilFinished, false, true), 5);
				reverifycode.setText(getResources().getString(R.string.daf_00002779) + " " + DafFunction.secondsToTime(millisUntilFinished, false, true));
			}

			@Override
			public void onFinish() {
				SpannableString spannableString = new SpannableString(getResources().getString(R.string.daf_00002779));
				spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
				reverifycode.setText(spannableString);
				reverifycode.setOnClickListener(new View.OnClickListener() {// 重新發送驗證碼

					@Override
					public void onClick(View v) {
						new Thread() {
							@Override
							public void run() {

								String strURL = DafConfig.getUrl(activity, "/api/AppGetPhoneAuth");
								OkHttp ok = new OkHttp(activity, strURL);
								ok.SetGet();
								ok.SetParadata("zone", PhoneCode);
								ok.SetParadata("phone", Phone);
								try {
									String result = ok.getResponseString("UTF-8", false);
									RareFunction.debug(result, 3);
									JSONObject json = new JSONObject(result);
									Message m = new Message();

									if (json.getInt("s") == 1) {
										PhoneToken = json.getString("token");
										m.what = 307;
										handler.sendMessage(m);
									} else {
										RareFunction.ToastMsg(activity, json.getString("msg"));
									}
								} catch (IOException e) {
									e.printStackTrace();
									finish();
								} catch (JSONException e) {
									e.printStackTrace();
									finish();
								}
							}
						}.start();
						CDT2.cancel();
					}
				});
			}
		}.start();
	}

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there. 301 and 305 end the flow, 302 shows an error, 303 opens the password screen, 304 logs
	 * in after a reset, and 307 restarts the countdown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 301: // 登入完成
					DafInsiderEvent.Insider_loginCompleted();
					RareFunction.ToastMsg(activity, msg.obj.toString());
					// 210 is the success result the caller receives, the same value that
					// onActivityResult passes on from the forgot-password screen.
					setResult(210);
					finish();
					break;
				case 302: // 帳號或密碼無效
					RareFunction.ToastMsg(activity, msg.obj.toString());
					break;
				case 303: // 進入設定密碼頁
					InitRegPW();
					break;
				case 304: // 已設定過密碼,重新登入
					AjaxLogin();
					break;
				case 305: // 註冊完成
					DafInsiderEvent.Insider_registerCompleted();
					RareFunction.ToastMsg(activity, msg.obj.toString());
					setResult(210);
					finish();
					break;
				case 307: // 五分鐘重發驗證碼
					countDownAgain();
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		RareFunction.debug("requestCode:" + requestCode, 3);
		RareFunction.debug("resultCode:" + resultCode, 3);
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return (210) from the forgot-password screen started with code 219
		// closes this screen. Any other result leaves the login page open.
		if (requestCode == 219 && resultCode == 210) {
			setResult(210);
			finish();
		}
	}
}
