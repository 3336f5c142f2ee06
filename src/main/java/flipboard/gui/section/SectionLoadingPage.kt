/*
 * Shows a single centered column, spinner over message, through the ad-view slot that SectionPage
 * offers as its page content. showState sets spinner and text from the current group's page type
 * and the section's feed state. It runs when the page is attached and when openMeasurementSession
 * swaps in the end group. sessionStartedAt pairs that call with the next detach, which logs how
 * long the end page was visible.
 */
package flipboard.gui.section

import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.Section
import flipboard.util.Logger

/**
 * The placeholder page: a spinner while the section loads. Opened as a measurement session it is
 * the section's end page instead, and says there is nothing (more) to show when the feed has
 * ended; the time it stays on screen is logged.
 */
class SectionLoadingPage(activity: FlipboardActivity, section: Section, parentSection: Section?, navFrom: String) :
        SectionPage(activity, GroupFactory.front(), section, parentSection, null, navFrom) {

    private val spinner = ProgressBar(activity)
    private val message = TextView(activity)
    /**
     * Zero means no session is open; any other value is the elapsedRealtime at which the session
     * began.
     */
    private var sessionStartedAt = 0L

    init {
        message.gravity = Gravity.CENTER
        message.setText(R.string.section_page_loading)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(spinner)
            addView(message)
        }
        setPageContent(content)
    }

    /** Turns this page into the end page of the section and starts timing it. */
    fun openMeasurementSession() {
        setGroup(GroupFactory.end())
        // elapsedRealtime keeps counting while the device sleeps and ignores wall-clock changes,
        // so the measured duration stays consistent.
        sessionStartedAt = SystemClock.elapsedRealtime()
        showState()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        showState()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only a detach that follows openMeasurementSession is timed and logged.
        if (sessionStartedAt > 0) {
            val shownMs = SystemClock.elapsedRealtime() - sessionStartedAt
            val log = sectionLog
            if (log.isEnabled) {
                // The main logger logs under the bare tag, and any other logger adds its name
                // after the tag.
                Log.d(if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                        "End page of ${section.title} was shown for $shownMs ms")
            }
            // Reset so that a later detach logs nothing unless a new session is opened.
            sessionStartedAt = 0
        }
    }

    private fun showState() {
        // The page counts as ended only when its group's page type is NO_CONTENT and the section
        // reports the end of its feed. In every other case the spinner and the loading text stay.
        val ended = group.pageType == Group.PageType.NO_CONTENT && section.isEndOfFeed
        spinner.visibility = if (ended) GONE else VISIBLE
        // Once the feed has ended, an empty section says it is empty and any other section says
        // its end was reached.
        message.setText(if (!ended) R.string.section_page_loading else if (section.isEmpty) R.string.section_page_empty else R.string.section_page_end)
    }
}
