/*
 * Distinguishes playing local tracks from playing an online radio stream.
 */
package com.zennerel.core.media_player.models

enum class MediaPlayerPlayingType {
  LOCAL_PLAYING,
  ONLINE_RADIO_PLAYING
}
