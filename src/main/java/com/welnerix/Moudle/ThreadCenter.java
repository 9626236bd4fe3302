/*
 * Starts the given thread at once and keeps no record of it.
 */
package com.welnerix.Moudle;

/** Starts the worker threads of the screens' server calls. */
public class ThreadCenter {
    public static void addThread(Thread t) {
        t.start();
    }
}
