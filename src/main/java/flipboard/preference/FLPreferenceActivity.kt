/*
 * Builds the settings screen in code: a toolbar above a container that holds the root settings
 * fragment. Each sub-screen an entry opens replaces the current screen and goes on the back stack.
 * The toolbar title follows the top fragment's screen title, and launch starts the screen from any
 * context.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.settings.SettingsFragment
import flipboard.activities.FlipboardActivity
import res.R

/** The settings screen: hosts [SettingsFragment], and each sub-screen an entry opens above it. */
class FLPreferenceActivity : FlipboardActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbar = Toolbar(this).apply { title = getString(R.string.settings_title) }
        val container = FrameLayout(this).apply { id = R.id.settings_container }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            // Height 0 with weight 1 lets the container fill the space the toolbar leaves.
            addView(container, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // After recreation the fragment manager restores its fragments itself, so adding here
        // again would stack a second root screen.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.settings_container, SettingsFragment()).commit()
        }
        supportFragmentManager.addOnBackStackChangedListener {
            // The last fragment in the list is taken as the top one. If it is not a preference
            // fragment or has no screen title, the default settings title comes back.
            toolbar.title = supportFragmentManager.fragments.lastOrNull()?.let { (it as? PreferenceFragmentCompat)?.preferenceScreen?.title }
                    ?: getString(R.string.settings_title)
        }
    }

    /** Opens the entry's sub-screen, named by its fragment class, above the current one. */
    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // A preference that names no fragment class returns false, leaving it to the preference
        // library's own handling.
        val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, pref.fragment ?: return false)
        fragment.arguments = pref.extras
        // The back stack entry is named by the preference key, so back returns to the screen that
        // opened it.
        supportFragmentManager.beginTransaction()
                .replace(R.id.settings_container, fragment)
                .addToBackStack(pref.key)
                .commit()
        return true
    }

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, FLPreferenceActivity::class.java))
        }
    }
}
