package com.zennerel.core.online_radio_manager.models

/**
 * The class response for when we get all the online radio stations
 */
data class OnlineRadiosResponseV2(
    var totalSize: Int?,
    var availableSize: Int?,
    var radioStations: ArrayList<RadioStationV2>,
)
