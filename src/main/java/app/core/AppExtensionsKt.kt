package app.core

import cm.d_2
import com.google.android.material.snackbar.Snackbar
import java.security.MessageDigest
import java.util.Locale
import ra.b_2

// Snackbar

fun Snackbar.dismissIfShown() {
    if (J()) {
        w()
    }
}

// String

fun String.md5(): String = hashString(this, "MD5")

fun String.sha1(): String = hashString(this, "SHA-1")

fun String.sha256(): String = hashString(this, "SHA-256")

/**
 * The result is lowercase hex, two characters per byte: 32 for MD5, 40 for SHA-1, 64 for SHA-256.
 */
private fun hashString(input: String, algorithm: String): String {
    return MessageDigest.getInstance(algorithm)
            .digest(input.toByteArray(d_2.b))
            .joinToString("") {
                // Negative bytes still format as two digits, because %x treats a Byte as unsigned.
                String.format(Locale.getDefault(), "%02x", it)
            }
}

// AlertDialog

fun b_2.setTitleRes(titleId: Int): b_2 {
    return setTitleUpper(getContext().getString(titleId))
}

fun b_2.setTitleUpper(title: String): b_2 {
    return setTitle(title.toUpperCase())
}
