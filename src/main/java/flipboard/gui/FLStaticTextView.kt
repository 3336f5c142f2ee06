/*
 * Draws text from a StaticLayout built at the view's content width, with an optional free block at
 * the top right beside which lines are shortened. Every setter that changes how text breaks clears
 * the cached layout and requests a new layout pass; onMeasure then rebuilds it and takes its
 * height, and onDraw rebuilds it only if it is still missing.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import java.util.Locale
import kotlin.math.ceil

/**
 * Static text drawn from a [StaticLayout]. A block at the top right can be kept free with
 * [setTextPosition]: the lines beside it are shortened so the text flows around it.
 */
class FLStaticTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    enum class Alignment { TOP_RIGHT }

    private val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
    private var text: CharSequence = ""
    private var layout: StaticLayout? = null
    /**
     * Size of the free block in pixels; both must be positive for it to take effect.
     */
    private var blockWidth = 0
    private var blockHeight = 0
    private var lineSpacing = 1f

    init {
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.textSize, android.R.attr.textColor))
        // Falls back to 14sp and black when the attributes are absent; indices 0 and 1 follow the
        // order of the requested array.
        paint.textSize = a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics))
        paint.color = a.getColor(1, Color.BLACK)
        a.recycle()
    }

    /** Sets the text; the language, when known, picks the locale used to break and shape it. */
    fun setText(text: CharSequence, language: String?) {
        this.text = text
        // A null or empty language keeps whatever locale was set before.
        if (!language.isNullOrEmpty()) paint.textLocale = Locale(language)
        layout = null
        requestLayout()
        invalidate()
    }

    fun setText(text: CharSequence) = setText(text, null)

    fun getText(): CharSequence = text

    fun setTextColor(color: Int) {
        // Colour doesn't change line breaks, so the layout is kept and only redrawn.
        paint.color = color
        invalidate()
    }

    fun setTypeface(typeface: android.graphics.Typeface?) {
        paint.typeface = typeface
        layout = null
        requestLayout()
    }

    /** Line height as a multiple of the font's. */
    fun setLineSpacingMultiplier(multiplier: Float) {
        lineSpacing = multiplier
        layout = null
        requestLayout()
    }

    /** The text size, [size] in [unit] (a TypedValue.COMPLEX_UNIT_*). */
    fun applyTextSize(unit: Int, size: Int) {
        paint.textSize = TypedValue.applyDimension(unit, size.toFloat(), resources.displayMetrics)
        layout = null
        requestLayout()
    }

    /** Keeps a [width] x [height] block free at the given corner; 0 x 0 removes it. */
    fun setTextPosition(alignment: Alignment, width: Int, height: Int) {
        blockWidth = width
        blockHeight = height
        layout = null
        requestLayout()
    }

    private fun buildLayout(width: Int): StaticLayout {
        // Padding wider than the view would give a negative width, so it is clamped to 0.
        val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, maxOf(width, 0))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, lineSpacing)
        if (blockWidth > 0 && blockHeight > 0) {
            val lineHeight = paint.fontMetricsInt.let { it.descent - it.ascent }
            // Enough lines to cover the block: a 100 px block with 36 px lines indents ceil(2.78)
            // = 3 lines. The line height here is the font's own, without the spacing multiplier.
            val lines = ceil(blockHeight / lineHeight.toFloat()).toInt()
            // Right indents only, one per covered line, capped at the full width so a wide block
            // can't indent past it.
            builder.setIndents(null, IntArray(lines) { minOf(blockWidth, width) })
        }
        return builder.build()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is taken from the spec as given, whatever its mode.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val contentWidth = width - paddingLeft - paddingRight
        val built = buildLayout(contentWidth).also { layout = it }
        val wanted = built.height + paddingTop + paddingBottom
        // EXACTLY keeps the given height even when the text is taller; AT_MOST 300 with 420 wanted
        // gives 300.
        val height = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(heightMeasureSpec)
            MeasureSpec.AT_MOST -> minOf(wanted, MeasureSpec.getSize(heightMeasureSpec))
            else -> wanted
        }
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        // Rebuilds only if a setter cleared the layout since the last measure.
        val built = layout ?: buildLayout(width - paddingLeft - paddingRight).also { layout = it }
        canvas.save()
        // The clip hides lines past the padded box when the height is smaller than the text.
        canvas.clipRect(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        built.draw(canvas)
        canvas.restore()
    }
}
