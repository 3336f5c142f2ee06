/*
 * Helpers that do by hand what real frames would do for Compose under Robolectric's paused main
 * looper. unstick posts again a dispatch that Compose's UI dispatcher still counts as pending, and
 * layOut forces a measure-and-layout pass on every Compose root in a view tree. AppTest calls
 * unstick before each test, and Screen.idle calls layOut on each window.
 */
package flipboard.launch

import android.os.Handler
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import kotlin.coroutines.ContinuationInterceptor

/** What a device's frames do for Compose and Robolectric's paused main looper leaves undone. */
object ComposeFrames {
    /**
     * Robolectric empties the main looper after each test. A dispatch that Compose's main dispatcher had posted goes
     * with it, and its "scheduled" flags then keep every later state change from recomposing: post it again.
     */
    fun unstick() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        // Reads private fields by reflection, so getDeclaredField throws NoSuchFieldException if
        // any of these names is absent.
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        val callback = field("dispatchCallback").get(main)
        // One callback object serves both as the handler's Runnable and as the frame callback, and
        // each flag posts again only along its own path.
        if (field("scheduledTrampolineDispatch").getBoolean(main)) (field("handler").get(main) as Handler).post(callback as Runnable)
        if (field("scheduledFrameDispatch").getBoolean(main)) main.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
    }

    /** A change that keeps a Compose view's size is laid out when the frame is drawn, and Robolectric draws none: lay it out. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun layOut(view: View) {
        if (view is ViewRootForTest) view.measureAndLayoutForTest()
        // Recurses through the whole tree, so a Compose view nested anywhere inside a view group
        // is laid out too.
        if (view is ViewGroup) for (i in 0 until view.childCount) layOut(view.getChildAt(i))
    }
}
