package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;

/** Holds the app's preferences, opened once when the app starts. */
public final class SharedPreferencesProvider {
    public static SharedPreferences sharedPreferences;

    private SharedPreferencesProvider() {
    }

    public static void init(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
