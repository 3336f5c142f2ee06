package flipboard.model

/**
 * A section as listed in the user's table of contents and in board lists. For a board, boardId
 * and version identify the board, subsections are its sources and rootTopic its main topic.
 */
class TocSection(
    var remoteid: String = "",
    var title: String? = null,
    var description: String? = null,
    var feedType: String? = null,
    var service: String? = null,
    var image: Image? = null,
    var boardId: String? = null,
    var version: Int = 0,
    var subsections: List<FeedSectionLink> = emptyList(),
    var rootTopic: FeedSectionLink? = null,
)
