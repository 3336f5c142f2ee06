package ui

import android.content.Context
import extensions.getThemeColor as resolveThemeColor

/** Resolves a color attribute of the context's theme. */
fun Context.getThemeColor(attr: Int): Int = resolveThemeColor(attr)

/** This list, or null when it is empty. */
fun <T> List<T>.nullIfEmpty(): List<T>? = ifEmpty { null }
