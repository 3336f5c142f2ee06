/*
 * Despite its name, this action reports nothing itself; it opens FeedActionMenus.showMoreOptions
 * for the item, passing through the same section, origin and filter.
 */
package flipboard.gui.section

import core.ActionEvent
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

internal class ItemReportAction(
    private val activity: FlipboardActivity,
    private val item: FeedItem,
    private val section: Section,
    private val origin: String,
    private val filter: UsageEvent.Filter?
) : (ActionEvent) -> Unit {
    override fun invoke(it: ActionEvent) = reportItem(it)

    fun reportItem(it: ActionEvent) {
        FeedActionMenus.showMoreOptions(activity, item,
                section, origin, filter)
    }
}
