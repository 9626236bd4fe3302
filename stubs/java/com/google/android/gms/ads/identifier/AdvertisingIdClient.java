/*
 * Stand-in for Google's advertising id (an ad service that can't be had here): answers the
 * all-zero id that a device with ad tracking turned off gives.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {
    /**
     * Answers at once and never throws, unlike Google's real call, which blocks, must not run on
     * the main thread and can throw when Play services are missing.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static final class Info {
        public String getId() {
            return "00000000-0000-0000-0000-000000000000";
        }
    }
}
