package flipboard.app;

import android.app.Application;

import app.core.DayNightModeManager;
import flipboard.service.FlipboardManager;
import flipboard.service.SharedPreferencesProvider;

/** The app: opens its preferences and creates the objects the rest of the code reaches statically. */
public class FlipboardApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferencesProvider.init(this);
        FlipboardManager.instance = new FlipboardManager();
        DayNightModeManager.INSTANCE.applyNightMode();
    }
}
