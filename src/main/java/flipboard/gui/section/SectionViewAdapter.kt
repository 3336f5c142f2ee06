/*
 * Supplies the pages of a FlipView pager for a section feed, one page per Group in groups.
 * getPageForGroup picks a page class from the group's page type or ad. For ordinary groups it
 * walks the items, asks createItemView for one view per item, and adjusts page-wide full-bleed,
 * margin, header and title settings as it goes. instantiateItem hides headers for MRAID groups,
 * applies first-page options from the section (or its parent section), and, when showTopicSpaceBar
 * is set, wraps the first page under a subsection bar. Ids of items the user hides, gathered from
 * the user's event bus, make those items placeholders on later builds, and an item-change event
 * makes getItemPosition drop every page holding that item so it is rebuilt. destroyItem returns
 * header toolbars to a pool that is handed to later header bindings.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import section.cover.SectionCover
import diagnostics.ObjectDescriptions
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView
import flipboard.gui.FLTextIntf
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.CustomVideoItemView
import flipboard.gui.section.item.DiscoModItemView
import flipboard.gui.section.item.DiscoModStyle
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.FeedItemView2
import flipboard.gui.section.item.H264VideoItemView
import flipboard.gui.section.item.HeroItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.MagazineCarouselView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.MraidAdxItemView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PageboxSimpleView
import flipboard.gui.section.item.PlaceholderItemView
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.PostItemView
import flipboard.gui.section.item.PostVideoItemView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.RoundUpItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.SponsoredStoryboardItemView
import flipboard.gui.section.item.StatusItemComposeView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryboardCoverItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.invalidInvite
import flipboard.service.ConfigService2
import flipboard.service.CurrentUser
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.SubsectionBarModels.SubsectionBarData
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.util.LogUtil
import invite.InviteManager
import pager.PagerAdapterBase
import recommendations.RecommendedTopicsView
import res.DimenRes
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import res.StringRes
import ui.ColorUtil
import ui.DisplayUtil
import ui.ViewPool
import util.ErrorReporter
import util.LifecycleBinder
import util.PerfTrace

/**
 * When parentSection is set it replaces section for the first-page choices in instantiateItem,
 * while the page builder still receives both. The listeners are passed to pages and item views
 * unchanged. sectionPageDestroyed is called once for each destroyed SectionPage, on a later pass
 * of the container's message queue.
 */
