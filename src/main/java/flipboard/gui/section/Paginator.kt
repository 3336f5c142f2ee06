/*
 * Turns a section's feed items into the ordered list of pages (groups) that the flipping view
 * shows, adding a loading page, an end page, an optional favorite cover, native ads and full-page
 * ads. restoreState subscribes to the section's event stream, and handleEvents reacts to the fetch
 * lifecycle: items that arrive go through addItem into ungroupedItems, and paginate then consumes
 * them into groups through GroupFactory. Every assignment to groups recomputes seenItems, clamps
 * currentPage, notifies the listener on the UI thread and may start an ad request. Page changes
 * from the UI arrive through onPageSelected and setCurrentPageAndPaginate, which drive further
 * fetching, pagination and ad placement. Pages are only built after setPageSize has supplied a
 * non-zero size, and destroy tears the subscriptions and ad views down.
 */
package flipboard.gui.section

import android.graphics.Point
import android.os.Bundle
import android.util.Log
import androidx.collection.ArrayMap
import com.google.firebase.crashlytics.FirebaseCrashlytics
import core.R
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlipEventBus
import flipboard.consent.ConsentHelper
import flipboard.gui.Toaster
import flipboard.gui.board.AdViewHelper
import flipboard.gui.board.BrandSafetyConfig
import flipboard.gui.section.item.MraidAdView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.FullPageAds
import flipboard.service.PageInfoTracker
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.service.SectionPrefetcher
import flipboard.service.isEligibleItem
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.BrandSafetyChecker
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import kotlin.reflect.KProperty
import observers.SilentObserver
import serialization.JsonSerializer
import toolkit.ThreadUtils
import extensions.observeOnMain
import toolkit.subscribeOnBackground
import toolkit.subscribeOnMainThread
import usage.UsageHelper
import utils.CrashReporter
import utils.ViewUtils
import utils.bindTo
import utils.withoutItemsIn
import validitem.ValidGroupType

/**
 * grouped switches paginate into favorite-cover mode, ignoreSectionCover makes addItem drop
 * section-cover items, and originalNavFrom and initialLoad are only passed on to ItemOpener when a
 * preselected item is opened.
 */
