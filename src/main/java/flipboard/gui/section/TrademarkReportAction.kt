/*
 * Logs a trademark or IP infringement report for the item and then opens the trademark report page
 * from ServiceConfig, titled from a string resource, in the given activity.
 */
package flipboard.gui.section

import core.ActionEvent
import app.core.ExternalLinkHelper
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.ServiceConfig
import flipboard.toolbox.usage.UsageEvent
import res.StringRes

internal class TrademarkReportAction(
    private val item: FeedItem,
    private val section: Section,
    private val origin: String,
    private val filter: UsageEvent.Filter?,
    private val activity: FlipboardActivity
) : (ActionEvent) -> Unit {
    override fun invoke(it: ActionEvent) = reportTrademark(it)

    fun reportTrademark(it: ActionEvent) {
        // The "infringe_ip" reason is logged before the page opens; the ActionEvent argument is
        // not read.
        FeedActionMenus.logReportEvent(item, section, true,
                "infringe_ip", origin, filter)
        ExternalLinkHelper.open(activity,
                activity.getString(StringRes.trademark_report_title),
                ServiceConfig.instance.trademarkUrl, origin)
    }
}
