package com.zennerel.core.online_radio_manager.models

/**
 * The request body for submitting a new online radio station.
 */
data class RadioStationSubmitV2(
    var name: String,
    var url: String? = null,
    var tags: String,
    var bitrate: Int?,
    var country: String,
    var countryCode: String,
    var clickcount: Int?,
    var votes: Int?,
    var promoted: Boolean = false,
    var favicon: String
)
