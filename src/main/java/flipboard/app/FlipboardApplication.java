/*
 * At process start, sets up preferences, the FlipboardManager singleton and night mode, in that
 * order. It then starts crash reporting and the user comms presenter. It also answers
 * subscriptionManager for section covers with the ServerSubscriptions singleton.
 */
package flipboard.app;

import android.app.Application;

import app.core.DayNightModeManager;
import flipboard.service.FlipboardManager;
import flipboard.service.SharedPreferencesProvider;
import notifications.ServerSubscriptions;
import notifications.SubscribeStatusCoroutineResult;
import section.cover.SectionCover;

/**
 * The app: opens its preferences and creates the objects the rest of the code reaches statically.
 * It is also the entry point through which views reach the app's single instances
 * (EntryPointAccessors.fromApplication hands back the application when it implements the entry point).
 */
public class FlipboardApplication extends Application implements SectionCover.SubscriptionProvider {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first, so everything created after it finds SharedPreferencesProvider initialized.
        SharedPreferencesProvider.init(this);
        // Static uses of FlipboardManager.instance elsewhere depend on this assignment.
        FlipboardManager.instance = new FlipboardManager();
        DayNightModeManager.INSTANCE.applyNightMode();
        // A crash report carries the app's state (additional_info.txt) once the crash reporter sends it.
        com.microsoft.appcenter.crashes.Crashes.setListener(new app.core.CrashReportAdditionalInfo());
        // A crash is saved by the crash reporter and sent at the next start; the service is a stand-in here.
        com.microsoft.appcenter.DependencyConfiguration.setHttpClient(new flipboard.crashes.CrashIngestion());
        // The listener and HTTP client are set before start, so crash handling uses them from the
        // first report.
        com.microsoft.appcenter.AppCenter.start(this, getString(R.string.app_center_app_secret), com.microsoft.appcenter.crashes.Crashes.class);
        flipboard.gui.UserCommsPresenter.INSTANCE.start();
    }

    @Override
    public SubscribeStatusCoroutineResult subscriptionManager() {
        return ServerSubscriptions.INSTANCE;
    }
}
