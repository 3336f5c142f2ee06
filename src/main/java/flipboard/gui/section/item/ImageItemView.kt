/*
 * Shows one page of an image feed item: for single-page images a full-size image scaled against
 * the page, plus overlay images or text whose target page index matches this view's index.
 * Overlays are placed with gravity and inset margins scaled to the page height. Callers set
 * setIndex() and setLayoutSize() before bind(), which reads index, height and topOffset. Each
 * bind() removes all children and rebuilds them, and overlay images are collected in mediaViews so
 * setCarouselPageActive() can toggle them. Overlay taps go through ad click handling when the item
 * has a flint ad, and otherwise through the URL handler.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.R
import extensions.getFlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.CarouselPage
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.AdHelper
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.util.ImageLoader
import imaging.ImageLayoutUtil
import util.AndroidUtil
import util.ViewUtils

/**
 * Simple view that displays an image in a layout.
 */
class ImageItemView(context: Context) : FrameLayout(context), FeedItemView2, CarouselPage {
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section
    /**
     * Pixels reserved at the top of the page; setLayoutSize() replaces it.
     */
    private var topOffset: Int = 0
    /**
     * Stays at -1 until setIndex(), so only overlays with targetMultipageIndex -1 are shown before
     * then.
     */
    private var index = -1
    /**
     * Starts as the full screen height and is replaced by setLayoutSize().
     */
    private var height = AndroidUtil.getScreenHeight()
    /**
     * In dp; added to every inset, so an overlay with zero insets still sits 12 dp from each edge.
     */
    private val baseMargin = 12
    /**
     * Overlay font sizes are scaled by this and truncated, e.g. fontSize 20 becomes 18 dip.
     */
    private val fontScale = 0.9
    /**
     * Holds only overlay image views, never the base image, so carousel activation does not reach
     * the main picture.
     */
    private var mediaViews = mutableListOf<FLMediaView>()

    init {
        background = ColorDrawable(Color.TRANSPARENT)
    }

    private fun onOverlayClick(url: String, view: View) {
        // With a flint ad, the click is reported and handed to AdHelper and the URL is not opened
        // here. Otherwise FlipboardUrlHandler gets the first chance, and a plain VIEW intent is
        // sent only when the handler returns false.
        val flintAd = getItem().flintAd
        if (flintAd != null) {
            val activity = getFlipboardActivity()
            AdHelper.handleClickOut(activity, section, flintAd, url)
            AdHelper.trackClick(getItem().clickValue, getItem().clickTrackingUrls, flintAd, false)
        } else if (!FlipboardUrlHandler.handleUrl(context, Uri.parse(url), "advertisement", null)) {
            context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
        }
    }

