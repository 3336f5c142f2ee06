/*
 * Backs the section menu's entries. The info entry shows either a magazine info fragment or a
 * plain alert, and the profile entry navigates a section link. Reporting takes two steps: a
 * confirmation dialog whose positive button starts the server flag call. That call runs on the IO
 * scheduler, and its result toast is shown on the main thread.
 */
package flipboard.util

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.MagazineInfoDialog
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** The section menu's info, report and view-profile entries. */
object SectionActionHelper {
    /** A magazine shows its info sheet; other sections show their title and description. */
    fun showSectionInfo(section: Section, activity: FlipboardActivity) {
        if (section.isMagazine()) {
            MagazineInfoDialog.newInstance(section).show(activity.supportFragmentManager, "section_info")
            // Returning here keeps the plain alert from also showing for magazines.
            return
        }
        // A section whose TOC entry has no description shows a fixed fallback string as the
        // message.
        AlertDialog.Builder(activity)
            .setTitle(section.title)
            .setMessage(section.tocSection.description ?: activity.getString(R.string.section_no_description))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Opens the profile of the section's owner. */
    fun openProfile(activity: FlipboardActivity, profileSectionLink: FeedSectionLink) {
        SectionLinkNavigator.fromSectionLink(profileSectionLink).navigate(activity, "section_menu")
    }

    object Reporting {
        /**
         * Asks the user to confirm, then reports the section (a profile is reported as its user)
         * to the server and tells the user whether the report went through.
         */
        fun report(activity: FlipboardActivity, remoteId: String, authorUsername: String?, section: Section) {
            // The remote id names the section in the message when it has no title.
            val name = section.title ?: remoteId
            // An empty username counts as absent, so the shorter message without an author is
            // used.
            val message = if (authorUsername.isNullOrEmpty()) {
                activity.getString(R.string.report_section_message, name)
            } else {
                activity.getString(R.string.report_section_by_message, name, authorUsername)
            }
            AlertDialog.Builder(activity)
                .setTitle(R.string.report_section_title)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.report_action) { _, _ -> send(activity, remoteId, section) }
                .show()
        }

        private fun send(activity: FlipboardActivity, remoteId: String, section: Section) {
            // A profile is flagged as its user and any other section as the section; both send the
            // same remote id.
            val type = if (section.isProfile()) "reportUser" else "reportSection"
            FlipboardManager.instance.flapClient.api.flagSectionItem(remoteId, type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val text = if (response.success) R.string.report_section_sent else R.string.report_failed
                    // A response with success false shows the same failure toast as a request
                    // error.
                    Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
                }, {
                    // Request errors land here, after the switch to the main thread.
                    Toast.makeText(activity, R.string.report_failed, Toast.LENGTH_SHORT).show()
                })
        }
    }
}
