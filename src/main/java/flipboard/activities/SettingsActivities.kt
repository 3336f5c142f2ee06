/*
 * The settings screens share SettingsListActivity, whose content is a vertical LinearLayout that
 * text and row append to in call order. Each subclass fills it in onCreate: legal text, blocked
 * users fetched from the server, the current user's muted authors, or the current edition. A row's
 * button runs its action and removes its own row, so the list shrinks without being reloaded.
 */
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.service.EditionService
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import res.R

/** A plain screen of rows, built in code, for the settings' own activities. */
abstract class SettingsListActivity : FlipboardActivity() {
    /**
     * Set in super.onCreate, so subclasses may call text and row only after calling it.
     */
    protected lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(list)
    }

    /**
     * Appends below everything added so far and returns the new TextView.
     */
    protected fun text(text: CharSequence) = TextView(this).also { it.text = text; list.addView(it) }

    /** A row with a name and a button that acts on it, then removes the row. */
    protected fun row(name: String, button: Int, onClick: () -> Unit) {
        val row = LinearLayout(this)
        // A zero width with weight 1 gives the name all the space left beside the button.
        row.addView(TextView(this).apply { text = name }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(Button(this).apply {
            setText(button)
            // Accessibility services read the button label followed by the row's name, so each
            // button can be told apart.
            contentDescription = "${getString(button)} $name"
            // The row is removed as soon as onClick returns, whatever becomes of any work it
            // started.
            setOnClickListener { onClick(); list.removeView(row) }
        })
        list.addView(row)
    }
}

/** Legal: the app's version and its terms. */
class AboutActivity : SettingsListActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        text(getString(R.string.legal))
        text("${getString(R.string.version_param)} ${FlipboardManager.instance.getVersionName()}")
        text(getString(R.string.about_text))
    }
}

/** The users the user blocked, from the server, each with a button that unblocks them there. */
class ManageBlockedUsersActivity : SettingsListActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        text(getString(R.string.blocked_users))
        val api = FlipboardManager.instance.flapClient.api
        // The request runs on the io scheduler and the rows are built on the main thread. An error
        // adds its message, or an empty line when there is none.
        api.getBlockedUsers("flipboard")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val users = response.users.orEmpty()
                    if (users.isEmpty()) text(getString(R.string.no_blocked_users))
                    users.forEach { user ->
                        row(user.name ?: user.username ?: user.serviceUserid, R.string.unblock) {
                            // Both the result and the error of the unblock call are discarded.
                            api.unblockUsers(listOf(user.serviceUserid), "flipboard").subscribeOn(Schedulers.io()).subscribe({}, {})
                        }
                    }
                }, { text(it.message ?: "") })
    }
}

/** The authors the user muted, each with a button that unmutes them; it answers RESULT_OK. */
class MuteActivity : SettingsListActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        text(getString(R.string.muted_authors))
        val user = FlipboardManager.instance.currentUser
        user.mutedAuthors.forEach { author ->
            row(author.title ?: author.authorDisplayName ?: author.username ?: "", R.string.unmute) { user.unmuteAuthor(author) }
        }
        // RESULT_OK is set when the screen opens, whether or not any author is unmuted.
        setResult(Activity.RESULT_OK)
    }
}

/** The signed-in user's account and the edition they read. */
class UpdateAccountActivity : SettingsListActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        text(getString(R.string.manage_editions))
        // When there is no current edition, only the heading shows.
        EditionService.currentEdition?.let { text(getString(R.string.editions_current, it.displayName)) }
    }
}
