/*
 * Declares track playback control: play, pause, resume, skip forward or back, stop, and teardown
 * through onDestroy.
 */
package com.zennerel.core.media_player.interfaces

import com.zennerel.model.Track

interface MediaPlayer {
    fun onDestroy()
    fun playTrack(track: Track, isPlayingFromHistory: Boolean)
    fun pauseTrack(isPausedFromUser: Boolean)
    fun resumeTrack()
    fun nextTrack()
    fun previousTrack()
    fun stopMediaPlayer()
}
