/*
 * Reports the item as an intrusive ad by delegating to FeedActionMenus.reportItem with this
 * action's activity, section, origin and filter.
 */
package flipboard.gui.section

import core.ActionEvent
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

internal class IntrusiveAdsReportAction(
    private val activity: FlipboardActivity,
    private val item: FeedItem,
    private val section: Section,
    private val origin: String,
    private val filter: UsageEvent.Filter?
) : (ActionEvent) -> Unit {
    override fun invoke(it: ActionEvent) = reportIntrusiveAds(it)

    fun reportIntrusiveAds(it: ActionEvent) {
        // False is passed positionally for the flag that the nsfw, objectionable and offensive
        // actions leave at its default.
        FeedActionMenus.reportItem(activity, item, section,
                origin, "intrusiveads", "intrusive_ad", false, filter)
    }
}
