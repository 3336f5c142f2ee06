package compose.material

import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import compose.runtime.Composer
import compose.ui.Modifier

/* Stand-in for compose-material's Card that app/elvinex calls: a rounded, coloured view around its content. */
fun Card(modifier: Modifier, shape: Float, background: Long, contentColor: Long, border: Any?, elevation: Float,
         content: Function2<Composer, Int, Unit>, composer: Composer, changed: Int, default: Int) {
    // Ignores border, elevation and contentColor, which compose-material's Card draws or hands to
    // its content.
    val density = composer.context.resources.displayMetrics.density
    val card = LinearLayout(composer.context).apply {
        orientation = LinearLayout.VERTICAL
        this.background = GradientDrawable().apply { setColor(background.toInt()); cornerRadius = shape * density }
    }
    val margin = (modifier.padding * density).toInt()
    composer.emit(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(margin, margin / 2, margin, margin / 2) }) {
        content(composer, 0)
    }
}
