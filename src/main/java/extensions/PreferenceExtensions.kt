package extensions

import android.content.SharedPreferences

/** The stored string under [key], or null when nothing is stored there. */
fun SharedPreferences.getStringOrNull(key: String): String? = getString(key, null)
