/*
 * Next-track modes, each with a lowercase string name; NOT_INIT marks none chosen.
 */
package com.zennerel.core.media_player.models

enum class MediaPlayerPlayMode(val modeName: String) {
  STANDARD("standard"),
  SHUFFLE("shuffle"),
  REPEAT_TRACK("repeat_track"),
  NOT_INIT("not_init")
}
