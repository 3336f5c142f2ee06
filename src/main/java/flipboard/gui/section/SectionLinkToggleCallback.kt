package flipboard.gui.section

import flipboard.model.FeedSectionLink

/**
 * Keeps the shared selectedLinks set in step with one link's toggle state, adding the link when
 * selected and removing it when cleared.
 */
internal class SectionLinkToggleCallback(
    private val selectedLinks: MutableSet<FeedSectionLink>,
    private val link: FeedSectionLink
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) = setLinkSelected(selected)

    fun setLinkSelected(selected: Boolean) {
        // Set semantics apply: selecting twice, or clearing a link that was never added, leaves
        // the set unchanged.
        if (selected) {
            selectedLinks.add(link)
        } else {
            selectedLinks.remove(link)
        }
    }
}
