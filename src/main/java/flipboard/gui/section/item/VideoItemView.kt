/*
 * Renders a video feed item as a media image, title, publisher attribution, optional playback
 * duration and an overflow button. bind fills these views from the item and the section it came
 * from, and it stores the item for getItem. A click on the overflow button passes that section and
 * item to the activity's FeedActionsViewModel, which opens the more menu.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import core.ActivityUtils
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.section.FeedActionContext
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.MentionActionParams
import flipboard.gui.section.SectionAvatars
import flipboard.model.FeedItem
import flipboard.service.Section
import res.AttrRes
import res.IdRes
import res.LayoutRes
import utils.ViewUtils

internal class VideoItemView(context: Context) : ConstraintLayout(context), FeedItemView2 {
    /**
     * inflate with a non-null root attaches the layout to this view and returns that root, so
     * inflatedView is this view itself.
     */
    private val inflatedView: View = LayoutInflater.from(context).inflate(LayoutRes.item_video, this)
    private val mediaView: FLMediaViewGroup = findViewById(IdRes.item_video_media)
    private val titleView: TextView = findViewById(IdRes.item_video_title)
    private val publisherView: TextView = findViewById(IdRes.item_video_publisher_attribution)
    private val durationView: TextView = findViewById(IdRes.item_video_playback_duration)
    private val overflowButton: ImageView = findViewById(IdRes.item_video_overflow_menu)
    /**
     * Calling getItem before a bind that gets non-null arguments throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var videoItem: FeedItem
    override fun getView(): VideoItemView = this
    override fun getItem(): FeedItem = videoItem
    override fun getShouldShowHeader(): Boolean = false

    /**
     * The cast needs this view to sit in a parent whose layout params support margins; otherwise
     * it throws ClassCastException.
     */
    override fun setTopMargin(topMargin: Int): Boolean {
        (inflatedView.layoutParams as ViewGroup.MarginLayoutParams).topMargin = topMargin
        return true
    }

    override fun bind(
        section: Section?,
        fromSection: Section?,
        item: FeedItem?
    ) {
        // A null fromSection or item makes bind return early, so content and the click listener
        // from any earlier bind stay in place.
        if (fromSection == null) {
            return
        }

        if (item == null) {
            return
        }

        videoItem = item
        // When there is no image, an empty list is passed, so an image from an earlier bind is
        // replaced rather than left showing.
        item.availableImage?.let { image ->
            mediaView.setImage(listOf(image), null, null)
        } ?: mediaView.setImage(emptyList(), null, null)
        ViewUtils.setText(titleView, videoItem.strippedTitle)
        val text = SectionAvatars.buildAttribution(
            context,
            fromSection,
            item,
            ViewUtils.getAttrColor(context, AttrRes.attributionTextColor),
            true,
            true,
            true
        )
        ViewUtils.setText(publisherView, text)
        // Only positive durations are shown
        val duration = videoItem.duration.takeIf { it.toLong() > 0 }
        // formatElapsedTime takes seconds, so 125 becomes 02:05; a zero or negative duration
        // leaves null for the text.
        val formattedString = duration?.let { d ->
            DateUtils.formatElapsedTime(d.toLong()) }
        ViewUtils.setText(durationView, formattedString)

        // The listener captures this bind's section and item, and each bind replaces it.
        overflowButton.setOnClickListener { v ->
            onOverflowClick(fromSection, item, v)
        }
    }

    /**
     * findActivity runs during construction, so this view's context must lead to an activity; the
     * viewModels lazy creates or fetches the activity-scoped ViewModel only on the first overflow
     * click.
     */
    private val feedActionsViewModelLazy: Lazy<FeedActionsViewModel> =
        ActivityUtils.findActivity(this).viewModels<FeedActionsViewModel>()
    private val feedActionsViewModel by feedActionsViewModelLazy

    private fun onOverflowClick(
        section: Section,
        item: FeedItem,
        view: View
    ) {
        // The menu opens with the more-topics, open-profile and share options enabled.
        feedActionsViewModel.showMoreMenu(
            FeedActionContext(
                ActivityUtils.findActivity(this),
                section, "layout"),
            MentionActionParams.Item(
                item = item, view = this.view, showMoreTopics = true,
                showOpenProfile = true, showShareOption = true))
    }
}
