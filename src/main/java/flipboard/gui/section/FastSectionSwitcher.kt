/*
 * Builds and shows a bottom-sheet switcher for one section: a header with title, avatar,
 * description and options menu, above a list of rows that open other sections. The constructor
 * picks one branch by section kind (board, topic package, magazine, topic, profile, anything
 * else). Each branch starts asynchronous requests whose results set the header description or
 * replace the adapter's items after observeOnMain. The dialog's content is a ViewFlipper whose
 * first page is the list. Board editing pushes picker and search pages on top of it, then
 * resetFlipper returns to the list before fetchBoards saves the change and loadBoards rebuilds the
 * rows from the server's reply. Nothing appears until show() is called.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.bottomsheet.BottomSheetBehavior

import extensions.FormatUtils
import extensions.TextUtils
import extensions.observeOnBackground
import extensions.observeOnMain
import extensions.subscribeOnIo

import flipboard.activities.FlipboardActivity
import flipboard.gui.OverflowPopupMenu
import flipboard.gui.SectionSwitcherDialog
import flipboard.gui.board.BoardHelper
import flipboard.gui.board.BoardMenus
import flipboard.io.SectionFollowHelper
import flipboard.model.BoardsResponse
import flipboard.model.Image
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import app.core.ExternalLinkHelper
import helpers.HtmlText

import menus.SectionMenuActions

import picker.TopicPicker

import res.R

import rx.ObserverAdapter

import search.SectionSearchView

import usage.SectionUsageEvents

/**
 * Sets everything up in init, but the sheet only opens when show() is called. selectedSection,
 * when given, replaces section as the section the switcher describes. sectionLinks and
 * onLinkSelected are read only in the topic branch, and only when selectedSection is also
 * non-null. navFrom reaches only the tracking calls in fetchBoards; every other call passes the
 * literal "fast_section_switcher".
 */
