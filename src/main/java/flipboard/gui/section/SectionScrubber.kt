/*
 * Maps pages to seek-bar progress values from 0 to pages−1. setPosition moves the thumb without
 * notifying anyone, and only drags by the user reach the listener. The two labels only call the
 * click handlers set on them, so jumping to the first or last page is up to the caller.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import flipboard.app.R

/**
 * The page slider under a horizontally laid out section: a "first" label, a seek bar over the
 * pages and a "last" label. Dragging reports the page under the thumb; the labels jump to the
 * ends.
 */
class SectionScrubber @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val leftLabel = TextView(context)
    private val rightLabel = TextView(context)
    private val seekBar = SeekBar(context)
    /**
     * Only one listener is kept, and a new one replaces the old.
     */
    private var listener: ((Int) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        leftLabel.setText(R.string.section_scrubber_first)
        rightLabel.setText(R.string.section_scrubber_last)
        val pad = (8 * resources.displayMetrics.density).toInt()
        leftLabel.setPadding(pad, pad, pad, pad)
        rightLabel.setPadding(pad, pad, pad, pad)
        addView(leftLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Starts with a single position until setNumberOfPages is called.
        seekBar.max = 0
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Changes made by setPosition are not user changes, so syncing the thumb to the
                // pager never echoes back as a page request.
                if (fromUser) listener?.invoke(progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
    }

    /** Moves the thumb to the page shown now. */
    fun setPosition(position: Int) {
        // The position is clamped to the bar's range: with 10 pages (max 9), position 12 shows as
        // 9 and −1 as 0.
        seekBar.progress = position.coerceIn(0, seekBar.max)
    }

    fun setNumberOfPages(pages: Int) {
        // Zero or negative page counts give max 0, not a negative range.
        seekBar.max = (pages - 1).coerceAtLeast(0)
    }

    fun setScrubberListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    fun setLeftLabelClick(onClick: () -> Unit) {
        leftLabel.setOnClickListener { onClick() }
    }

    fun setRightLabelClick(onClick: () -> Unit) {
        rightLabel.setOnClickListener { onClick() }
    }
}
