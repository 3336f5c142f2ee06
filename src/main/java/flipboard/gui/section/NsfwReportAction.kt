/*
 * Reports the item as NSFW through FeedActionMenus.reportItem, with "nsfw" as both reason strings.
 */
package flipboard.gui.section

import core.ActionEvent
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

internal class NsfwReportAction(
    private val activity: FlipboardActivity,
    private val item: FeedItem,
    private val section: Section,
    private val origin: String,
    private val filter: UsageEvent.Filter?
) : (ActionEvent) -> Unit {
    override fun invoke(it: ActionEvent) = reportNsfw(it)

    fun reportNsfw(it: ActionEvent) {
        // Only the usage filter is named here, so the parameter before it keeps its default.
        FeedActionMenus.reportItem(activity, item, section,
                origin, "nsfw", "nsfw", usageFilter = filter)
    }
}
