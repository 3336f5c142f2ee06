/*
 * Renders a feed item as a hero card: a tile image from the item's section, a title, an author row
 * with avatar and verified badge, a fixed type label, an optional section-actions button and an
 * overflow button. The layout is inflated and every child view is looked up once at construction.
 * bind() then fills the views from the item and sets click listeners that route to the three
 * private click handlers. setHomeCarouselCover() must run before bind() to affect the
 * section-actions button, because bind() reads the flag only at that point.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import app.R
import com.flipboard.data.models.ValidSectionLink
import extensions.SectionLinks
import extensions.getFlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.OptionsMenu
import flipboard.gui.board.BoardOptions
import flipboard.gui.board.MagazineOptions
import flipboard.gui.board.SectionOptionsSheet
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.ItemActions
import flipboard.gui.section.SectionLinkNavigator
import flipboard.gui.section.FeedActionContext
import flipboard.io.SectionService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import observers.EmptyObserver
import utils.ViewUtils

class HeroItemView(context: Context) : ConstraintLayout(context), FeedItemView2 {
    /**
     * Set only by a bind() with a non-null section and item, so getItem() before such a bind
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem
    override fun getView(): HeroItemView = this
    override fun supportsCarousel(): Boolean = false
    override fun isPageVisible(index: Int): Boolean = false
    /**
     * Read only in bind(); while false, the section-actions button is always hidden.
     */
    private var homeCarouselCover = false
    private val feedActionsViewModel: Lazy<FeedActionsViewModel>

    private val heroItemViewLayout: View = LayoutInflater.from(context).inflate(R.layout.storyboard_hero_item_view, this)
    private val heroImage: FLMediaView = heroItemViewLayout.findViewById(R.id.storyboard_hero_item_image)
    private val sectionActionsButton: ImageView = heroItemViewLayout.findViewById(R.id.storyboard_hero_item_section_actions)
    private val titleView: TextView = heroItemViewLayout.findViewById(R.id.storyboard_hero_item_title)

    private val headerDetailContainer: View = heroItemViewLayout.findViewById(R.id.storyboard_item_header_detail_container)
    private val franchiseTypeView: TextView = headerDetailContainer.findViewById(R.id.franchise_carousel_item_type)

    private val publisherDetailContainer: View = heroItemViewLayout.findViewById(R.id.storyboard_item_publisher_detail_container)
    private val publisherAvatar: FLMediaView = publisherDetailContainer.findViewById(R.id.storyboard_item_publisher_avatar)
    private val curatorNameView: TextView = publisherDetailContainer.findViewById(R.id.storyboard_item_curator_name)

    private val overflowButton: View = heroItemViewLayout.findViewById(R.id.storyboard_item_action_bar_overflow)

    init {
        // viewModels() returns an activity-scoped Lazy, so every hero view in the same activity
        // shares one FeedActionsViewModel. It is first resolved when the overflow button is
        // tapped.
        feedActionsViewModel = getFlipboardActivity().viewModels()
    }

    /**
     * Branches are tried in order, so a section that is both a magazine and a board gets the
     * magazine sheet. A magazine the user's account does not return from getMagazine() opens
     * nothing.
     */
    private fun onSectionActionsClick(mainSection: Section, button: ImageView, view: View) {
        if (mainSection.isMagazine()) {
            val magazine = FlipboardManager.instance.user.getMagazine(mainSection.meta.magazineTarget)
            if (magazine != null) {
                MagazineOptions.show(
                    button.getFlipboardActivity(),
                    mainSection,
                    magazine,
                    UsageEvent.MethodEventData.overflow_menu,
                    "home_carousel"
                )
            }
        } else if (mainSection.isBoard()) {
            BoardOptions.show(
                button.getFlipboardActivity(),
                mainSection, UsageEvent.MethodEventData.cover, "home_carousel"
            )
        } else if (mainSection.isProfile() || mainSection.isTopic() || mainSection.isCustomizable()) {
            SectionOptionsSheet.show(
                button.getFlipboardActivity(),
                mainSection,
                UsageEvent.MethodEventData.cover,
                "home_carousel"
            )
        } else {
            // Only dynamic feeds get the fallback one-option popup, anchored on the tapped view.
            // Any other section type makes the tap a no-op.
            if (mainSection.meta.dynamicFeed) {
                val options = OptionsMenu(button.context, view)
                options.addOption(R.string.dynamic_feed_option) {
                    SectionService.dynamicFeedRequest(mainSection).subscribe(EmptyObserver())
                }
                options.show()
            }
        }
    }

    /**
     * A null link makes the tap do nothing.
     */
    private fun onPublisherClick(link: ValidSectionLink?, view: View) {
        val sectionLink = link ?: return
        SectionLinkNavigator.fromLink(sectionLink).open(context, "sectionLink")
    }

    private fun onOverflowClick(section: Section, item: FeedItem, view: View) {
        // Passes this view with flip, share and more enabled, and "layout" as the context label.
        feedActionsViewModel.value.showMoreMenu(FeedActionContext(getFlipboardActivity(), section, "layout"),
                ItemActions.MentionActionParams(item, this, showFlip = true, showShare = true, showMore = true))
    }

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null section or item leaves whatever the view showed before.
        if (section == null) {
            return
        }
        if (item == null) {
            return
        }
        this.feedItem = item
        // The tile comes from the item's own section, not the bound section. Without one, the
        // image view is collapsed with GONE instead of showing a stale image.
        val tileImage = item.section?.tileImage
        if (tileImage != null) {
            heroImage.visibility = View.VISIBLE
            ImageLoader.with(context).load(tileImage).into(heroImage)
        } else {
            heroImage.visibility = View.GONE
        }

        // hide it when not in the home carousel
        val targetSection = parentSection ?: section
        // Shown only on a home carousel cover when the target section can be followed, is a
        // dynamic feed, or is already followed. The target is the parent section when one is
        // given.
        if (homeCarouselCover && (targetSection.canFollow() || targetSection.meta.dynamicFeed ||
            FlipboardManager.instance.user.isFollowing(targetSection))) {
            sectionActionsButton.visibility = View.VISIBLE
            // A customizable board gets the generic actions icon with its background cleared; a
            // topic, a profile or another customizable section gets the follow icon and
            // background.
            val showsFollowIcon = targetSection.isTopic() || targetSection.isProfile() || (targetSection.isCustomizable() && !targetSection.isBoard())
            if (!showsFollowIcon) {
                sectionActionsButton.setImageResource(R.drawable.ic_section_actions)
                sectionActionsButton.background = null
            } else {
                sectionActionsButton.setImageResource(R.drawable.ic_section_follow)
                sectionActionsButton.setBackgroundResource(R.drawable.section_follow_background)
            }
            // The listener is set again on each bind, so it acts on the current target section and
            // not on one from an earlier bind.
            sectionActionsButton.setOnClickListener { view ->
                onSectionActionsClick(targetSection, sectionActionsButton, view)
            }
        } else sectionActionsButton.visibility = View.GONE
        titleView.text = item.title
        val authorLink = SectionLinks.authorLink(item)
        // Resource 0 means no end drawable, so binding an unverified item also removes a badge
        // left by an earlier bind.
        val verifiedDrawableResource = if (item.verifiedType == null) 0 else R.drawable.ic_verified
        curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedDrawableResource, 0)
        ViewUtils.setTextOrGone(curatorNameView, item.authorDisplayName)
        val authorImage = item.authorImage
        if (authorImage != null) {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader.with(context).asCircle().load(authorImage).into(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }
        ViewUtils.setTextOrGone(franchiseTypeView, context.getText(R.string.hero_item_type))
        // authorLink is computed once per bind; when it is null, tapping the publisher row does
        // nothing.
        publisherDetailContainer.setOnClickListener { onPublisherClick(authorLink, it)  }
        overflowButton.setOnClickListener { onOverflowClick(section, item, it) }
    }

    override fun getItem(): FeedItem = feedItem

    /**
     * Only stores the flag; the button's visibility changes on the next bind().
     */
    fun setHomeCarouselCover(show: Boolean) {
        homeCarouselCover = show
    }
}
