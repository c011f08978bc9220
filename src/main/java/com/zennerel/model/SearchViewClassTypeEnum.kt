/*
 * Kinds of list that search attaches to; the tracks fragment passes TRACK_LIST.
 */
package com.zennerel.model

enum class SearchViewClassTypeEnum {
    TRACK_LIST,
    PLAYLIST_LIST,
    PLAYLIST_BUILDER,
    ONLINE_RADIO
}
