/*
 * Drives the member calls of DafFunction from a bare Robolectric activity and checks what each
 * leaves behind: the user in DafConfig.dafUser, keys in the DAF_PREF preferences, and sessions or
 * fields on server.shop. Every call that takes a handler reports through the main-looper Handler
 * built in setUp, which records each message as "what:obj" in got. A test waits until got reaches
 * the expected size and then compares the whole sequence. Calls given a null handler report
 * nowhere, so those tests wait on server state instead.
 */
package com.welnerix.daf2019;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welnerix.obj.ZipCodes;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Logins, profile, logout, relogin and zip codes through DafFunction against the stand-in shop server. */
public class MemberTest extends ShopTestBase {
    Activity activity;
    /**
     * Copy-on-write, so size checks and whole-list comparisons never read the list while the
     * handler is appending to it.
     */
    final List<String> got = new CopyOnWriteArrayList<>();
    Handler h;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Bound to the main looper, so messages are recorded only when that looper runs. String
        // concatenation turns a null obj into "null", which is why bare success replies read
        // "210:null".
        h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                got.add(m.what + ":" + m.obj);
            }
        };
    }

    SharedPreferences pref() {
        // Mode 0 is Context.MODE_PRIVATE. The tests read PREF_UserLoginType, PREF_DAFUSER and the
        // relogin keys from this same file.
        return activity.getSharedPreferences("DAF_PREF", 0);
    }

    @Test
    public void loginByAccountKeepsUserAndWrongPasswordGetsServerMessage() throws Exception {
        // The wrong password is sent first, and the expected list fixes the reply order. The user
        // kept in dafUser is the one from the second, successful call.
        DafFunction.CallDAFLogin(activity, h, "amy@example.test", "wrong1");
        DafFunction.CallDAFLogin(activity, h, "amy@example.test", "amy12345");
        waitFor(() -> got.size() == 2);
        assertEquals(Arrays.asList("211:Wrong password", "210:Welcome back, Amy"), got);
        assertEquals("100234", DafConfig.dafUser.member_id);
        assertEquals("Amy", DafConfig.dafUser.user_name);
        // Each login kind stores its own type: account 1 here, phone 16, Facebook token 2 and LINE
        // id 4 in the tests below.
        assertEquals(1, pref().getInt("PREF_UserLoginType", -1));
        assertTrue(server.shop.hasSession("100234"));
    }

    @Test
    public void loginByPhoneAndZone() throws Exception {
        // Takes the phone number, then the zone, then the password.
        DafFunction.CallDAFLoginByPhone(activity, h, "61234567", "852", "ben12345");
        waitFor(() -> got.size() == 1);
        assertEquals("210:Welcome back, Ben", got.get(0));
        assertEquals(16, DafConfig.dafUser.UserLoginType);
        assertEquals(16, pref().getInt("PREF_UserLoginType", -1));
    }

    @Test
    public void loginBySavedFacebookTokenAndLineId() throws Exception {
        DafFunction.CallFBLogin(activity, h, "fb-token-ben");
        waitFor(() -> got.size() == 1);
        assertEquals("100235", DafConfig.dafUser.member_id);
        assertEquals(2, pref().getInt("PREF_UserLoginType", -1));
        DafFunction.CallLineLogin(activity, h, "U-line-cara");
        waitFor(() -> got.size() == 2);
        // The Facebook and LINE replies carry no text, and the second login replaces the first
        // user (member 100235 becomes 100236).
        assertEquals(Arrays.asList("210:null", "210:null"), got);
        assertEquals("Cara", DafConfig.dafUser.user_name);
        assertEquals(4, DafConfig.dafUser.UserLoginType);
        assertTrue(server.shop.hasSession("100236"));
    }

    @Test
    public void loadProfileFillsUserAndRegistersPushToken() throws Exception {
        // With a null handler the login reports nothing, so got ends up holding only LoadProfile's
        // single "210:null".
        DafFunction.CallDAFLogin(activity, null, "amy@example.test", "amy12345");
        DafFunction.LoadProfile(activity, h);
        // Waits on the push token rather than on got, because the token (prefixed "local-")
        // reaches the server after the profile message is sent.
        waitFor(() -> server.shop.find("members", "id", "100234").optString("pushToken").startsWith("local-"));
        assertEquals(Arrays.asList("210:null"), got);
        assertEquals("amy@example.test", DafConfig.dafUser.account);
        assertEquals(1300, DafConfig.dafUser.cash);
        assertEquals(120, DafConfig.dafUser.point);
        assertEquals("500", DafConfig.dafUser.OwnDcoin);
        assertEquals("VIP", DafConfig.dafUser.lv_name);
        assertTrue(DafConfig.dafUser.isLineOK);
        assertNotNull(pref().getString("PREF_DAFUSER", null));
    }

    @Test
    public void logoutClearsPrefsAndEndsServerSession() throws Exception {
        DafFunction.CallDAFLogin(activity, null, "amy@example.test", "amy12345");
        // Checked without waiting, so the session must already exist when CallDAFLogin returns.
        assertTrue(server.shop.hasSession("100234"));
        DafFunction.CallDAFLogout(activity);
        waitFor(() -> !server.shop.hasSession("100234"));
        // getAll() must be empty, so logout removes every DAF_PREF key and not only the login
        // ones.
        assertTrue(pref().getAll().isEmpty());
    }

    @Test
    public void backgroundReloginReplaysSavedLogin() throws Exception {
        // Builds the saved login that BackgroundReloginProcess replays: type 1 with the email and
        // password keys. commit() writes at once, so the keys are in place before the relogin
        // reads them.
        pref().edit().putInt("PREF_UserLoginType", 1).putString("DafUserEmail", "cara@example.test")
                .putString("PWPWPW", "cara1234").commit();
        DafFunction.BackgroundReloginProcess(activity);
        // dafUser is checked for null first because nothing sets it until the relogin answers.
        waitFor(() -> DafConfig.dafUser != null && server.shop.hasSession("100236"));
        assertEquals("100236", DafConfig.dafUser.member_id);
    }

    @Test
    public void loadZipCodes() throws Exception {
        DafFunction.LoadZipCode(activity);
        waitFor(ZipCodes::isReady);
        assertEquals(Arrays.asList("Taipei City", "Kaohsiung City"), ZipCodes.getCityItem());
        // City areas come back in server order, so index 1 is the second area of that city.
        assertEquals("Qianjin", ZipCodes.getAddressCityArea("Kaohsiung City").get(1));
        assertEquals("801", ZipCodes.getZipCodeByID("5").zip_code);
    }

    @Test
    public void serverRefusesUnknownAccount() throws Exception {
        DafFunction.CallDAFLogin(activity, h, "nobody@example.test", "x12345");
        waitFor(() -> got.size() == 1);
        assertEquals("211:No such account", got.get(0));
        // A refused login reports 211 with the server's text and sets no user.
        assertNull(DafConfig.dafUser);
    }

    @Test
    public void serverRefusesProfileWithoutSession() throws Exception {
        DafFunction.LoadProfile(activity, h);
        waitFor(() -> got.size() == 1);
        // Without a session the profile call reports 211 with no text and also leaves dafUser
        // null.
        assertEquals("211:null", got.get(0));
        assertNull(DafConfig.dafUser);
    }
}
