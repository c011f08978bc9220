/*
 * Player lifecycle states with lowercase strings; MediaPlayerState resets to NOT_INIT.
 */
package com.zennerel.core.media_player.models

enum class MediaPlayerStatus(val status: String) {
  NOT_INIT("not_init"),
  PLAYING("playing"),
  PAUSED("paused"),
  STOPPED("stopped"),
  PREPARING_TO_START("preparing_to_start"),
  ERROR("error")
}
