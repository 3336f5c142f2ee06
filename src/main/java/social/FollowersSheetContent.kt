/*
 * Builds a vertical list with a followers title and fills it with one name row per follower once
 * the server answers. The view is returned at once, holding only the title, and rows are added on
 * the main thread when the load arrives. A null name leaves the title's name part empty.
 */
package social

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import res.R

/** The followers of the user [uid] ([name]), loaded from the server, for a bottom sheet. */
class FollowersSheetContent(private val context: Context, private val uid: String?, private val name: String?) {
    fun build(): View {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        list.addView(TextView(context).apply { text = context.getString(R.string.followers_title, name ?: "") })
        FlipboardManager.instance.flapClient.api.getFollowers(uid, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result -> result.items.forEach { user -> list.addView(TextView(context).apply { text = user.name ?: user.username }) } }, {})
        return list
    }
}
