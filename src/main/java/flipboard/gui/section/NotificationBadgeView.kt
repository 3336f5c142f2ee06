/*
 * Draws a filled circular badge with a white outline, centred in the view and sized to its shorter
 * side.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import extensions.getColorCompat
import kotlin.math.min
import resources.R

class NotificationBadgeView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val fillPaint = Paint().apply {
        color = context.getColorCompat(R.color.notification_badge)
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val strokePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimensionPixelSize(R.dimen.notification_badge_stroke_width).toFloat()
        isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2f
        val centerY = height / 2f
        // A stroke straddles the circle's edge, so taking its full width off the diameter keeps
        // the outline inside the view; e.g. 20x16 px with a 2 px stroke gives radius 7, and the
        // outline reaches 8 px out.
        val radius = (min(width, height) - strokePaint.strokeWidth)/ 2f
        // The fill is drawn first so the outline paints over its rim.
        canvas.drawCircle(centerX, centerY, radius, fillPaint);
        canvas.drawCircle(centerX, centerY, radius, strokePaint);
        super.onDraw(canvas)
    }
}
