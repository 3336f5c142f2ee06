package h0

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/*
 * Stand-in for the Compose runtime (androidx.compose.runtime) under the obfuscated names that the compiled
 * lambdas in app/elvinex call: j_2 Composer, f_2 Applier, i_2 ComposablesKt, l_2 ComposerKt (tracing),
 * j2_2 Updater, o1_2 SkippableUpdater. The served Compose can't run that compiled form (materializerOf,
 * invalidApplier and ComposeUiNode are internal), so this composer runs the lambdas in order, every time
 * (nothing is skipped or remembered), and turns what they emit into plain Android views under [root].
 */
class j_2(val context: Context, root: ViewGroup) {
    private val parents = ArrayDeque<ViewGroup>(listOf(root))

    /** Adds [view] to the node being built; [content] then emits into [view]. */
    fun emit(view: View, params: ViewGroup.LayoutParams = LinearLayout.LayoutParams(-1, -2), content: () -> Unit = {}) {
        parents.last().addView(view, params)
        if (view is ViewGroup) parents.addLast(view)
        content()
        if (view is ViewGroup) parents.removeLast()
    }

    fun x(key: Int) {}
    fun O() {}
    fun P(value: Any?) = true
    fun y(): Any? = a.a()
    fun r(value: Any?) {}
    fun k() = false
    fun H() {}
    fun a(local: Any?): Any? = local
    fun m(): Any = f_2
    fun D() {}
    fun h() = true
    fun q() {}
    fun E() {}
    fun d() {}

    /** createNode: the Column's node, a vertical LinearLayout; its content follows until [s]. */
    fun g(factory: Any?) = parents.last().addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        .also { parents.addLast(it) }, LinearLayout.LayoutParams(-1, -2))

    fun s() { parents.removeLast() }

    companion object a {
        private val empty = Any()
        fun a(): Any = empty
    }
}

object f_2

object i_2 {
    fun c(): Nothing = error("invalid applier")
}

object l_2 {
    fun O() = false
    fun Z(key: Int, dirty1: Int, dirty2: Int, info: String) {}
    fun Y() {}
}

object j2_2 {
    fun a(composer: j_2) = composer
    fun b(updater: j_2, value: Any?, block: Any?) {}
}

object o1_2 {
    fun b(composer: j_2) = composer
    fun a(updater: j_2) = updater
}
