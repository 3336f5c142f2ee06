package flipboard.gui.section

import core.ActionEvent
import app.core.ExternalLinkHelper
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.ServiceConfig
import flipboard.toolbox.usage.UsageEvent
import res.StringRes

internal class CopyrightReportAction(
    private val item: FeedItem,
    private val section: Section,
    private val origin: String,
    private val filter: UsageEvent.Filter?,
    private val activity: FlipboardActivity
) : (ActionEvent) -> Unit {
    override fun invoke(it: ActionEvent) = reportCopyright(it)

    fun reportCopyright(it: ActionEvent) {
        // The report is logged before the page opens, with the "infringe_copyright" reason; the
        // ActionEvent argument is not read.
        FeedActionMenus.logReportEvent(item, section, true,
                "infringe_copyright", origin, filter)
        ExternalLinkHelper.open(activity,
                activity.getString(StringRes.copyright_report_title),
                ServiceConfig.instance.copyrightUrl,
                origin)
    }
}
