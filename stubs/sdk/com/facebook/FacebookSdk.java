/*
 * Stand-in: a plain replacement for the Facebook SDK class of the same name, with only the member
 * this app calls (sdkInitialize). There is no Facebook here: instead of setting up the SDK it only
 * records that it ran, which isInitialized() reports (for tests).
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile boolean sInitialized;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
