/*
 * View and context helpers: finding the FlipboardActivity that hosts a view by unwrapping its
 * context, showing or hiding a TextView by its text, resolving theme colors, and tinting drawables
 * and icons. The other activity and text names forward to findActivity and setTextOrHide.
 */
package extensions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import flipboard.activities.FlipboardActivity

/**
 * The activity hosting this view, found by unwrapping the view's context. Views of this app live
 * only in FlipboardActivity screens, so any other host is an error.
 */
fun View.findActivity(): FlipboardActivity = context.findActivity()

/** Unwraps context wrappers (themes, dialogs) down to the FlipboardActivity they belong to. */
fun Context.findActivity(): FlipboardActivity {
    var current: Context = this
    // Walks the baseContext chain until an Activity turns up; when the chain ends without one, it
    // throws IllegalStateException.
    while (current !is Activity) {
        current = (current as? ContextWrapper)?.baseContext
            ?: throw IllegalStateException("$this is not attached to an activity")
    }
    // An Activity that is not a FlipboardActivity fails this cast with ClassCastException.
    return current as FlipboardActivity
}

/** The same as [findActivity]; item views call it by this name. */
fun getHostActivity(view: View): FlipboardActivity = view.findActivity()

@JvmName("hostActivityOf")
fun View.getHostActivity(): FlipboardActivity = findActivity()

fun View.getFlipboardActivity(): FlipboardActivity = findActivity()

/** Shows [text], or hides the view when the text is null or empty. */
fun TextView.setTextOrHide(text: CharSequence?) {
    // Null and "" both hide the view; the old text stays in the view while it is gone.
    if (text.isNullOrEmpty()) {
        visibility = View.GONE
    } else {
        this.text = text
        visibility = View.VISIBLE
    }
}

@JvmName("setTextOrHideOn")
fun setTextOrHide(textView: TextView, text: CharSequence?) = textView.setTextOrHide(text)

fun TextView.setTextAndVisibility(text: CharSequence?) = setTextOrHide(text)

/** Resolves a color attribute of the context's theme, e.g. R.attr.textSecondary. */
fun Context.getThemeColor(attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    // When the attribute resolves to a resource that is not a literal color, such as a color state
    // list, the color is loaded from that resource; otherwise data already holds the color. An
    // attribute that does not resolve leaves data at 0, which is transparent.
    return if (value.resourceId != 0 && value.type !in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) {
        androidx.core.content.ContextCompat.getColor(this, value.resourceId)
    } else {
        value.data
    }
}

/** A tinted copy of this drawable; the original, which may be shared, is left as it was. */
fun Drawable.tint(color: Int): Drawable {
    // mutate() gives this drawable its own state, so the tint does not reach other drawables made
    // from the same resource.
    val wrapped = DrawableCompat.wrap(mutate())
    DrawableCompat.setTint(wrapped, color)
    return wrapped
}

/**
 * Tints an icon for its background: white over dark images when [inverted], otherwise the icon's own
 * colors. [selected] marks the icon's selected state, which selector drawables show.
 */
fun ImageView.setInvertedTint(inverted: Boolean, selected: Boolean) {
    // Null clears the tint so the drawable's own colors show.
    imageTintList = if (inverted) ColorStateList.valueOf(android.graphics.Color.WHITE) else null
    isSelected = selected
}

/** The colour resource [id] in this context's theme. */
fun Context.getColorCompat(id: Int): Int = androidx.core.content.ContextCompat.getColor(this, id)
