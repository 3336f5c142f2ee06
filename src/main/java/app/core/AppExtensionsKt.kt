/*
 * Extension helpers: a Snackbar dismiss that does nothing unless the bar is showing, hex digest
 * strings of UTF-8 text, and dialog title setters that upper-case the title before setting it.
 */
package app.core

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.security.MessageDigest
import java.util.Locale

// Snackbar

fun Snackbar.dismissIfShown() {
    if (isShown) {
        dismiss()
    }
}

// String

fun String.md5(): String = hashString(this, "MD5")

fun String.sha1(): String = hashString(this, "SHA-1")

fun String.sha256(): String = hashString(this, "SHA-256")

private fun hashString(input: String, algorithm: String): String {
    return MessageDigest.getInstance(algorithm)
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") {
                // Each digest byte becomes two lowercase hex digits (byte 0x0A gives "0a"), so MD5
                // yields 32 characters and SHA-256 yields 64.
                String.format(Locale.getDefault(), "%02x", it)
            }
}

// AlertDialog

fun MaterialAlertDialogBuilder.setTitleRes(titleId: Int): MaterialAlertDialogBuilder {
    return setTitleUpper(getContext().getString(titleId))
}

fun MaterialAlertDialogBuilder.setTitleUpper(title: String): MaterialAlertDialogBuilder {
    return setTitle(title.toUpperCase())
}