class SectionViewAdapter(
    private val activity: FlipboardActivity, private val section: Section, private val parentSection: Section?,
    private val subsectionLinks: List<ValidSectionLink>?,
    private val subsectionBarData: SubsectionBarData?,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    private val onClickListener: View.OnClickListener, private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
    private val onUpClickListener: View.OnClickListener, private val mastheadClickListener: View.OnClickListener,
    private val onHorizontalPageChange: () -> Unit,
    private val navFrom: String, private val hideHeadersForMraid: Boolean,
    private val isEditable: Boolean, private val isProfile: Boolean, private val usageTracker: SectionViewUsageTracker?,
    private val showTopicSpaceBar: Boolean,
    private val sectionPageDestroyed: (Group) -> Unit,
) : PagerAdapterBase() {
    /**
     * Ids of items the user hid during this adapter's life. Shown code only adds to the set.
     * getPageForGroup turns membership into the hidden flag of createItemView, so a page built
     * after the hide shows a placeholder for that item.
     */
    private val hiddenItemSet = mutableSetOf<String>()
    /** The item whose pages are built again, while the pager asks where its pages went. */
    private var changedItem: FeedItem? = null

    /**
     * Assigning replaces every group at once and calls notifyDataSetChanged. The pager then asks
     * getItemPosition about each live page, and a page whose group no longer equals any group in
     * the new list is dropped.
     */
    var groups: List<Group> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    init {
        // remember items the user hides so their pages show a placeholder instead
        LifecycleBinder.bind(FlipboardManager.instance.user.eventBus.events(), activity).subscribe { message ->
            if (message is CurrentUser.ItemHiddenMessage) {
                // A hidden item without an id could never be matched against an item later, so it
                // is not recorded.
                val id = message.item.id
                if (id != null) {
                    hiddenItemSet.add(id)
                }
            }
            // A changed item's pages are built again (a hidden one's with its placeholder).
            if (message is CurrentUser.ItemChangedMessage) {
                // changedItem is non-null only while notifyDataSetChanged runs. This relies on the
                // pager's getItemPosition calls happening inside that call: during them every page
                // holding the item reports POSITION_NONE. Clearing the field afterwards stops
                // later position queries from dropping those pages again.
                changedItem = message.item
                notifyDataSetChanged()
                changedItem = null
            }
        }
    }

    // pools toolbars taken from the header views of destroyed pages
    private val viewPool = ViewPool(TOOLBAR_MAX_POOL_SIZE)

    /**
     * Every object handed to the pager is a ViewGroup (a SectionPage or the topic-bar wrapper), so
     * the cast holds for objects from instantiateItem. The view leaves the container first. Then,
     * if it unwraps to a SectionPage, its header toolbar is detached and pooled.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as ViewGroup)
        // From here the name shadows the parameter and holds the unwrapped page, which may be null
        // if the wrapper's shape differs.
        val obj = pageOf(obj)
        if (obj is SectionPage) {
            obj.headerView?.apply {
                val toolbar = obj.headerView?.toolbar
                if (toolbar != null ) {
                    removeView(toolbar)
                    // A toolbar is pooled only once it has no parent, because Android throws when
                    // a view that already has a parent is added to another one. A toolbar still
                    // attached after removeView is reported instead of reused.
                    if (toolbar.parent == null) {
                        viewPool.recycle(toolbar)
                    } else {
                        ErrorReporter.report(
                            IllegalStateException("Toolbar still had a parent"),
                            "Parent was a ${toolbar.parent?.javaClass}"
                        )
                    }
                }
            }
            // The destroyed-page callback is deferred with post, so it runs after this destroyItem
            // call and the pager work around it have returned.
            container.post {
                sectionPageDestroyed(obj.group)
            }
        }
    }

    override fun getCount(): Int {
        return groups.size
    }

    /**
     * Returns the group's current index, or POSITION_NONE when the group has left the list or
     * contains changedItem. For example, a page for group G at index 3 that moves to index 1 after
     * a groups update reports 1.
     */
    override fun getItemPosition(obj: Any): Int {
        var obj: Any? = obj
        var result = POSITION_NONE
        // A wrapped page is unwrapped. Anything that is still not a SectionPage is treated as
        // gone, and groups.indexOf depends on Group equality.
        if (obj !is SectionPage && obj is ViewGroup) {
            obj = pageOf(obj)
        }
        if (obj is SectionPage) {
            result = groups.indexOf(obj.group)
            // indexOf gives -1 for a group that is gone. changedItem is set only inside the
            // item-change handler in init, so at other times only the index decides.
            if (result < 0 || changedItem in obj.group.items) {
                result = POSITION_NONE
            }
        }
        return result
    }

    /**
     * The page of a pager object: the object itself, or, in the wrapper that instantiateItem builds
     * for the topic bar, the page under the bar in its column.
     */
    private fun pageOf(obj: ViewGroup): View? = if (obj is SectionPage) obj else (obj.getChildAt(0) as? ViewGroup)?.getChildAt(1)

    /**
     * Identity is enough because instantiateItem returns the very view it adds to the pager.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    /**
     * Builds the page for position i, adds it to the FlipView and returns that same view as the
     * pager's key for the page. The cast below means only a FlipView container is supported.
     */
    @SuppressLint("ResourceType", "SetTextI18n")
    override fun instantiateItem(container: ViewGroup, i: Int): Any {
        val feedPager = container as FlipView
        val group = groups[i]

        // With the flag set, the header is hidden when every item is MRAID, which includes an
        // empty group, or when any item is full-bleed MRAID. Without the flag the header is never
        // hidden.
        group.hideHeader = if (hideHeadersForMraid) {
            val items = group.items
            if (items.all { it.type == "mraid" }) {
                true
            } else {
                items.any { it.isMraidFullBleed }
            }
        } else {
            false
        }
        // This flag travels through getPageForGroup into every createItemView call for this page.
        val isFavoriteCoverPage = group.pageType === Group.PageType.FAVORITE_COVER
        val groupPageView: SectionPage =
            getPageForGroup(activity, section, parentSection, group, isFavoriteCoverPage,
                hiddenItemSet, onClickListener, onHorizontalPageChange, usageTracker, navFrom)

        // A subsection page takes its first-page style from its parent section. The checks are
        // ordered and exclusive: a special page wins over a magazine, a magazine over a profile,
        // and full bleed applies only when none of the others matches.
        val effectiveSection = parentSection ?: section
        if (i == 0) {
            if (effectiveSection.isSpecialPage) {
                groupPageView.setupSpecialPage()
            } else if (effectiveSection.isMagazine) {
                groupPageView.isMagazineCoverPage = true
            } else if (effectiveSection.isProfile) {
                groupPageView.setupProfilePage()
            } else if (effectiveSection.hasFullBleed()) {
                groupPageView.enableFullBleed()
            }
        }

        groupPageView.isFirstPageInFeed = i == 0

        var hasTopicBar = false
        // Topic-bar layout, first page only. A FrameLayout holds a vertical column: the bar on top
        // at its wrapped height, and the page filling the rest through height 0 and weight 1.
        // After the column it holds a HomeCarouselItemView, which is added last and so is drawn
        // above it. pageOf relies on this shape: child 0 of the wrapper is the column, and child 1
        // of the column is the page.
        val pageView: ViewGroup = if ( showTopicSpaceBar && i == 0 ) {
            hasTopicBar = true

            val subsectionBar = TopicSpaceSubsectionsBar(activity)

            // The bar is visible only for a non-empty link list. An empty, non-null list still
            // reaches setSubsections below, but the bar stays hidden.
            subsectionBar.setSubsectionBarVisible(subsectionLinks!=null && subsectionLinks.isNotEmpty())

            val pagerSpacer = FrameLayout(activity)

            val barContainer = LinearLayout(activity)
            barContainer.setPadding(0, barContainer.resources.getDimensionPixelSize(DimenRes.subsectionBarTopPadding), 0, 0)
            barContainer.orientation = LinearLayout.VERTICAL

            if ( subsectionLinks != null ) {
                subsectionBar.setShowUnderline(false)
                subsectionBar.setSubsections(
                    subsectionLinks,
                    section.remoteId,
                    subsectionBarData,
                    SubsectionSelectedHandler()
                )
            }

            barContainer.addView(subsectionBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            barContainer.addView(groupPageView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            pagerSpacer.addView(barContainer)

            val carouselView = HomeCarouselItemView(activity)
            carouselView.bindSection(section,group.template.allowOverlayLogo)
            pagerSpacer.addView(carouselView)

            pagerSpacer
        } else {
            // Pages wrapped with the topic bar get no bindHeader call. Every other page gets one,
            // except a magazine's first page while it is still loading. The toolbar pool goes
            // along to the header binding.
            if (!(effectiveSection.isMagazine && i == 0 && group.pageType === Group.PageType.LOADING)) {
                groupPageView.bindHeader(mastheadClickListener, onMenuItemClickListener, onUpClickListener, isProfile, isEditable,
                       viewPool, subsectionLinks, subsectionBarData, onSubsectionSelected
                   )
            }

            groupPageView
        }

        groupPageView.refreshItemViews()
        // The wrapped first page is added without animation and every other page with it. The
        // returned view, not groupPageView, is what destroyItem and getItemPosition later receive.
        val animate = !hasTopicBar
        feedPager.addPage(pageView, animate)
        return pageView
    }

    /**
     * Forwards a bar selection to onSubsectionSelected. When that callback is null the selection
     * is ignored.
     */
    private inner class SubsectionSelectedHandler : Function1<ValidSectionLink, Unit> {
        override fun invoke(selectedSubsection: ValidSectionLink) {
            onSubsectionSelected?.invoke(selectedSubsection)
        }
    }

    /**
     * Per-item layout facts passed from getPageForGroup to createItemView. They are: the template
     * area; whether the header background came back inverted; whether the header is opaque
     * (mutable, because createItemView sets it for an activity item before building its child);
     * the item's number in the section; the template's item count; and the item's index in its
     * group.
     */
    data class ItemViewFlags(val area: SectionPageTemplate.Area,
                             val inverted: Boolean,
                             var hasOpaqueHeader: Boolean,
                             val positionInSection: Int,
                             val itemsOnPage: Int,
                             val positionInGroup: Int)

    companion object {
        /**
         * Capacity passed to the toolbar ViewPool.
         */
        const val TOOLBAR_MAX_POOL_SIZE = 6

        /**
         * Chooses the page in a fixed order. NO_CONTENT gives an invite page or a loading page,
         * LOADING gives a loading page, and a group with an ad gives a full-bleed AdSectionPage
         * holding one ad view. These cases return early with no item views. Otherwise a
         * SectionPage gets one view holder per item, and each item's type and area also adjust
         * page-wide settings, so a later item can overwrite what an earlier one set.
         */
        fun getPageForGroup(activity: FlipboardActivity, section: Section, parentSection: Section?, group: Group,
                            isFavoriteCoverPage: Boolean, hiddenItemSet: Set<String>,
                            onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit,
                            usageTracker: SectionViewUsageTracker?, navFrom: String): SectionPage {
            PerfTrace.start("SectionViewAdapter.getPageForGroup")
            if (group.pageType === Group.PageType.NO_CONTENT) {
                val invite = InviteManager.instance.getInvite(section.remoteId)
                // Kotlin groups this as (isUserSection && invite != null) || invite ==
                // invalidInvite. So invalidInvite selects the invite page even for a section that
                // is not a user section.
                val page = if (section.isUserSection && invite != null || invite == invalidInvite) {
                    InvitePage(activity, invite, section, parentSection, navFrom)
                } else {
                    // Only this loading page opens a measurement session; the LOADING branch below
                    // does not.
                    SectionLoadingPage(activity, section, parentSection, navFrom).apply { openMeasurementSession() }
                }
                return page
            } else if (group.pageType === Group.PageType.LOADING) {
                return SectionLoadingPage(activity, section, parentSection, navFrom)
            } else if (group.ad != null) {
                val ad = group.ad.ad
                val page = AdSectionPage(activity, group, section, parentSection, navFrom, ad)
                // The ad view is inflated with no parent and bound before the page takes it.
                val adView: AdItemView = View.inflate(activity, LayoutRes.adItemView, null) as AdItemView
                adView.bind(section, group.ad)
                adView.setVideoInfo(page.ad)
                page.setAdView(adView)
                page.isFullBleed = true
                return page
            }

            // A page flag is set only when every item shares one type, and the first matching line
            // wins. An empty group satisfies the first all() and so becomes an image page.
            val page = SectionPage(activity, group, section, parentSection, usageTracker, navFrom).apply {
                when {
                    group.items.all { it.type == "image" } -> isImagePage = true
                    group.items.all { it.type == "video" } -> isVideoPage = true
                    group.items.all { it.type == "section" } -> isSectionTilePage = true
                    group.items.all { it.type == "audio" } -> isAudioPage = true
                }
            }

            // An inverted header background is requested only for image pages on tablets. The
            // returned value is copied into every item's flags on this page.
            val inverted = page.applyHeaderBackground(page.isImagePage && FlipboardManager.instance.isTablet)

            val isPortraitMode = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            val itemsOnPage = group.items.size
            // only the first playable video on a page may autoplay
            var canAutoPlay = true
            // j pairs each item with the template area at the same index, so the template must
            // supply at least itemsOnPage areas for the current orientation.
            for (j in 0 until itemsOnPage) {
                var item = group.items[j]
                var type = item.type
                // A typeless item is reported, then replaced by its first referring item when
                // there is one, and treated as a status either way. The later checks read the
                // replacement's own properties, not the forced type.
                if (type == null) {
                    ErrorReporter.report(IllegalStateException("Unknown item in group"), ObjectDescriptions.describe(item))
                    if (LogUtil.debug.isEnabled) {
                        Log.i(LogUtil.tag(), "Not sure what kind of item $item is!")
                    }

                    // fall back to the first referring item, shown as a status
                    val referredByItems = item.referredByItems
                    item = referredByItems?.getOrNull(0) ?: item
                    type = "status"
                }

                val area = group.template.getAreas(isPortraitMode)[j]
                // The area requests full bleed separately for each orientation. A franchise group
                // cancels the request for every item.
                val requestFullBleed = isPortraitMode && area.fullBleedPortrait || !isPortraitMode && area.fullBleedLandscape
                val hasFranchise = group.franchiseMeta != null
                val fullBleedItem = requestFullBleed && !hasFranchise
                var postExcerptText = item.strippedExcerptText
                var postTitle = item.title
                // A null or empty excerpt or title counts as missing. These feed the
                // bare-image-post test below.
                var hasTextContent = postExcerptText != null && !"" . equals(postExcerptText)
                var hasTitle = postTitle != null && !"" . equals(postTitle)

                var itemView: FeedItemView2? = null

                val inflater = LayoutInflater.from(activity)
                // Pagebox items take their view from the group's pagebox hints, not from the item.
                // A pagebox type outside the four listed cases leaves itemView null, so no holder
                // is added for it.
                if (type == "pagebox") {
                    val pageboxGroup = group.pagebox ?: throw IllegalStateException("Missing pagebox in pagebox group")
                    val pagebox = pageboxGroup.pageboxHints
                    val isModernLayout = FlipboardManager.instance.isModernLayout

                    val simpleSubscribeCards = listOf("pageboxCreateAccount", "pageboxAddService", "pageboxFindFriends", "pageboxCompleteProfile")
                    if ("pageboxList" == pagebox.type) {
                        itemView = View.inflate(activity, LayoutRes.pageboxList, null) as PageboxList
                        page.isFullBleed = isModernLayout
                    } else if ("pageboxGrid" == pagebox.type) {
                        itemView = View.inflate(activity, LayoutRes.pageboxGrid, null) as PageboxGrid
                    } else if (simpleSubscribeCards.contains(pagebox.type)) {
                        itemView = PageboxSimpleView(activity)
                    } else if ("pageboxCarousel" == pagebox.type) {
                        itemView = View.inflate(activity, LayoutRes.pageboxPaginatedCarousel, null) as PageboxPaginatedCarousel
                        page.isFullBleed = true
                        itemView.bind(parentSection, section, null)
                    }
                } else {
                    // hasOpaqueHeader starts true for franchise groups and for pages whose header
                    // was hidden for MRAID. positionInSection is firstItemDisplayNumber + j, so
                    // with a first number of 5 the third item (j = 2) is numbered 7.
                    val areaFlags = ItemViewFlags(area, inverted, hasFranchise || group.hideHeader, group.firstItemDisplayNumber + j, group.template.numberOfItems, j)
                    // The autoplay candidate is the item itself for a video, the inline H.264
                    // video for a post, or the referred item's inline H.264 video for a native ad.
                    val videoItemForAutoplay = when {
                        item.isVideo -> item
                        item.isPost -> item.inlineH264VideoItem
                        item.isNativeAd -> item.refersTo?.inlineH264VideoItem
                        else -> null
                    }
                    // Only the first candidate with an H.264 URL may autoplay; the flag then stays
                    // off for the rest of the page. For items [post without video, video with URL,
                    // video with URL], only the second gets autoplay.
                    val allowAutoPlay = videoItemForAutoplay?.h264URL != null && canAutoPlay
                    if (allowAutoPlay) {
                        canAutoPlay = false
                    }
                    // The hidden flag comes from the adapter's event subscription. Top-level items
                    // are built with isNested false.
                    itemView = createItemView(inflater, page, section, group, item, isFavoriteCoverPage, areaFlags,
                        allowAutoPlay, hiddenItemSet.contains(item.id), onClickListener, onHorizontalPageChange, false, usageTracker)

                    val isModernLayout = FlipboardManager.instance.isModernLayout
                    // Page-wide layout follows the item. Captioned items and storyboard sections
                    // clear full bleed. Non-image items go through per-type rules, unless the item
                    // is a bare image post: a post with no excerpt, no title and an available
                    // image. Image items and bare image posts may go full bleed on phones.
                    if (item.captionItem != null || item.isStoryboardSection) {
                        page.setFullBleed(false)
                    } else if (type !="image" && (type != "post" || hasTextContent || hasTitle  || item.availableImage == null) ) {
                        if ( type == "post" || type == "promotedAction" ) {
                            if (!section.layoutOptions.numbered) {
                                // A post with 12 or more images on a one-area template counts as a
                                // gallery and never turns full bleed on here. Numbered sections
                                // skip this check entirely.
                                val isGallery = item.imageCount >= 12 && group.template.areas.size == 1
                                val hasCaptionItem = item.captionItem != null
                                if (!isGallery && fullBleedItem &&
                                    item.canShowFullBleedImage(area.getWidth(isPortraitMode), area.getHeight(isPortraitMode)) && !hasCaptionItem) {
                                    page.setFullBleed(true)
                                }
                            }
                        } else if (item.isAlbum) {
                            if (item.items?.isNotEmpty() == true) {
                                // Full margin applies only to a non-empty album that is the only
                                // item on its page.
                                if (j == 0 && group.items.size == 1) {
                                    page.setFullMargin(true)
                                }
                            }
                        } else if ( type == "audio" ) {
                            if (!FlipboardManager.instance.isTablet && fullBleedItem) {
                                page.setFullBleed(true)
                            }
                        } else if (type == "section") {
                            // With the modern layout a section tile follows the area's full-bleed
                            // request; otherwise the argument is false.
                            page.setFullBleed(if (isModernLayout) fullBleedItem else isModernLayout)
                        } else if (item.isSectionCover) {
                            page.hideTitleView()
                        } else if (item.isMraidFullBleed) {
                            page.applyHeaderBackground(true)
                            page.setFullBleed(fullBleedItem)
                            page.hideTitleView()
                        } else if (item.isVideoAd) {
                            if (group.template.numberOfItems == 1) {
                                // Only one-item video-ad templates take the ad's background colour
                                // for the header.
                                page.setHeaderBackground(ColorUtil.parseColor(item.backgroundColor))
                            }
                        } else if ( item.isStoryBoard ) {
                            page.setAlwaysHideSeperator(true)
                        }  else if (item.isMraidAd) {
                            // A lone MRAID ad takes the whole page with the header background
                            // applied. When it shares the page, its view gets a light background
                            // instead, if that view is an MraidAdItemView.
                            if (areaFlags.itemsOnPage == 1) {
                                page.setFullBleed(true)
                                page.applyHeaderBackground(true)
                            }else {
                                (itemView as? MraidAdItemView)?.setLightBackground(true)
                            }
                        }
                    } else {
                        // On phones a bare image or image post goes full bleed only when
                        // ImageItemViewPhone allows it for the area's size and the area requests
                        // it.
                        if (!FlipboardManager.instance.isTablet && ImageItemViewPhone.canShowFullBleed(item,
                                area.getWidth(isPortraitMode), area.getHeight(isPortraitMode)) && fullBleedItem) {
                            page.setFullBleed(true)
                        }
                    }
                }

                if (itemView != null) {
                    // An item the section shows in its header is swapped for a placeholder, after
                    // the page settings above have already been applied from it.
                    if (section.isHeaderItem(item)) {
                        itemView = PlaceholderItemView(activity, page, LayoutRes.placeholderItemView)
                    }

                    // Every holder gets the shared click listener and is added in item order.
                    itemView.view.setOnClickListener(onClickListener)
                    page.addItemViewHolder(itemView)
                }
            }
            return page
        }

        /**
         * Picks a view for one item by testing its kind in a fixed order, and the first match
         * wins. Hidden items and recommendation groups come first, then disco modules,
         * storyboards, round-ups, statuses, videos, images, storyboard variants, posts, albums and
         * the remaining kinds. Round-ups and activity items call this function again with isNested
         * true to build their content. A branch that leaves itemView null ends in a placeholder,
         * so some view is always returned.
         */
        fun createItemView(inflater: LayoutInflater, parent: ViewGroup?, section: Section, group: Group?,
                           item: FeedItem, isFavoriteCoverPage: Boolean,
                           itemViewFlags: ItemViewFlags, allowAutoPlay: Boolean,
                           hidden: Boolean, onClickListener: View.OnClickListener,
                           onHorizontalPageChange: () -> Unit = {},
                           isNested: Boolean, usageTracker: SectionViewUsageTracker?): FeedItemView2 {
            val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // Unlike the page-level value, full bleed here is also cancelled by an opaque header.
            val fullBleedItem = (isPortrait && itemViewFlags.area.fullBleedPortrait
                    || !isPortrait && itemViewFlags.area.fullBleedLandscape) && !itemViewFlags.hasOpaqueHeader
            // The area's size in screen pixels, as width over height; a ratio above 1.25 counts as
            // horizontal. A full-width, half-height area on a 1080×1920 screen gives 1080 / 960 =
            // 1.125, which is not horizontal.
            val areaAspectRatio = DisplayUtil.screenWidth() * itemViewFlags.area.getWidth(isPortrait) / (DisplayUtil.screenHeight() * itemViewFlags.area.getHeight(isPortrait))
            val horizontal = areaAspectRatio > 1.25
            val isModernLayout = FlipboardManager.instance.isModernLayout
            var itemView: FeedItemView2? = null
            if (hidden) {
                itemView = PlaceholderItemView(inflater.context, parent, LayoutRes.placeholderItemView)
                val placeholderText = itemView.view.findViewById<View>(IdRes.placeholderText) as FLTextIntf
                placeholderText.setText(inflater.context.resources.getString(StringRes.itemHiddenMessage))
            } else if (item.groupType == "recommendedTopics") {
                itemView = RecommendedTopicsView(inflater.context, parent)
                itemView.setSectionViewUsageTracker(usageTracker)
            } else if (item.groupType == "recommendedMagazines") {
                itemView = MagazineCarouselView(inflater.context)
                itemView.sectionViewUsageTracker = usageTracker
            } else if (item.isDiscoMod) {
                // isCarousel is true only for a one-item template whose module has at least four
                // sub-items, and false when the group or template is missing. GRID needs both that
                // and the grid setting; every other case gets CAROUSEL. The style is written back
                // onto the item.
                val isCarousel = group?.template?.let {
                    it.numberOfItems == 1 && item.items?.let { it.size >= 4 } ?: false
                } ?: false
                item.discoModStyle = if (FlipboardManager.instance.isDiscoModGridEnabled && isCarousel) {
                    DiscoModStyle.GRID
                } else {
                    DiscoModStyle.CAROUSEL
                }
                itemView = DiscoModItemView(inflater.context, parent, usageTracker, group?.template, item.discoModStyle)
            } else if (item.isStoryBoard) {
                itemView = StoryboardItemView(inflater.context).also {
                    it.setSectionViewUsageTracker(usageTracker)
                    it.setViewFlags(itemViewFlags)
                    it.setListeners(onClickListener, onHorizontalPageChange)
                }
            } else if (isModernLayout && group?.items?.size == 1 && !isNested && item.isRoundUp && !isFavoriteCoverPage) {
                itemView = RoundUpItemView(inflater.context).apply {
                    setSectionViewUsageTracker(usageTracker)

                    tag=item

                    val child = createItemView(inflater, this, section, group, item, isFavoriteCoverPage, itemViewFlags,  false, false, onClickListener, onHorizontalPageChange, true, usageTracker)
                    setChildView(child)

                    child.bind(null, section, item)
                }
            } else if (item.isStatus) {
                // Statuses use the compose view when the config enables it, except for items from
                // Twitter.
                itemView = if (ConfigService2.config().enableVenetiaNotes && !item.isFromTwitter) {
                    StatusItemComposeView(inflater.context)
                } else {
                    inflater.inflate(LayoutRes.statusItemView, parent, false) as StatusItemView
                }
            } else if (item.isVideo && group?.template == SectionTemplateTypes.video) {
                itemView = VideoItemView(inflater.context).apply {
                    view.tag = item
                }
            } else if (item.isVideo && item.videoService != "youtube" && item.customizerVideoUrl != null) {
                itemView = CustomVideoItemView(inflater.context)
            } else if (item.isVideo && item.h264URL != null) {
                itemView = H264VideoItemView(inflater.context).apply {
                    setSectionViewUsageTracker(usageTracker)

                    setAllowAutoPlay(allowAutoPlay)
                    tag = item
                }
            } else if (item.isImage) {
                // Tablets tag the inner container with the item. Phones instead set inversion and
                // a full-bleed decision from the area's size.
                if (FlipboardManager.instance.isTablet) {
                    val itemViewTablet = inflater.inflate(LayoutRes.imageItemViewTablet, parent, false) as ImageItemViewTablet
                    itemViewTablet.findViewById<View>(IdRes.itemContainer).tag = item
                    itemView = itemViewTablet
                } else {
                    val itemViewPhone = inflater.inflate(LayoutRes.imageItemViewPhone, parent, false) as ImageItemViewPhone
                    itemViewPhone.setInverted(itemViewFlags.inverted)
                    itemViewPhone.setIsFullBleed(ImageItemViewPhone.canShowFullBleed(item, itemViewFlags.area.getWidth(isPortrait), itemViewFlags.area.getHeight(isPortrait)) && fullBleedItem)
                    itemView = itemViewPhone
                }
            } else if (item.isSponsoredStoryboard) {
                // Outside the modern layout or a sponsored-storyboard template this branch leaves
                // itemView null, so the item becomes a placeholder.
                if (isModernLayout && group?.template == SectionTemplateTypes.sponsoredStoryboard) {
                    itemView = SponsoredStoryboardItemView(inflater.context).apply {
                        view.tag = item.refersTo ?: item
                    }
                }
            } else if (item.isStoryboardSection) {
                // On the favorite cover, or on a home carousel with the modern layout, the group's
                // first item becomes a hero view and the rest become cover views. Elsewhere a
                // sponsored-storyboard view is used.
                if (isModernLayout && (isFavoriteCoverPage || group?.template == SectionTemplateTypes.homeCarousel)) {
                    if (itemViewFlags.positionInGroup == 0) {
                        itemView = HeroItemView(inflater.context).apply {
                            setHomeCarouselCover(group?.pageType == Group.PageType.FAVORITE_COVER)
                            view.tag = item
                        }
                    } else {
                        itemView = StoryboardCoverItemView(inflater.context).apply {
                            view.tag = item
                        }
                    }
                } else {
                    itemView = SponsoredStoryboardItemView(inflater.context).apply {
                        view.tag = item
                    }
                }
            } else if (item.isPost || item.isVideo || item.isPromotedAction) {
                // With the modern layout, home-carousel and favorite-cover posts use the same
                // view. Numbered sections get an enumerated view showing positionInSection. The
                // rest get a modern or legacy post view.
                if ( isModernLayout && group?.template == SectionTemplateTypes.homeCarousel) {
                    itemView = PostVideoItemView(inflater.context).apply {
                        setAllowAutoPlay(allowAutoPlay)
                        setHomeCarouselCover(group?.pageType == Group.PageType.FAVORITE_COVER)
                        view.tag = item
                    }
                } else if (isModernLayout && group!=null  &&  isFavoriteCoverPage) {
                    itemView = PostVideoItemView(inflater.context).apply {
                        setAllowAutoPlay(allowAutoPlay)
                        setHomeCarouselCover(group.pageType == Group.PageType.FAVORITE_COVER)
                        view.tag = item

                    }
                } else if (section.layoutOptions.numbered) {
                    itemView = (inflater.inflate(LayoutRes.postItemEnumeratedView, parent, false) as PostItemEnumeratedView).apply {
                        setNumber(itemViewFlags.positionInSection)
                        view.tag = item
                    }
                } else {
                    // In a full-bleed section the item numbered 1 is never forced to full bleed.
                    val isFirstOfFullBleedSection = section.hasFullBleed() && itemViewFlags.positionInSection == 1
                    val mustFullBleed = fullBleedItem && item.canShowFullBleedImage(itemViewFlags.area.getWidth(isPortrait), itemViewFlags.area.getHeight(isPortrait)) &&
                        !isFirstOfFullBleedSection
                    if (isModernLayout) {
                        itemView = PostItemView(inflater.context).apply {
                            setAllowAutoPlay(allowAutoPlay)
                            // A post with 12 or more images that is alone on its page is a
                            // gallery, and galleries are never forced to full bleed.
                            val isGalleryPost = item.imageCount >= 12 && itemViewFlags.itemsOnPage == 1
                            //can full bleed if (1) the area is in the top of the page, (2) the area covers the entire horizontal space,
                            // (3) the item isn't the first one of a full bleed section and (4) the page has one or at least three items
                            setCanFullBleed(
                                itemViewFlags.area.getY(isPortrait) == 0f &&
                                        itemViewFlags.area.getWidth(isPortrait) == 1f &&
                                        !isFirstOfFullBleedSection && ( itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3    ))
                            if (!isGalleryPost && mustFullBleed) {
                                setMustFullBleed(true)
                            }
                            setIsGalleryPost(isGalleryPost)
                            setCanShowTopicTag(itemViewFlags.itemsOnPage<=1)
                        }
                    } else {
                        itemView = FeedItemView(inflater.context).apply {
                            this.mustFullBleed = mustFullBleed
                            // oneUp is true only when the template holds exactly one item.
                            oneUp = itemViewFlags.itemsOnPage == 1
                        }
                    }

                    itemView.view.tag = item
                }
            } else if (item.isAlbum) {
                val albumItem = item.items
                // An album with a null or empty sub-item list gets the placeholder at the end.
                itemView = if (albumItem == null || albumItem.isEmpty()) {
                    null
                } else {
                    (inflater.inflate(LayoutRes.albumItemView, parent, false) as AlbumItemView).apply {
                        findViewById<View>(IdRes.itemContainer).tag = item
                    }
                }
            } else if (item.isAudio) {
                // Horizontal areas use the horizontal layout variant, as does the section branch
                // below.
                itemView = if (horizontal) inflater.inflate(LayoutRes.audioViewHorizontal, parent, false) as AudioView else inflater.inflate(LayoutRes.audioView, parent, false) as AudioView
                itemView.setFlags(true, fullBleedItem)
                itemView.tag = item
            } else if (item.isType("list")) {
                itemView = inflater.inflate(LayoutRes.listItemView, parent, false) as ListItemView
            } else if (item.isSection) {
                itemView = if (horizontal) inflater.inflate(LayoutRes.sectionLinkItemViewHorizontal, parent, false) as SectionLinkItemView else inflater.inflate(LayoutRes.sectionLinkItemView, parent, false) as SectionLinkItemView
                itemView.setIsFullBleed(fullBleedItem)
                itemView.view.tag = item
            } else if (item.isSectionCover) {
                itemView = SectionCover(inflater.context).apply {
                    view.tag = item
                }
            } else if (item.isActivityItem) {
                val activityItem = inflater.inflate(LayoutRes.activityItemView, parent, false) as ActivityItemView
                // The header is marked opaque on the shared flags object before the nested call,
                // so the child's fullBleedItem comes out false. The change stays visible to
                // whoever holds these flags.
                itemViewFlags.hasOpaqueHeader = true
                itemView = activityItem
                // The child shows the referred item. refersTo must be non-null here or the !!
                // throws.
                val childViewHolder = createItemView(inflater, activityItem, section, group, item.refersTo!!,isFavoriteCoverPage,
                        itemViewFlags, false, false, onClickListener, onHorizontalPageChange, true, usageTracker)
                itemView.setChildView(childViewHolder)
                activityItem.view.tag = item.refersTo
                childViewHolder.view.tag = item.refersTo
            } else if (item.isNativeAd && item.flintAd?.sub_type != "magazine") {
                itemView = NativeAdItemView(inflater.context, item.dfpUnifiedNativeAd != null)
            } else if (item.isMraidAd) {
                // MRAID views are held by the item's ad holder and reused, not inflated. Detaching
                // one from any former parent lets it be added to this page. A missing holder or
                // view makes the !! throw.
                itemView = item.adHolder?.adView!! as MraidAdItemView
                (itemView.view.parent as? ViewGroup)?.removeView(itemView.view)
            } else if (item.isMraidAdx) {
                itemView = item.adHolder?.adView!! as MraidAdxItemView
                itemView.setFlipping( true )
                (itemView.view.parent as? ViewGroup)?.removeView(itemView.view)
            } else if (item.isRateMe) {
                itemView = inflater.inflate(LayoutRes.rateMeItemView, parent, false) as RateMeItemView
            } else if (item.isVideoAd) {
                itemView = (inflater.inflate(LayoutRes.videoAdItemView, parent, false) as VideoAdItemView).apply {
                    if (itemViewFlags.itemsOnPage > 1) {
                        setBlend(true)
                    }
                }
            }
            // Any view chosen above, including the hidden-item placeholder, gets a carousel
            // background matching the header's inversion. The fallback placeholder below does not.
            if ( itemView != null ) {
                if (itemViewFlags.inverted) {
                    itemView.view.setBackgroundResource(DrawableRes.carouselBackgroundInverted)
                } else {
                    itemView.view.setBackgroundResource(DrawableRes.carouselBackground)
                }
            } else {
                itemView = PlaceholderItemView(inflater.context, parent, LayoutRes.placeholderItemView) // always return a view
            }
            return itemView
        }

    }

}
