/*
 * Plain data holder for one radio station's listing details, plus a flag for whether it is in
 * favorites.
 */
package com.zennerel.core.online_radio_manager.models

data class RadioStation(

    var name: String,
    var url: String,
    var tags: String,
    var bitrate: Int?,
    var country: String,
    var countrycode: String,
    var clickcount: Int?,
    var votes: Int?,
    var isInFavorites: Boolean = false,
    var favicon: String,
)
