/*
 * A static holder filled by init; until init runs, every field and getter gives null.
 * getSharedPreferences and sharedPreferences return the same object that userPreferences points
 * to.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;

/** Holds the app's preferences, opened once when the app starts, and the app's context they came from. */
public final class SharedPreferencesProvider {
    public static SharedPreferences sharedPreferences;
    /** The user's preferences: the app's main file. */
    public static SharedPreferences userPreferences;
    /** The settings screen's file, "flipboard_settings" (fullscreen, data usage, content cache, ...). */
    public static SharedPreferences appPreferences;
    public static Context context;

    private SharedPreferencesProvider() {
    }

    public static void init(Context context) {
        // Keeps the application context, not the one passed in, so passing an activity here does
        // not hold it.
        SharedPreferencesProvider.context = context.getApplicationContext();
        // The package name plus "_preferences" is the file name Android's default preferences use.
        sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // This is an alias, not a second file: writes through either field land in the same
        // preferences.
        userPreferences = sharedPreferences;
        appPreferences = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public static SharedPreferences sharedPreferences() {
        return sharedPreferences;
    }

    public static SharedPreferences getAppPreferences() {
        return appPreferences;
    }
}
