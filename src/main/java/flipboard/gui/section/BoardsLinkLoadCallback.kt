/*
 * Handles a loaded boards response for one feed section link. It stops the loading indicator and
 * finds the board whose remote id matches that link. It stores the board's version and board id in
 * the shared holders so the caller can read them. It then adds one row per candidate link: a
 * toggleable topic view when the board's subsections hold that link, or a plain section row when
 * they do not. The toggles write into the shared selectedLinks set through
 * SectionLinkToggleCallback.
 */
package flipboard.gui.section

import core.LoadingView
import core.format
import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer
import kotlin.jvm.internal.Ref
import res.StringRes

internal class BoardsLinkLoadCallback(
    private val loadingView: LoadingView,
    private val versionHolder: Ref.IntRef,
    private val boardIdHolder: Ref.ObjectRef<String?>,
    private val links: List<FeedSectionLink>,
    private val feedSectionLink: FeedSectionLink,
    private val activity: FlipboardActivity,
    private val sections: MutableSet<Section>,
    private val selectedLinks: MutableSet<FeedSectionLink>
) : Consumer<BoardsResponse> {
    override fun accept(boardsResponse: BoardsResponse) = onBoardsLoaded(boardsResponse)

    fun onBoardsLoaded(boardsResponse: BoardsResponse) {
        // Loading is switched off first, so the spinner stops even when no board matches and no
        // rows are added.
        loadingView.isLoading = false
        // Only boards that have both a board id and a remote id
        val boards = boardsResponse.results.filter {
            // A null boardId makes the safe call yield null, and null == false is false, so boards
            // without an id are dropped along with boards that have an empty id.
            it.boardId?.isEmpty() == false &&
                    it.remoteid.isEmpty() == false
        }
        // With no match, the holders keep their previous values and nothing is added to the view.
        boards.firstOrNull { it.remoteid == feedSectionLink.remoteid }?.run {
                versionHolder.element = version
                boardIdHolder.element = boardId
                for (link in links) {
                    // Matching is by remote id, not by object identity, so a link counts as
                    // present when any subsection shares its remoteid.
                    if (subsections.any { it.remoteid == link.remoteid }) {
                        loadingView.addItem(
                                FeedActionMenus.createTopicView(activity,
                                        loadingView,
                                        link.title.format(),
                                        StringRes.topic_toggle_label, StringRes.undo,
                                        actionButtonClicked = SectionLinkToggleCallback(selectedLinks, link)))
                    } else {
                        // Non-member links get a section row tied to the shared sections set
                        // instead of a topic toggle.
                        FeedActionMenus.addSectionRow(activity, loadingView, sections, link)
                    }
                }
            }
    }
}
