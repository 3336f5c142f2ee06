/*
 * A screen with a message and a Close button that finishes with RESULT_CANCELED. The companion's
 * start packs the caller's options into intent extras and launches the screen through
 * FlipboardActivity's listener-taking startActivityForResult. When the result comes back, the
 * listener receives a Result built from its code. startLogin forwards to start, leaving the
 * remaining options at their defaults.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Stand-in for the app's sign-in screen (its account and sign-in services are not part of this
 * build): it says that signing in is not available here and returns "not signed in" when closed.
 */
class AccountLoginActivity : FlipboardActivity() {
    /** How the sign-in ended. */
    class Result(val resultCode: Int) {
        /**
         * Only RESULT_OK counts as success; RESULT_CANCELED and any other code do not.
         */
        fun isSuccessful(): Boolean = resultCode == Activity.RESULT_OK

        fun isSuccess(): Boolean = isSuccessful()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val message = TextView(this).apply { text = "Signing in is not available in this build." }
        val close = Button(this).apply {
            text = "Close"
            setOnClickListener { finish() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(message)
            addView(close)
        })
        // Set in onCreate so that every way out, whether Close or back, reports that no sign-in
        // happened.
        setResult(Activity.RESULT_CANCELED)
    }

    companion object {
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val EXTRA_FORCE_REQUEST_PERMISSIONS = "extra_force_request_permissions"
        private const val EXTRA_FROM_INVITE = "extra_from_invite"

        private const val EXTRA_SIGN_UP = "extra_sign_up"

        /** Opens the sign-in screen, on sign-up when [signUp]; [listener] is told how it ended. */
        fun start(
            activity: FlipboardActivity,
            navFrom: String,
            email: String? = null,
            signUp: Boolean = false,
            isPassport: Boolean = false,
            forceRequestPermissions: Boolean = false,
            isFromInvite: Boolean = false,
            toFront: Boolean = false,
            requestCode: Int,
            listener: (Result) -> Unit,
        ) {
            // The extras carry where the user came from, plus the sign-up, permission and invite
            // flags.
            val intent = Intent(activity, AccountLoginActivity::class.java)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_SIGN_UP, signUp)
                .putExtra(EXTRA_FORCE_REQUEST_PERMISSIONS, forceRequestPermissions)
                .putExtra(EXTRA_FROM_INVITE, isFromInvite)
            // The listener is stored under requestCode, so two starts with the same code keep only
            // the later listener. That listener is called once and then dropped.
            activity.startActivityForResult(intent, requestCode) { _, resultCode, _ -> listener(Result(resultCode)) }
        }

        /** Opens the sign-in screen; [onResult] is told how it ended. */
        fun startLogin(
            activity: FlipboardActivity,
            navFrom: String,
            forceRequestPermissions: Boolean,
            isFromInvite: Boolean,
            requestCode: Int,
            onResult: (Result) -> Unit,
        ) = start(activity, navFrom, forceRequestPermissions = forceRequestPermissions, isFromInvite = isFromInvite,
                requestCode = requestCode, listener = onResult)
    }
}
