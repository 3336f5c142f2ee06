/*
 * Stores one of three density strings under a shared preference key built by densityKey, either
 * per section or for all sections. Radio buttons mirror DENSITIES by index, and checking one
 * writes its value at once with apply.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.service.SharedPreferencesProvider

/**
 * Lets the user pick how densely a section's pages are filled: fewer, larger items or more,
 * smaller ones. The choice is kept per section (extra "extra_section_id"), or for all sections.
 */
class SettingsDensityActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.density_title)
        val key = densityKey(intent.getStringExtra(EXTRA_SECTION_ID))
        val prefs = SharedPreferencesProvider.sharedPreferences
        // Converts 16dp to pixels; at density 2.0 this is 32 px.
        val padding = (resources.displayMetrics.density * 16).toInt()
        val group = RadioGroup(this)
        DENSITIES.forEachIndexed { index, (value, label) ->
            group.addView(RadioButton(this).apply {
                // Ids are index + 1 and the listener subtracts 1. For example, "compact" at index
                // 2 gets id 3, and checking it writes DENSITIES[2].first.
                id = index + 1
                setText(label)
                // With no stored value, DEFAULT ("normal") is checked. With null preferences, no
                // button is checked.
                isChecked = prefs?.getString(key, DEFAULT) == value
            })
        }
        group.setOnCheckedChangeListener { _, checkedId ->
            prefs?.edit()?.putString(key, DENSITIES[checkedId - 1].first)?.apply()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(this@SettingsDensityActivity).apply { setText(R.string.density_summary) })
            addView(group)
        })
    }

    companion object {
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val DEFAULT = "normal"
        /**
         * The order sets each button's id, so reordering this list changes which value an id
         * writes.
         */
        private val DENSITIES = listOf("comfortable" to R.string.density_comfortable, "normal" to R.string.density_normal, "compact" to R.string.density_compact)

        /** The preference holding the density of a section, or of every section for a null id. */
        fun densityKey(sectionId: String?) = if (sectionId != null) "pref_key_density_$sectionId" else "pref_key_density"
    }
}
