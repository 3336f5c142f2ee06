package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable

/** An image in the server's answers: its URL and original size, each optional. */
@Serializable
class Image(
    val url: String? = null,
    val original_width: Int = 0,
    val original_height: Int = 0,
)
