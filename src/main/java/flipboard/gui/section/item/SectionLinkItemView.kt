/*
 * Displays a feed item that links to another section: its tile image, title, author, description,
 * pinned tag, a follow button and an action bar. bind stores the section and item and fills every
 * view. The follow button targets the section looked up from the item's detail link, with the ad's
 * metric values added when the item carries an ad. onAttachedToWindow reads the stored section and
 * item to follow pin changes, so bind has to run before the view is attached.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.flipboard.ui.core.tag.PinnedItemTag
import extensions.formatString
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.bindView
import flipboard.gui.section.ItemActionBar
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import resources.DimenRes
import resources.IdRes
import resources.StringRes

class SectionLinkItemView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), FeedItemView2 {
    private val image: FLMediaView by bindView(IdRes.section_link_image)
    private val name: FLTextView by bindView(IdRes.section_link_name)
    private val author: FLTextView by bindView(IdRes.section_link_author)
    private val description: FLTextView by bindView(IdRes.section_link_description)
    private val followButton: FollowButton by bindView(IdRes.follow_button)
    private val itemActionBar: ItemActionBar by bindView(IdRes.item_action_bar)
    private val contentContainer: ViewGroup by bindView(IdRes.section_link_content_container)
    private val pinnedTagView: PinnedItemTag by bindView(IdRes.section_link_pinned_tag)
    /**
     * These are lateinit, so reading section or item through getItem or onAttachedToWindow before
     * bind throws UninitializedPropertyAccessException.
     */
    private lateinit var section: Section
    private lateinit var item: FeedItem

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        this.item = item
        ImageLoader.with(context).load(item.section?.tileImage).into(image)
        name.text = item.title
        val authorDisplayName: String? = item.authorDisplayName
        if (authorDisplayName != null) {
            // The author name is inserted into a localized format string, and the row is hidden
            // when the item has no author name.
            author.text = formatString(resources.getString(StringRes.section_link_author_format), authorDisplayName)
            author.visibility = View.VISIBLE
        } else {
            author.visibility = View.GONE
        }
        val detailSectionLink = item.detailSectionLink
        val sectionDescription: String? = item.section?.description
        if (sectionDescription != null) {
            description.text = sectionDescription
            description.visibility = View.VISIBLE
        } else {
            description.visibility = View.GONE
        }
        followButton.setFollowEnabled(true)
        followButton.setInverted(true)
        val sectionByLink = FlipboardManager.instance.sections.getSectionForLink(detailSectionLink)
        val ad: Ad? = item.flintAd
        // The ad's metric values are added to the linked section before that section is handed to
        // the follow button.
        if (ad != null) {
            sectionByLink.addMetricValues(ad.metricValues)
        }
        followButton.setSection(sectionByLink)
        followButton.setAd(ad)
        followButton.setFeedId(section.feedId)
        itemActionBar.bind(section, item, this)
        itemActionBar.inverted = true
        // Sets the initial pin state; onAttachedToWindow keeps it updated afterwards.
        pinnedTagView.visibility = if (item.pinned) View.VISIBLE else View.GONE
    }

    override fun getItem(): FeedItem {
        return item
    }

    override fun getView(): View {
        return this
    }

    override fun isSelectable(): Boolean {
        return true
    }

    /**
     * Replaces all padding on the content container, so the other three sides become 0.
     */
    override fun setContentPaddingTop(paddingTop: Int): Boolean {
        contentContainer.setPadding(0, paddingTop, 0, 0)
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach subscribes to pin changes for this item, so the tag follows pinning that
        // happens after bind.
        section.observePinned(this, item.id)
                .subscribe { isPinned: Boolean ->
                    pinnedTagView.visibility = if (isPinned) View.VISIBLE else View.GONE
                }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        followButton.setFrom("section_item")
        // Follow button setup that does not depend on the bound item runs once, after inflation
        // has created the child views.
        followButton.setVisibility(if (FlipboardManager.instance.sections.isFollowButtonHidden()) View.GONE else View.VISIBLE)
    }

    fun setIsFullBleed(isFullBleed: Boolean) {
        // Top padding applies only when both the argument and the manager allow full bleed;
        // otherwise it resets to 0.
        contentContainer.setPadding(0, if (isFullBleed && FlipboardManager.instance.isFullBleedEnabled) resources.getDimensionPixelSize(DimenRes.full_bleed_top_padding) else 0, 0, 0)
    }
}
