/*
 * Plain stand-in for the Firebase crash-report service: what it is handed goes to the log.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "crash reported", throwable);
    }
}
