/*
 * Keeps an in-memory list of the section titles opened in this process and shows it under a header
 * when the history screen starts. The list lives only in the singleton, so it is empty after a
 * restart. The screen reads it once, at creation.
 */
package flipboard.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import flipboard.activities.SettingsListActivity
import flipboard.service.SharedPreferencesProvider
import res.R

/** The sections the user opened in this run of the app, newest first. */
object HistoryHelper {
    val viewed = mutableListOf<String>()

    fun record(title: String?) {
        // Null titles are dropped and repeats are kept, so opening a section twice lists it twice.
        if (title != null) viewed.add(0, title)
    }

    /** The history button was seen: it is no longer marked as new. */
    fun markViewed(view: View) {
        SharedPreferencesProvider.sharedPreferences.edit().putLong("history_viewed_at", System.currentTimeMillis()).apply()
        view.isActivated = false
    }
}

class ViewHistoryActivity : SettingsListActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        text(getString(R.string.history))
        HistoryHelper.viewed.forEach { text(it) }
    }

    companion object {
        fun start(context: Context, navFrom: String) {
            context.startActivity(Intent(context, ViewHistoryActivity::class.java).putExtra("extra_nav_from", navFrom))
        }
    }
}
