/*
 * Tests the static helpers in DafFunction, each against a bare Robolectric Activity: AlertBox
 * dialogs, restoring a saved login, the viewed-item history, the password, time, currency, hex and
 * serialization utilities, clickable links, the EventBus and the analytics calls. setUp clears
 * DafConfig.dafUser so every test starts logged out, whatever an earlier test restored. Most
 * checks are round trips: a value is written or converted, then read back and compared.
 */
package com.welnerix.daf2019;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welnerix.daf2019.popup.DafWebviewWindow;
import com.welnerix.obj.DafUser;
import com.welnerix.obj.PageSetListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tech.cherri.tpdirect.model.IEventObserverable;
import tech.cherri.tpdirect.utils.eventbus.EventBus;

@RunWith(RobolectricTestRunner.class)
public class DafFunctionTest {
    Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A restored user stays in the static DafConfig.dafUser, so without this reset isDafLogin
        // could report a login left over from another test.
        DafConfig.dafUser = null;
    }

    /**
     * Shows a dialog and checks what every type shares: texts[0] as the title, texts[3] and
     * texts[4] as the labels of button1 and button2.
     */
    private AlertDialog box(int type, int layout, List<String> texts, int[] clicks) {
        View view = activity.getLayoutInflater().inflate(layout, null);
        View.OnClickListener l1 = v -> clicks[0]++, l2 = v -> clicks[1]++;
        AlertDialog ad = DafFunction.AlertBox(activity, type, view, l1, l2, null, new ArrayList<>(texts), false, null);
        assertTrue(ad.isShowing());
        assertEquals(texts.get(0), ((TextView) view.findViewById(R.id.title)).getText().toString());
        Button b1 = view.findViewById(R.id.button1), b2 = view.findViewById(R.id.button2);
        assertEquals(texts.get(3), b1.getText().toString());
        assertEquals(texts.get(4), b2.getText().toString());
        // Each button is tapped once and both counters must then read 1, so each button runs
        // exactly one of the two listeners.
        b1.performClick();
        b2.performClick();
        assertArrayEquals(new int[]{1, 1}, clicks);
        return ad;
    }

    @Test
    public void alertBoxTypesShowTextsAndRunListeners() {
        for (int type : new int[]{4, 7}) {
            // Types 4 and 7 show texts[1] as plain text and hide the second field; texts[2] is
            // empty for them.
            AlertDialog ad = box(type, R.layout.dialog_show_data2, Arrays.asList("T", "msg", "", "OK", "Cancel"), new int[2]);
            assertEquals("msg", ((TextView) ad.findViewById(R.id.data)).getText().toString());
            assertEquals(View.GONE, ad.findViewById(R.id.data2).getVisibility());
        }
        for (int type : new int[]{1, 5, 6}) {
            // Types 1, 5 and 6 use the input layout: texts[1] becomes the hint of the first field,
            // and the second field stays visible.
            AlertDialog ad = box(type, R.layout.dialog_change_data2, Arrays.asList("T", "hint1", "hint2", "Yes", "No"), new int[2]);
            assertEquals("hint1", ((EditText) ad.findViewById(R.id.data)).getHint().toString());
            assertEquals(View.VISIBLE, ad.findViewById(R.id.data2).getVisibility());
        }
    }

    @Test
    public void isDafLoginRestoresSavedUserAndDropsBadData() {
        assertFalse(DafFunction.isDafLogin(activity));
        DafUser u = new DafUser();
        u.member_id = "7";
        u.user_name = "Amy";
        android.content.SharedPreferences pref = activity.getSharedPreferences("DAF_PREF", Context.MODE_PRIVATE);
        // commit writes synchronously, so isDafLogin sees the stored user at once; the value is
        // the SerializableObj form of the DafUser.
        pref.edit().putString("PREF_DAFUSER", DafFunction.SerializableObj(u)).commit();
        assertTrue(DafFunction.isDafLogin(activity));
        assertEquals("Amy", DafConfig.dafUser.user_name);

        DafConfig.dafUser = null;
        // A string that does not deserialize makes isDafLogin return false and remove the key, so
        // the bad value is not read again.
        pref.edit().putString("PREF_DAFUSER", "ABCD").commit();
        assertFalse(DafFunction.isDafLogin(activity));
        assertFalse(pref.contains("PREF_DAFUSER"));
    }

    @Test
    public void seeHistoryKeepsFirstItemAndReadsItBack() throws Exception {
        PageSetListItem item = new PageSetListItem("5_9");
        item.pid = "5";
        item.colorId = "9";
        item.title = "Boot";
        assertTrue(DafFunction.SaveSeeHistory(activity, "5_9", item));
        PageSetListItem other = new PageSetListItem("5_9");
        other.pid = "6";
        other.colorId = "1";
        // A second save under the same key returns false and keeps the first item, as the
        // read-back of pid 5 and title Boot shows.
        assertFalse(DafFunction.SaveSeeHistory(activity, "5_9", other));
        PageSetListItem read = DafFunction.ReadSeeHistoryObject(activity, "5_9", Collections.singleton("5_9"));
        assertEquals("5", read.pid);
        assertEquals("Boot", read.title);
        // Reading with a set that contains the key returns the item with bottomColor set, while a
        // key with nothing saved yields null.
        assertTrue(read.bottomColor);
        assertNull(DafFunction.ReadSeeHistoryObject(activity, "1_1", Collections.emptySet()));
    }

    @Test
    public void rulesOfPasswordsTimesMoneyAndHex() {
        // 1 accepts a matching pair of letters and digits, -2 means the two entries differ, and -1
        // covers both a letters-only and a 3-character password.
        assertEquals(1, DafFunction.CheckPwIsOk("abc123", "abc123"));
        assertEquals(-2, DafFunction.CheckPwIsOk("abc123", "abc124"));
        assertEquals(-1, DafFunction.CheckPwIsOk("abcdef", "abcdef"));
        assertEquals(-1, DafFunction.CheckPwIsOk("ab1", "ab1"));

        // The input is in milliseconds: 3725000 ms is 3725 s, or 1 h 2 min 5 s, giving 01:02:05;
        // with the first flag false the hour is dropped, giving 02:05 rather than 62:05.
        assertEquals("01:02:05", DafFunction.secondsToTime(3725000, true, true));
        assertEquals("02:05", DafFunction.secondsToTime(3725000, false, true));
        assertEquals("01:00", DafFunction.secondsToTime(60000, false, true));
        assertEquals("01:00:00", DafFunction.secondsToTime(3600000, true, true));

        // Spaces around a known label are ignored, while an unknown label comes back unchanged,
        // leading space included.
        assertEquals("TWD", DafFunction.getTrueMoney(" NT$ "));
        assertEquals(" EUR", DafFunction.getTrueMoney(" EUR"));
        assertEquals("CNY", java.util.Currency.getInstance(DafFunction.getTrueMoney("RMB¥")).getCurrencyCode());
        // Each label maps to a code and back to the same label; getFakeMoney also maps the bare
        // RMB to the RMB¥ label.
        for (String label : new String[]{"NT$", "US$", "HK$", "JPY¥", "RM", "MOP$", "S$", "RMB¥"})
            assertEquals(label, DafFunction.getFakeMoney(DafFunction.getTrueMoney(label)));
        assertEquals("RMB¥", DafFunction.getFakeMoney("RMB"));

        // Each byte prints as two upper-case hex digits, so 10 becomes 0A and -1 becomes FF;
        // parsing accepts lower case.
        assertEquals("0AFF", DafFunction.byteArrayToHexString(new byte[]{10, -1}));
        assertArrayEquals(new byte[]{10, -1}, DafFunction.hexStringToByteArray("0aff"));
        assertEquals(Arrays.asList("a", 1), DafFunction.UnSerializableObj(DafFunction.SerializableObj(new ArrayList<>(Arrays.asList("a", 1)))));
    }

    @Test
    public void linkInTextOpensWebWindow() {
        TextView tv = new TextView(activity);
        tv.setText("2024/05/01 see http://x.y/a b");
        // Only the web address becomes a span; the slash-separated number before it does not.
        DafFunction.makeHyperLinkTextClickable(activity, tv);
        ClickableSpan[] spans = ((Spanned) tv.getText()).getSpans(0, tv.getText().length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(tv);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DafWebviewWindow.class.getName(), started.getComponent().getClassName());
        // The link ends at the first space, so the trailing b is not part of the URL extra.
        assertEquals("http://x.y/a", started.getStringExtra("URL"));

        tv.setText("2024/05/01 see http://x.y/c");
        // Running again on new text gives a span whose click passes the new address, not the
        // earlier one.
        DafFunction.makeHyperLinkTextClickable(activity, tv);
        ((Spanned) tv.getText()).getSpans(0, tv.getText().length(), ClickableSpan.class)[0].onClick(tv);
        assertEquals("http://x.y/c", shadowOf(activity).getNextStartedActivity().getStringExtra("URL"));
    }

    @Test
    public void eventBusHandsPostsToObservers() throws Exception {
        EventBus bus = EventBus.getDefault();
        // Posting with no observer registered returns false.
        assertFalse(bus.post("nobody"));
        CountDownLatch got = new CountDownLatch(2);
        List<Object> seen = Collections.synchronizedList(new ArrayList<>());
        IEventObserverable a = e -> { seen.add(e); got.countDown(); };
        IEventObserverable b = e -> { seen.add(e); got.countDown(); };
        bus.register(a);
        bus.register(b);
        assertTrue(bus.isRegistered(a));
        assertTrue(bus.post("paid"));
        // The test waits on a latch and collects into a synchronized list because delivery may
        // happen on another thread; both observers receive the same event.
        assertTrue(got.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("paid", "paid"), seen);
        bus.destructSelf();
    }

    @Test
    public void analyticsEventReachesStandIns() {
        ShadowLog.clear();
        DafFunction.DafEvent_ADD_TO_CART(activity, "Boots", "Boot", "5", "loc", "990", "990", "NT$");
        // Idling the main looper lets any posted logging run before the logs are read.
        shadowOf(Looper.getMainLooper()).idle();
        String fa = "", fb = "";
        // If a tag logs more than once, the last message wins.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("FirebaseAnalytics")) fa = item.msg;
            if (item.tag.equals("AppEventsLogger")) fb = item.msg;
        }
        // The NT$ label reaches the first log as currency TWD, as getTrueMoney maps it, and the
        // second log carries the price 990 as 990.0; each message is passed as the assertion text,
        // so a failure shows it.
        assertTrue(fa, fa.startsWith("add_to_cart") && fa.contains("item_id=5") && fa.contains("currency=TWD"));
        assertTrue(fb, fb.startsWith("fb_mobile_add_to_cart 990.0") && fb.contains("fb_content_id=5"));
    }
}
