package com.flipboard.data.models

/** An image known to have a URL, with its original size (0 when unknown). */
data class ValidImage(
    val url: String,
    val width: Int = 0,
    val height: Int = 0,
)
