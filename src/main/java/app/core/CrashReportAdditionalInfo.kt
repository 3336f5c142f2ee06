/*
 * Supplies one text attachment for every crash report, reading the app version plus system,
 * display, crash and current-user info from the manager singleton when the report is built. All
 * values go into a single string, which is attached as additional_info.txt.
 */
package app.core

import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport
import flipboard.service.FlipboardManager

class CrashReportAdditionalInfo : AbstractCrashesListener() {

    override fun getErrorAttachments(report: ErrorReport): Iterable<ErrorAttachmentLog> {
        val flipboardManager = FlipboardManager.instance
        val appVersion = flipboardManager.appInfo.versionName
        val systemInfo = flipboardManager.systemInfo
        val displayInfo = flipboardManager.displayInfo
        val crashInfo = flipboardManager.crashInfo
        val userInfo = flipboardManager.currentUser.userInfo
        // Values are string-interpolated, so each object's toString output is what lands in the
        // report. Blank lines separate the version, device, crash and user groups.
        return listOf(ErrorAttachmentLog.attachmentWithText("Additional Info: \n\n" +
                "appVersion: $appVersion\n" +
                "systemInfo: $systemInfo\n" +
                "displayInfo: $displayInfo\n\n" +
                "crashInfo: $crashInfo\n\n" +
                "userInfo: $userInfo",
                "additional_info.txt"))
    }
}
