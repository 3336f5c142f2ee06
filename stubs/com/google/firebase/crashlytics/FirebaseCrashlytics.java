/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics is not served).
 * Only the members the app calls: getInstance() and log(String). The log lines are kept in memory as
 * the breadcrumbs a crash report would carry, and written to logcat.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final int MAX_LINES = 64;
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final ArrayDeque<String> lines = new ArrayDeque<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        if (lines.size() == MAX_LINES) {
            lines.removeFirst();
        }
        lines.addLast(message);
        Log.d("FirebaseCrashlytics", message);
    }

    /** The breadcrumbs logged so far, oldest first. */
    public synchronized List<String> getLog() {
        return new ArrayList<>(lines);
    }
}
