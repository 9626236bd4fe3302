/*
 * Keeps the running screen in activity, set right after super.onCreate, so subclasses may use it
 * once their own super.onCreate call returns.
 */
package com.welnerix.daf2019;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's screens: keeps the running screen in {@code activity} for the code that
 * passes it on as its Activity and Context.
 */
public class DafActivity extends Activity {
    protected Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }
}
