/*
 * Pairs a nullable ExoPlayer with its track, audio session, timestamps and mutable state flags;
 * the fade and go-to-next flags start false unless given.
 */
package com.zennerel.core.media_player.models

import androidx.media3.exoplayer.ExoPlayer

import com.zennerel.model.Track

data class AsyncMediaPlayerModel(
  var audioSessionId: Int,
  var creationTime: Long,
  var updateStateTime: Long,
  var mediaPlayer: ExoPlayer?,
  var track: Track,
  var isPrepared: Boolean,
  var isPlaying: Boolean,
  var isLoading: Boolean,
  var hasErrors: Boolean,
  var isPlayingFromHistory: Boolean,
  var isRadio: Boolean,
  var isFadeOutProgress: Boolean = false,
  var isFadeInProgress: Boolean = false,
  var isGoToNextOrStuckSent: Boolean = false
)
