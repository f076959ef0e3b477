// Stand-in for Crashlytics (not served here): writes to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier: " + identifier);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name: " + name);
    }

    /**
     * Real Crashlytics records this as a non-fatal crash report.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "logged exception", throwable);
    }
}
