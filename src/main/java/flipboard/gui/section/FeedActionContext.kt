/*
 * Bundles an activity, a nullable section and a navigation-source string with three optional
 * settings into one holder whose properties are all read-only.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class FeedActionContext(val activity: FlipboardActivity,
                        val section: Section?,
                        val navFrom: String,
                        val replaceStack: Boolean = false,
                        val usageFilter: UsageEvent.Filter? = null,
                        val allowRestore: Boolean = false
) {
    /**
     * Gives Java callers a three-argument form, because Java only sees the six-argument primary
     * constructor.
     */
    constructor(activity: FlipboardActivity, section: Section?, navFrom: String) :
            this(activity, section, navFrom, false, null, false)
}
