/*
 * Walks the login screens under Robolectric against the shop server: account login, phone login,
 * phone registration, password reset by phone and code resend. The screens call the server off the
 * main thread, so each step waits on a visible effect, such as a toast, a revealed field or the
 * screen finishing, before asserting. started() waits the same way until an intent is queued.
 * Going back is simulated by handing result code 210 to the calling screen with receiveResult,
 * which checks that each caller finishes and passes the code on. Members, sessions and issued
 * codes are read through server.shop to check what the app sent.
 */
package com.welnerix.daf2019;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welnerix.daf2019.popup.Login;
import com.welnerix.daf2019.popup.LoginForgotPhonePw;
import com.welnerix.daf2019.popup.LoginPhonePW;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Login by account or phone, phone registration, password reset and code resend through the login screens. */
public class LoginTest extends ShopTestBase {
    /**
     * A number with no member behind it, used for registration.
     */
    static final String NEW_PHONE = "0933000111";

    /**
     * Works for EditText too, since it extends TextView.
     */
    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Text of the latest toast from any screen, or null if none was shown.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The intent the screen started (once its worker answered), checked for its target. */
    static Intent started(Activity from, Class<?> target) throws InterruptedException {
        // The start happens only after the worker's answer, hence the wait.
        // peekNextStartedActivity leaves the intent queued, and getNextStartedActivity then takes
        // it.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(target.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * The country code is always 886; flag names the mode the screen runs in, such as isLoginPW,
     * isReg or isResetPw.
     */
    static Intent phoneIntent(String phone, String flag) {
        return new Intent(RuntimeEnvironment.getApplication(), LoginPhonePW.class).putExtra("Phone", phone)
                .putExtra("PhoneCode", "886").putExtra(flag, true);
    }

    /** Passes the code step with the last code sent to the phone, then sets a password (refusals first). */
    void codeThenPassword(LoginPhonePW p, String phone, String pw) throws InterruptedException {
        // lastCode is the most recent code the server issued for this number, so a resend before
        // this call is covered.
        type(p, R.id.verifycode, server.shop.lastCode("886", phone));
        click(p, R.id.btn_submit);
        // The password fields appear only after the server accepts the code.
        waitFor(() -> shown(p, R.id.et_setpw));
        type(p, R.id.et_setpw, pw);
        // Mismatched passwords are refused on the screen itself; the toast is checked without
        // waiting.
        type(p, R.id.et_setpw2, pw + "x");
        click(p, R.id.btn_submit);
        assertEquals("daf_00000340", toast());
        // A matching eight-letter password without digits is refused on the screen too, with a
        // different message.
        type(p, R.id.et_setpw, "abcdefgh");
        type(p, R.id.et_setpw2, "abcdefgh");
        click(p, R.id.btn_submit);
        assertEquals("daf_00000623", toast());
        type(p, R.id.et_setpw, pw);
        type(p, R.id.et_setpw2, pw);
        // The last submit is not awaited; each caller waits for its own outcome.
        click(p, R.id.btn_submit);
    }

    @Test
    public void logInByAccountAndPasswordWrongOneShowsServerMessage() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.et_account, "amy@example.test");
        type(login, R.id.et_pw, "wrong1");
        click(login, R.id.btn_login);
        // The server's message is shown as it is, and no user is set.
        waitFor(() -> "Wrong password".equals(toast()));
        assertFalse(login.isFinishing());
        assertNull(DafConfig.dafUser);
        type(login, R.id.et_pw, "amy12345");
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        assertEquals(210, shadowOf(login).getResultCode());
        assertEquals("100234", DafConfig.dafUser.member_id);
        // The account email is saved in DAF_PREF for renewing the login later.
        assertEquals("amy@example.test", login.getSharedPreferences("DAF_PREF", 0).getString("DafUserEmail", null));
        assertTrue(server.shop.hasSession("100234"));
        // The profile (coins, points) is loaded and the login saved.
        waitFor(() -> login.getSharedPreferences("DAF_PREF", 0).contains("PREF_DAFUSER"));
        // The coin balance is kept as a string on the user object, so the server value is
        // converted before comparing.
        assertEquals(String.valueOf(server.shop.dcoins(server.shop.find("members", "id", "100234"))), DafConfig.dafUser.OwnDcoin);
    }

    @Test
    public void logInByPhoneAndPassword() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.et_phone, "0912345678");
        click(login, R.id.btn_phone_pw);
        Intent i = started(login, LoginPhonePW.class);
        assertEquals("0912345678", i.getStringExtra("Phone"));
        assertEquals("886", i.getStringExtra("PhoneCode"));
        // The phone-password button passes the number and country code along rather than logging
        // in from this screen.
        assertTrue(i.getBooleanExtra("isLoginPW", false));
        LoginPhonePW p = Robolectric.buildActivity(LoginPhonePW.class, i).setup().get();
        type(p, R.id.et_pw, "wrong1");
        click(p, R.id.btn_submit);
        waitFor(() -> "Wrong password".equals(toast()));
        assertFalse(p.isFinishing());
        type(p, R.id.et_pw, "amy12345");
        click(p, R.id.btn_submit);
        waitFor(p::isFinishing);
        assertEquals(210, shadowOf(p).getResultCode());
        assertEquals("Welcome back, Amy", toast());
        // Logging in by phone records login type 16 on the user.
        assertEquals(16, DafConfig.dafUser.UserLoginType);
        assertTrue(server.shop.hasSession("100234"));
        // Handing result 210 back makes the Login screen finish with the same code.
        shadowOf(login).receiveResult(i, 210, null);
        assertTrue(login.isFinishing());
        assertEquals(210, shadowOf(login).getResultCode());
    }

    @Test
    public void registerByPhoneTakenEmailRefused() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.et_phone, NEW_PHONE);
        click(login, R.id.btn_phone_reg);
        Intent i = started(login, LoginPhonePW.class);
        assertTrue(i.getBooleanExtra("isReg", false));
        // The token comes from the server when it sends the first code, so it must exist before
        // the code screen opens.
        assertNotNull(i.getStringExtra("token"));
        LoginPhonePW p = Robolectric.buildActivity(LoginPhonePW.class, i).setup().get();
        // The message key is followed directly by the number the code went to.
        assertEquals("daf_00002767" + NEW_PHONE, text(p, R.id.tv_verifycode_msg));
        codeThenPassword(p, NEW_PHONE, "dan12345");
        // After the password step, registration asks for a name and an email.
        assertTrue(shown(p, R.id.et_username));
        type(p, R.id.et_username, "Dan");
        type(p, R.id.et_email, "amy@example.test");
        click(p, R.id.btn_submit);
        // A taken email is refused by the server, and the screen stays open for another try.
        waitFor(() -> "This account already exists".equals(toast()));
        assertFalse(p.isFinishing());
        type(p, R.id.et_email, "dan@example.test");
        click(p, R.id.btn_submit);
        waitFor(p::isFinishing);
        assertEquals(210, shadowOf(p).getResultCode());
        assertEquals("Welcome, Dan", toast());
        // The new member holds the phone and password entered, and the app is logged in as that
        // member.
        JSONObject m = server.shop.find("members", "account", "dan@example.test");
        assertEquals("dan12345", m.getString("password"));
        assertEquals(NEW_PHONE, m.getString("phone"));
        assertEquals(m.getString("id"), DafConfig.dafUser.member_id);
        assertTrue(server.shop.hasSession(m.getString("id")));
        shadowOf(login).receiveResult(i, 210, null);
        assertEquals(210, shadowOf(login).getResultCode());
    }

    @Test
    public void resetForgottenPasswordByPhoneAndLogInWithIt() throws Exception {
        LoginPhonePW p = Robolectric.buildActivity(LoginPhonePW.class, phoneIntent("0912345678", "isLoginPW")).setup().get();
        // Starts from the phone login screen; the forgot-password screen sends a code and opens
        // the code screen in reset mode.
        click(p, R.id.forgotpw);
        Intent f = started(p, LoginForgotPhonePw.class);
        LoginForgotPhonePw forgot = Robolectric.buildActivity(LoginForgotPhonePw.class, f).setup().get();
        type(forgot, R.id.et_phone, "0912345678");
        click(forgot, R.id.btn_submit);
        Intent r = started(forgot, LoginPhonePW.class);
        assertTrue(r.getBooleanExtra("isResetPw", false));
        LoginPhonePW reset = Robolectric.buildActivity(LoginPhonePW.class, r).setup().get();
        codeThenPassword(reset, "0912345678", "amy54321");
        waitFor(reset::isFinishing);
        assertEquals(210, shadowOf(reset).getResultCode());
        // The server now holds the new password, and the reset also logs the member in.
        assertEquals("amy54321", server.shop.find("members", "id", "100234").getString("password"));
        assertTrue(server.shop.hasSession("100234"));
        assertEquals("100234", DafConfig.dafUser.member_id);
        // Results pass back through both screens, so the screen the reset began on also finishes
        // with 210.
        shadowOf(forgot).receiveResult(r, 210, null);
        assertEquals(210, shadowOf(forgot).getResultCode());
        shadowOf(p).receiveResult(f, 210, null);
        assertTrue(p.isFinishing());
        assertEquals(210, shadowOf(p).getResultCode());
    }

    @Test
    public void failedPasswordChangeClosesItsProgressDialog() throws Exception {
        // Makes password change answer with HTML instead of the expected reply, so the change
        // fails.
        server.on("/auth/changePhonePw", r -> "<html>Server error</html>");
        // issueCode gives a token directly, skipping the forgot-password screen.
        String token = server.shop.issueCode("886", "0912345678");
        LoginPhonePW p = Robolectric.buildActivity(LoginPhonePW.class, phoneIntent("0912345678", "isResetPw").putExtra("token", token))
                .setup().get();
        codeThenPassword(p, "0912345678", "amy54321");
        // loading() from ShopTestBase reports whether a progress dialog is up; it must close after
        // the failure.
        waitFor(() -> !loading());
        assertFalse(p.isFinishing());
        // The stored password is unchanged.
        assertEquals("amy12345", server.shop.find("members", "id", "100234").getString("password"));
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        String token = server.shop.issueCode("886", NEW_PHONE);
        LoginPhonePW p = Robolectric.buildActivity(LoginPhonePW.class, phoneIntent(NEW_PHONE, "isReg").putExtra("token", token))
                .setup().get();
        // Appending a digit makes the code differ from the one issued.
        type(p, R.id.verifycode, server.shop.lastCode("886", NEW_PHONE) + "9");
        click(p, R.id.btn_submit);
        waitFor(() -> "Wrong code".equals(toast()));
        assertTrue(shown(p, R.id.verifycode));
        assertFalse(shown(p, R.id.et_setpw));
        // The token is never marked as checked after a wrong code.
        assertNull(server.shop.checkedCode(token));
    }

    @Test
    public void resendCodeAfterCountdown() throws Exception {
        String token = server.shop.issueCode("886", NEW_PHONE);
        // With clock at 60000, the resend label returns to its bare text once 61 seconds of idle
        // time have passed.
        Intent i = phoneIntent(NEW_PHONE, "isReg").putExtra("token", token).putExtra("clock", 60000);
        LoginPhonePW p = Robolectric.buildActivity(LoginPhonePW.class, i).setup().get();
        TextView resend = p.findViewById(R.id.resend_verifycode);
        assertTrue(resend.getText().toString().startsWith("daf_00002779 "));
        // No click listener while the countdown runs, so no new code can be requested.
        assertFalse(resend.hasOnClickListeners());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("daf_00002779", resend.getText().toString());
        // Asks the server for a new code; the label's countdown restarts once it answers.
        resend.performClick();
        waitFor(() -> resend.getText().toString().startsWith("daf_00002779 "));
        assertFalse(resend.hasOnClickListeners()); // no second send while the new countdown runs
        // lastCode now returns the newly sent code.
        type(p, R.id.verifycode, server.shop.lastCode("886", NEW_PHONE));
        click(p, R.id.btn_submit);
        waitFor(() -> shown(p, R.id.et_setpw));
        // The first token is never checked, which shows the new code was verified under the token
        // that came with the resend.
        assertNull(server.shop.checkedCode(token)); // the new code went with the new token
    }
}
