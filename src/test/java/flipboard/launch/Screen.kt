package flipboard.launch

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import java.io.File
import java.time.Duration

/** Drives the running app as a person would: reads the visible texts, taps, types, goes back, draws the screen. */
class Screen(var activity: Activity) {
    /** The controller of the screen started last, once [idle] has followed it. */
    var controller: ActivityController<out Activity>? = null

    private val root: View get() = activity.window.decorView

    fun idle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
        val component = next.component ?: return
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<out Activity>
        controller = Robolectric.buildActivity(type, next).setup()
        activity = controller!!.get()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** The texts a person sees, Views' and Compose's, top to bottom. */
    fun texts(): List<String> {
        val out = ArrayList<String>()
        collect(root, out)
        return out
    }

    private fun collect(view: View, out: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewRootForTest) semantics(view.semanticsOwner.unmergedRootSemanticsNode, out)
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }

    private fun semantics(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.text.isNotBlank()) out.add(it.text) }
        node.children.forEach { semantics(it, out) }
    }

    fun tap(text: String, long: Boolean = false) {
        val view = find(root) { it is TextView && it.text.toString() == text }
            ?: find(root) { it.contentDescription?.toString() == text }
        if (view != null) {
            var target: View? = view
            while (target != null && !(if (long) target.isLongClickable else target.isClickable)) target = target.parent as? View
            val hit = target ?: view
            if (long) hit.performLongClick() else hit.performClick()
        } else if (!tapSemantics(text)) {
            error("nothing shows \"$text\"")
        }
        idle()
    }

    private fun tapSemantics(text: String): Boolean {
        val composeRoots = ArrayList<View>()
        find(root) { if (it is ViewRootForTest) composeRoots.add(it); false }
        for (compose in composeRoots) {
            val node = findNode((compose as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode, text) ?: continue
            var target: SemanticsNode? = node
            while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
            target?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: continue
            return true
        }
        return false
    }

    private fun findNode(node: SemanticsNode, text: String): SemanticsNode? {
        if (node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) return node
        node.children.forEach { child -> findNode(child, text)?.let { return it } }
        return null
    }

    fun menu(idName: String) {
        val id = activity.resources.getIdentifier(idName, "id", activity.packageName)
        val toolbar = find(root) { it is Toolbar && it.menu.findItem(id) != null } as? Toolbar
        if (toolbar != null) {
            toolbar.menu.performIdentifierAction(id, 0)
        } else if (!activity.onOptionsItemSelected(RoboMenuItem(id))) {
            error("no menu item $idName")
        }
        idle()
    }

    fun type(text: String) {
        val field = (activity.currentFocus as? EditText) ?: find(root) { it is EditText } as? EditText ?: error("no text field")
        field.setText(text)
        idle()
    }

    fun back() {
        activity.onBackPressed()
        idle()
    }

    fun png(file: File) {
        val view = root
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun find(view: View, test: (View) -> Boolean): View? {
        if (!view.isShown) return null
        if (test(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
        return null
    }
}
