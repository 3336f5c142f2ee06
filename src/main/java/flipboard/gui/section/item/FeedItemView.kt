/*
 * Renders one feed item as a card. bind fills the title, excerpt, image, image attribution,
 * attribution view and flip and overflow buttons from a FeedItem. onMeasure picks a title text
 * size and one of six ImageLayout arrangements from the free space and the image's original size.
 * It stores that choice in imageLayout, resets child margins and measures each child for it.
 * onLayout then reads the same imageLayout to position the children, so bind must have run with a
 * non-null section and item before the first measure, because onMeasure calls getItem. Image
 * clicks go to this view's own click handlers, and the two buttons go to a FeedActionsViewModel
 * held by the host activity.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec.AT_MOST
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.getSize
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.setPadding
import extensions.getThemeColor
import extensions.setTextOrHide
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.ProfileBaseView
import flipboard.gui.applyMargins
import flipboard.gui.bindColor
import flipboard.gui.bindDimension
import flipboard.gui.bindView
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.FeedActionContext
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FlipAction.FlipActionInfo
import flipboard.gui.section.MoreAction.MoreActionInfo
import flipboard.gui.section.excerptPrefixFor
import flipboard.model.FeedItem
import flipboard.service.Section
import java.util.Locale
import kotlin.math.max
import res.AttrRes
import res.DimenRes
import res.IdRes
import res.LayoutRes
import res.ResourceId
import util.activity
import util.layoutDirectionForLanguage
import util.updateChameleonState

class FeedItemView(context: Context) : ProfileBaseView(context), FeedItemView2 {
    /**
     * Read only in onMeasure: when true and the image has a positive size, the image spans the
     * full view width (FULL_BLEED, or FULL_BLEED_ONE_UP when oneUp is also true). oneUp has no
     * effect while this is false.
     */
    var mustFullBleed = false
    var oneUp = false

    /**
     * Set only by bind when both section and item are non-null; reading it before that throws
     * UninitializedPropertyAccessException, as lateinit does.
     */
    private lateinit var feedItem: FeedItem
    override fun getItem(): FeedItem {
        return feedItem
    }

    private val excerptTextView by bindView<FLStaticTextView>(IdRes.excerpt)
    private val imageView by bindView<FLMediaViewGroup>(IdRes.image)
    private val imageAttributionTextView by bindView<TextView>(IdRes.image_attribution)
    private val titleTextView by bindView<TextView>(IdRes.title)
    private val buttonsContainerView by bindView<ViewGroup>(IdRes.buttons_container)
    private val flipButton by bindView<FLChameleonImageView>(IdRes.flip_button)
    private val overflowButton by bindView<FLChameleonImageView>(IdRes.overflow_button)
    private val attributionView by bindView<AttributionTablet>(IdRes.attribution)

    /**
     * Used both as the margin that applyMargins and topMargin give to the buttons, title and
     * excerpt, and as the space between the two half-width columns.
     */
    private val gap: Int by bindDimension(DimenRes.item_gap)
    private val titleTextColor = context.getThemeColor(AttrRes.title_text_color)
    /**
     * Used only in FULL_BLEED, where the title is drawn over the image; every other mode sets
     * titleTextColor again, so a change of mode does not leave the inverted colour behind.
     */
    private val colorTitleInverted: Int by bindColor(ResourceId.title_inverted)
    private val clickListener = View.OnClickListener { dispatchClick(it) }
    private val longClickListener = View.OnLongClickListener { dispatchLongClick(it) }
    /**
     * Written on every onMeasure and read by onLayout; the layout pass trusts it to match the last
     * measurement.
     */
    private var imageLayout = ImageLayout.NO_IMAGE
    /**
     * Scoped to the host activity through androidx viewModels and created lazily on first use, so
     * every item view in the same activity shares one instance.
     */
    private val feedActionsViewModel by activity.viewModels<FeedActionsViewModel>()

    init {
        LayoutInflater.from(context).inflate(LayoutRes.feed_item_view, this)
        setPadding(resources.getDimensionPixelSize(DimenRes.item_padding))
        // The full-bleed modes lay the image out from 0,0 across the whole width, into the
        // padding; with clipping on, that part would be cut off.
        clipToPadding = false
    }

    /**
     * Passes the whole item view, not the button, in FlipActionInfo, together with the item's
     * topic name.
     */
    private fun onFlipClick(section: Section?, item: FeedItem, view: View) {
        feedActionsViewModel.handleFlip(
            FeedActionContext(activity, section, "layout"),
            FlipActionInfo(item, this, item.topicName)
        )
    }

    /**
     * The more menu is given overflowButton as its view, unlike the flip action, which gets the
     * whole item view.
     */
    private fun onOverflowClick(section: Section?, item: FeedItem, view: View) {
        feedActionsViewModel.showMoreMenu(
            FeedActionContext(activity, section, "layout"),
            MoreActionInfo(item, overflowButton, shouldNotifyMoreMenuCreate = true)
        )
    }

    /**
     * Throws ClassCastException if a child's layout params are not MarginLayoutParams.
     */
    private fun getMarginParams(view: View): ViewGroup.MarginLayoutParams {
        return view.layoutParams as ViewGroup.MarginLayoutParams
    }

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // If either argument is null, nothing changes and the view keeps whatever it showed
        // before.
        if (section != null && item != null) {
            this.feedItem = item
            // Applied to this view and both text views, so start and end follow the item's
            // language rather than the device's.
            val direction = layoutDirectionForLanguage(item.language)
            layoutDirection = direction
            titleTextView.layoutDirection = direction
            excerptTextView.layoutDirection = direction
            titleTextView.setTextOrHide(item.strippedTitle)
            // Falls back to the primary item's plain text; if both are null or blank, the excerpt
            // view is hidden.
            val excerpt = item.strippedExcerptText ?: item.primaryItem.plainText
            if (!excerpt.isNullOrBlank()) {
                val prefix = excerptPrefixFor(section, item)
                // With a prefix "Sports" and excerpt "Match report", the text becomes "Sports •
                // Match report"; a blank prefix leaves the excerpt as it is.
                excerptTextView.setText(if (!prefix.isNullOrBlank()) "$prefix \u2022 $excerpt" else excerpt, item.language)
                excerptTextView.visibility = VISIBLE
            } else {
                excerptTextView.visibility = GONE
            }
            val itemImage = item.availableImage
            if (itemImage != null) {
                val croppableImages = item.getCroppableImages(4)
                // Uses the croppable images when any exist, and otherwise the single available
                // image; both listeners forward image taps to this view.
                imageView.setImages(croppableImages.takeIf { it.isNotEmpty() } ?: listOf(itemImage), clickListener, longClickListener)
                imageView.visibility = VISIBLE
                imageAttributionTextView.setTextOrHide(item.imageAttribution?.uppercase(Locale.getDefault()))
            } else {
                imageView.visibility = GONE
                imageAttributionTextView.visibility = GONE
            }
            attributionView.bind(section, item)
            // The listeners are set again on every bind so that they capture this bind's section
            // and item, not a previous one's.
            flipButton.visibility = if (item.canShareLink) VISIBLE else GONE
            flipButton.setOnClickListener { onFlipClick(section, item, it) }
            overflowButton.setOnClickListener { onOverflowClick(section, item, it) }
        }
    }

    private fun dispatchClick(view: View) {
        // Ignores which child was tapped and runs this view's own click handling, so tapping the
        // image acts like tapping the card.
        performClick()
    }

    private fun dispatchLongClick(view: View): Boolean {
        // Returns this view's long-click result, so the image's long press counts as handled only
        // when the card's handler handles it.
        return performLongClick()
    }

    override fun getView(): FeedItemView = this
    override fun isFullBleed() = mustFullBleed
    /**
     * No index is ever reported as enabled.
     */
    override fun isItemEnabled(index: Int) = false

    /**
     * Uses imageLayout and the child sizes from the latest onMeasure. Each placeFromTop or
     * placeFromBottom result is added to the running top as the vertical space that child took.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = t
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        // contentWidth and contentHeight here are the right and bottom edges of the content area
        // in local coordinates, not sizes.
        val contentWidth = r - l - paddingRight
        val contentHeight = b - top - paddingBottom

        when (imageLayout) {
            ImageLayout.NO_IMAGE -> {
                // Title and buttons share one row whose height is the taller of the two; with a
                // 120 px title and 48 px buttons, the attribution starts 120 px below paddingTop.
                top = paddingTop + max(
                    placeFromTop(titleTextView, paddingTop, paddingLeft, contentWidth, Gravity.START),
                    placeFromTop(buttonsContainerView, paddingTop, paddingLeft, contentWidth, Gravity.END)
                )
                top += placeFromTop(attributionView, top, paddingLeft, contentWidth, Gravity.CENTER_HORIZONTAL)
                placeFromTop(excerptTextView, top, paddingLeft, contentWidth, Gravity.CENTER_HORIZONTAL)
            }

            ImageLayout.FULL_BLEED -> {
                val imageHeight = imageView.measuredHeight
                // Placed at 0,0 with its full measured width, ignoring padding, which is why
                // clipToPadding is off.
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)

                // Attribution, buttons and title sit on top of the image, stacked up from its bottom edge
                top = imageHeight - max(
                    placeFromBottom(attributionView, imageHeight, paddingLeft, contentWidth, Gravity.START),
                    placeFromBottom(buttonsContainerView, imageHeight, paddingLeft, contentWidth, Gravity.END)
                )
                // top is where the attribution and buttons row begins, so the title sits directly
                // above the taller of the two.
                placeFromBottom(titleTextView, top, paddingLeft, contentWidth, Gravity.START)
                // Text below the image starts under the image attribution.
                top = imageHeight + placeFromTop(imageAttributionTextView, imageHeight, paddingLeft, contentWidth, Gravity.END)
                placeFromTop(excerptTextView, top, paddingLeft, contentWidth, Gravity.CENTER_HORIZONTAL)
            }

            ImageLayout.FULL_BLEED_ONE_UP -> {
                val imageHeight = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)

                // Only the buttons overlap the image. Below it, the title and attribution form a
                // START column, and the image attribution and excerpt form an END column, matching
                // the half-width measures.
                placeFromBottom(buttonsContainerView, imageHeight, paddingLeft, contentWidth, Gravity.END)
                top = imageHeight + placeFromTop(titleTextView, imageHeight, paddingLeft, contentWidth, Gravity.START)
                placeFromTop(attributionView, top, paddingLeft, contentWidth, Gravity.START)
                top = imageHeight + placeFromTop(imageAttributionTextView, imageHeight, paddingLeft, contentWidth, Gravity.END)
                placeFromTop(excerptTextView, top, paddingLeft, contentWidth, Gravity.END)
            }

            ImageLayout.IMAGE_TOP -> {
                top = paddingTop
                // Stacks the image, its attribution, the title and buttons row, the attribution
                // and then the excerpt.
                top += placeFromTop(imageView, top, paddingLeft, contentWidth, Gravity.CENTER_HORIZONTAL)
                top += placeFromTop(imageAttributionTextView, top, paddingLeft, contentWidth, Gravity.END)
                top += max(
                    placeFromTop(titleTextView, top, paddingLeft, contentWidth, Gravity.START),
                    placeFromTop(buttonsContainerView, top, paddingLeft, contentWidth, Gravity.END)
                )
                top += placeFromTop(attributionView, top, paddingLeft, contentWidth, Gravity.CENTER_HORIZONTAL)
                placeFromTop(excerptTextView, top, paddingLeft, contentWidth, Gravity.CENTER_HORIZONTAL)
            }

            ImageLayout.IMAGE_RIGHT -> {
                top = paddingTop + max(
                    placeFromTop(titleTextView, paddingTop, paddingLeft, contentWidth, Gravity.START),
                    placeFromTop(buttonsContainerView, paddingTop, paddingLeft, contentWidth, Gravity.END)
                )
                top += placeFromTop(attributionView, top, paddingLeft, contentWidth, Gravity.CENTER_HORIZONTAL)
                placeFromTop(excerptTextView, top, paddingLeft, contentWidth, Gravity.CENTER_HORIZONTAL)
                // The image starts at the same top as the excerpt, on the END side; onMeasure told
                // the excerpt through setTextPosition to leave that top-right block free.
                top += placeFromTop(imageView, top, paddingLeft, contentWidth, Gravity.END)
                placeFromTop(imageAttributionTextView, top, paddingLeft, contentWidth, Gravity.END)
            }

            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                // Text runs down the START side, while the image and buttons both start at the top
                // END, with the buttons over the image and the image attribution anchored to the
                // bottom content edge.
                top = placeFromTop(titleTextView, paddingTop, paddingLeft, contentWidth, Gravity.START) + paddingTop
                top += placeFromTop(attributionView, top, paddingLeft, contentWidth, Gravity.START)
                placeFromTop(excerptTextView, top, paddingLeft, contentWidth, Gravity.START)
                placeFromTop(imageView, paddingTop, paddingLeft, contentWidth, Gravity.END)
                placeFromBottom(imageAttributionTextView, contentHeight, paddingLeft, contentWidth, Gravity.END)
                placeFromTop(buttonsContainerView, paddingTop, paddingLeft, contentWidth, Gravity.END)
            }
        }
    }

    /**
     * Always reports exactly the sizes from both specs and fits the children into that box;
     * getSize ignores the spec mode.
     */
    override fun onMeasure(width: Int, height: Int) {
        val widthSize = getSize(width)
        val heightSize = getSize(height)
        val contentWidth = widthSize - paddingLeft - paddingRight
        val contentHeight = heightSize - paddingTop - paddingBottom
        val density = resources.displayMetrics.density
        val titleSize = run {
            val contentWidthDp = contentWidth / density
            val contentHeightDp = contentHeight / density

            val titleTextLength = titleTextView.text.length

            when {
                // Sizes are compared in dp. At density 3, 900 by 900 px is 300 by 300 dp, so a
                // 50-character title gets medium: it is not below 300 wide, and not above 500
                // wide. A height of exactly 271 dp is never large.
                contentWidthDp < 300 || contentHeightDp < 271 || titleTextLength > 100 -> DimenRes.title_text_small
                contentWidthDp > 500 && contentHeightDp > 271 && titleTextLength < 60 -> DimenRes.title_text_large
                else -> DimenRes.title_text_medium
            }
        }
        // Set before any child is measured, so the title's measured height uses the new size.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleSize).toFloat())

        val itemImage = getItem().availableImage
        // Pick where the image goes from the free space and the image's proportions
        imageLayout = if (contentWidth <= 0 || contentHeight <= 0 || itemImage == null || itemImage.original_width <= 0 || itemImage.original_height <= 0) {
            ImageLayout.NO_IMAGE
        } else if (mustFullBleed) {
            if (oneUp) {
                ImageLayout.FULL_BLEED_ONE_UP
            } else {
                ImageLayout.FULL_BLEED
            }
        } else {
            val imageWidth = itemImage.original_width
            val imageHeight = itemImage.original_height
            // Compares the box's width-to-height ratio with the image's. A 1400 by 500 box against
            // a 400 by 600 image gives 2.8 / 0.67 ≈ 4.2, which is over 2, so the box is much wider
            // than the image.
            val isImageWideWithTitleTall = contentWidth.toFloat() / contentHeight / (imageWidth.toFloat() / imageHeight) > 2
            // Height in dp left below the image when it spans the full content width
            val titleMinHeight = (contentHeight - imageHeight * contentWidth / imageWidth.toFloat()) / density

            // At density 2, a 700 by 1400 px box and a 1200 by 800 image leave (1400 − 466.7) / 2
            // ≈ 467 dp below the image. The image is landscape and wider than 233 px, so it goes
            // on top.
            if (titleMinHeight > 240 && imageWidth > imageHeight && imageWidth > contentWidth / 3f) {
                ImageLayout.IMAGE_TOP
            } else if (isImageWideWithTitleTall) {
                ImageLayout.IMAGE_RIGHT_FULL_HEIGHT
            } else {
                ImageLayout.IMAGE_RIGHT
            }
        }

        // Margins live in the layout params across passes; without this reset, a margin set for
        // one mode would carry over into the next.
        run {
            getMarginParams(titleTextView).setMargins(0, 0, 0, 0)
            getMarginParams(excerptTextView).setMargins(0, 0, 0, 0)
            getMarginParams(buttonsContainerView).setMargins(0, 0, 0, 0)
        }

        when (imageLayout) {
            ImageLayout.NO_IMAGE -> {
                attributionView.setInverted(false)
                updateChameleonState(flipButton, false, false)
                updateChameleonState(overflowButton, false, false)
                titleTextView.setTextColor(titleTextColor)
                getMarginParams(buttonsContainerView).applyMargins(gap, 0, 0, 0)
                measureWithMargins(buttonsContainerView, width, height)
                // The buttons' width counts as used, so the title takes the rest of the row beside
                // them.
                measureChildWithMargins(titleTextView, width, widthOf(buttonsContainerView), height, 0)
                measureWithMargins(attributionView, width, height)
                val y = max(
                    heightOf(buttonsContainerView),
                    heightOf(titleTextView)
                ) + heightOf(attributionView)
                // The excerpt's used height is the title row plus the attribution, leaving it the
                // space below.
                measureChildWithMargins(excerptTextView, width, 0, height, y)
            }

            ImageLayout.FULL_BLEED -> {
                // The foreground drawable goes over the image, and the attribution, buttons and
                // title switch to their inverted look because they are drawn on top of it.
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, ResourceId.image_foreground))
                attributionView.setInverted(true)
                updateChameleonState(flipButton, true, false)
                updateChameleonState(overflowButton, true, false)
                titleTextView.setTextColor(colorTitleInverted)
                getMarginParams(excerptTextView).topMargin = gap
                getMarginParams(buttonsContainerView).applyMargins(gap, 0, 0, gap)
                // The full width includes the padding, and the height is capped at four fifths: a
                // 1000 px height allows at most 800.
                measureExact(
                    imageView,
                    makeMeasureSpec(widthSize, EXACTLY),
                    makeMeasureSpec(heightSize * 4 / 5, AT_MOST)
                )
                measureWithMargins(imageAttributionTextView, width, height)
                val y = heightOf(imageView) + heightOf(imageAttributionTextView)
                // The used height covers the image, its attribution and the bottom padding, so the
                // excerpt gets only what is left below.
                measureExactAt(
                    excerptTextView,
                    makeMeasureSpec(contentWidth, EXACTLY),
                    0,
                    makeMeasureSpec(heightSize, AT_MOST),
                    y + paddingBottom
                )
                measureWithMargins(buttonsContainerView, width, height)
                // The attribution shares its row with the buttons, so their width counts as used.
                measureChildWithMargins(attributionView, width, widthOf(buttonsContainerView), height, 0)
                measureWithMargins(titleTextView, width, height)
            }

            ImageLayout.FULL_BLEED_ONE_UP -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, ResourceId.image_foreground))
                attributionView.setInverted(false)
                updateChameleonState(flipButton, true, false)
                updateChameleonState(overflowButton, true, false)
                titleTextView.setTextColor(titleTextColor)
                getMarginParams(titleTextView).topMargin = gap
                getMarginParams(excerptTextView).topMargin = gap
                getMarginParams(buttonsContainerView).bottomMargin = gap
                measureWithMargins(buttonsContainerView, width, height)
                // With 1000 px of content and a 24 px gap, each column is 488 px with 24 px
                // between them.
                val halfContentWidth = (contentWidth - gap) / 2

                val halfWidthSpec = makeMeasureSpec(halfContentWidth, EXACTLY)
                measureExact(attributionView, halfWidthSpec, height)
                var y = heightOf(attributionView)
                measureExactAt(titleTextView, halfWidthSpec, 0, height, y)
                y += heightOf(titleTextView)
                // The image gets the full width but keeps the attribution and title heights free
                // for the columns below it.
                measureExactAt(imageView, makeMeasureSpec(widthSize, EXACTLY), 0, height, y)
                val remainingHeightSpec = makeMeasureSpec(heightSize - heightOf(imageView) - paddingBottom, AT_MOST)
                measureExact(imageAttributionTextView, halfWidthSpec, remainingHeightSpec)
                measureExactAt(excerptTextView, halfWidthSpec, 0, remainingHeightSpec, heightOf(imageAttributionTextView))
            }

            ImageLayout.IMAGE_TOP -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                updateChameleonState(flipButton, false, false)
                updateChameleonState(overflowButton, false, false)
                titleTextView.setTextColor(titleTextColor)
                getMarginParams(titleTextView).topMargin = gap
                getMarginParams(buttonsContainerView).applyMargins(gap, gap, 0, 0)
                // The image spans the content width and takes at most three fifths of the content
                // height.
                measureExact(
                    imageView,
                    makeMeasureSpec(contentWidth, EXACTLY),
                    makeMeasureSpec(contentHeight * 3 / 5, AT_MOST)
                )
                measureWithMargins(imageAttributionTextView, width, height)
                var y = heightOf(imageView) + heightOf(imageAttributionTextView)
                measureChildWithMargins(attributionView, width, 0, height, y)
                y += heightOf(attributionView)
                measureWithMargins(buttonsContainerView, width, height)
                measureChildWithMargins(titleTextView, width, widthOf(buttonsContainerView), height, y)
                y += max(heightOf(buttonsContainerView), heightOf(titleTextView))
                measureChildWithMargins(excerptTextView, width, 0, height, y)
            }

            ImageLayout.IMAGE_RIGHT -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                updateChameleonState(flipButton, false, false)
                updateChameleonState(overflowButton, false, false)
                titleTextView.setTextColor(titleTextColor)
                getMarginParams(buttonsContainerView).applyMargins(gap, 0, 0, 0)
                measureWithMargins(buttonsContainerView, width, height)
                measureWithMargins(attributionView, width, height)
                var y = heightOf(attributionView)
                measureChildWithMargins(
                    titleTextView,
                    width,
                    widthOf(buttonsContainerView),
                    height,
                    y
                )
                y += max(heightOf(buttonsContainerView), heightOf(titleTextView))
                var excerptWidth = (contentWidth - gap) / 2
                var totalHeight = contentHeight - y
                val imageRenderedWidth = excerptWidth.toFloat()
                val imageRenderedHeight = totalHeight.toFloat()
                // The non-null assertion holds because a null image always selects NO_IMAGE, so
                // this branch always has an image.
                val aspectRatio = itemImage!!.aspectRatio()
                // Fit the image into half the width and the height left below the title
                if (aspectRatio >= imageRenderedWidth / imageRenderedHeight) {
                    totalHeight = (imageRenderedWidth / aspectRatio).toInt()
                } else {
                    excerptWidth = (imageRenderedHeight * aspectRatio).toInt()
                    // Below 120 px wide the image and its attribution are hidden, and only the
                    // next bind with an image shows them again.
                    if (excerptWidth < 120) {
                        imageView.visibility = GONE
                        imageAttributionTextView.visibility = GONE
                    }
                }
                measureExact(
                    imageView,
                    makeMeasureSpec(excerptWidth, EXACTLY), makeMeasureSpec(totalHeight, EXACTLY)
                )
                // Re-reads the measured size so the attribution and excerpt use the image's real
                // width and height.
                excerptWidth = widthOf(imageView)
                val renderedImageHeight = heightOf(imageView)
                measureExactAt(
                    imageAttributionTextView,
                    makeMeasureSpec(excerptWidth, AT_MOST),
                    0,
                    makeMeasureSpec(contentHeight, AT_MOST),
                    y + renderedImageHeight
                )
                // Gives the excerpt the width left beside the image column and the combined height
                // of the image and its attribution, for text placed at the top right.
                excerptTextView.setTextPosition(
                    FLStaticTextView.Alignment.TOP_RIGHT,
                    contentWidth - (gap + excerptWidth),
                    renderedImageHeight + heightOf(imageAttributionTextView)
                )
                measureChildWithMargins(excerptTextView, width, 0, height, y)
            }

            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, ResourceId.image_foreground))
                attributionView.setInverted(false)
                updateChameleonState(flipButton, true, false)
                updateChameleonState(overflowButton, true, false)
                titleTextView.setTextColor(titleTextColor)

                getMarginParams(buttonsContainerView).applyMargins(0, gap, gap, 0)
                measureWithMargins(buttonsContainerView, width, height)
                val halfContentWidth = (contentWidth - gap) / 2
                val halfWidthSpec = makeMeasureSpec(halfContentWidth, AT_MOST)
                val fullHeightSpec = makeMeasureSpec(contentHeight, AT_MOST)
                // Measured first only to learn its height, so the image below can leave room for
                // it.
                measureExact(imageAttributionTextView, halfWidthSpec, fullHeightSpec)
                var y = heightOf(imageAttributionTextView)

                measureExactAt(imageView, halfWidthSpec, 0, fullHeightSpec, y)
                // y now holds the image's width, not a height.
                y = widthOf(imageView)
                // Measured again so the attribution is no wider than the image above it.
                measureExact(imageAttributionTextView, makeMeasureSpec(y, AT_MOST), fullHeightSpec)

                // The image width plus the gap counts as used, so the attribution, title and
                // excerpt fill the column beside the image.
                val excerptSpecWidth = y + gap
                measureChildWithMargins(attributionView, width, excerptSpecWidth, height, 0)
                y = heightOf(attributionView)

                measureChildWithMargins(titleTextView, width, excerptSpecWidth, height, y)
                y += heightOf(titleTextView)

                measureChildWithMargins(excerptTextView, width, excerptSpecWidth, height, y)
            }
        }

        setMeasuredDimension(widthSize, heightSize)
    }

    companion object

    /**
     * Chosen in onMeasure and read back in onLayout; each value has a matching branch in both
     * passes.
     */
    private enum class ImageLayout {
        NO_IMAGE,
        FULL_BLEED,
        FULL_BLEED_ONE_UP,
        IMAGE_TOP,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT
    }
}
