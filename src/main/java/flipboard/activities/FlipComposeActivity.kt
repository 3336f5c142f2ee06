/*
 * A compose screen that reads its target section and an optional caption, link and item id from
 * the intent. On Post it works off the main thread, sending a caption edit when an item id is
 * given and otherwise a new social post to the section. The answer is handled on the main thread.
 * Success returns the sent text with RESULT_OK, and a relogin error code starts the service
 * sign-in through a handler. Any other failure, including a network error, shows a toast.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import extensions.observeOnMain
import flipboard.app.R
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import flipboard.service.ServiceReloginHandler
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The flip composer: writes a post (or flips the link [EXTRA_URL] with a caption, or edits the caption of the
 * item [EXTRA_ITEM_ID]) in a section (a magazine) and answers RESULT_OK once the server took it.
 */
class FlipComposeActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.flip_compose)
        // The section id is required; without it, this line throws NullPointerException.
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID)!!
        // A title passed in the intent wins; otherwise the title comes from the user's section
        // with that id.
        findViewById<TextView>(R.id.flip_compose_target).text = intent.getStringExtra(EXTRA_SECTION_TITLE)
                ?: FlipboardManager.instance.user.findOrCreateSection(sectionId, null, null, null, null, false).title
        val text = findViewById<EditText>(R.id.flip_compose_text).apply { setText(intent.getStringExtra(EXTRA_CAPTION)) }
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID)
        // The text is read when Post is tapped, so it includes every edit made up to the tap.
        findViewById<Button>(R.id.flip_compose_post).setOnClickListener {
            val client = FlipboardManager.instance.flapClient
            (if (itemId != null) client.contributorApi.editItemCaption(sectionId, itemId, text.text.toString())
            else client.api.composeSocialPost(text.text.toString(), "flipboard", intent.getStringExtra(EXTRA_URL), sectionId, listOf(sectionId), emptyList()))
                    .subscribeOn(Schedulers.io())
                    .observeOnMain()
                    .subscribe({ result ->
                        if (result.success) {
                            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_CAPTION, text.text.toString()))
                            finish()
                        } else if (result.errorcode == FlapObjectResult.ERROR_RELOGIN) {
                            // Uses the service "flipboard" when the result names none.
                            relogin.launchServiceLogin(result.service ?: "flipboard", result.errormessage)
                        } else {
                            toaster().showError(getString(R.string.flip_compose_failed))
                        }
                    }, { toaster().showError(getString(R.string.flip_compose_failed)) })
        }
    }

    /** Asks the user to sign in again when the server says the service's login expired. */
    private val relogin = object : ServiceReloginHandler() {
        // Created along with the activity, before onCreate, so the handler exists by the time an
        // answer arrives.
        override fun getActivity(): FlipboardActivity = this@FlipComposeActivity
        override fun notifySuccess(result: Map<String, Any>) {}
        override fun notifyFailure(message: String?) {}
    }

    companion object {
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_SECTION_TITLE = "extra_section_title"
        /** The link being flipped, if any. */
        const val EXTRA_URL = "extra_url"
        /** The item whose caption is edited instead (the caption comes back in the result). */
        const val EXTRA_ITEM_ID = "extra_item_id"
        /**
         * Used both in the starting intent, for the initial caption, and in the result, for the
         * sent text.
         */
        const val EXTRA_CAPTION = "extra_caption"
    }
}
