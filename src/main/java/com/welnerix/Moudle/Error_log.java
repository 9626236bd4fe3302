/*
 * Logs a caught exception with its stack trace under the tag DAF, with an optional message saying
 * where.
 */
package com.welnerix.Moudle;

import android.util.Log;

/** Writes caught exceptions to the log. */
public class Error_log {
    public static void ErrProcess(Exception e) {
        Log.e("DAF", "error", e);
    }

    public static void ErrProcess(Exception e, String where) {
        Log.e("DAF", where, e);
    }
}
