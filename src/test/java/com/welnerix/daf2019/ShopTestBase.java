/*
 * Base for Robolectric screen tests against a local shop server: each test gets a new server and
 * starts logged out, and both teardown and waitFor run the main looper in 20 ms rounds so that
 * results from worker threads reach the UI.
 */
package com.welnerix.daf2019;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import com.welnerix.Lib.OkHttp;
import com.welnerix.stubserver.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Starts the stand-in shop server for each test, points the app at it and resets the app's shared state. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {
    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = new ShopServer(0);
        DafConfig.ServerUrl = server.url();
        // These fields are static and outlive a test, so without this reset one test's login would
        // carry into the next.
        DafConfig.dafUser = null;
        OkHttp.ClearCookie();
        DafFunction.login_ts = 0;
    }

    @After
    public void stopServer() throws InterruptedException {
        // A screen's worker thread closes its progress dialog last: let it, so that it posts nothing into the next test.
        for (int i = 0; i < 250 && loading(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        server.stop();
    }

    /** A progress dialog is showing. */
    protected static boolean loading() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** Runs the main looper until done holds (worker threads answer through it), at most 5 s. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            // idle() runs only what is already queued on the main looper; the sleep gives worker
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // done is checked once more after the loop, so a result that arrived during the last sleep
        // still passes.
        assertTrue(done.getAsBoolean());
    }
}
