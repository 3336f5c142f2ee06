/*
 * Shows a one-time hint popup under an anchor view. A preference flag records whether the hint has
 * been shown. The popup is built in code, closes on a tap on it or outside it, and is shown from
 * the anchor's message queue.
 */
package util

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import flipboard.app.R
import flipboard.service.SharedPreferencesProvider

/**
 * Shows the "tap here to customize" hint under a section's customize icon, once per install: the
 * user has seen it after the first time, so later calls do nothing.
 */
object HintHelper {
    private const val PREF_CUSTOMIZE_HINT_SHOWN = "pref_customize_hint_shown"

    fun showHint(activity: Activity, anchor: View) {
        val prefs = SharedPreferencesProvider.sharedPreferences
        // A finishing activity gets no hint and leaves the flag unset.
        if (prefs.getBoolean(PREF_CUSTOMIZE_HINT_SHOWN, false) || activity.isFinishing) return
        // Written before the popup is posted, so later calls return early even if this popup never
        // appears.
        prefs.edit().putBoolean(PREF_CUSTOMIZE_HINT_SHOWN, true).apply()

        val padding = (12 * activity.resources.displayMetrics.density).toInt()
        val text = TextView(activity).apply {
            setText(R.string.customize_section_hint)
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(0xE6000000.toInt())
            setTextColor(0xFFFFFFFF.toInt())
        }
        // Focusable, so together with isOutsideTouchable a touch outside closes it.
        val popup = PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.isOutsideTouchable = true
        text.setOnClickListener { popup.dismiss() }
        // The anchor may not be laid out yet when the page is first shown.
        anchor.post { if (anchor.isAttachedToWindow) popup.showAsDropDown(anchor) }
    }
}
