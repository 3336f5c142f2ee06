package compose.runtime

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/*
 * Stand-in for the Compose runtime (androidx.compose.runtime) that the compiled lambdas in app/elvinex call:
 * Composer, Applier, invalidApplier, the tracing calls, Updater and SkippableUpdater. The served Compose can't
 * run that compiled form (materializerOf, invalidApplier and ComposeUiNode are internal), so this composer runs
 * the lambdas in order, every time (nothing is skipped or remembered), and turns what they emit into plain
 * Android views under [root].
 */
class Composer(val context: Context, root: ViewGroup) {
    private val parents = ArrayDeque<ViewGroup>(listOf(root))

    /** Adds [view] to the node being built; [content] then emits into [view]. */
    fun emit(view: View, params: ViewGroup.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), content: () -> Unit = {}) {
        parents.last().addView(view, params)
        if (view is ViewGroup) parents.addLast(view)
        content()
        if (view is ViewGroup) parents.removeLast()
    }

    fun startReplaceableGroup(key: Int) {}
    fun endReplaceableGroup() {}
    fun changed(value: Any?) = true
    fun rememberedValue(): Any? = Empty
    fun updateRememberedValue(value: Any?) {}
    val skipping get() = false
    fun skipToGroupEnd() {}
    /**
     * Returns the CompositionLocal itself, where the Compose runtime returns its current value.
     */
    fun consume(local: Any?): Any? = local
    val applier: Any get() = Applier
    fun startReusableNode() {}
    val inserting get() = true
    fun useNode() {}
    fun disableReusing() {}
    fun enableReusing() {}

    /** The Column's node, a vertical LinearLayout; its content follows until [endNode]. */
    fun createNode(factory: Any?) = parents.last().addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        .also { parents.addLast(it) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    fun endNode() { parents.removeLast() }

    companion object {
        val Empty: Any = Any()
    }
}

object Applier

fun invalidApplier(): Nothing = error("invalid applier")

fun isTraceInProgress() = false
fun traceEventStart(key: Int, dirty1: Int, dirty2: Int, info: String) {}
fun traceEventEnd() {}

class Updater(val composer: Composer) {
    /**
     * Ignores both arguments, where Compose's Updater.set applies block to the node when value is
     * new.
     */
    fun set(value: Any?, block: Any?) {}
}

class SkippableUpdater(val composer: Composer)
