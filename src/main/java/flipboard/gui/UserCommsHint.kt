/*
 * Builds and shows in-app user comms. UserCommsPresenter subscribes once to follow events and
 * picks a comm id by whether the followed section is a magazine. On the current activity's UI
 * thread it shows that comm as a snackbar, a popup at the top, a bottom sheet or a full-screen
 * dialog. The last three host a UserCommsHint, a vertical stack of the comm's texts, pages and
 * buttons. The primary button closes the display and, for a SEQUENCE action, shows the comm whose
 * id the action carries; the secondary button only dismisses.
 */
package flipboard.gui

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import app.core.UserCommsCatalog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import common.AppStateHelper
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.service.SectionFollowEvent
import flipboard.service.UserState

/** A user comm's title, text, pages (laid out along [UserCommsHint.Orientation]) and buttons. */
class UserCommsHint(activity: Activity, item: UserCommsItem, onPrimary: () -> Unit, onSecondary: () -> Unit) : LinearLayout(activity) {
    enum class Orientation { VERTICAL, HORIZONTAL }

    init {
        orientation = VERTICAL
        // 16dp in pixels, so at density 2 this is 32px; page images later use pad * 4, here 128px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        setBackgroundColor(0xFFFFFFFF.toInt())
        // Adds a TextView only for a non-null value, so a missing title or text leaves no empty
        // row.
        fun text(value: String?, size: Float) = value?.let { addView(TextView(activity).apply { text = it; textSize = size }) }
        text(item.title, 18f)
        text(item.text, 14f)
        // Image ids are matched to pages by index; getOrNull lets a page past the end of the list
        // show only its title and text.
        val images = UserCommsCatalog.getUserCommImageIds(item.id)
        item.pages?.let { pages ->
            addView(LinearLayout(activity).apply {
                // Pages stack vertically only for VERTICAL; any other alignment puts them side by
                // side.
                orientation = if (item.pageAlignment == Orientation.VERTICAL) VERTICAL else HORIZONTAL
                // Each page gets width 0 with weight 1, so side-by-side pages share the row's
                // width evenly, e.g. three pages get a third each.
                pages.forEachIndexed { i, page ->
                    addView(LinearLayout(activity).apply {
                        orientation = VERTICAL
                        images.getOrNull(i)?.let { addView(ImageView(activity).apply { setImageResource(it) }, pad * 4, pad * 4) }
                        addView(TextView(activity).apply { text = page.title; textSize = 16f })
                        addView(TextView(activity).apply { text = page.text })
                    }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
            })
        }
        // A button is added only when its label is set, so a comm without labels has no way out
        // but back or an outside tap.
        item.primaryButton?.let { label -> addView(Button(activity).apply { text = label; setOnClickListener { onPrimary() } }) }
        item.secondaryButton?.let { label -> addView(Button(activity).apply { text = label; setOnClickListener { onSecondary() } }) }
    }
}

/**
 * Shows the app's user comms ([UserCommsCatalog]) on the screen in front when their moment comes: a
 * magazine or topic added to the user's home (followed). A SEQUENCE action's button shows the next one.
 */
object UserCommsPresenter {
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
        // Only follow events pass the filter; unfollows are ignored.
        UserState.events.events().filter { it is SectionFollowEvent && it.followed }.subscribe { event ->
            val section = (event as SectionFollowEvent).section
            // With no activity in front the event is dropped, not queued.
            val activity = AppStateHelper.currentActivity ?: return@subscribe
            // show creates views, so it runs on the activity's UI thread.
            activity.runOnUiThread { show(activity, if (section.isMagazine) "add_magazine_to_home" else "topic_added_to_home_check_it_out") }
        }
    }

    fun show(activity: Activity, id: String) {
        // An id the catalog doesn't contain shows nothing.
        val item = UserCommsCatalog.createUserComms(activity)[id] ?: return
        // Starts as a no-op and is replaced once the popup or dialog exists; next reads the
        // variable when tapped, so it always closes the current display. A snackbar keeps the
        // no-op because its action dismisses it.
        var close: () -> Unit = {}
        val next: () -> Unit = {
            close()
            item.action?.takeIf { it.type == UserCommsActionType.SEQUENCE }?.let { show(activity, it.value) }
        }
        val content = activity.findViewById<View>(android.R.id.content)
        when (item.displayType) {
            UserCommsDisplayType.SNACKBAR -> Snackbar.make(content, item.title.orEmpty(), item.displayDuration)
                .setAction(item.primaryButton) { next() }.show()
            UserCommsDisplayType.HINT -> {
                // lateinit because the secondary-button lambda refers to the popup before it is
                // built; that lambda only runs on a tap, after the assignment.
                lateinit var popup: PopupWindow
                popup = PopupWindow(UserCommsHint(activity, item, next) { popup.dismiss() },
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
                close = { popup.dismiss() }
                // Posting waits until the content view is attached and laid out; a finishing
                // activity gets no popup.
                content.post { if (!activity.isFinishing) popup.showAtLocation(content, Gravity.TOP, 0, 0) }
            }
            else -> {
                // SLIDE_UP_SHEET becomes a bottom sheet; every other type apart from SNACKBAR and
                // HINT becomes a full-screen dialog.
                val dialog = if (item.displayType == UserCommsDisplayType.SLIDE_UP_SHEET) BottomSheetDialog(activity)
                else Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
                dialog.setContentView(UserCommsHint(activity, item, next) { dialog.dismiss() })
                close = { dialog.dismiss() }
                dialog.show()
            }
        }
    }
}