    private fun setOverlays(overlays: List<OverlayCustomizations>) {
        // Overlays for other page indices are skipped. When an overlay has both an image and text,
        // the image wins because the text branch runs only when the image branch yields null.
        overlays.forEach { overlay ->
            if (overlay.targetMultipageIndex == index) {
                val view: View? = overlay.image?.let {
                    val flClickingImageView = FLMediaView(context)
                    // A no-crop image is centered without scaling up and loaded as is. Any other
                    // image is fit-centered and loaded sized to the view.
                    if (it.noCrop()) {
                        flClickingImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        ImageLoader.with(context).load(it).into(flClickingImageView)
                    } else {
                        flClickingImageView.scaleType = ImageView.ScaleType.FIT_CENTER
                        ImageLoader.with(context).load(it).fitToView().into(flClickingImageView)
                    }
                    mediaViews.add(flClickingImageView)
                    flClickingImageView
                } ?: overlay.text?.let {
                    FLStaticTextView(context).also {
                        it.setText(overlay.text)
                        if (overlay.fontWeight != null && overlay.fontType != null) {
                            val typeface = FlipboardManager.instance.getTypeface(overlay.fontWeight, overlay.fontType)
                            it.setTypeface(typeface)
                        }
                        it.setLineSpacingMultiplier(overlay.lineHeightMultiple)
                        val textColor = ViewUtils.getThemeColor(context, R.attr.overlayTextColor)
                        it.setTextColor(textColor)
                        // Example: a fontSize of 15 with the 0.9 scale gives 13.5, which truncates
                        // to 13 dip.
                        it.applyTextSize(TypedValue.COMPLEX_UNIT_DIP, (overlay.fontSize * fontScale).toInt())
                    }
                }
                if (view != null) {
                    val clickUrl = overlay.clickOutURL
                    if (clickUrl != null) {
                        view.setOnClickListener {
                            onOverlayClick(clickUrl, it)
                        }
                    }
                    val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                    // An unknown or null alignment string maps to 0 and adds no gravity bits on
                    // that axis.
                    val vertical = when (overlay.verticalAlignment) {
                        "top" -> Gravity.TOP
                        "center" -> Gravity.CENTER_VERTICAL
                        "bottom" -> Gravity.BOTTOM
                        else -> 0
                    }
                    val horizontal = when (overlay.horizontalAlignment) {
                        "left" -> Gravity.LEFT
                        "center" -> Gravity.CENTER_HORIZONTAL
                        "right" -> Gravity.RIGHT
                        else -> 0
                    }
                    // gravity
                    params.gravity = horizontal or vertical

                    // left/right margins change in the 'center' case, depending on image vs text
                    var leftMargin = overlay.leftInset
                    var rightMargin = overlay.rightInset

                    // if centered, use the same margin on both sides
                    if (horizontal == Gravity.CENTER_HORIZONTAL) {
                        // on image overlay, remove margins
                        if (overlay.image != null) {
                            // A centered image overlay drops its own insets, leaving only
                            // baseMargin on each side.
                            leftMargin = 0.0f
                            rightMargin = 0.0f
                        } else {
                            // otherwise use the larger inset on both sides
                            if (rightMargin > leftMargin) {
                                // A centered text overlay takes the larger inset on both sides:
                                // left 10 and right 20 become 20 and 20.
                                leftMargin = rightMargin
                            } else {
                                rightMargin = leftMargin
                            }
                        }
                    }

                    val layoutHeight = height - topOffset
                    // Vertical insets are scaled by the usable height relative to the screen:
                    // height 2000, topOffset 200 and screen height 2000 give 0.9, so a topInset of
                    // 40 becomes 40 × 0.9 + 12 = 48 before pixel conversion.
                    val multiplier = layoutHeight.toFloat() / AndroidUtil.getScreenHeight()

                    params.leftMargin = AndroidUtil.dpToPx(leftMargin + baseMargin)
                    params.rightMargin = AndroidUtil.dpToPx(rightMargin + baseMargin)
                    var topMargin = AndroidUtil.dpToPxInHeight((overlay.topInset * multiplier + baseMargin), layoutHeight)
                    // when top-aligned, keep the overlay below the top offset
                    if (vertical == Gravity.TOP) {
                        // The offset is added only when the margin is smaller than it: a 50 px
                        // margin with a 120 px offset becomes 170, and a 150 px margin is
                        // unchanged.
                        if (topMargin < topOffset) {
                            topMargin += topOffset
                        }
                    }
                    params.topMargin = topMargin
                    params.bottomMargin = AndroidUtil.dpToPxInHeight((overlay.bottomInset * multiplier + baseMargin), layoutHeight)

                    // An explicit max size applies only when both dimensions are positive.
                    // Otherwise an image overlay is sized from its original dimensions times
                    // imageScale, and a text overlay keeps WRAP_CONTENT.
                    if (overlay.imageMaxWidth > 0 && overlay.imageMaxHeight > 0) {
                        params.width = AndroidUtil.dpToPx(overlay.imageMaxWidth)
                        params.height = AndroidUtil.dpToPxInHeight(overlay.imageMaxHeight, height)
                    } else {
                        overlay.image?.let {
                            val scale = AndroidUtil.imageScale(
                                it.original_width,
                                it.original_height
                            )
                            params.width = AndroidUtil.scaledDpToPx(it.original_width * scale)
                            params.height = AndroidUtil.scaledDpToPxInHeight(it.original_height * scale, height)
                        }
                    }
                    addView(view, params)
                }
            }
        }
    }

