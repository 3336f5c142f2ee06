/*
 * Lists the group-type keys that get a page of their own, and answers by a linear scan whether a
 * key is one of them.
 */
package validitem

/**
 * The group types (FeedItem.groupType) that the app shows as one view on a page of its own,
 * rather than splitting the group's items over pages.
 */
enum class ValidGroupType(val key: String) {
    RECOMMENDED_TOPICS("recommendedTopics"),
    RECOMMENDED_MAGAZINES("recommendedMagazines");

    companion object {
        @JvmStatic
        fun isSupported(groupType: String?): Boolean = values().any { it.key == groupType }
    }
}
