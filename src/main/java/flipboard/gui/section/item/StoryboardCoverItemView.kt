/*
 * Displays a storyboard cover card with an optional cover image, a title, a publisher name with an
 * optional verified badge, and a fixed franchise type label. The constructor inflates the layout
 * and obtains a FeedActionsViewModel from the host activity. bind fills the views from the feed
 * item. It wires the publisher and curated-by taps to navigate to the item's section link, and the
 * overflow button to the view model's more menu. bind returns early when the section or item is
 * null, leaving any earlier content and listeners in place.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import com.flipboard.data.models.ValidSectionLink
import extensions.ItemSectionLinks
import extensions.getHostActivity
import flipboard.gui.FLMediaView
import flipboard.gui.section.FeedActionContext
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.MentionActionParams
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import resources.R
import utils.ViewUtils

class StoryboardCoverItemView(context: Context) : ConstraintLayout(context), FeedItemView2 {
    private lateinit var feedItem: FeedItem
    private val coverImageView: FLMediaView
    private val titleView: TextView
    private val curatedByView: TextView
    private val publisherView: TextView
    private val overflowButton: View
    private val headerDetailView: View
    private val franchiseTypeView: TextView
    /**
     * viewModels() returns a Lazy, so the activity-scoped model is only fetched or created the
     * first time feedActionsViewModel is read, which is when the overflow menu opens.
     */
    private val feedActionsViewModelDelegate: Lazy<FeedActionsViewModel>
    private val feedActionsViewModel: FeedActionsViewModel
        get() = feedActionsViewModelDelegate.value

    init {
        LayoutInflater.from(context).inflate(R.layout.storyboard_cover_item_view, this)
        coverImageView = findViewById(R.id.storyboard_home_cover_item_image)
        titleView = findViewById(R.id.storyboard_carousel_cover_item_title)
        curatedByView = findViewById(R.id.storyboard_carousel_cover_curated_by_text)
        publisherView = findViewById(R.id.storyboard_carousel_cover_publisher_name)
        overflowButton = findViewById(R.id.storyboard_item_action_bar_overflow)
        headerDetailView = findViewById(R.id.storyboard_item_header_detail_container)
        // Looked up inside the header detail container rather than the whole card.
        franchiseTypeView = headerDetailView.findViewById(R.id.franchise_carousel_item_type)

        val hostActivity = getHostActivity(this)
        feedActionsViewModelDelegate = hostActivity.viewModels()
    }

    override fun isFullWidth(position: Int): Boolean {
        return false
    }

    override fun isSwipeable(): Boolean {
        return false
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): StoryboardCoverItemView = this

    override fun bind(oldSection: Section?, section: Section?, item: FeedItem?) {
        // Nothing is rebound on null input, so getItem needs at least one bind with a non-null
        // item before it can return.
        if (section == null) return
        if (item == null) return

        feedItem = item
        // The cover comes from the item's section tile image. Without one, the image view is set
        // to GONE so the layout collapses around it.
        val coverImage = item.section?.tileImage
        if (coverImage != null) {
            coverImageView.visibility = View.VISIBLE
            ImageLoader.with(context).load(coverImage).into(coverImageView)
        } else { // no storyboard cover image, hide cover image view
            coverImageView.visibility = View.GONE
        }
        titleView.text = item.title
        val magazineLink = ItemSectionLinks.getSectionLink(item)
        // A resource id of 0 means no drawable, so unverified publishers show no icon. The badge
        // goes in the end slot, after the name.
        val publisherDrawable = if (item.verifiedType != null) R.drawable.ic_verified else 0
        publisherView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, publisherDrawable, 0)
        ViewUtils.setTextOrHide(publisherView, item.authorDisplayName)
        ViewUtils.setTextOrHide(franchiseTypeView, context.getText(R.string.always_updated_storyboard_franchise_type))
        // The section link is resolved once per bind and captured here. Publisher and curated-by
        // taps therefore open the same link, and a null link makes both taps do nothing.
        publisherView.setOnClickListener {
            openSectionLink(
                magazineLink,
                this,
                it
            )
        }
        curatedByView.setOnClickListener {
            openCuratedByLink(
                magazineLink,
                this,
                it
            )
        }
        overflowButton.setOnClickListener {
            showOverflowMenu(this, section, item, it)
        }
    }

    /**
     * Does nothing when the link is null. Otherwise it navigates through SectionLinkNavigator,
     * passing the string "sectionLink".
     */
    private fun openSectionLink(
        sectionLink: ValidSectionLink?,
        itemView: StoryboardCoverItemView,
        sourceView: View
    ) {
        sectionLink?.let {
            SectionLinkNavigator.fromSectionLink(sectionLink)
                .navigate(itemView.context, "sectionLink")
        }
    }

    private fun openCuratedByLink(
        magazineLink: ValidSectionLink?,
        itemView: StoryboardCoverItemView,
        sourceView: View
    ) {
        magazineLink?.let {
            SectionLinkNavigator.fromSectionLink(magazineLink)
                .navigate(itemView.context, "sectionLink")
        }
    }

    private fun showOverflowMenu(
        itemView: StoryboardCoverItemView,
        section: Section,
        feedItem: FeedItem,
        sourceView: View
    ) {
        // Opens the more menu for this item with flip, share and snackbar enabled. The action
        // context is the host activity, the section and the string "layout".
        itemView.feedActionsViewModel.showMoreMenu(
            FeedActionContext(getHostActivity(itemView), section, "layout"),
            MentionActionParams.ItemParams(
                feedItem,
                itemView.getView(),
                showFlipAction = true,
                showShareAction = true,
                sbShowSnackbar = true
            )
        )
    }
}
