/*
 * Handles template lookup and page building for sections. PageTemplates and SectionTemplateTypes
 * read FlipboardManager.pageTemplates anew on every access. The first chooses templates by item
 * count, and the second spots reserved templates by their area geometry so general picks can avoid
 * them. GroupFactory.fill takes the front of an item list and returns one page plus the items it
 * used; items() loops on it, dropping placed items, until the list runs out. The two placeholders
 * are the only pages kept between calls.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The page templates the app knows (FlipboardManager.pageTemplates), picked by how many items
 * they hold.
 */
object PageTemplates {
    internal val all: List<SectionPageTemplate>
        get() = FlipboardManager.instance.pageTemplates

    /** One item filling the page. */
    val singleItem: SectionPageTemplate
        get() = withItems(1)

    /** The three-item favourite cover. */
    val threeItems: SectionPageTemplate
        get() = withItems(3)

    /** The cover that pairs one story with a discovery module. */
    fun discoMod(): SectionPageTemplate = withItems(2)

    /** The first template holding exactly [count] items, or the single-item one when none does. */
    internal fun withItems(count: Int): SectionPageTemplate {
        // Tries a non-reserved template first, then a reserved one with the same count, then any
        // single-item template; first throws when the list has no single-item template. Asking for
        // 5 with no five-item template yields the single-item one.
        val templates = all
        return templates.firstOrNull { it.numberOfItems == count && it !in SectionTemplateTypes.special }
                ?: templates.firstOrNull { it.numberOfItems == count }
                ?: templates.first { it.numberOfItems == 1 }
    }
}

/**
 * Templates reserved for one kind of item, recognised by their geometry: a full-bleed single
 * area for videos, a single area full bleed in both orientations for sponsored storyboards, and
 * the template that allows the overlay logo for the home carousel.
 */
object SectionTemplateTypes {
    /**
     * Full bleed in portrait only, and only the first area decides.
     */
    val video: SectionPageTemplate?
        get() = PageTemplates.all.firstOrNull { t ->
            t.numberOfItems == 1 && t.areas.first().fullBleedPortrait && !t.areas.first().fullBleedLandscape
        }

    /**
     * Excluding the overlay logo keeps the home carousel template from matching here as well.
     */
    val sponsoredStoryboard: SectionPageTemplate?
        get() = PageTemplates.all.firstOrNull { t ->
            t.numberOfItems == 1 && t.areas.first().fullBleedPortrait && t.areas.first().fullBleedLandscape && !t.allowOverlayLogo
        }

    val homeCarousel: SectionPageTemplate?
        get() = PageTemplates.all.firstOrNull { it.allowOverlayLogo }

    /**
     * listOfNotNull drops the kinds the current template list lacks.
     */
    internal val special: List<SectionPageTemplate>
        get() = listOfNotNull(video, sponsoredStoryboard, homeCarousel)
}

/**
 * Builds the pages of a section: placeholders, ad pages, single-item pages and pages packed from
 * a run of items into the template that fits the page size best.
 */
object GroupFactory {
    /** Smallest area, in dp, an item is given on a packed page. */
    private const val MIN_AREA_WIDTH_DP = 140
    /**
     * These are compared against area sizes in pixels, so fill scales them by screen density.
     */
    private const val MIN_AREA_HEIGHT_DP = 120

    /**
     * Lazy, so each placeholder is built on first use, when the template list is read.
     */
    private val frontGroup by lazy { Group.placeholder(Group.PageType.LOADING) }
    private val endGroup by lazy { Group.placeholder(Group.PageType.NO_CONTENT) }

    /** The loading placeholder page; always the same instance. */
    fun front(): Group = frontGroup

    /** The end (no more content) page; always the same instance. */
    fun end(): Group = endGroup

    fun ad(section: Section, holder: AdManager.AdHolder): Group = Group.ad(section, holder)

    /** The companion page shown next to an ad: the ad's own item alone on a page. */
    fun companion(section: Section, item: FeedItem): Group = Group(section, layout(), item, Group.PageType.REGULAR)

    /** The template of an item shown alone on its page. */
    fun layout(): SectionPageTemplate = PageTemplates.singleItem

    /** The template numbered sections are laid out in. */
    fun numberedTemplate(): SectionPageTemplate = PageTemplates.threeItems

