/*
 * Shows a carousel item whose badge and action icon stay hidden until bindSection reveals them
 * based on the section's kind and whether it can be followed. bindSection also stores
 * hasDynamicIcon, which showDynamicHint reads later, so hints depend on the most recent bind. A
 * tap on the icon goes to handleCarouselClick, which picks a magazine menu, the community-group
 * launcher, the board customizer or a dynamic-feed popup.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.gui.ActionPopupMenu
import flipboard.gui.FLChameleonImageView
import flipboard.gui.board.BoardCustomizer
import flipboard.gui.board.CommunityGroupLauncher
import flipboard.gui.board.MagazineMenus
import flipboard.io.DynamicFeedRequests
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import observers.SilentObserver
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import res.StringRes
import ui.DynamicHintView
import util.ContextExtra
import util.HintHelper

/**
 * Carousel item with a badge and an action icon.
 */
class HomeCarouselItemView : FrameLayout, DynamicHintView {
    private val badgeView: ImageView
    private val iconView: FLChameleonImageView

    /**
     * Stays false until bindSection runs, so showDynamicHint shows no hint before a section is
     * bound.
     */
    private var hasDynamicIcon: Boolean = false
    private var canBeFollowed: Boolean = false

    /**
     * Both views start hidden, and bindSection decides whether each is shown.
     */
    init {
        inflate(context, LayoutRes.home_carousel_item, this)
        badgeView = findViewById<ImageView>(IdRes.badge).apply { visibility = GONE }
        iconView = findViewById<FLChameleonImageView>(IdRes.action_icon).apply { visibility = GONE }
    }

    fun bindSection(section: Section, showFeaturedBadge: Boolean) {
        // The listener captures this section, so binding again replaces it with one for the new
        // section.
        iconView.setOnClickListener {
            handleCarouselClick(section, this@HomeCarouselItemView, it)
        }

        // The icon is shown only if one of these holds; otherwise it stays hidden and its click
        // handler can't be reached.
        canBeFollowed = (section.isFollowable()
                || section.getMeta().dynamicFeed
                || FlipboardManager.instance.getUser().ownsSection(section))
        // Community groups are left out here, so they get the options icon even though a click
        // opens the group launcher.
        hasDynamicIcon = section.isBoard() || section.isSmartMagazine() || (section.isGroup() && !section.isCommunityGroup())
        if (hasDynamicIcon) {
            iconView.setImageResource(DrawableRes.ic_customize)
            iconView.setBackgroundResource(DrawableRes.customize_icon_background)
        } else {
            iconView.setImageResource(DrawableRes.ic_options)
            // Clearing the background removes the customize background left over from an earlier
            // bind of this reused view.
            iconView.background = null
        }
        // The badge needs both conditions, e.g. showFeaturedBadge true for a non-board section
        // still hides it.
        badgeView.visibility = if (showFeaturedBadge && section.isBoard()) VISIBLE else GONE
        iconView.visibility = if (canBeFollowed) VISIBLE else GONE
    }

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    override fun showDynamicHint(show: Boolean): Boolean {
        // Returns the requested flag even when no hint is shown, e.g. show true on an options-icon
        // item returns true without a hint.
        if (show && hasDynamicIcon) {
            HintHelper.showHint(ContextExtra.findActivity(this), iconView)
        }
        return show
    }

    /**
     * Handles a click on the action icon.
     */
    private fun handleCarouselClick(section: Section, carouselItem: HomeCarouselItemView, view: View) {
        // Branches are tested in order, so a section matching several kinds takes the first; one
        // matching none ignores the click.
        if (section.isMagazine()) {
            // If the user has no magazine matching magazineTarget, the click does nothing.
            FlipboardManager.instance.getUser().findMagazine(section.getMeta().magazineTarget)?.let { magazine ->
                MagazineMenus.showOverflowMenu(ContextExtra.findActivity(carouselItem), section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
            }
        } else if (section.isCommunityGroup()) {
            CommunityGroupLauncher.open(ContextExtra.findActivity(carouselItem), section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.isBoard() || section.isSmartMagazine() || section.isGroup()) {
            BoardCustomizer.open(ContextExtra.findActivity(carouselItem), section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.getMeta().dynamicFeed) {
            val menu = ActionPopupMenu(carouselItem.context, view)
            menu.addItem(StringRes.dynamic_feed_action) {
                // The menu item sends the request for this section, and its result isn't used
                // here.
                DynamicFeedRequests.send(section).subscribe(SilentObserver())
            }
            menu.show()
        }
    }
}
