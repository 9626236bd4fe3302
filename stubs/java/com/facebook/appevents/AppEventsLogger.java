/*
 * Stand-in for Facebook app events (an analytics service that can't be had here): the members the
 * app calls; each event is written to the log with its value and parameters.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Only logs locally; Facebook's real logger queues events and sends them to Facebook.
     */
    public void logEvent(String name, double value, Bundle params) {
        Log.i("AppEventsLogger", name + " " + value + " " + params);
    }

    public void logEvent(String name, Bundle params) {
        Log.i("AppEventsLogger", name + " " + params);
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle params) {
        Log.i("AppEventsLogger", "purchase " + amount + " " + currency + " " + params);
    }
}
