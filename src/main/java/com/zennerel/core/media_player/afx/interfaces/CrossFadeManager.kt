/*
 * Declares cross-fade management: checking whether cross-fade is enabled for a context, tracking
 * and stopping CrossFadeMediaPlayer instances, and returning a MediaPlayer after adding afx, given
 * an optional main player.
 */
package com.zennerel.core.media_player.afx.interfaces

import android.content.Context
import android.media.MediaPlayer

import com.zennerel.core.media_player.afx.models.CrossFadeMediaPlayer

interface CrossFadeManager {
    fun isCrossFadeEnabled(context: Context): Boolean
    fun areAnyCrossFadePlayersActive(): Boolean
    fun stopCrossFadeMediaPlayer(crossFadeMediaPlayer: CrossFadeMediaPlayer)
    fun stopAndClearAllCrossFadeMediaPlayers()
    fun getMediaPlayerAndAddAfx(context: Context, mediaPlayer: MediaPlayer, mainMediaPlayer: MediaPlayer?): MediaPlayer?
}