class Paginator(val section: Section,
                val groupsChangedListener: (groups: List<Group>) -> Unit,
                private val ignoreSectionCover: Boolean,
                val activity: FlipboardActivity,
                val grouped: Boolean,
                val usageTracker: SectionViewUsageTracker,
                val originalNavFrom: String,
                private val initialLoad: Boolean,
                ) {
    /**
     * Nullable so that destroy can null it; any later add through subscriptions?. is then skipped.
     */
    private var subscriptions: MutableList<Disposable>? = mutableListOf()
    /**
     * frontGroup is the loading page and endGroup the end-of-feed page; the code finds and removes
     * them with contains and minus, so these same instances must be reused rather than recreated.
     */
    private val frontGroup: Group = GroupFactory.front()
    private val endGroup: Group = GroupFactory.end()
    private var activeSubscription: Disposable? = null
    private var adSubscription: Disposable? = null
    /**
     * Makes sure the preselected first item is opened at most once per paginator.
     */
    private var preselected = false
    /**
     * Makes sure the end_of_feed usage event is submitted at most once.
     */
    private var endOfFeedReported = false
    // While set, the next pagination replaces the current groups instead of extending them
    private var resetOnNextPaginate = false
    /**
     * The flipper inserts new pages through createPageAfterCurrentGroup, so they land after the
     * current page and any ad pages that follow it.
     */
    val pageFlipper: PageFlipper = PageFlipper(section) { createPageAfterCurrentGroup(it) }

    /**
     * Delegated to ObservableFlag, so setting entered to true runs maybeRequestAds; ads are not
     * requested before it is true.
     */
    var entered by ObservableFlag(false)

    /**
     * Starts true and is set back to true on a full refresh or restore; maybeRequestAds clears it
     * once fetchAds has been called, so ads are fetched once per load.
     */
    private var adsNeedInit by ObservableFlag(true)

    /**
     * A native ad that has arrived but has no slot yet; placeAd clears it once the ad is placed or
     * dropped, and a new fetchAds clears it as well.
     */
    private var currentAd: AdManager.AdHolder? = null

    /**
     * Both stay 0 until setPageSize runs, and paginate builds no pages and no favorite cover while
     * either is 0.
     */
    private var pageWidth: Int = 0
    private var pageHeight: Int = 0

    /**
     * Items received from the section that are not yet placed on any page; the setter is
     * synchronized because fetch events and UI calls both write it.
     */
    private var ungroupedItems: List<FeedItem> = emptyList()
        @Synchronized set(value) {
            // distinct uses FeedItem equality; for example [a, b, a] becomes [a, b] and one
            // duplicate is reported.
            val newValue = value.distinct()
            val numDuplicateItems = value.size - newValue.size
            if (numDuplicateItems > 0) {
                CrashReporter.report(IllegalStateException("Duplicate ungrouped items in paginator"),
                        "There were $numDuplicateItems duplicate items. Section is ${section.sectionId}")
            }
            // Outside a reset, seenItems describes the pages that will stay, so items already on
            // those pages are filtered out here.
            if (!resetOnNextPaginate) {
                // Items that are already part of a group must not be paginated again
                val partitioned = newValue.groupByTo(ArrayMap<Boolean, MutableList<FeedItem>>()) { it.flintAd == null && seenItems.contains(it) }
                val notGroupedItems = partitioned[false] ?: emptyList<FeedItem>()
                val alreadyGroupedItems = partitioned[true] ?: emptyList<FeedItem>()
                if (alreadyGroupedItems.isNotEmpty()) {
                    for (item in alreadyGroupedItems) {
                        val crashlytics = FirebaseCrashlytics.getInstance()
                        crashlytics.log("Duplicate item: " + JsonSerializer.toJson(item))
                        item.flintAd?.let { flintAd -> crashlytics.log("Ad for dupe: $flintAd") }
                    }
                    CrashReporter.report(IllegalStateException("Ungrouped items in paginator that were already grouped"),
                            "There were ${alreadyGroupedItems.size} duplicate items. Section is ${section.sectionId}")
                }
                // The early return stops the assignment below from overwriting the filtered list.
                field = notGroupedItems
                return
            }
            // During a reset the current pages are about to be replaced, so items seen on them are
            // kept in full.
            field = newValue
        }

    /**
     * Recomputed by the groups setter and used to reject items that are already on a page.
     */
    private var seenItems: Set<FeedItem> = emptySet()
    /**
     * Index of the page the user is on; the groups setter keeps it inside the list bounds.
     */
    private var currentPage = 0

    var groups: List<Group> = emptyList()
        @Synchronized set(value) {
            // Rebuilt from every item of every page, so removing a page also makes its items
            // eligible again.
            seenItems = value.flatMap { it.items }.toSet()
            field = value
            // Clamps to 0..size-1; with 5 pages and currentPage 7 it becomes 4, and with no pages
            // coerceAtMost(-1) gives -1, which coerceAtLeast(0) lifts to 0.
            currentPage = currentPage.coerceAtMost(value.size - 1).coerceAtLeast(0)
            // The listener reads groups when the posted block runs on the UI thread, so it gets
            // the list current at that moment.
            FlipboardManager.instance.postOnUiThread { groupsChangedListener(groups) }
            // A new list may now hold a regular page, which is one of the conditions
            // maybeRequestAds waits for.
            maybeRequestAds()
        }

    /**
     * The size lambda reads pageWidth and pageHeight each time it is invoked, so the ad manager
     * sees the latest page size, and received ads come back through onAdReceived.
     */
    val adManager: AdManager = AdManager.createForSection(section.sectionId, { Point(pageWidth, pageHeight) }) { adHolder -> onAdReceived(adHolder) }

    @Synchronized
    private fun onAdReceived(adHolder: AdManager.AdHolder) {
        paginatorLog.debug { "Got ad: $adHolder.ad" }
        FlipboardManager.instance.postOnUiThread {
            synchronized(this) {
                if (!adHolder.ad.isNative) {
                    paginatorLog.debug { "It's full page!" }
                    AdManager.log.info { "full page ad received with offset ${adHolder.ad.min_pages_before_shown}" }
                    placeFullPageAd()
                } else {
                    paginatorLog.debug { "It's native!" }
                    val user = FlipboardManager.instance.user
                    if (!user.isMuted(adHolder.ad.item, false)) {
                        // Only reported; the new ad still replaces the pending one below.
                        if (currentAd != null) {
                            CrashReporter.report(IllegalStateException("Trying to place a new ad when we still had an ad to place"),
                                    "Existing ad is:\n " + JsonSerializer.toJson(currentAd) + "\n\nNew ad is:\n" +
                                            JsonSerializer.toJson(adHolder.ad) + "\n\nSame: " + (currentAd === adHolder))
                        }
                        // An MRAID ad only becomes currentAd once its view reports that it has
                        // loaded, so it is not placed before it can render; the view is stored on
                        // the holder.
                        if (adHolder.ad.item?.isMraidAd == true) {
                            val mraidView = MraidAdView(activity)
                            mraidView.setOnMraidViewLoaded {
                                currentAd = adHolder
                                placeAd()
                            }
                            mraidView.bind(null, section, adHolder.ad.item)
                            adHolder.adView = mraidView
                        } else {
                            currentAd = adHolder
                            placeAd()
                        }
                    }
                }
            }
        }
    }

    private fun Observable<Section.Event>.handleEvents(): Observable<Section.Event> {
        // Local to each call, so every chain built with handleEvents (the replay and the live
        // stream in restoreState) tracks its own FetchStarted.
        var fetchStarted = false
        return doOnNext { event ->
            paginatorLog.debug { "Got event of type ${event.javaClass.simpleName} for ${section.title}" }
            when (event) {
                is Section.Event.FetchQueued -> addLoadingGroupIfNeeded()
                is Section.Event.FetchStarted -> {
                    fetchStarted = true
                    // A full refresh removes the end page, arms a reset if there are regular or
                    // cover pages to replace, and clears pending items; resetOnNextPaginate must
                    // be set before ungroupedItems so the setter keeps the list unfiltered.
                    if (!event.isLoadMore) {
                        synchronized(this@Paginator) {
                            groups = groups - endGroup
                            // With nothing to replace the flag stays false and the next paginate
                            // simply extends the current groups.
                            resetOnNextPaginate = hasRegularPage() || isFavoriteCoverShown
                            pageFlipper.reset()
                            ungroupedItems = emptyList()
                            addLoadingGroupIfNeeded()
                            // Re-arms ads for the new content; through ObservableFlag this can
                            // start a request right away.
                            adsNeedInit = true
                        }
                    } else {
                        addLoadingGroupIfNeeded()
                    }
                }
                is Section.Event.FetchProgress -> Unit
                is Section.Event.ItemAdded -> {
                    var alreadyGrouped = false
                    // Outside a reset, an item whose source URL matches an item already on a page
                    // is skipped even if it is a different object.
                    if (!resetOnNextPaginate && seenItems.any { it.hasSameSourceUrl(event.item) }) {
                        alreadyGrouped = true
                    }
                    // Items are only added after this chain has seen FetchStarted; hidden items
                    // are ignored.
                    if (fetchStarted && !section.isItemHidden(event.item) && !alreadyGrouped) {
                        addItem(event.item)
                    }
                }
                is Section.Event.FetchFailed -> resetOnNextPaginate = false
                is Section.Event.FetchFinished -> {
                    // If this chain never saw FetchStarted, the pages are rebuilt from
                    // section.items in one pass, starting from just the loading page unless the
                    // fetch was a load-more.
                    if (!fetchStarted) {
                        if (!event.isLoadMore) {
                            groups = listOf(frontGroup)
                            adsNeedInit = true
                        }
                        ungroupedItems = section.items
                        paginatorLog.debug { "Paginating at the end, because we missed the fetch_started" }
                        paginate()
                    }
                    // In grouped mode the first page is swapped for a favorite cover; a cover with
                    // fewer than three items is only allowed while unplaced items remain.
                    if (grouped && !isFavoriteCoverShown && !resetOnNextPaginate) {
                        replaceFirstGroup(ungroupedItems.isNotEmpty())
                    }
                    // At the end of the feed paginate runs with one item per page so leftovers are
                    // placed, then the loading page is removed; otherwise more pages may be
                    // fetched.
                    if (section.isEndOfFeed) {
                        paginate(1)
                        if (groups.contains(frontGroup)) {
                            groups = groups - frontGroup
                        }
                    } else {
                        fetchMorePages(currentPage)
                    }
                    SectionPrefetcher.prefetch(currentPage, groups)
                    val firstItem = section.items.firstOrNull()
                    val validItem = firstItem?.toValidItem()
                    // A preselected first item is opened once on the main thread without a
                    // transition; if it is the only item and the feed has ended, this activity
                    // finishes.
                    if (validItem != null && firstItem?.preselected == true && !preselected) {
                        val preselectedSection = section
                        preselected = true
                        ThreadUtils.postOnMainThread {
                            ItemOpener.open(validItem, preselectedSection, activity = activity, fromPreselection = true,
                                    transitionView = null, navFrom = originalNavFrom, isInitialLoad = initialLoad)
                            activity.overridePendingTransition(0, 0)
                            if (preselectedSection.items.size == 1 && preselectedSection.isEndOfFeed) {
                                activity.finish()
                            }
                        }
                    }
                }
                is Section.Event.PageInfo -> PageInfoTracker.track(section.remoteId, section.sectionId, event.info, grouped)
            }
        }
    }

    @Synchronized
    private fun replaceFirstGroup(allowPartialCover: Boolean) {
        createFavoriteCover(allowPartialCover)?.let { group ->
            groups = groups.toMutableList().also { list -> list[0] = group }
        }
    }

    /**
     * Example: pagesAhead 4 is raised to 5; with 12 pages, currentPage 8, 6 unplaced items, and a
     * section that can fetch more and has not ended, 12 - 8 = 4 < 5, so fetchMore is called.
     */
    @Synchronized private fun fetchMorePages(currentPage: Int) {
        val minPagesAhead = pagesAhead().coerceAtLeast(5)
        // An empty section gets the end page in place of the loading page.
        if (section.isEmpty) {
            if (groups.contains(frontGroup)) {
                groups -= frontGroup
            }
            if (!groups.contains(endGroup)) {
                groups += endGroup
            }
        } else if (ungroupedItems.size < 10 && groups.size - currentPage < minPagesAhead && section.canFetchMore() && !section.isEndOfFeed) {
            paginatorLog.debug { "Fetching more" }
            SectionFetcher.fetchMore(section, false)
            // The loading page is only added when the fetch actually started.
            if (section.isFetching) {
                addLoadingGroupIfNeeded()
            }
        }
    }

    /**
     * One more than the brand-safety bundle size plus the extra pages; callers raise it to their
     * own minimum.
     */
    private fun pagesAhead(): Int = BrandSafetyConfig.brandSafetyBundleSize() + BrandSafetyConfig.extraPages() + 1

    @Synchronized
    private fun paginate(itemsPerPage: Int = if (FlipboardManager.instance.isLargeLayout()) 5 else 3) {
        if (!section.isEndOfFeed && section.meta.numbered && ungroupedItems.size < GroupFactory.numberedTemplate().numberOfItems) {
            return
        }
        // A pending reset builds from an empty list so the old pages are discarded.
        var newGroups: List<Group> = if (resetOnNextPaginate) emptyList() else groups
        // Grouped mode without a cover only adds the favorite cover at the front, and only once
        // the page size is known; every other case builds regular pages in the loop.
        if (grouped && !newGroups.isFavoriteCover()) {
            if (pageWidth > 0 && pageHeight > 0) {
                createFavoriteCover(false)?.let { favoriteCover ->
                    newGroups = newGroups.toMutableList().also { it.add(0, favoriteCover) }
                }
            }
        } else {
            // needsMorePages returning true means stop; each pass turns the next unplaced item or
            // items into pages.
            while (!needsMorePages(itemsPerPage, newGroups) && pageWidth > 0 && pageHeight > 0) {
                val nextItem = getUnplacedItems().first()
                val flintAd = nextItem.flintAd
                var newGroup: Group? = null
                val companionAd = flintAd?.companion_ads?.firstOrNull()
                // A companion ad shown outside the carousel gets its own ad page: index -2 appends
                // it before the item's page, and any other index leaves it in newGroup to be
                // appended after it.
                if (companionAd?.companion_ad != null && companionAd.isOutsideCarousel) {
                    newGroup = GroupFactory.ad(section, AdManager.AdHolder(companionAd.companion_ad, flintAd.getBestAssetToDisplay(pageWidth, pageHeight, false)))
                    if (companionAd.index == -2) {
                        newGroups = newGroups + newGroup
                        newGroup = null
                    }
                }

                // A DFP companion takes the after-page slot and replaces a companion ad that was
                // waiting there.
                flintAd?.dfp_companion_ad?.let { dfpCompanionAd ->
                    newGroup = GroupFactory.companion(section, dfpCompanionAd.ad.item)
                }

                if (nextItem.isGroup) {
                    // Storyboards, disco mods and supported group types fit on one page; other
                    // group items are split into pages by GroupFactory.items. Subtracting
                    // frontGroup removes the loading page once content exists.
                    if (nextItem.isStoryBoard || nextItem.isDiscoMod || ValidGroupType.isSupported(nextItem.groupType)) {
                        newGroups = newGroups + Group(section, GroupFactory.layout(), nextItem, Group.PageType.REGULAR) - frontGroup
                    } else {
                        newGroups = newGroups + GroupFactory.items(section, nextItem, newGroups.filter { it.pageType == Group.PageType.REGULAR }, pageWidth, pageHeight) - frontGroup
                    }
                    ungroupedItems = ungroupedItems.drop(1)
                } else {
                    // The first content page sits under the section header, so its height is
                    // reduced by the header's height; the large header is checked before the small
                    // one.
                    val isFirstGroup = newGroups.filterNot { it == frontGroup || it == endGroup }.isEmpty()
                    val belowLargeHeader = section.hasLargeHeader() && isFirstGroup
                    val belowSmallHeader = section.hasSmallHeader() && isFirstGroup
                    val maxHeight = when {
                        belowLargeHeader -> pageHeight - FlipboardManager.instance.appResources.getDimensionPixelSize(R.dimen.large_header_height)
                        !belowSmallHeader -> pageHeight
                        else -> pageHeight - FlipboardManager.instance.appResources.getDimensionPixelSize(R.dimen.small_header_height)
                    }
                    // fill returns the page it built and the items it used; only those items leave
                    // ungroupedItems, and the rest wait for the next pass.
                    val (filledGroup, placedItems) = GroupFactory.fill(section, getUnplacedItems(),
                            newGroups.filter { it.pageType == Group.PageType.REGULAR }, ArrayList(), pageWidth, maxHeight, false)

                    if (filledGroup != null) {
                        newGroups = newGroups + filledGroup - frontGroup
                    }
                    ungroupedItems = ungroupedItems - placedItems
                }
                newGroup?.let { newGroups = newGroups + it }
            }
        }
        // The end page is added once the feed has ended with nothing but section covers; "-
        // endGroup + endGroup" moves an existing end page to the last position.
        if (section.isEndOfFeed && (section.isEmpty || section.items.filterNot { it.isSectionCover }.isEmpty())
                && newGroups.lastOrNull() != endGroup) {
            // In ungrouped mode a section cover delays the end page until a regular page exists.
            val hasSectionCover = !grouped && section.items.any { it.isSectionCover }
            val hasRegularGroup = hasSectionCover && newGroups.any { it.pageType == Group.PageType.REGULAR }
            if (!hasSectionCover || hasRegularGroup) {
                newGroups = newGroups - endGroup + endGroup
            }
        }
        // During a reset the old pages stay visible until at least one new page exists; only then
        // are they replaced and the reset cleared.
        if (resetOnNextPaginate) {
            if (newGroups.isNotEmpty()) {
                groups = newGroups
                resetOnNextPaginate = false
            }
        } else if (groups !== newGroups) {
            groups = newGroups
        }
    }

    /**
     * Appends the loading page unless it is already present and returns whether it was added.
     */
    fun addLoadingGroupIfNeeded(): Boolean {
        if (!groups.contains(frontGroup)) {
            groups += frontGroup
            return true
        }
        return false
    }

    private fun getUnplacedItems(): List<FeedItem> = ungroupedItems.asSequence().withoutItemsIn(groups).toList()

    /**
     * Returns true to stop paging when nothing is unplaced; when the section has more and a
     * regular page exists while fewer than itemsPerPage items are waiting or the page is not yet
     * entered; or when the section has more and too many pages are ahead. Example: maxPagesAhead
     * 3, 10 pages, currentPage 6 gives 4 > 3, so paging stops.
     */
    private fun needsMorePages(itemsPerPage: Int, newGroups: List<Group>): Boolean {
        val maxPagesAhead = pagesAhead().coerceAtLeast(3)
        return getUnplacedItems().isEmpty() || (section.hasMore() && (hasRegularPage() && (ungroupedItems.size < itemsPerPage || !entered))) || (section.hasMore() && newGroups.size - currentPage > maxPagesAhead)
    }

    @Synchronized private fun addItem(item: FeedItem) {
        // Ineligible items are dropped, and section covers are dropped when ignoreSectionCover is
        // set.
        if (item.isEligibleItem() && (!ignoreSectionCover || !item.isSectionCover)) {
            ungroupedItems = ungroupedItems.plus(item)
            // A pending ad is tried first, then new pages are built, then a ready full-page ad is
            // placed.
            placeAd()
            paginate()
            placeFullPageAd()
        }
    }

    private fun maybeRequestAds() {
        // With brand safety on and no unplaced items, no request is made.
        val isFixed = BrandSafetyConfig.isBrandSafetyEnabled() && ungroupedItems.isEmpty()
        if (entered && adsNeedInit && hasRegularPage() && !isFixed) {
            // While consent is pending the manager is marked, and the consentReady subscription in
            // restoreState calls this method again later.
            if (ConsentHelper.isWaitingForConsent()) {
                AdManager.log.debug { "[${section.title}] Waiting for consent status to fetch ads" }
                adManager.pendingConsent = true
            } else {
                // Fetches from the start for the current pages; any ad still waiting for a slot is
                // dropped.
                adManager.fetchAds(0, 0, 0, null, groups)

                currentAd = null
                adsNeedInit = false
            }
        }
    }

    /**
     * Places the pending native ad; without a slot far enough ahead it stays in currentAd and is
     * tried again on the next addItem, page change or ad arrival.
     */
    @Synchronized private fun placeAd() {
        val adHolder = currentAd ?: return
        val ad = adHolder.ad ?: return
        // refersTo is used when present, so the checks below look at the referenced item.
        val firstAdItem = ad.item?.refersTo ?: ad.item

        // Example: currentPage 2, maxSeenPage 4, lastAdIndex 3, min_items_before_shown 5 gives
        // max(4 + 1, 3 + 5 + 1) = 9, so the ad is placed only once there are more than 9 pages.
        val idealIndex = (currentPage.coerceAtLeast(adManager.maxSeenPage) + 1).coerceAtLeast(adManager.lastAdIndex + ad.min_items_before_shown + 1)
        val log = AdManager.log

        log.debug {
            "[AD-PLACING] Trying to place ad at ${ad.min_items_before_shown} items away from last ad. (currentPage=$currentPage, lastAdIndex=${adManager.lastAdIndex}, insertIndex = $idealIndex, grouped pages count = ${groups.size}, ungrouped items count = ${ungroupedItems.size})"
        }
        if (idealIndex < groups.size) {
            val isBrandSafety = AdViewHelper.isBrandSafetyAd(ad)
            log.debug { "(Is Brand Safety ad? $isBrandSafety)" }
            var localIndex = idealIndex
            if (BrandSafetyConfig.isBrandSafetyEnabled() && isBrandSafety) {
                // Example: the last brand-safe page at 12 with a bundle size of 3 gives a first
                // bundle index of 10; an ideal index of 8 moves to 10, and an ideal index of 13 or
                // no safe page drops and discards the ad.
                val lastIndexOfBrandSafe = groups.indexOfLast(Group::isBrandSafetyOk)
                val firstIndexOfBrandSafeBundle = lastIndexOfBrandSafe - BrandSafetyConfig.brandSafetyBundleSize() + 1
                if (lastIndexOfBrandSafe == -1 || idealIndex > lastIndexOfBrandSafe) {
                    log.debug {
                        "> Drop Brand Safety ad(${ad.ad_type} - ${firstAdItem?.type}), it wants to be inserted at index $idealIndex but lastAdInsertionIndex is $lastIndexOfBrandSafe"
                    }
                    currentAd = null
                    adManager.discardAd(adHolder, currentPage, groups)
                    return
                } else if (idealIndex < firstIndexOfBrandSafeBundle) {
                    log.debug { "> Brand Safety Ad insertion range position has changed, found first position in ad insertion range at $firstIndexOfBrandSafeBundle" }
                    localIndex = firstIndexOfBrandSafeBundle
                }
            }
            // Full bleed and custom template ads get a page of their own
            if (ad.item.isMraidFullBleed || (firstAdItem != null && (firstAdItem.isDfpCustomTemplateAd || firstAdItem.isStoryboardSection))) {
                // The ad page is inserted at localIndex and its DFP companion page right after it.
                FullPageAds.prepare(section, firstAdItem)
                val groupWithAd = Group(section, GroupFactory.layout(), ad.item, Group.PageType.REGULAR)
                groups = groups.toMutableList().also { it.add(localIndex, groupWithAd) }
                currentAd = null
                ad.dfp_companion_ad?.let { dfpAd ->
                    val nativeAdGroup = GroupFactory.companion(section, dfpAd.ad.item)
                    groups = groups.toMutableList().also { _groups ->
                        _groups.add(localIndex + 1, nativeAdGroup)
                    }
                }
                log.debug { "FSA banner ad/direct native ad is placed at page index $localIndex" }
                return
            }
            // The page currently at the slot; the ad is either merged into it or inserted before
            // it.
            val nextGroup = groups[localIndex]
            val containsFollowDiscovery = nextGroup.items.any { it.type == "follow_discovery" }
            // Only single-item pages that are not group items and have no franchise can take the
            // ad; follow_discovery pages are excluded.
            val shouldMixWithNextGroup = nextGroup.items.size <= 1 && nextGroup.items.find { it.isGroup } == null && nextGroup.franchiseMeta == null
            val newGroups: List<Group> = if (!ad.item.isGroup && shouldMixWithNextGroup && !containsFollowDiscovery) {
                // fill lays out the page's items plus the ad; if the result holds more than one
                // item it replaces the old page, otherwise the ad gets a page of its own and the
                // old page stays.
                val newGroup = GroupFactory.fill(section, nextGroup.items + listOf(ad.item), emptyList(), ArrayList(), pageWidth, pageHeight, false).first
                if (newGroup != null && newGroup.items.size > 1) {
                    // replace the regularGroup with the mashed group
                    groups = groups.toMutableList().also { it.removeAt(localIndex) }
                    listOf(newGroup)
                } else {
                    listOf(Group(section, GroupFactory.layout(), ad.item, Group.PageType.REGULAR))
                }
            } else if (ad.item.isGroup) {
                // A group ad is split into pages, and a DFP companion page is appended if present.
                GroupFactory.items(section, ad.item, emptyList(), pageWidth, pageHeight).let { adGroups ->
                    ad.dfp_companion_ad?.let { dfpAd ->
                        adGroups + GroupFactory.companion(section, dfpAd.ad.item)
                    } ?: adGroups
                }
            } else {
                listOf(Group(section, GroupFactory.layout(), ad.item, Group.PageType.REGULAR))
            }
            // Inserted at localIndex, pushing the later pages back.
            groups = groups.toMutableList().also { it.addAll(localIndex, newGroups) }
            currentAd = null
            log.debug { "native ad/promoted collection is placed at page index $localIndex " }
        } else {
            log.debug { "Couldn't insert because there weren't enough non-ads yet :(" }
        }
    }

    @Synchronized fun createPageAfterCurrentGroup(insertedItem: FeedItem) {
        // Walks past ad pages and pages that start with a flintAd item. Example: currentPage 3,
        // page 4 an ad and page 5 regular: the new page is inserted at index 5.
        var localIndex = currentPage
        while (localIndex + 1 < groups.size && (groups[localIndex + 1].pageType == Group.PageType.AD || groups[localIndex + 1].items?.firstOrNull()?.flintAd != null)) {
            localIndex++
        }
        val newGroup = Group(section, GroupFactory.layout(), insertedItem, Group.PageType.REGULAR)
        groups = groups.toMutableList().also { it.add(localIndex + 1, newGroup) }
    }

    /**
     * Builds the cover from the first eligible items and removes them from the ungrouped list. It
     * returns null when fewer than three regular items are available, unless allowPartialCover is
     * set.
     */
    @Synchronized private fun createFavoriteCover(allowPartialCover: Boolean): Group? {
        val group: Group
        // Collects the group items that were split open, so they can later be replaced by copies
        // without their cover items.
        val parentGroups = ArrayList<FeedItem>()

        // Group items are flattened into their children, which remember their parent group
        val candidates = ungroupedItems.asSequence().flatMap { item ->
            if (item.isGroup && !item.isStoryBoard && !item.isDiscoMod) {
                parentGroups.add(item)
                // Each child records its parent group as a side effect of building the candidates.
                item.items?.forEach { child -> child.parentGroup = item }
                item.items?.asSequence() ?: emptySequence()
            } else {
                sequenceOf(item)
            }
        }.filter { isEligibleItem(section, it) }.toList()

        val itemsToDisplay = candidates.let { feedItems ->
            val discoModItem = feedItems.take(3).firstOrNull { it.isDiscoMod }
            val firstItem = feedItems.firstOrNull { it.isDiscoMod.not() }

            if (discoModItem != null && firstItem != null) {
                listOf(firstItem, discoModItem) to true
            } else {
                (feedItems.take(3).let { if (it.size < 3) it.take(1) else it } to false)
            }
        }

        val (items, isDiscoMod) = itemsToDisplay

        if (items.size < 3 && isDiscoMod.not() && allowPartialCover.not()) {
            return null
        }

        // With no candidates and a partial cover allowed, the cover is a placeholder post titled
        // with the section title.
        if (items.isEmpty() && isDiscoMod.not()) {
            val coverFeedItem = FeedItem("post").apply {
                title = section.title
            }
            group = Group(section, PageTemplates.singleItem, mutableListOf(coverFeedItem), Group.PageType.FAVORITE_COVER)
        } else {
            // Each split group in ungroupedItems is replaced by a JSON-round-tripped copy without
            // the children used on the cover, so the original group item keeps its children.
            parentGroups.forEach { groupItem: FeedItem ->
                val copiedItem = JsonSerializer.fromJson(JsonSerializer.toJson(groupItem), FeedItem::class.java)
                copiedItem?.let {
                    it.items = it.items?.filterNot { child -> items.contains(child) }
                    val newUngroupedItems = ungroupedItems.toMutableList()
                    newUngroupedItems[newUngroupedItems.indexOf(groupItem)] = it
                    ungroupedItems = newUngroupedItems
                }
            }
            // Removes the cover items from the top level of the ungrouped list.
            ungroupedItems = ungroupedItems - items
            // Disco-mod covers use the disco template, three items use threeItems, and anything
            // else uses singleItem.
            val favoriteBundleTemplate = when {
                isDiscoMod -> PageTemplates.discoMod()
                items.size == 3 -> PageTemplates.threeItems
                else -> PageTemplates.singleItem
            }
            group = Group(section, favoriteBundleTemplate, items.toMutableList(), Group.PageType.FAVORITE_COVER)
        }

        return group
    }

    @Synchronized private fun placeFullPageAd() {
        // Nothing happens unless the ad manager has a full-page ad ready and currentPage is a
        // valid index.
        if (!adManager.hasFullPageAdReady()) return

        if (currentPage < 0 || currentPage >= groups.size) {
            AdManager.log.debug { "Index $currentPage is outside 0..${groups.size - 1}" }
            return
        }
        val log = AdManager.log
        log.debug { "[AD-PLACING] Placing full page ad" }
        val adHolder = adManager.nextFullPageAd(currentPage, null, groups)

        val adItem = adHolder?.asset
        // ad.page may equal groups.size, which appends the ad page at the end; anything larger is
        // rejected.
        if (adHolder == null || adItem == null || adHolder.ad.page > groups.size) {
            log.debug { "Ad was invalid :(" }
            return
        }
        if (adHolder.brandSafetyKeys != null) {
            // The ad sits between these two groups, so both have to be brand safe
            val previousItems = groups.getOrNull(adHolder.ad.page - 1)?.items
            val nextItems = groups.getOrNull(adHolder.ad.page)?.items

            // A failed check on the next page moves the target page 2 ahead and a failed previous
            // check moves it 1 ahead; nothing is placed in this pass, and the unsafe-position URL
            // is fired.
            val groupCompletables = listOfNotNull(
                    nextItems?.let { BrandSafetyChecker.check(it, adHolder.ad, adHolder.brandSafetyKeys).doOnError { adHolder.ad.page = adHolder.ad.page + 2 } },
                    previousItems?.let { BrandSafetyChecker.check(it, adHolder.ad, adHolder.brandSafetyKeys).doOnError { adHolder.ad.page = adHolder.ad.page + 1 } })

            // The check runs on the main thread; onFullPageAdPlaced is reported before the page is
            // inserted, the check is abandoned once a flip starts, and disposal clears the ad
            // loading flag.
            Completable.merge(groupCompletables).toObservable<Unit>()
                    .subscribeOnMainThread()
                    .doOnComplete {
                        adManager.onFullPageAdPlaced(adHolder)
                        addAdGroup(adHolder)
                    }
                    .doOnError { adHolder.ad.metricValues?.ad_unsafe_position?.let { url -> AdManager.fireTrackingUrl(url, adHolder.ad, false, false) } }
                    .takeUntil(FlipEventBus.events().filter { it.type == FlipEventBus.Type.FLIP_STARTED })
                    .doOnDispose { adManager.setAdLoading(false) }
                    .subscribe(SilentObserver())
        } else {
            addAdGroup(adHolder)
        }
    }

    /**
     * Inserts at holder.ad.page, which was checked against groups.size when the ad was taken.
     */
    @Synchronized private fun addAdGroup(holder: AdManager.AdHolder) {
        paginatorLog.debug { "Adding the group on ${holder.ad.page}, current page is $currentPage" }
        val adGroup = GroupFactory.ad(section, holder)
        groups = groups.toMutableList().also { it.add(holder.ad.page, adGroup) }
    }

    /**
     * Used as a precondition for ad requests, resets and needsMorePages.
     */
    fun hasRegularPage(): Boolean = groups.any { it.pageType == Group.PageType.REGULAR }

    @Synchronized fun removeFranchise(id: String) {
        // Every page whose franchise item has this id is removed, then the freed items are
        // paginated and a toast is shown.
        groups = groups.filter { id != it.franchiseMeta?.item?.id }
        paginate()
        Toaster.show(activity, activity.getString(R.string.franchise_removed))
    }

    /**
     * Only the first page is checked, since the cover is inserted at index 0.
     */
    private fun List<Group>.isFavoriteCover(): Boolean {
        return firstOrNull()?.pageType == Group.PageType.FAVORITE_COVER
    }

    val isFavoriteCoverShown: Boolean
        get() = groups.isFavoriteCover()

    /** What the user saw and tapped, told of every page landed on. */
    val itemTracker = SectionItemTracker(section)
    /**
     * The page last landed on, set by onPageSelected; it is separate from currentPage.
     */
    private var flipPosition = 0

    /** The items of the page last landed on, or none. */
    fun getFlipItemsOrEmpty(): List<FeedItem> = groups.getOrNull(flipPosition)?.items ?: emptyList()

    /** Only regular and favourite-cover pages are saved; with none there is nothing to restore. */
    fun canSaveState(): Boolean = groups.any { it.pageType == Group.PageType.REGULAR || it.pageType == Group.PageType.FAVORITE_COVER }

    /**
     * Rebuilds in place the pages of a group item (franchise) that changed; a group gone from the
     * section or left without items is removed with [removeFranchise].
     */
    @Synchronized fun onGroupChanged(groupId: String) {
        // Example: pages [A, F, F, B] with F the changed franchise give index 1; the new pages for
        // F are inserted there, giving [A, F1, F2, F3, B].
        val index = groups.indexOfFirst { it.franchiseMeta?.item?.id == groupId }
        if (index < 0) return
        val group = section.findItemById(groupId)
        if (group == null || group.items.isNullOrEmpty()) {
            removeFranchise(groupId)
            return
        }
        val others = groups.filter { it.franchiseMeta?.item?.id != groupId }
        val pages = GroupFactory.items(section, group, others.filter { it.pageType == Group.PageType.REGULAR }, pageWidth, pageHeight)
        groups = others.toMutableList().also { it.addAll(index, pages) }
    }

    /**
     * Reports the page to the item tracker and the ad manager, places pending ads, paginates, and
     * submits end_of_feed once the last page is reached with nothing left.
     */
    fun onPageSelected(position: Int) {
        paginatorLog.debug { "Landed on page $position" }
        flipPosition = position
        val group = groups.getOrNull(position)
        if (group != null) {
            itemTracker.onPageSelected(group)
            // The ad shown here is looked up on the page's ad, then its first item carrying a
            // flintAd, then its franchise item.
            val adHolderResult = group.ad?.ad
                    ?: group.items.firstOrNull { it.flintAd != null }?.flintAd
                    ?: group.franchiseMeta?.item?.flintAd

            paginatorLog.debug { "Ad here: ${adHolderResult?.ad_id}" }
            adManager.onPageChanged(position, adHolderResult, group.items.size, activity, null, groups) { loadedAdHolderResult ->
                usageTracker.onAdSeen(loadedAdHolderResult)
                // Full-page ads are measured by their own page and native ads by the landed
                // position. Example: position 9, lastAdIndex 3 and min_items_before_shown 5 give 5
                // content pages and a drift of 0.
                val adRelativePosition = if (!loadedAdHolderResult.isNative) loadedAdHolderResult.page else position
                val contentPagesSinceLastAd = adRelativePosition - adManager.lastAdIndex - 1
                val adDrift = contentPagesSinceLastAd - loadedAdHolderResult.min_items_before_shown
                UsageHelper.trackAdPlacement(section, adRelativePosition, loadedAdHolderResult.position - 1, adDrift, loadedAdHolderResult)
                loadedAdHolderResult.placementIndex = adRelativePosition
                loadedAdHolderResult.adDrift = adDrift
                loadedAdHolderResult.sectionId = section.sectionId
                AdManager.log.debug {
                    "Ad placement usage event: Ad ${loadedAdHolderResult.position - 1} (${loadedAdHolderResult.ad_type} - ${loadedAdHolderResult.item?.type}) at index $adRelativePosition, contentPagesSinceLastAd: $contentPagesSinceLastAd,  minPagesBeforeShown: ${loadedAdHolderResult.min_items_before_shown}, drift: $adDrift"
                }
            }
        }

        placeFullPageAd()
        paginate()

        // Fires only once the user is on the last page, nothing is unplaced and the section has no
        // more.
        if (!endOfFeedReported && position == groups.size - 1 && ungroupedItems.isEmpty() && !section.hasMore()) {
            val event = UsageHelper.createEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.end_of_feed, section)
            event.set(UsageEvent.CommonEventData.page_num, groups.size)
            if (section.feedType == "board" && section.meta.rootTopic != null) {
                event.set(UsageEvent.CommonEventData.section_id, section.meta.rootTopic)
            }
            event.set(UsageEvent.CommonEventData.method, if (section.needsTapToReload()) "tap_to_reload" else "never_load_more")
            // number_items holds the count of the user's non-topic sections, and tap_count holds
            // the section's item count.
            val nonTopicItems = FlipboardManager.instance.user.sections.count { !it.isTopic }
            event.set(UsageEvent.CommonEventData.number_items, nonTopicItems)
            event.set(UsageEvent.CommonEventData.tap_count, section.items.size)
            event.submit()
            endOfFeedReported = true
        }
    }

    @Synchronized
    fun restoreState(state: Bundle?) {
        // Pages whose item count differs from their template's item count are dropped on restore;
        // ungrouped ids that are no longer in the section are skipped.
        val groups: List<Group>? = state?.getParcelableArrayList<Group>("grouped_items")?.let { restoredGroups ->
            section.prepareForRestore()
            restoredGroups.filter { it.items.size == it.template.numberOfItems }
        }
        if (groups != null) {
            this.groups = groups
            state?.getStringArrayList("ungrouped_item_ids")?.let { ids ->
                this@Paginator.ungroupedItems = ids.mapNotNull { section.findItemById(it) }
            }
        } else {
            // Without saved pages, the paginator starts with only the loading page.
            this.groups = listOf(frontGroup)
        }
        adsNeedInit = true
        var pendingFlow = section.eventBus.events()
        // True only on a fresh start with no fetch running and no network connection.
        val useCache: Boolean = (state == null && section.isFetching.not()).and(FlipboardManager.instance.networkManager.isConnected().not())

        // Without cache use a fresh start triggers a refresh; otherwise the section's past events
        // are replayed through handleEvents before the live stream, and only their side effects
        // are kept.
        if (!useCache && !section.preferCache()) {
            if (state == null) {
                SectionFetcher.refresh(section, true, false)
            }
            paginatorLog.debug { "Not using cached items" }
        } else {
            paginatorLog.debug { "Trying to use cached items" }
            pendingFlow = pendingFlow.startWith(section.replayEvents().handleEvents().ignoreElements().toObservable<Section.Event>())
        }
        // Bound to the activity so the stream ends with it; the consent subscription below
        // requests ads that were held back for consent.
        activeSubscription = pendingFlow.handleEvents().bindTo(activity).subscribe()
        subscriptions?.add(ConsentHelper.consentReady.events().bindTo(activity).observeOnMain()
                .doOnNext {
                    if (adManager.pendingConsent) {
                        AdManager.log.debug { "[${section.title}] consent ready is called, fetch an Ad" }
                        maybeRequestAds()
                        adManager.pendingConsent = false
                    }
                }
                .doOnError { throwable -> CrashReporter.report(throwable, null) }
                .subscribe())
    }

    /**
     * Releases the ad manager, the web-view ad views on every page, and all subscriptions; nulling
     * subscriptions turns later adds into no-ops.
     */
    fun destroy() {
        paginatorLog.debug { "Destroying paginator $this" }
        adManager.destroy()
        groups.forEach {
            val items = it.items.filter { feedItem -> feedItem.isAdWithWebView }
            items.forEach { item -> item.adHolder?.let { holder -> AdViewHelper.destroyAdView(holder) } }
        }
        activeSubscription?.dispose()
        activeSubscription = null

        subscriptions?.forEach { it.dispose() }
        subscriptions = null

        adSubscription?.dispose()
        adSubscription = null
    }

    @Synchronized fun removeFlippedAd(group: Group) {
        val index = groups.indexOf(group)
        // Only pages behind the current page that are not at the ad manager's last ad index are
        // changed.
        if (index >= 0 && index <= currentPage - 1 && index != adManager.lastAdIndex) {
            if (group.items.any { it.isAdWithWebView }) {
                FlipboardManager.instance.crashInfo.breadcrumbs.add("Removing ad after flipping away. Group has ${group.items.size} items")
                // A page holding only the ad is removed; otherwise it is rebuilt with a template
                // that fits the remaining item count, or removed if no template fits.
                groups = when {
                    group.items.size == 1 -> {
                        groups - group
                    }
                    else -> {
                        val newItems = group.items.filter { feedItem -> feedItem.isAdWithWebView.not() }
                        val newTemplate = FlipboardManager.instance.pageTemplates.firstOrNull { it.numberOfItems == newItems.size }
                        if (newTemplate == null) {
                            CrashReporter.report(IllegalStateException("Couldn't find template for group with ${newItems.size} items"))
                            groups - group
                        } else {
                            groups.map { if (it === group) Group(section, newTemplate, newItems, group.pagebox, true, pageWidth, pageHeight, false) else it }
                        }
                    }
                }
                val items = group.items.filter { feedItem -> feedItem.isAdWithWebView }
                // The views of the removed ads are destroyed after the pages are updated.
                items.forEach { item -> item.adHolder?.let { holder -> AdViewHelper.destroyAdView(holder) } }
            }
        }
    }

    /**
     * Persists the section in the background and saves only regular and cover pages plus the ids
     * of unplaced items, under the keys restoreState reads.
     */
    fun saveState(): Bundle {
        FlipboardManager.instance.runInBackground { section.persist() }
        val bundle = Bundle()
        bundle.putParcelableArrayList("grouped_items", ArrayList(groups.filter { it.pageType == Group.PageType.REGULAR || it.pageType == Group.PageType.FAVORITE_COVER }))
        bundle.putStringArrayList("ungrouped_item_ids", ArrayList(ungroupedItems.map { it.id }))
        return bundle
    }

    fun setCurrentPageAndPaginate(currentPage: Int) {
        this.currentPage = currentPage
        // Moving to a page may fetch more items and place a waiting native ad.
        fetchMorePages(currentPage)
        placeAd()
        // On tablets, the first call past the first page in a launch prepends a rate-me item with a
        // time-based id; the launch it was shown in is kept.
        if (currentPage > 0 && ViewUtils.isTablet() && FlipboardManager.instance.sharedPreferences.getInt("rate_launch", 0) != FlipboardManager.instance.launchCount) {
            val item = FeedItem().apply {
                type = "synthetic-rate-me"
                id = "synthethic-rate-me-" + System.currentTimeMillis()
            }
            synchronized(this@Paginator) {
                ungroupedItems = listOf(item) + ungroupedItems
            }
            FlipboardManager.instance.sharedPreferences.edit().putInt("rate_launch", FlipboardManager.instance.launchCount).putLong("rate_time", System.currentTimeMillis()).apply()
        }
        // Paginates only when two or fewer pages are left from the current one; 10 pages with
        // currentPage 8 qualify.
        if ((groups.size - this.currentPage) <= 2) {
            paginate()
        }
    }

    fun setPageSize(width: Int, height: Int) {
        // A size change rebuilds on a background thread; while refreshing, pages hold one item
        // each.
        if (pageWidth != width || pageHeight != height) {
            pageWidth = width
            pageHeight = height
            Observable.empty<Any>().subscribeOnBackground().doOnComplete {
                if (section.isRefreshing) {
                    paginate(1)
                } else {
                    paginate()
                }
            }.subscribe()
        }
    }

    /**
     * MAIN logs under the shared tag and other loggers append their name; the message lambda is
     * only evaluated when the logger is enabled.
     */
    private inline fun Logger.debug(message: () -> String) {
        if (isEnabled) {
            Log.d(if (this === Logger.MAIN) Logger.tag else Logger.tag + ": " + name, message())
        }
    }

    private inline fun Logger.info(message: () -> String) {
        if (isEnabled) {
            Log.i(if (this === Logger.MAIN) Logger.tag else Logger.tag + ": " + name, message())
        }
    }

    companion object {
        /**
         * Only posts, videos, storyboard sections and disco mods that pass isEligibleItem and are
         * not hidden in the section count as eligible.
         */
        fun isEligibleItem(section: Section, feedItem: FeedItem): Boolean = (feedItem.isPost || feedItem.isVideo || feedItem.isStoryboardSection || feedItem.isDiscoMod) &&
                feedItem.isEligibleItem()
                && !section.isItemHidden(feedItem)
    }

    // Turning a flag on may make the paginator ready to request ads
    inner class ObservableFlag(private var value: Boolean) {
        operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
            return value
        }
        /**
         * Turning a flag on stores it and then runs maybeRequestAds; turning it off only stores
         * the value.
         */
        operator fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            this@ObservableFlag.value = value
            if (value) {
                maybeRequestAds()
            }
        }
    }
}
