/*
 * Holds one radio station's listing data; as a data class, its equality, hashing and copy use all
 * eleven properties.
 */
package com.zennerel.core.online_radio_manager.models

/**
 * Only url, promoted and isInFavorites have defaults, so every other property must be passed when
 * constructing.
 */
data class RadioStationV2(
    var name: String,
    var url: String? = null,
    var tags: String,
    var bitrate: Int?,
    var country: String,
    var countryCode: String,
    var clickcount: Int?,
    var votes: Int?,
    var promoted: Boolean = false,
    var isInFavorites: Boolean = false,
    var favicon: String
)
