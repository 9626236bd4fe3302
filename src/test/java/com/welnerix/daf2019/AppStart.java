/*
 * Runs the app under Robolectric against a local ShopServer and records one screen. The order of
 * steps matters. DafConfig.ServerUrl points at the server before any request. The optional login
 * and profile load finish before the first screen opens, so that screen sees the member. The
 * intent is built from system properties and opened. Screens that finish after starting another
 * are followed. Visible texts are then printed depth-first, and the decor view is rendered to a
 * PNG.
 */
package com.welnerix.daf2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnerix.stubserver.ShopServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the stub server, runs the app from its launcher (or -Dactivity, -Duri,
 * -Dextras=name=value,name=i:5,name=b:true, -Dlogin=account:password), lets it settle, prints the screen's texts and writes
 * -Dpng (target/screen.png). Not a test: Surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        // Uses the -Dport property, or 0 when it is unset.
        ShopServer server = new ShopServer(Integer.getInteger("port", 0));
        DafConfig.ServerUrl = server.url();
        String login = System.getProperty("login");
        if (login != null) {
            // A bare Activity serves only as the Context for the login and profile calls.
            Activity bare = Robolectric.buildActivity(Activity.class).setup().get();
            // The limit of 2 lets passwords contain colons: "a:b:c" gives account "a" and password
            // "b:c". A value without any colon throws.
            DafFunction.CallDAFLogin(bare, null, login.split(":", 2)[0], login.split(":", 2)[1]);
            DafFunction.LoadProfile(bare, null);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                Class.forName(System.getProperty("activity", MainActivity.class.getName())));
        if (System.getProperty("uri") != null)
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("uri")));
        // For example "n=i:5,f=b:true,s=x" puts int 5, boolean true and string "x". Entries
        // without '=' are skipped, including the single empty entry an unset property gives.
        // Splitting at the first '=' lets values contain '=', but never ','.
        for (String kv : System.getProperty("extras", "").split(",")) {
            if (!kv.contains("="))
                continue;
            String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
            if (v.startsWith("i:"))
                intent.putExtra(k, Integer.parseInt(v.substring(2)));
            else if (v.startsWith("b:"))
                intent.putExtra(k, Boolean.parseBoolean(v.substring(2)));
            else
                intent.putExtra(k, v);
        }
        Activity a = open(intent);
        // A screen that hands on and closes itself (the launcher) is followed to the next one.
        Intent next;
        // Each hop goes through open, so every screen in the chain gets the full settling wait
        // before it is checked.
        while (a.isFinishing() && (next = shadowOf(a).getNextStartedActivity()) != null)
            a = open(next);
        View root = a.getWindow().getDecorView();
        print(root);
        // Measured after open's wait, so the size comes from the laid-out 360x740dp window.
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Filled white first so transparent areas come out white in the PNG.
        bm.eraseColor(Color.WHITE);
        root.draw(new Canvas(bm));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + a.getClass().getSimpleName() + " drawn to " + png);
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws Exception {
        // The intent must name an explicit component, or getComponent returns null.
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        // The loop always runs for the full -Dwait time (3000 ms by default). It drains the main
        // looper every 50 ms, so results that background threads post get delivered.
        long end = System.currentTimeMillis() + Long.getLong("wait", 3000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return a;
    }

    private void print(View v) {
        // Invisible and gone views are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Only non-empty texts print, in child order, parents before children.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
