/*
 * Stores the chosen day/night mode as an enum ordinal in shared preferences and pushes it to
 * AppCompatDelegate. setNightMode writes the value and then applies it. applyNightMode reads the
 * saved value back, so it can be called on its own to re-apply the stored choice.
 */
package app.core

import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import flipboard.service.SharedPreferencesProvider
import res.StringRes

object DayNightModeManager {

    fun applyNightMode() {
        AppCompatDelegate.setDefaultNightMode(getNightMode().mode)
    }

    fun getNightMode(): DayNightMode {
        // With nothing saved, API 29 and above defaults to following the system, and older
        // releases default to light.
        val defaultValue = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DayNightMode.SYSTEM
        } else {
            DayNightMode.LIGHT
        }
        // The stored int is an index into values(), so reordering the enum entries changes what
        // existing saved preferences mean.
        return DayNightMode.values()[SharedPreferencesProvider.sharedPreferences.getInt("pref_key_day_night_mode", defaultValue.ordinal)]
    }

    fun setNightMode(value: DayNightMode) {
        SharedPreferencesProvider.sharedPreferences.edit {
            putInt("pref_key_day_night_mode", value.ordinal)
        }
        applyNightMode()
    }

    enum class DayNightMode(val displayNameResId: Int, val mode: Int, val requiresApi29: Boolean = false) {
        SYSTEM(
                StringRes.day_night_mode_system,
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
                true
        ),
        LIGHT(
                StringRes.day_night_mode_light,
                AppCompatDelegate.MODE_NIGHT_NO
        ),
        DARK(
                StringRes.day_night_mode_dark,
                AppCompatDelegate.MODE_NIGHT_YES
        );
    }
}
