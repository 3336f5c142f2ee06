/*
 * A base activity that adds to AppCompatActivity: a stream of resume and pause events with a
 * matching active flag, and results of started screens handed to listeners kept by request code.
 * It also applies fullscreen from the app preferences on each resume, provides toast notifiers,
 * and manages one blocking progress dialog. A listener is removed when its result arrives. The
 * progress dialog is closed when a new one is shown or the activity is destroyed.
 */
package flipboard.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import lifecycle.ActivityEvent;

/** The base of the app's screens. */
public class FlipboardActivity extends AppCompatActivity {
    /**
     * A PublishSubject replays nothing: a subscriber sees only events that happen after it
     * subscribes, so isActive is the way to read the current state.
     */
    private final PublishSubject<ActivityEvent> activityEvents = PublishSubject.create();
    private final Notifier notifier = new Notifier();
    private ProgressDialog loadingDialog;
    private boolean active;
    /**
     * One listener per request code; registering again under the same code replaces the earlier
     * listener.
     */
    private final SparseArray<ResultListener> resultListeners = new SparseArray<>();

    /** Told the result of a screen started with {@link #startActivityForResult(Intent, int, ResultListener)}. */
    public interface ResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    /** The activity's pause and resume events, as they happen. */
    public Observable<ActivityEvent> events() {
        return activityEvents;
    }

    /** True between onResume and onPause. */
    public boolean isActive() {
        return active;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume, so a setting changed on another screen applies on return.
        updateFullscreenMode();
        // Set before the event goes out, so subscribers that read isActive see true.
        active = true;
        activityEvents.onNext(ActivityEvent.RESUME);
    }

    @Override
    protected void onPause() {
        // Cleared before the event and before super.onPause, so subscribers see false.
        active = false;
        activityEvents.onNext(ActivityEvent.PAUSE);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes the progress dialog before the window goes away, so the dialog does not outlive
        // the activity.
        dismissLoadingDialog();
        super.onDestroy();
    }

    public void startActivityForResult(Intent intent, int requestCode, ResultListener listener) {
        // Registered before the start, so the listener is already in place when the result comes
        // back.
        resultListeners.put(requestCode, listener);
        startActivityForResult(intent, requestCode);
    }

    /** {@link #startActivityForResult(Intent, int, ResultListener)} under the settings' name. */
    public void launchForResult(Intent intent, int requestCode, ResultListener listener) {
        startActivityForResult(intent, requestCode, listener);
    }

    /** The same, with the start's animation options. */
    public void startActivityWithCallback(Intent intent, int requestCode, ResultListener listener, android.os.Bundle options) {
        resultListeners.put(requestCode, listener);
        startActivityForResult(intent, requestCode, options);
    }

    /** Whether another of the app's screens started this one (the extra "launched_by_flipboard_activity"). */
    public boolean getLaunchedByFlipboardActivity() {
        // False when there is no intent or the extra is missing.
        return getIntent() != null && getIntent().getBooleanExtra("launched_by_flipboard_activity", false);
    }

    /** Hides the status bar while the setting "fullscreen" (in "flipboard_settings") is on. */
    public void updateFullscreenMode() {
        boolean fullscreen = flipboard.service.SharedPreferencesProvider.getAppPreferences().getBoolean("fullscreen", false);
        if (fullscreen) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 7, the listener is fetched, removed, then called, so a second result
        // for 7 finds none. Removing it before the call lets a listener that starts another screen
        // with the same code register again without its new registration being dropped.
        ResultListener listener = resultListeners.get(requestCode);
        if (listener != null) {
            resultListeners.remove(requestCode);
            listener.onResult(requestCode, resultCode, data);
        }
    }

    /**
     * Told by a horizontally scrolling carousel on a page when it comes into view ({@code canSwipeBack}
     * and {@code canFlip}: whether the screen's own gestures may still act) and when it leaves it:
     * no gesture of the screens here depends on it.
     */
    public void onNestedCarouselVisible(boolean canSwipeBack, boolean canFlip) {
    }

    public void onNestedCarouselHidden() {
    }

    /** Short messages for the user, shown as toasts. */
    public Notifier toaster() {
        return notifier;
    }

    /**
     * toaster, getToaster and getNotifier all return the same notifier.
     */
    public Notifier getToaster() {
        return notifier;
    }

    public Notifier getNotifier() {
        return notifier;
    }

    /** A builder for the blocking progress dialog; {@link #dismissLoadingDialog()} closes it. */
    public LoadingDialogBuilder loadingDialog() {
        // Each call returns a new builder; only its show() makes a dialog.
        return new LoadingDialogBuilder();
    }

    public void dismissLoadingDialog() {
        // Does nothing when no dialog is showing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /** The view snackbars are anchored to: the screen's content. */
    public android.view.View getFlipboardCoordinator() {
        // android.R.id.content, the frame that holds the screen's content view.
        return findViewById(android.R.id.content);
    }

    /** Finishes and goes to the parent screen when one is declared, like the toolbar's up button. */
    public void finishAsUp() {
        // The parent comes from the manifest's parentActivityName for this activity.
        if (NavUtils.getParentActivityName(this) != null) {
            NavUtils.navigateUpFromSameTask(this);
        } else {
            finish();
        }
    }

    /**
     * An inner class, so each notifier shows its toasts with its own activity as context.
     */
    public class Notifier {
        public void show(String message) {
            Toast.makeText(FlipboardActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        public void showMessage(String message) {
            show(message);
        }

        public void showSuccess(String message) {
            show(message);
        }

        public void showError(String message) {
            // Errors stay on screen longer: LENGTH_LONG instead of LENGTH_SHORT.
            Toast.makeText(FlipboardActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }

    public class LoadingDialogBuilder {
        private CharSequence message;
        /**
         * Cancelable unless cancelable(false) is called.
         */
        private boolean cancelable = true;

        public LoadingDialogBuilder message(int messageRes) {
            // Without a message call, the message stays null.
            message = getString(messageRes);
            return this;
        }

        public LoadingDialogBuilder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public void show() {
            // Closes any earlier dialog first, so at most one dialog opened here is showing at a
            // time.
            dismissLoadingDialog();
            ProgressDialog dialog = new ProgressDialog(FlipboardActivity.this);
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            dialog.show();
            loadingDialog = dialog;
        }
    }
}
