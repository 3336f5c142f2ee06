/*
 * Base for hand-written layouts: subclasses measure and place their children through these
 * helpers. Measuring comes in margin-aware, exact and shrunk variants. Each place or layout helper
 * positions one child against an edge and returns the room it took, so a subclass can stack
 * children by adding each result to a running coordinate.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * A view group laid out by hand. Its children carry margins; the helpers measure them with their
 * margins and place them against an edge. GONE children take no room.
 */
abstract class ProfileBaseView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    /**
     * Together with the other generateLayoutParams overload and checkLayoutParams, this gives
     * every child MarginLayoutParams, so the hard casts below hold.
     */
    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    /** Measures the child within the given specs, its margins taken off. */
    fun View.measureView(widthMeasureSpec: Int, heightMeasureSpec: Int) = measureChildView(this, widthMeasureSpec, heightMeasureSpec)

    fun measureChildView(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // measureChildWithMargins takes this view's padding and the child's margins off the parent
        // spec; GONE children keep their old measurement.
        if (child.visibility != View.GONE) measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
    }

    fun measureWithMargins(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) = measureChildView(child, widthMeasureSpec, heightMeasureSpec)

    /** Measures the child with exactly these specs, margins and padding not taken off. */
    fun measureExact(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child.visibility != View.GONE) child.measure(widthMeasureSpec, heightMeasureSpec)
    }

    /** Measures the child with these specs less the width and height already used. */
    fun measureExactAt(child: View, widthMeasureSpec: Int, widthUsed: Int, heightMeasureSpec: Int, heightUsed: Int) {
        measureExact(child, shrink(widthMeasureSpec, widthUsed), shrink(heightMeasureSpec, heightUsed))
    }

    fun getMeasuredWidthWithMargins(child: View): Int = widthOf(child)

    fun getMeasuredHeightWithMargins(child: View): Int = heightOf(child)

    fun widthOf(child: View): Int = childWidth(child)

    fun heightOf(child: View): Int = childHeight(child)

    /** Places the child with its top at [top], within [left]..[right]; returns the height it took. */
    fun placeFromTop(child: View, top: Int, left: Int, right: Int, gravity: Int): Int = layoutChild(child, top, left, right, gravity)

    /** Places the child with its bottom at [bottom], within [left]..[right]; returns the height it took. */
    fun placeFromBottom(child: View, bottom: Int, left: Int, right: Int, gravity: Int): Int {
        if (child.visibility == View.GONE) return 0
        val lp = child.layoutParams as MarginLayoutParams
        // The top passed on is the bottom less the height and both margins, and layoutChild adds
        // the top margin back: with bottom 500, height 100 and margins of 10, the child spans 390
        // to 490.
        return layoutChild(child, bottom - child.measuredHeight - lp.topMargin - lp.bottomMargin, left, right, gravity)
    }

    fun layoutChildVertically(child: View, top: Int, left: Int, right: Int, horizontalGravity: Int): Int = layoutChild(child, top, left, right, horizontalGravity)

    /**
     * Places the child beside [x] within [top]..[bottom]: in left-to-right layouts it ends at [x] and
     * the result is minus its width, in right-to-left ones it starts at [x] and the result is its width.
     */
    fun layoutChildHorizontally(child: View, x: Int, top: Int, bottom: Int, verticalGravity: Int, isRtl: Boolean): Int {
        // Left-to-right layouts pass reverse true, so the child ends at x; with x 300 and a width
        // plus margins of 60 this returns -60, and adding that moves the next x to 240.
        val taken = layoutChildFromEdge(child, x, top, bottom, verticalGravity, !isRtl)
        return if (isRtl) taken else -taken
    }

    companion object {
        /**
         * Keeps each spec's mode and lowers its size: AT_MOST 300 with 120 used becomes AT_MOST
         * 180, and a use above the size clamps to 0.
         */
        private fun shrink(spec: Int, used: Int): Int =
            View.MeasureSpec.makeMeasureSpec(maxOf(0, View.MeasureSpec.getSize(spec) - used), View.MeasureSpec.getMode(spec))

        fun childWidth(child: View): Int {
            if (child.visibility == View.GONE) return 0
            // Safe cast: params of another type count as no margins.
            val lp = child.layoutParams as? MarginLayoutParams
            return child.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
        }

        fun childHeight(child: View): Int {
            if (child.visibility == View.GONE) return 0
            val lp = child.layoutParams as? MarginLayoutParams
            return child.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
        }

        /** Lays the child out at [top] within [left]..[right] by the horizontal gravity; returns its height with margins. */
        fun layoutChild(child: View, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (child.visibility == View.GONE) return 0
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth
            val rtl = child.layoutDirection == View.LAYOUT_DIRECTION_RTL
            // getAbsoluteGravity turns START and END into LEFT or RIGHT for the child's direction.
            // Centering with left 0, right 100, width 40 and left margin 4 gives x 34. With no
            // gravity at all, an RTL child aligns right and an LTR child aligns left.
            val x = when (Gravity.getAbsoluteGravity(gravity, child.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.CENTER_HORIZONTAL -> left + (right - left - w) / 2 + lp.leftMargin - lp.rightMargin
                Gravity.RIGHT -> right - w - lp.rightMargin
                else -> if (rtl && gravity == 0) right - w - lp.rightMargin else left + lp.leftMargin
            }
            val y = top + lp.topMargin
            child.layout(x, y, x + w, y + child.measuredHeight)
            // Returns the height with margins, though y already includes the top margin, so
            // callers advance by the child's full height.
            return childHeight(child)
        }

        /**
         * Lays the child out from [x] within [top]..[bottom] by the vertical gravity: starting at [x],
         * or ending at it when [reverse]. Returns its width with margins.
         */
        fun layoutChildFromEdge(child: View, x: Int, top: Int, bottom: Int, verticalGravity: Int, reverse: Boolean): Int {
            if (child.visibility == View.GONE) return 0
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth
            val h = child.measuredHeight
            // Reverse ends the child at x less its right margin: x 200, width 50 and right margin
            // 8 give 142 to 192.
            val left = if (reverse) x - lp.rightMargin - w else x + lp.leftMargin
            val y = when (verticalGravity and Gravity.VERTICAL_GRAVITY_MASK) {
                // Centering uses the whole band and ignores margins; bottom and top gravity honor
                // the matching margin.
                Gravity.CENTER_VERTICAL -> top + (bottom - top - h) / 2
                Gravity.BOTTOM -> bottom - h - lp.bottomMargin
                else -> top + lp.topMargin
            }
            child.layout(left, y, left + w, y + h)
            return childWidth(child)
        }
    }
}
