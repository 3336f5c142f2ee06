package app.core

import bf.a_2
import cf.b_2
import flipboard.service.FlipboardManager

class CrashReportAdditionalInfo : a_2() {

    override fun c(report: ef.a_2): Iterable<b_2> {
        val flipboardManager = FlipboardManager.instance
        val appVersion = flipboardManager.appInfo.versionName
        val systemInfo = flipboardManager.systemInfo
        val displayInfo = flipboardManager.displayInfo
        val crashInfo = flipboardManager.crashInfo
        val userInfo = flipboardManager.currentUser.userInfo
        // Every value is read from FlipboardManager at crash time and joined into one labelled
        // text block named additional_info.txt, including current user info.
        return listOf(b_2.p("Additional Info: \n\n" +
                "appVersion: $appVersion\n" +
                "systemInfo: $systemInfo\n" +
                "displayInfo: $displayInfo\n\n" +
                "crashInfo: $crashInfo\n\n" +
                "userInfo: $userInfo",
                "additional_info.txt"))
    }
}
