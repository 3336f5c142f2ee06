/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics is not served).
 * Only the members the app calls: getInstance() and log(String). The log lines, the breadcrumbs a crash
 * report would carry, are written to logcat.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        // Only logcat here, while Crashlytics keeps the message for the next crash report.
        Log.d("FirebaseCrashlytics", message);
    }
}
