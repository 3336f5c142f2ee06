package c0

import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import h0.j_2
import s0.g_2

/* Stand-in for compose-material's Card under the name app/elvinex calls: a rounded, coloured view around its content. */
object h_2 {
    fun a(modifier: g_2, shape: Float, background: Long, contentColor: Long, border: Any?, elevation: Float,
          content: Function2<j_2, Int, Unit>, composer: j_2, changed: Int, default: Int) {
        val density = composer.context.resources.displayMetrics.density
        val card = LinearLayout(composer.context).apply {
            orientation = LinearLayout.VERTICAL
            this.background = GradientDrawable().apply { setColor(background.toInt()); cornerRadius = shape * density }
        }
        val margin = (modifier.padding * density).toInt()
        composer.emit(card, LinearLayout.LayoutParams(-1, -2).apply { setMargins(margin, margin / 2, margin, margin / 2) }) {
            content(composer, 0)
        }
    }
}