class FastSectionSwitcher(
    private val activity: FlipboardActivity,
    section: Section,
    selectedSection: Section? = null,
    sectionLinks: List<ValidSectionLink>? = null,
    private val onLinkSelected: ((ValidSectionLink) -> Unit)? = null,
    private val navFrom: String = "fast_section_switcher"
) {
    /**
     * Holds the switcher's pages. Child 0 is the inflated list layout, and resetFlipper and
     * showView rely on that.
     */
    private val flipper = ViewFlipper(activity)
    /**
     * inflate with a non-null root attaches the layout to the flipper and returns that root, so
     * contentView is the flipper itself. The lookups below search its subtree.
     */
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.fast_section_switcher_container, flipper)
    private val headerView = contentView.findViewById<SectionContentGuideHeaderView>(R.id.section_content_guide_header)
    private val contentList = contentView.findViewById<RecyclerView>(R.id.section_content_guide_content)

    private val dialog = SectionSwitcherDialog(activity)

    private val adapter = SectionListAdapter()

    /**
     * All header and list logic reads this field, never the raw section parameter.
     */
    private val mainSection: Section = selectedSection ?: section

    init {
        contentList.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        contentList.adapter = adapter

        // Only topic titles go through HtmlText.format; other section kinds show the title as it
        // is.
        headerView.setTitle(if (mainSection.isTopic()) mainSection.title?.let(HtmlText::format) else mainSection.title)
        // Counts as owner only when the user's magazine list contains this section's magazine
        // target and that magazine's author userid equals the current uid. Non-magazines are never
        // owners here.
        val isMagazineOwner = if (mainSection.isMagazine()) {
            val magazine = FlipboardManager.instance.user.findMagazine(mainSection.meta.magazineTarget)
            magazine != null && FlipboardManager.instance.user.uid == magazine.author.userid
        } else {
            false
        }
        headerView.bindFollowButton(mainSection) {
            dialog.dismiss()
        }
        // Dynamic feeds never get an options button. Otherwise it shows when the section is
        // editable, the user owns the magazine, or the user does not follow the section.
        headerView.setOptionsButtonVisibility(!mainSection.meta.dynamicFeed &&
                (mainSection.isEditable() || isMagazineOwner || !SectionFollowHelper.isFollowed(mainSection)))

        // The menu is built fresh on every click, so it reflects follow and ownership state at tap
        // time.
        headerView.onOptionsClick = { optionsButton ->
            val menu = OverflowPopupMenu(activity, optionsButton)

            if (!FlipboardManager.instance.user.isAnonymous() &&
                    mainSection.isTopic() && mainSection.isPersonalized() || mainSection.isTopicPackage()) {
                BoardMenus.addBoardItems(menu, activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher") {
                    dialog.dismiss()
                }
            } else if (mainSection.isMagazine()) {
                // Magazine items are added only when the board condition above is false.
                BoardMenus.addMagazineItems(menu, activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher") {
                    dialog.dismiss()
                }
            }
            SectionMenuActions.addSectionItems(menu, activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher", showUnfollowButton = true, addedToMagazine = false) {
                dialog.dismiss()
            }

            menu.show()
        }

        // Read once here and reused for the owned-magazine avatar and the ownership test in the
        // magazine branch.
        val currentUser = FlipboardManager.instance.user

        // A missing account passes null for both avatar URL and name to the header.
        val account = currentUser.getAccount("flipboard")

        // Order of checks matters: a board with a null boardId skips this branch and falls to the
        // later checks, such as isTopic or the final else.
        if (mainSection.isBoard() && mainSection.boardId != null) {
            headerView.setAvatarUrl(
                    SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                    account?.avatarUrl(),
                    FormatUtils.format(activity.getString(R.string.follower_metric_format), account?.name)
            )

            // The header description comes from the first band of the reply, or null when there
            // are no results. loadBoards then rebuilds the list from the same reply.
            FlipboardManager.instance.flap.getBoards(mainSection)
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext { boardsResponse ->
                        headerView.setDescription(boardsResponse.results.firstOrNull()?.description)
                        loadBoards(boardsResponse)
                    }
                    .subscribe(ObserverAdapter())
        } else if (mainSection.isTopicPackage()) {
            // Topic packages show no avatar; the description lists up to three of the package's
            // topics instead.
            headerView.setAvatarImage(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)

            FlipboardManager.instance.flap.getBoards(mainSection)
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext {
                        // first() throws when results is empty, which ends this stream with an
                        // error and leaves the description unset.
                        val topics = it.results.first().subsections.take(3)

                        // For example, five subsections are cut to three by take(3) and use the
                        // three-topic format. Zero or one topic uses the fallback format built
                        // from the section's own title.
                        val topicsDescription = when (topics.size) {
                            2 -> FormatUtils.format(activity.resources.getString(R.string.subscriptions_two_topics_format), topics[0].title, topics[1].title)
                            3 -> FormatUtils.format(activity.resources.getString(R.string.subscriptions_three_topics_format), topics[0].title, topics[1].title, topics[2].title)
                            else -> FormatUtils.format(activity.resources.getString(R.string.subscriptions_following_other_topics_format), mainSection.title)
                        }

                        // The formatted string is parsed as HTML and flattened to plain text
                        // before it reaches the header.
                        headerView.setDescription(TextUtils.parseHtml(topicsDescription).toString())
                    }
                    .subscribe(ObserverAdapter())
            // Builds the whole row list inside map, before observeOnMain hands it to the adapter.
            FlipboardManager.instance.flap.api
                    .getContentGuide(mainSection.remoteId)
                    .subscribeOnIo()
                    .observeOnBackground()
                    .map { contentGuideResponse ->
                        mutableListOf<RowItemBase>().apply {
                            // Each content-guide group becomes a header row followed by one row
                            // per section in that group, in the server's order.
                            for (group in contentGuideResponse.groups) {
                                add(ActionRowItem(
                                        title = group.title
                                ))

                                addAll(group.sections.map { item ->
                                    val isProfile = item.feedType == "profile"
                                    ItemListRow(
                                            title = item.title,
                                            subtitle = item.description,
                                            description = item.service,
                                            position = if (isProfile) R.drawable.ic_favorite_caret else R.drawable.ic_addmore,
                                            highlighted = isProfile,
                                            openItemAction = {
                                                item.remoteid?.let {
                                                    // The row does nothing when the item has no
                                                    // remoteid.
                                                    SectionLinkNavigator.fromRemoteId(it, item.feedType, item.title, item.service, item.image?.smallURL).navigate(activity, "fast_section_switcher")
                                                }
                                            },
                                            image = item.image
                                    )
                                })
                            }
                        }
                    }
                    .observeOnMain()
                    .doOnNext { itemList ->
                        adapter.items = itemList
                        // The list is replaced wholesale, so a full data-set refresh is needed
                        // rather than a ranged one.
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(ObserverAdapter())
        } else if (mainSection.isMagazine()) {
            // The owner sees their own account avatar and name. Other users see the magazine's
            // profile link image and the author display name.
            if (mainSection.isOwnedBy(currentUser)) {
                headerView.setAvatarUrl(
                        SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                        account?.avatarUrl(),
                        FormatUtils.format(activity.getString(R.string.follower_metric_format), account?.name)
                )
            } else {
                val userInfo = mainSection.meta.profileSectionLink
                headerView.setAvatarImage(
                        SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                        userInfo?.image,
                        FormatUtils.format(
                                activity.getString(R.string.follower_metric_format),
                                mainSection.authorDisplayName
                        )
                )
            }

            // Used as the description on its own, or as the second half after the follower count.
            val tocDescription = mainSection.tocSection.description

            val socialActivityId = mainSection.socialItem?.socialActivityId
            if (socialActivityId != null) {
                // The follower count comes from the commentary for the magazine's social activity.
                // If the reply has no "follower" metric, the header shows just the toc
                // description.
                FlipboardManager.instance.getCommentary(listOf(socialActivityId)) { result ->
                    val followersDescription = result.profileMetrics?.firstOrNull { it.type == "follower" }
                            ?.let { SectionAvatars.formatMetric(activity, it) }
                    // With follower text F and toc text T, the result is F, the separator string,
                    // then T. A null or blank T gives just F, and a null F gives T, which may
                    // itself be null.
                    val description = if (followersDescription == null) {
                        tocDescription
                    } else if (!tocDescription.isNullOrBlank()) {
                        "$followersDescription${activity.getString(R.string.common_dot_separator)}$tocDescription"
                    } else {
                        followersDescription
                    }
                    // post queues setDescription on the view's UI thread, whatever thread the
                    // commentary callback arrives on.
                    headerView.post {
                        headerView.setDescription(description)
                    }
                }
            } else {
                // Without a social activity id, no follower count is fetched and only the toc
                // description is shown.
                headerView.setDescription(tocDescription)
            }

            // Contributors fill the top of the list, and the flatMap below appends the sidebar
            // groups after them.
            FlipboardManager.instance.flap.api
                    .getContributors(mainSection.remoteId)
                    .subscribeOnIo()
                    .observeOnBackground()
                    .map { contributorsResponse ->
                        mutableListOf<RowItemBase>().apply {
                            // Ownership is checked again here, at the time the reply arrives, not
                            // when the constructor ran.
                            val isOwner = mainSection.isOwnedBy(FlipboardManager.instance.user)

                            // The preview header appears only when there are contributors. For the
                            // owner it carries a button that opens the magazine's remoteId through
                            // ExternalLinkHelper; for anyone else it is a plain title.
                            if (contributorsResponse.contributors.isNotEmpty()) {
                                if (isOwner) {
                                    add(ActionRowItem(
                                            title = activity.getString(R.string.row_item_preview_delivery_title),
                                            subtitle = activity.getString(R.string.show_as_button),
                                            doAction = {
                                                ExternalLinkHelper.open(activity, mainSection.remoteId, "fast_section_switcher")
                                            }
                                    ))
                                } else {
                                    add(ActionRowItem(
                                            title = activity.getString(R.string.row_item_preview_delivery_title)
                                    ))
                                }
                            }

                            val magazineTarget = mainSection.meta.magazineTarget
                            // The invite row is shown to the owner, or to a contributor of the
                            // magazine target when the magazine lets contributors invite others.
                            if (isOwner ||
                                    (magazineTarget != null && FlipboardManager.instance.user.isMagazineContributor(magazineTarget) && mainSection.meta.magazineContributorsCanInviteOthers)) {
                                add(SectionActionItem(
                                        actionName = activity.getString(R.string.add_contributors_title),
                                        label = activity.getString(R.string.invite_contributors_subtitle),
                                        iconResId = R.drawable.ic_new_flipmag,
                                        doAction = {
                                            BoardHelper.showInviteContributors(activity, mainSection, null, "fast_section_switcher")
                                        }
                                ))
                            }

                            // Each contributor row falls back to the username when there is no
                            // description, and takes its avatar URL from
                            // SectionAvatars.authorImageUrl.
                            addAll(contributorsResponse.contributors.map { contributor ->
                                ItemListRow(
                                        title = contributor.authorDisplayName,
                                        subtitle = contributor.authorDescription ?: contributor.authorUsername,
                                        image = Image(
                                                url = SectionAvatars.authorImageUrl(
                                                        contributor.authorImage,
                                                        contributor.service
                                                )
                                        ),
                                        highlighted = true,
                                        position = R.drawable.ic_favorite_caret,
                                        openItemAction = {
                                            (if (contributor.type == "owner") mainSection.meta.profileSectionLink else contributor.sectionLinks.firstOrNull())?.let {
                                                SectionLinkNavigator.fromSectionLink(it).navigate(activity, "fast_section_switcher")
                                            }
                                        }
                                )
                            })
                        }
                    }
                    .flatMap { itemList ->
                        mainSection.getSidebarGroups().observeOnBackground().map { sidebarGroups ->
                            itemList.addSidebarItems(sidebarGroups)
                            itemList
                        }
                    }
                    .observeOnMain()
                    .doOnNext { itemList ->
                        adapter.items = itemList
                        // The adapter receives the combined contributor and sidebar list in one
                        // replace.
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(ObserverAdapter())
        } else if (mainSection.isTopic()) {
            headerView.setAvatarImage(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)

            // A missing follower metric maps to an empty string, so the header always receives a
            // non-null description.
            mainSection.getMetric("follower")
                    .map { optionalMetric ->
                        val followerMetric = optionalMetric.value()
                        (followerMetric?.let { SectionAvatars.formatMetric(activity, it) }).let { followersDescription ->
                            followersDescription ?: ""
                        }
                    }
                    .observeOnMain()
                    .doOnNext { followersCountString ->
                        headerView.setDescription(followersCountString)
                    }
                    .subscribe(ObserverAdapter())

            // Rows come only from the links the caller passed in. A topic opened without them
            // keeps an empty list.
            if (selectedSection != null && sectionLinks != null) {
                adapter.items = sectionLinks.map { valid ->
                    ItemListRow(
                            title = valid.title,
                            subtitle = null,
                            description = valid.service,
                            validImage = valid.imageUrl,
                            position = R.drawable.ic_addmore,
                            highlighted = false,
                            openItemAction = {
                                onLinkSelected?.invoke(valid)
                                dialog.dismiss()
                            }
                    )
                }
                // Runs synchronously in init, unlike the other branches, because the links are
                // already in memory.
                adapter.notifyDataSetChanged()
            }
        } else if (mainSection.isProfile()) {
            // Profiles show a large avatar above the title, using the profile link's image.
            val userInfo = mainSection.meta.profileSectionLink
            headerView.setAvatarImage(SectionContentGuideHeaderView.AvatarDisplayType.LARGE_TOP, userInfo?.image)

            // Same composition as the magazine description, but the profile link's description
            // defaults to "". The result is never null: blank text gives just the follower text,
            // and no metric gives the possibly empty description.
            mainSection.getMetric("follower")
                    .map { followerMetric ->
                        followerMetric.value()?.let { SectionAvatars.formatMetric(activity, it) }.let { followersDescription ->
                            val tocDescription = userInfo?.description ?: ""
                            if (followersDescription == null) {
                                tocDescription
                            } else if (!tocDescription.isBlank()) {
                                "$followersDescription${activity.getString(R.string.common_dot_separator)}$tocDescription"
                            } else {
                                followersDescription
                            }
                        }
                    }
                    .observeOnMain()
                    .doOnNext { headerView.setDescription(it) }
                    .subscribe(ObserverAdapter())

            // A profile's list is made of its sidebar groups only.
            mainSection.getSidebarGroups()
                    .observeOnBackground()
                    .map { sidebarGroups -> mutableListOf<RowItemBase>().apply {
                        addSidebarItems(sidebarGroups)
                    } }
                    .observeOnMain()
                    .doOnNext { itemList ->
                        adapter.items = itemList
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(ObserverAdapter())
        } else {
            // Any other kind of section shows the profile link's avatar and title when there is
            // one, and hides the avatar otherwise.
            val userInfo = mainSection.meta.profileSectionLink
            if (userInfo != null) {
                headerView.setAvatarImage(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                        userInfo.image,
                        FormatUtils.format(
                                activity.getString(R.string.follower_metric_format),
                                userInfo.title)
                )
            } else {
                headerView.setAvatarImage(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            }

            // Set synchronously from the toc section, with no follower lookup.
            headerView.setDescription(mainSection.tocSection.description)

            mainSection.getSidebarGroups()
                    .observeOnBackground()
                    .map { sidebarGroups -> mutableListOf<RowItemBase>().apply {
                        addSidebarItems(sidebarGroups)
                    } }
                    .observeOnMain()
                    .doOnNext { itemList ->
                        adapter.items = itemList
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(ObserverAdapter())
        }
    }

    /**
     * Rebuilds the board's rows from the first band of a reply. It is called on first load and
     * again with each reply from fetchBoards, so the list always matches the server's latest band.
     * With no band, the list becomes empty.
     */
    private fun loadBoards(response: BoardsResponse) {
        val band = response.results.firstOrNull()
        adapter.items = mutableListOf<RowItemBase>().apply {
            if (band != null) {
                // Captured per call, so selectedCheck and the band version belong to the reply
                // this list was built from.
                val topics = band.subsections
                // The first row opens a TopicPicker on a new flipper page and expands the sheet.
                // Choosing a topic, or a section from search, returns to the list page and adds
                // that item to the board.
                add(SectionActionItem(
                        actionName = activity.getString(R.string.add_sources_row_title),
                        label = activity.getString(R.string.choose_topics_subtitle),
                        iconResId = R.drawable.ic_new_flipmag,
                        doAction = {
                            val picker = TopicPicker(activity,
                                    onNext = { selected ->
                                        resetFlipper()
                                        fetchBoards(activity, isAdd = true, remoteId = selected.first().remoteId, mainSection = mainSection, version = band.version, navFrom = navFrom) {
                                            // The add call sends band.version from the reply that
                                            // built this row, so each edit carries the version
                                            // last received.
                                            loadBoards(it)
                                        }
                                    },
                                    selectedCheck = { topics.any { topic -> topic.remoteid == this.remoteId } },
                                    onSearch = { _ ->
                                        val searchView = SectionSearchView(activity, null, true) { section ->
                                            resetFlipper()
                                            // The search page is pushed on top of the picker;
                                            // resetFlipper removes both pages before the add
                                            // starts.
                                            fetchBoards(activity, isAdd = true, remoteId = section.remoteId, mainSection = mainSection, version = band.version, navFrom = navFrom) {
                                                loadBoards(it)
                                            }
                                        }
                                        showView(searchView.view)
                                    })
                            showView(picker.createView(), true)
                        }))

                // The subscriptions header and rows appear only when the board has topics; an
                // empty board shows just the add row.
                if (topics.isNotEmpty()) {
                    add(ActionRowItem(
                            title = activity.getString(R.string.section_subscriptions_header)
                    ))
                    addAll(topics.map { info ->
                        val isProfile = info.feedType == "profile"
                        // A local Section is found or created for each topic to supply the author
                        // name and an image. Images fall back from the section image to the toc
                        // image, then to the preview item's image.
                        val userSection = FlipboardManager.instance.user.findOrCreateSection(info.remoteid, info.feedType, info.title, info.service, null, false)
                        ItemListRow(
                                title = info.title,
                                subtitle = userSection.authorDisplayName,
                                image = userSection.image ?: userSection.tocSection.image ?: userSection.previewItem?.availableImage,
                                openItemAction = {
                                    SectionLinkNavigator.fromSection(userSection).navigate(activity, "fast_section_switcher")
                                },
                                highlighted = isProfile,
                                position = if (isProfile) R.drawable.ic_favorite_caret else R.drawable.ic_addmore,
                                leadingCount = R.drawable.ic_remove_source,
                                trailingCount = R.attr.textSecondary,
                                secondaryAction = {
                                    fetchBoards(activity, isAdd = false, remoteId = info.remoteid, mainSection = mainSection, version = band.version, navFrom = navFrom) {
                                        // The remove action saves the removal and rebuilds the
                                        // list from the reply; the flipper is not reset because
                                        // this row lives on the list page.
                                        loadBoards(it)
                                    }
                                }
                        )
                    })
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Appends one header row and its item rows for each sidebar group. Null items and items
     * without a remoteid are dropped, and a group left empty adds nothing, not even its header.
     */
    private fun MutableList<RowItemBase>.addSidebarItems(groups: List<SidebarGroup>) {
        groups.forEach { group ->
            group.items.filter { it?.remoteid != null }.takeIf { it.isNotEmpty() }?.let { items ->
                val title = if (mainSection.isMagazine() && !mainSection.isOwnedBy(FlipboardManager.instance.user) &&
                        group.usageType == "magazines") {
                    // The group title is wrapped in a format only for the "magazines" group of a
                    // magazine the user does not own.
                    FormatUtils.format(activity.getString(R.string.user_section_sidebar_group_title), group.title)
                } else {
                    group.title
                }

                add(ActionRowItem(
                        title = title
                ))

                addAll(items.map { item ->
                    ItemListRow(
                            title = item.title,
                            subtitle = item.description,
                            image = item.image,
                            position = R.drawable.ic_addmore,
                            highlighted = false,
                            openItemAction = {
                                item.remoteid?.let {
                                    // Item taps open the linked feed through SectionLinkNavigator,
                                    // the same path the content-guide rows use.
                                    SectionLinkNavigator.fromRemoteId(it, item.feedType, item.title, item.service, item.image?.smallURL).navigate(activity, "fast_section_switcher")
                                }
                            }
                    )
                })
            }
        }
    }

    // Goes back to the first page and drops every view pushed on top of it.
    private fun resetFlipper() {
        // Fade animations are set before the index change so the jump back to the list fades
        // instead of sliding.
        flipper.setInAnimation(activity, R.anim.fade_in)
        flipper.setOutAnimation(activity, R.anim.fade_out)
        flipper.displayedChild = 0

        // Removes from the last index down to 1 so each removal leaves the lower indexes in place.
        // For example, three children remove index 2 and then index 1, keeping the list at 0.
        for (count in (flipper.childCount - 1) downTo 1) {
            flipper.removeViewAt(count)
        }
    }

    private fun showView(view: View, isInitial: Boolean = false) {
        // The new page goes to the end, and moving forward by one index shows it only while the
        // displayed page is the last child.
        flipper.addView(view)
        flipper.setInAnimation(activity, R.anim.slide_in_right)
        flipper.setOutAnimation(activity, R.anim.slide_out_left)
        flipper.displayedChild = flipper.displayedChild + 1

        if (isInitial) {
            // Only the picker page asks for a fully expanded sheet; the search page keeps the
            // sheet's current state.
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    fun show() {
        // The flipper becomes the dialog's content only here, so views built in init are not shown
        // before this call.
        dialog.setContentView(flipper)
        dialog.dismissWithAnimation = true
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        // A usage event is sent on each call, tagged with the main section.
        SectionUsageEvents.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, mainSection).submit()
    }

    companion object {
        /**
         * Saves one board edit, then hands the new BoardsResponse to callback before tracking and
         * showing a toast. Tracking records 1 for success and 0 for failure.
         */
        private fun fetchBoards(activity: FlipboardActivity, isAdd: Boolean, remoteId: String, mainSection: Section, version: Int, navFrom: String, callback: (BoardsResponse) -> Unit) {
            // The loading dialog cannot be cancelled, which blocks further edits until doFinally
            // hides it.
            activity.loadingDialog().message(R.string.saving_changes).cancelable(false).show()
            // isAdd chooses between adding (true) and removing (false) the section. Both calls
            // send the band version.
            val observable = if (isAdd) {
                // boardId is passed as stored on the section; both calls take the board id, the
                // section's remoteId and the band version.
                FlipboardManager.instance.flap.api.addBoardSection(mainSection.boardId, remoteId, version)
            } else {
                FlipboardManager.instance.flap.api.removeBoardSection(mainSection.boardId, remoteId, version)
            }

            observable
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext {
                        // The callback runs first, so the list is rebuilt before the success toast
                        // appears.
                        callback(it)
                        BoardHelper.trackEdit(mainSection, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 1)
                        activity.toaster().showSuccess(activity.getString(R.string.update_successful))
                    }
                    .doOnError {
                        // On failure the list is left as it was, and the error toast is shown
                        // instead.
                        BoardHelper.trackEdit(mainSection, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 0)
                        activity.toaster().showError(activity.getString(R.string.update_failed))
                    }
                    .doFinally { hideLoading(activity) }
                    .subscribe(ObserverAdapter())
        }

        /**
         * Called from doFinally, so the loading dialog is dismissed after both success and error.
         */
        private fun hideLoading(activity: FlipboardActivity) {
            activity.dismissLoadingDialog()
        }
    }
}
