/*
 * Places every avatar at the start edge of one FrameLayout and shifts it by a start margin, so
 * each later avatar draws over the one before. The list is kept, so a size change can rebuild the
 * row.
 */
package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.util.ImageLoader

/** Round avatars that overlap each other by a third, in list order; a missing image shows the initial. */
class OverlappingFacePileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    class Avatar(val name: String?, val url: String?)

    /**
     * 32dp in pixels until setAvatarSize changes it.
     */
    private var avatarSize = (32 * resources.displayMetrics.density).toInt()
    private var avatars: List<Avatar> = emptyList()

    fun setAvatarSize(px: Int) {
        avatarSize = px
        /**
         * Rebuilds from the stored list so the new size applies to every avatar.
         */
        setFacePileList(avatars)
    }

    fun setFacePileList(list: List<Avatar>) {
        avatars = list
        // Each call starts from scratch; an empty list leaves the view empty.
        removeAllViews()
        // With a 96px avatar the step is 64, so avatars start at 0, 64, 128 and so on, each
        // covering 32px of the one before; n avatars span (n - 1) * 64 + 96 pixels.
        val step = avatarSize * 2 / 3
        list.forEachIndexed { index, avatar ->
            val lp = LayoutParams(avatarSize, avatarSize, Gravity.START or Gravity.CENTER_VERTICAL)
            lp.marginStart = index * step
            val circle = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.LTGRAY) }
            if (avatar.url != null) {
                val image = ImageView(context)
                image.background = circle
                // The oval background gives the outline, so clipping to it makes the image round.
                image.clipToOutline = true
                image.scaleType = ImageView.ScaleType.CENTER_CROP
                addView(image, lp)
                ImageLoader.with(context).loadUrl(avatar.url).into(image)
            } else {
                val initial = TextView(context)
                initial.background = circle
                initial.gravity = Gravity.CENTER
                // A null or empty name shows no letter, just the grey circle.
                initial.text = avatar.name?.firstOrNull()?.uppercase() ?: ""
                addView(initial, lp)
            }
        }
    }
}
