/*
 * Keeps shared playback state in a singleton: the current track and playing type, pending external
 * and recommendation tracks with their was-set flags, pause causes, status, next-track mode, and
 * UI refresh flags. onResumeUpdateUI raises every refresh flag. onDestroy hands the current player
 * from ManageMediaPlayers to AudioPlayerUtils.helper.release, then restores every field to its
 * declared initial value.
 */
package com.zennerel.core.media_player.models

import com.zennerel.model.Track

import app.audio2.AudioPlayerUtils

import app.externalaudio.ManageMediaPlayers

object MediaPlayerState {
  private val tag = "MediaPlayerState"

  var currentTrack: Track? = null
  var currentPlayingType: MediaPlayerPlayingType? = MediaPlayerPlayingType.LOCAL_PLAYING

  /**
   * A pending track and its was-set flag are separate fields; onDestroy clears both, so keep them
   * paired.
   */
  var externalTrackToPlay: Track? = null
  var externalTrackToPlayWasSet: Boolean = false

  var recommendationTrackToPlay: Track? = null
  var recommendationTrackToPlayWasSet: Boolean = false

  var isPlayerPausedFromUser: Boolean = false
  var pausedFromCallStateReceiver: Boolean = false
  var mediaPlayerStatus: MediaPlayerStatus = MediaPlayerStatus.NOT_INIT
  var mediaNextTrackPlayerMode: MediaPlayerPlayMode? = MediaPlayerPlayMode.STANDARD
  // -------------------- UI update  ---------------------------
  var shouldUpdateTracksListUI = false
  var shouldUpdateRadioStationListUI = false
  var shouldUpdateTrackDetailsUI = false
  var shouldUpdateShortTrackDetailsUI = false
  var shouldUpdateLoadingTrackProgressBarUI = false
  var shouldUpdateShortLoadingTrackProgressBarUI = false
  var shouldUpdatePlayPauseControlsUI = false
  var shouldUpdateArtistInfo = false
  var shouldUpdateVisualizer = false

  /**
   * Resets use LOCAL_PLAYING and STANDARD rather than null, matching the declared defaults even
   * though both fields are nullable.
   */
  fun onDestroy() {
    AudioPlayerUtils.helper.release(
      ManageMediaPlayers.companion.currentPlayer
    )

    // reset variables
    currentTrack = null
    externalTrackToPlay = null
    externalTrackToPlayWasSet = false
    recommendationTrackToPlay = null
    recommendationTrackToPlayWasSet = false
    currentPlayingType = MediaPlayerPlayingType.LOCAL_PLAYING

    isPlayerPausedFromUser = false
    pausedFromCallStateReceiver = false
    mediaPlayerStatus = MediaPlayerStatus.NOT_INIT
    mediaNextTrackPlayerMode = MediaPlayerPlayMode.STANDARD

    shouldUpdateTracksListUI = false
    shouldUpdateRadioStationListUI = false
    shouldUpdateTrackDetailsUI = false
    shouldUpdateShortTrackDetailsUI = false
    shouldUpdateLoadingTrackProgressBarUI = false
    shouldUpdateShortLoadingTrackProgressBarUI = false
    shouldUpdatePlayPauseControlsUI = false
    shouldUpdateArtistInfo = false
    shouldUpdateVisualizer = false
  }

  /**
   * Forces every refresh flag true so each UI part redraws after resume; a new flag needs adding
   * here and in onDestroy.
   */
  fun onResumeUpdateUI() {
    shouldUpdateTracksListUI = true
    shouldUpdateRadioStationListUI = true
    shouldUpdateTrackDetailsUI = true
    shouldUpdateShortTrackDetailsUI = true
    shouldUpdateLoadingTrackProgressBarUI = true
    shouldUpdateShortLoadingTrackProgressBarUI = true
    shouldUpdatePlayPauseControlsUI = true
    shouldUpdateArtistInfo = true
    shouldUpdateVisualizer = true
  }
}