    override fun isPageVisible(index: Int): Boolean = false

    /**
     * Takes effect on the next bind(), not on views that already exist.
     */
    fun setLayoutSize(topOffset: Int, pageHeight: Int) {
        this.topOffset = topOffset
        height = pageHeight
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        this.feedItem = item
        // A rebind starts from an empty view, so the previous item's image and overlays go.
        removeAllViews()

        // Only single-page images get a base image; multipage items show only their overlays for
        // this index.
        if (item.isImage && !item.isMultiPage) {
            val originalHeight = item.image?.original_height
            val originalWidth = item.image?.original_width
            // Unlike the overlay layoutHeight (height − topOffset), the page height here adds the
            // offset back.
            val pageHeight = height + topOffset
            val pageWidth = AndroidUtil.getScreenWidth()

            val flImageView = FLMediaView(context)
            val imageBuilder = ImageLoader.with(context).load(item.image)

            // If either original dimension is missing, the image is added with FLMediaView's
            // default scale type and no fit check.
            if (originalWidth != null && originalHeight != null) {
                val imageRatio = originalWidth * 1f / originalHeight
                val pageRatio = pageWidth * 1f / pageHeight
                // A wider-than-page image is scaled by height: a 1000×500 image (ratio 2) on a
                // 1080×2000 page (ratio 0.54) gets scale 2000 / 500 = 4.
                val scale = if (imageRatio > pageRatio) {
                    pageHeight / originalHeight.toFloat()
                } else {
                    pageWidth / originalWidth.toFloat()
                }
                // Passes 25 dp, converted to pixels for the activity, as the last argument of the
                // fit check.
                val imageWillFitInLayout = ImageLayoutUtil.willFitInLayout(
                    originalWidth,
                    originalHeight,
                    pageWidth,
                    pageHeight,
                    scale,
                    AndroidUtil.dpToPxForActivity(25f, getFlipboardActivity())
                )
                if (imageWillFitInLayout) {
                    imageBuilder.into(flImageView)
                } else {
                    // An image that does not fit is fit-centered. The leftover area is filled with
                    // the first dominant color blended with the theme blend color, or with black
                    // when the image has no dominant colors.
                    flImageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    imageBuilder.fitToView().into(flImageView)
                    val dominantColors = item.image?.dominantColors ?: intArrayOf()
                    val dominantColor = if (dominantColors.isNotEmpty())
                        AndroidUtil.blendColors(
                            ViewUtils.getThemeColor(context, R.attr.imageBackgroundBlendColor),
                            dominantColors.get(0)
                        )
                    else Color.BLACK
                    background = ColorDrawable(dominantColor)
                }
            }

            addView(flImageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        // Clearing before setOverlays() stops a rebind from keeping the previous item's overlay
        // images in the list that carousel paging walks.
        mediaViews.clear()
        // A null overlay list is treated as empty, so only the base image, if any, remains.
        item.overlayCustomizations.let { setOverlays(it ?: listOf()) }
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): ImageItemView = this
    override fun supportsCarousel(): Boolean = false
    override fun setCarouselPageActive(isActive: Boolean) {
        // Forwards the active state to each overlay image added by the latest bind.
        mediaViews.forEach { imageView ->
            imageView.setPageActive(isActive)
        }
    }
    fun setIndex(index: Int) {
        // Selects which overlays the next bind() shows, by matching targetMultipageIndex.
        this.index = index
    }
}
