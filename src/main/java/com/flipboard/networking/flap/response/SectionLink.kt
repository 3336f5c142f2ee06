/*
 * Decodes a section link with kotlinx.serialization; every property has a default, so absent keys
 * become null or false.
 */
package com.flipboard.networking.flap.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only remoteId reads a differently spelled key, "remoteid".
 */
@Serializable
class SectionLink (
    @SerialName("remoteid")
    val remoteId: String? = null,
    val feedType: String? = null,
    val type: String? = null,
    val service: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: Image? = null,
    val imageURL: String? = null,
    val private: Boolean = false,

    val userID: String? = null,

    val username: String? = null,

    val referringText: String? = null,
    val referringTextLoc: List<Int>? = null
)