    /**
     * Splits a group item (a franchise) into pages of its children, each page remembering the
     * franchise. A group without children is shown alone.
     */
    fun items(section: Section, item: FeedItem, regularGroups: List<Group>, pageWidth: Int, pageHeight: Int): List<Group> {
        val children = item.items.orEmpty()
        if (children.isEmpty()) {
            // A childless group becomes one page of itself, with no franchise meta.
            return listOf(Group(section, layout(), item, Group.PageType.REGULAR))
        }
        children.forEach { it.parentGroup = item }
        val meta = Group.FranchiseMeta(item)
        val pages = ArrayList<Group>()
        var remaining = children
        while (remaining.isNotEmpty()) {
            // Earlier pages, including this franchise's, are passed on so numbering continues and
            // the previous template is known; nothing is excluded.
            val (page, placed) = fill(section, remaining, regularGroups + pages, ArrayList(), pageWidth, pageHeight, false)
            // Stops if fill makes no progress, so the loop cannot spin forever.
            if (page == null || placed.isEmpty()) break
            pages += page.copy(franchiseMeta = meta)
            // Subtracting a set removes every equal occurrence, so duplicate children are consumed
            // as well.
            remaining = remaining - placed.toSet()
        }
        return pages
    }

    /**
     * Packs the first items into one page of [width] x [maxHeight] pixels. An item that needs a
     * page of its own (groups, storyboards, videos, albums, full-bleed ads, pageboxes, round-ups, section
     * covers, status items) gets one. Otherwise the leading run of shareable items goes into the template with
     * the most areas that each stay at least 140 x 120 dp and that is not in [excluded]; between
     * equally full templates the one the previous page used is avoided, so neighbouring pages
     * vary. Returns the page and the items placed on it.
     */
    fun fill(section: Section, items: List<FeedItem>, regularGroups: List<Group>, excluded: ArrayList<SectionPageTemplate>,
             width: Int, maxHeight: Int, favoriteCover: Boolean): Pair<Group?, List<FeedItem>> {
        // No items, or a zero or negative page size, yields no page.
        if (items.isEmpty() || width <= 0 || maxHeight <= 0) return null to emptyList()
        val pageType = if (favoriteCover) Group.PageType.FAVORITE_COVER else Group.PageType.REGULAR
        // Numbering continues after earlier pages: groups of 3, 1 and 2 items make this page start
        // at 7.
        val firstNumber = regularGroups.sumOf { it.items.size } + 1
        val first = items.first()
        if (needsOwnPage(first)) {
            // A pagebox item carries its groupType as the pagebox hint.
            val pagebox = if (first.type == "pagebox") Group.Pagebox(Group.PageboxHints(first.groupType ?: "")) else null
            return Group.of(section, soloTemplate(first), listOf(first), pageType, pagebox, firstNumber) to listOf(first)
        }
        // The first item does not need its own page here, so the run holds at least one item.
        val run = items.takeWhile { !needsOwnPage(it) }
        // A square page counts as portrait.
        val isPortrait = maxHeight >= width
        val density = FlipboardManager.instance.resources.displayMetrics.density
        val special = SectionTemplateTypes.special
        // Area sizes are multiplied by the page size. On a 1080 px wide page at density 3, an area
        // must get at least 420 px: half the width (540) passes, while a third (360) fails.
        // Templates with fewer areas than items are dropped too.
        val candidates = PageTemplates.all.filter { template ->
            template.numberOfItems in 1..run.size && template !in excluded && template !in special &&
                    template.getAreas(isPortrait).size >= template.numberOfItems &&
                    template.getAreas(isPortrait).all { area ->
                        area.getWidth(isPortrait) * width >= MIN_AREA_WIDTH_DP * density &&
                                area.getHeight(isPortrait) * maxHeight >= MIN_AREA_HEIGHT_DP * density
                    }
        }
        val mostItems = candidates.maxOfOrNull { it.numberOfItems }
        // When no template fits, one item goes alone on the single-item layout.
        val template = if (mostItems == null) {
            layout()
        } else {
            val best = candidates.filter { it.numberOfItems == mostItems }
            val previous = regularGroups.lastOrNull()?.template
            // With best [A, B] after a page in A, this picks B; with only [A], it keeps A.
            best.firstOrNull { it != previous } ?: best.first()
        }
        val placed = run.take(template.numberOfItems)
        return Group.of(section, template, placed, pageType, null, firstNumber) to placed
    }

    /**
     * Only videos with an H.264 URL need their own page; other videos are packed like articles.
     */
    private fun needsOwnPage(item: FeedItem): Boolean =
            item.isGroup || item.isStoryboardSection || item.isSponsoredStoryboard || item.isMraidFullBleed ||
                    item.isSectionCover || item.isDiscoMod || item.isAlbum || item.isRoundUp || item.type == "pagebox" || item.isStatus ||
                    (item.isVideo && item.h264URL != null)

    private fun soloTemplate(item: FeedItem): SectionPageTemplate = when {
        // Reserved templates may be absent, so each falls back to the single-item layout.
        item.isVideo -> SectionTemplateTypes.video ?: layout()
        item.isSponsoredStoryboard -> SectionTemplateTypes.sponsoredStoryboard ?: layout()
        else -> layout()
    }
}
