/*
 * Shows one line of text naming the service from the "service" extra. Without that extra the
 * activity finishes before setting any content.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.TextView
import flipboard.app.R

/**
 * Stand-in for the screen that asks the user to sign in to a service ("service") again: signing in to
 * other services is not part of this build, so it only says which service asks for it.
 */
class ServiceLoginActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val service = intent.getStringExtra("service") ?: return finish()
        setContentView(TextView(this).apply { text = getString(R.string.service_relogin_message, service) })
    }
}
