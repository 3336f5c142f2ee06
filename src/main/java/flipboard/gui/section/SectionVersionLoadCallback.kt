/*
 * Handles the version lookup for a section. It stops the loading indicator and takes the first
 * board in the response as the topic. It records the section's board id and that topic's version
 * in the shared holders, then builds the topic options. Those options use the shared selection and
 * mute state, plus a flag saying whether the board is known.
 */
package flipboard.gui.section

import core.LoadingView
import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer
import kotlin.jvm.internal.Ref

internal class SectionVersionLoadCallback(
    private val loadingView: LoadingView,
    private val boardIdHolder: Ref.ObjectRef<String?>,
    private val section: Section,
    private val versionHolder: Ref.IntRef,
    private val links: List<FeedSectionLink>,
    private val activity: FlipboardActivity,
    private val item: FeedItem,
    private val selectedLinks: MutableSet<FeedSectionLink>,
    private val mutedLinks: MutableSet<FeedSectionLink>,
    private val selectedSections: MutableSet<Section>,
    private val isMuteDomain: Ref.BooleanRef,
    private val isMuteAuthor: Ref.BooleanRef
) : Consumer<BoardsResponse> {
    override fun accept(response: BoardsResponse) = onSectionVersionLoaded(response)

    fun onSectionVersionLoaded(response: BoardsResponse) {
        loadingView.isLoading = false
        // Only the first result is read; any further results are ignored.
        val topic = response.results.firstOrNull()
        // The board id comes from the section, not from the response.
        boardIdHolder.element = section.boardId
        // With no topic, version falls back to -1, so no board version is known.
        versionHolder.element = topic?.version ?: -1
        // The final flag is true only when both holders are set. Example: empty results give a
        // version of -1 and so false, even if section.boardId is non-null.
        FeedActionMenus.bindTopicOptions(links, activity,
                loadingView, item, selectedLinks, mutedLinks,
                selectedSections, isMuteDomain, isMuteAuthor,
                (versionHolder.element != -1 && boardIdHolder.element != null))
    }
}
