/*
 * Holds one MediaPlayer, which may be null, with flags for playing and fade-in or fade-out
 * progress.
 */
package com.zennerel.core.media_player.afx.models

import android.media.MediaPlayer

class CrossFadeMediaPlayer(
    var mediaPlayer: MediaPlayer?,
    var isCurrentlyPlaying: Boolean,
    var isInFadeOutProgress: Boolean,
    var isInFadeInProgress: Boolean
)
