/*
 * Posts work to the main thread's queue through one handler created on first use, so the action
 * runs later even when it is posted from the main thread.
 */
package toolkit

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Runs [action] on the main thread, after whatever the main thread is doing now. */
    fun postOnMainThread(action: () -> Unit) {
        mainHandler.post(action)
    }
}
