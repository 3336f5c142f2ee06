/*
 * Draws a filled right triangle whose two legs both equal the view's height, running from the
 * top-left corner down to the bottom edge. It uses a translucent colour that setInverted swaps.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/** The small speech-bubble tail that joins a caption to the comment box under it. */
class CommentBoxDecorationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = NORMAL }
    private val path = Path()

    /** Inverted decorations are light, for dark (full-bleed) backgrounds. */
    fun setInverted(inverted: Boolean) {
        paint.color = if (inverted) INVERTED else NORMAL
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        // The path is reused on every draw, so it must be reset or the triangles would pile up.
        path.reset()
        path.moveTo(0f, 0f)
        // The width plays no part: at height 12 the tail reaches 12px across, and a narrower view
        // clips it.
        path.lineTo(h, h)
        path.lineTo(0f, h)
        path.close()
        canvas.drawPath(path, paint)
    }

    private companion object {
        const val NORMAL = 0x14000000
        /**
         * Color.argb is computed at runtime, so unlike NORMAL this can't be a const.
         */
        val INVERTED = Color.argb(0x33, 0xff, 0xff, 0xff)
    }
}
