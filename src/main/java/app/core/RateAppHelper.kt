/*
 * Opens the store's rating page for this app's package, first through the market: scheme and
 * otherwise through the store's web page.
 */
package app.core

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity

/** Sends the user to rate the app in the store, or to its store page on the web where no store app is installed. */
object RateAppHelper {
    fun rate(activity: FragmentActivity) {
        val id = activity.packageName
        try {
            // Only an installed store app handles the market: URI. Without one, startActivity
            // throws ActivityNotFoundException, which the catch below turns into the web fallback.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
        }
    }
}
