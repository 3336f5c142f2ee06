/*
 * Wraps a Robolectric-driven activity and plays Android's screen stack by hand. idle runs the
 * paused main looper, gives the background server threads time, lays out Compose views, and then
 * either starts the activity the app asked for, pushing the current one below, or, once the
 * current one finishes, brings back the one below with its result. Every action (tap, menu, type,
 * flip, open, back) ends in idle. texts, shown and the semantics helpers search the topmost shown
 * window through root, so a dialog or popup is searched instead of the activity under it.
 */
package flipboard.launch

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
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

    /** The roots of every window, in the order they were opened. */
    @Suppress("UNCHECKED_CAST")
    private val windows: List<View> get() = android.view.WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            .get(android.view.WindowManagerGlobal.getInstance()) as List<View>

    /** The topmost window over the activity (a dialog, a sheet, a popup menu), else the activity's own. */
    private val root: View get() {
        val decor = activity.window.decorView
        val views = windows
        // Windows opened after the activity's decor sit above it, and the last shown one is the
        // top. If the decor is not in the list, indexOf gives -1, nothing is dropped and any shown
        // window may be chosen.
        return views.drop(views.indexOf(decor) + 1).lastOrNull { it.isShown } ?: decor
    }

    /** Every intent the app started, in order (share sheets and other apps' screens included). */
    val started = ArrayList<android.content.Intent>()

    /** The screens under the current one, stopped, with their controllers: resumed when the one above finishes. */
    private val below = ArrayList<Pair<Activity, ActivityController<out Activity>?>>()

    /**
     * The order matters: a timed looper run, a pause for the server threads, a run for what they
     * posted, layout of the Compose roots, another run, and only then the handling of a finished
     * or newly started activity.
     */
    fun idle() {
        // 300 ms of looper time, so delayed posts up to that far ahead also run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Requests to the stand-in server are answered in real time, on background threads.
        Thread.sleep(150)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Walks a copy of the list, so windows added or removed during layout don't disturb the
        // walk.
        ArrayList(windows).forEach(ComposeFrames::layOut)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // nextStartedActivity takes the intent off Robolectric's queue, so each started activity
        // is handled once.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // Applies only when nothing new was started and a screen waits below. The finishing screen
        // is torn down and the one below takes its place.
        if (next == null && activity.isFinishing && below.isNotEmpty()) {
            val done = activity
            controller?.pause()?.stop()?.destroy()
            // The screen below starts again, takes the finished screen's result (as Android hands it to the screen
            // that started it for one) and is resumed.
            below.removeAt(below.size - 1).let { (shown, its) -> activity = shown; controller = its?.restart() }
            // runCatching lets any failure of receiveResult pass, so the screen below is still
            // resumed when it asked for no result.
            runCatching { shadowOf(activity).receiveResult(done.intent, shadowOf(done).resultCode, shadowOf(done).resultIntent) }
            controller?.resume()
            // Recurses so that the resumed screen's posted work, and a further finish or start, is
            // handled too. Two finishing screens in a row are popped in two rounds.
            idle()
        }
        // When nothing was started, idle ends here.
        next ?: return
        started.add(next)
        // An intent with no explicit component, such as a chooser, is only recorded in started.
        val component = next.component ?: return
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<out Activity>
        // The screen under the new one is paused and stopped, as on Android.
        if (!activity.isFinishing) below.add(activity to controller?.pause()?.stop())
        // setup() runs create, start, post-create, resume and visible. The controller is kept so
        // the screen can later be paused, stopped or destroyed.
        controller = Robolectric.buildActivity(type, next).setup()
        activity = controller!!.get()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** Lets the app's requests to the stand-in finish, and the main thread run what they post, until [done]. */
    fun waitFor(done: () -> Boolean): Boolean {
        // Up to 60 rounds of check, a 50 ms sleep and idle, which itself sleeps 150 ms. That is
        // about 12 seconds of wall time before the final check.
        repeat(60) {
            if (done()) return true
            Thread.sleep(50)
            idle()
        }
        // The last check comes after the 60th idle, so work done in that round still counts.
        return done()
    }

    /** Waits until the screen shows texts and no section page is still loading (a section shows its first page). */
    fun ready() = waitFor { texts().let { it.isNotEmpty() && activity.getString(flipboard.app.R.string.section_page_loading) !in it } }

    /** The texts a person sees, Views' and Compose's, top to bottom. */
    fun texts(): List<String> {
        val out = ArrayList<String>()
        collect(root, out)
        return out
    }

    private fun collect(view: View, out: MutableList<String>) {
        // A hidden view hides its whole subtree, Compose texts included.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        // Reads the unmerged semantics tree, so a node's own Text entries are listed even where a
        // parent merges them. A Compose root that is also a ViewGroup is walked both ways.
        if (view is ViewRootForTest) semantics(view.semanticsOwner.unmergedRootSemanticsNode, out)
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }

    private fun semantics(node: SemanticsNode, out: MutableList<String>) {
        // A node can carry several Text entries: each non-blank one is added and blank ones are
        // skipped.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.text.isNotBlank()) out.add(it.text) }
        node.children.forEach { semantics(it, out) }
    }

    /**
     * Looks for a View first and falls back to Compose semantics. With neither, error throws
     * IllegalStateException and the test fails.
     */
    fun tap(text: String, long: Boolean = false) {
        val view = shown(text)
        if (view != null) {
            var target: View? = view
            // Climbs from the matched view to the first ancestor that accepts the kind of click
            // asked for, and falls back to the matched view when none does.
            while (target != null && !(if (long) target.isLongClickable else target.isClickable)) target = target.parent as? View
            val hit = target ?: view
            val list = generateSequence(view.parent) { it.parent }.firstOrNull { it is android.widget.AdapterView<*> } as? android.widget.AdapterView<*>
            // row is the matched view's ancestor that is a direct child of the nearest AdapterView
            // above it.
            val row = generateSequence(view) { it.parent as? View }.firstOrNull { it.parent == list }
            // A row of a list (a dialog's choices) is picked through its list.
            if (list != null && row != null && !long) list.performItemClick(row, list.getPositionForView(row), 0)
            else if (long) hit.performLongClick() else hit.performClick()
        } else if (!tapSemantics(text, long)) {
            error("nothing shows \"$text\"")
        }
        idle()
    }

    /** The view that shows [text] (one that a tap reaches first), scrolling the lists down to it where it is further down. */
    private fun shown(text: String): View? {
        fun match(): View? {
            val found = ArrayList<View>()
            // The test returns false so find walks the whole shown tree, collecting every view
            // whose text or content description equals text exactly.
            find(root) { if ((it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text) found.add(it); false }
            // sortBy is stable and false sorts first, so views whose text matches come before
            // views matched only by their content description.
            found.sortBy { (it as? TextView)?.text?.toString() != text }
            // Prefers a match that has a clickable view on its way up. If the same text is both a
            // heading and a button label, the button's view is chosen.
            return found.firstOrNull { view -> generateSequence(view) { it.parent as? View }.any { it.isClickable } } ?: found.firstOrNull()
        }
        val lists = ArrayList<View>()
        find(root) { if (it is androidx.recyclerview.widget.RecyclerView || it is android.widget.AbsListView) lists.add(it); false }
        // Lists are scrolled only when nothing shown matches right now.
        return match() ?: lists.firstNotNullOfOrNull { list ->
            var view: View? = null
            // Scrolls half the list's height per step until the text appears or the list can
            // scroll down no further. A list 800 pixels high moves 400 each time. Lists are never
            // scrolled back up.
            while (view == null && list.canScrollVertically(1)) {
                if (list is android.widget.AbsListView) list.scrollListBy(list.height / 2) else list.scrollBy(0, list.height / 2)
                // Runs the looper so the list binds rows for the new position before matching
                // again.
                shadowOf(android.os.Looper.getMainLooper()).idle()
                view = match()
            }
            view
        }
    }

    private fun tapSemantics(text: String, long: Boolean = false): Boolean {
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        val composeRoots = ArrayList<View>()
        find(root) { if (it is ViewRootForTest) composeRoots.add(it); false }
        // Only what shows within its view is tapped: a node laid out beyond its view's bounds is not.
        val nodes = composeRoots.mapNotNull { findNode((it as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode, text) }
        // Nodes with empty window bounds are skipped, and the first match found under each Compose
        // root is tried in turn.
        for (node in nodes.filter { !it.boundsInWindow.isEmpty }) {
            var target: SemanticsNode? = node
            // Climbs to the nearest node that has the action, since the action may sit on an
            // ancestor of the node that holds the text.
            while (target != null && target.config.getOrNull(action) == null) target = target.parent
            // A match with no such ancestor moves on to the next root's match.
            target?.config?.getOrNull(action)?.action?.invoke() ?: continue
            return true
        }
        return false
    }

    private fun findNode(node: SemanticsNode, text: String): SemanticsNode? {
        // Depth-first, and the first match wins. Text must equal one of the node's entries
        // exactly, and ContentDescription must have an entry equal to text.
        if (node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) return node
        if (node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true) return node
        node.children.forEach { child -> findNode(child, text)?.let { return it } }
        return null
    }

    fun menu(idName: String) {
        // getIdentifier returns 0 for an unknown name. No toolbar holds an item with that id, so
        // the activity is handed an item with id 0.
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
        // The focused EditText wins over the first one shown in root. setText replaces what the
        // field holds.
        val field = (activity.currentFocus as? EditText) ?: find(root) { it is EditText } as? EditText ?: error("no text field")
        field.setText(text)
        idle()
    }

    /** Flips the section's pages to the next one. */
    fun flip() {
        val pager = find(root) { it is flipboard.flip.FlipView } as? flipboard.flip.FlipView ?: error("no pages to flip")
        // Steps one page forward, with no animation.
        pager.setCurrentPage(pager.currentPageIndex + 1, false)
        idle()
    }

    /** Opens [link] in the app, as another app hands it over, over the screen shown, and waits for the screen the app opens for it. */
    fun open(link: String) {
        // The shown screen is stopped and pushed below before launch, so finishing the screen
        // opened for the link brings it back.
        below.add(activity to controller?.pause()?.stop())
        val first = launch(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(link)))
        activity = first
        // Cleared because this screen has no controller here. When it finishes, idle has nothing
        // to pause or destroy for it.
        controller = null
        // Waits for the app to start another screen from the link, which idle swaps in. The result
        // is not asserted, and ready runs either way.
        waitFor { activity !== first }
        ready()
    }

    /** Goes back: closes the window on top (a dialog, a sheet, a menu), else the screen's own back. */
    fun back() {
        val top = root
        // Only when no other window is shown above the activity does the activity get
        // onBackPressed. Otherwise the top window gets a back key down and up.
        if (top == activity.window.decorView) activity.onBackPressed()
        else listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        idle()
    }

    fun png(file: File) {
        val view = root
        // At least 1×1, since createBitmap rejects a zero width or height, as for a root not yet
        // laid out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Depth-first, skipping hidden subtrees, and returns the first view for which test holds,
     * outer before inner. The collecting callers pass tests that always return false, so every
     * shown view is visited.
     */
    private fun find(view: View, test: (View) -> Boolean): View? {
        if (!view.isShown) return null
        if (test(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
        return null
    }
}
