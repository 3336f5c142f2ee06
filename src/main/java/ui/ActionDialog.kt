/*
 * Builds a dialog in code: a scrolling column of rows above a hidden spinner, with any confirm
 * button added below both. Callers get it from create(), add a title, a header, options or custom
 * rows, then call show(). Rows go into the live layout, so rows added after show() appear at once.
 */
package ui

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import core.ActionEvent
import flipboard.activities.FlipboardActivity

/**
 * A dialog of actions (core.LoadingView is the same class): an optional header or title, option rows
 * that run their action when tapped, custom rows, a spinner while something loads and an optional
 * confirm button. An option dismisses the dialog unless asked not to; confirm does not.
 */
class ActionDialog private constructor(private val activity: FlipboardActivity) {
    private val dialog = Dialog(activity)
    /**
     * 16 dp in this activity's pixels, e.g. 48 px at density 3.
     */
    private val padding = (16 * activity.resources.displayMetrics.density).toInt()
    private val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val spinner = ProgressBar(activity).apply { visibility = View.GONE }
    private val content = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // Zero height with weight 1 makes the rows take only the space left over, so the spinner
        // and any confirm button keep their place below them.
        addView(ScrollView(activity).apply { addView(rows) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(spinner)
    }

    init {
        dialog.setContentView(content)
    }

    var isLoading: Boolean
        get() = spinner.visibility == View.VISIBLE
        /**
         * The JVM name keeps this setter apart from setLoading(Boolean), which would otherwise
         * have the same signature.
         */
        @JvmName("updateLoading") set(value) { spinner.visibility = if (value) View.VISIBLE else View.GONE }

    fun setLoading(loading: Boolean) {
        isLoading = loading
    }

    fun setTitle(titleRes: Int) {
        // Inserted at index 0, above every row; if both a title and a header are set, the one set
        // last ends up on top.
        rows.addView(text(activity.getString(titleRes), 20f), 0)
    }

    fun setHeaderText(header: CharSequence) {
        // Lets clickable spans in the header, such as those from LinkText.linkify, react to taps.
        rows.addView(text(header, 14f).apply { movementMethod = android.text.method.LinkMovementMethod.getInstance() }, 0)
    }

    fun addOption(titleRes: Int, iconResId: Int = 0, iconTint: Int = 0, onClick: (ActionEvent) -> Unit) {
        addTextOption(activity.getString(titleRes), if (iconResId != 0) ContextCompat.getDrawable(activity, iconResId) else null, true, onClick)
    }

    fun addTextOption(text: CharSequence, icon: Drawable? = null, dismissOnClick: Boolean = true, onClick: (ActionEvent) -> Unit) {
        val row = text(text, 16f)
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
        row.compoundDrawablePadding = padding
        row.setOnClickListener { view ->
            if (dismissOnClick) dismiss() else row.isSelected = !row.isSelected
            onClick(ActionEvent(this, view))
        }
        rows.addView(row)
    }

    fun addCustomView(view: View) {
        rows.addView(view)
    }

    fun addItem(view: View) = addCustomView(view)

    /**
     * Inflated against rows to get its layout params but not attached; pass the view to
     * addCustomView or addItem to show it.
     */
    fun inflate(layoutRes: Int): View = LayoutInflater.from(activity).inflate(layoutRes, rows, false)

    fun setOnConfirmClickListener(onConfirm: (View) -> Unit) {
        // Tapping it runs onConfirm only, so the caller dismisses the dialog when needed.
        val button = Button(activity).apply { setText(android.R.string.ok) }
        button.setOnClickListener(onConfirm)
        content.addView(button)
    }

    fun setOnCancelListener(onCancel: (DialogInterface) -> Unit) {
        dialog.setOnCancelListener(onCancel)
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    private fun text(text: CharSequence, sizeSp: Float) = TextView(activity).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        setPadding(padding, padding / 2, padding, padding / 2)
    }

    companion object {
        fun create(activity: FlipboardActivity) = ActionDialog(activity)
    }
}
