/*
 * A horizontal row of FLMediaViews, one per image in equal-width columns, each loaded through
 * ImageLoader and wired to the shared click listeners. setImages rebuilds the row and stores the
 * list, which onMeasure later reads to derive the height from the first image's aspect ratio
 * whenever the parent doesn't fix it.
 */
package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import flipboard.model.Image
import flipboard.util.ImageLoader

/**
 * One or more images side by side, in equal columns. Without an exact height it takes the height
 * that fits the first image's proportions at the given width.
 */
class FLMediaViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var images: List<Image> = emptyList()

    init {
        orientation = HORIZONTAL
    }

    fun setImages(images: List<Image>, clickListener: View.OnClickListener?, longClickListener: View.OnLongClickListener?) {
        this.images = images
        removeAllViews()
        for (image in images) {
            val mediaView = FLMediaView(context)
            mediaView.setOnClickListener(clickListener)
            mediaView.setOnLongClickListener(longClickListener)
            // setOnClickListener makes the view clickable even for a null listener, so this resets
            // it; the same holds for long clicks below.
            mediaView.isClickable = clickListener != null
            mediaView.isLongClickable = longClickListener != null
            // Width 0 with weight 1 splits the row evenly: three images in 300 px get 100 px each.
            addView(mediaView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            ImageLoader.with(context).load(image).into(mediaView)
        }
        requestLayout()
    }

    /**
     * Same as setImages, under a second name.
     */
    fun setImage(images: List<Image>, clickListener: View.OnClickListener?, longClickListener: View.OnLongClickListener?) {
        setImages(images, clickListener, longClickListener)
    }

    /** A drawable over the images, e.g. a gradient that keeps overlaid text readable; null removes it. */
    fun setMediaViewGroupForeground(drawable: Drawable?) {
        foreground = drawable
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val first = images.firstOrNull()
        // An exact height, or no images at all, leaves measuring to LinearLayout.
        if (heightMode == MeasureSpec.EXACTLY || first == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val ratio = first.aspectRatio()
        // The ratio is read as width over height: width 300 and ratio 1.5 give height 200, while a
        // ratio of 0 or less gives a square of 300.
        var height = if (ratio > 0f) (width / ratio).toInt() else width
        // Under AT_MOST 150 the 200 above is capped to 150; UNSPECIFIED keeps 200.
        if (heightMode == MeasureSpec.AT_MOST) height = minOf(height, MeasureSpec.getSize(heightMeasureSpec))
        // Children then measure against this exact height, which they fill through MATCH_PARENT.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
