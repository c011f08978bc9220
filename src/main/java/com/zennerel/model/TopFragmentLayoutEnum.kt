/*
 * Six named top-fragment layouts, from now playing to the equalizer.
 */
package com.zennerel.model

enum class TopFragmentLayoutEnum {
    NOW_PLAYING,
    TRACKS_LIST,
    PLAYLIST,
    ONLINE_RADIO,
    ARTIST_INFO,
    EQUALIZER
}
