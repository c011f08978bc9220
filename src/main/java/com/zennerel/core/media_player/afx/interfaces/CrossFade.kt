/*
 * Declares fade-in and fade-out operations on a MediaPlayer, each reporting completion through a
 * callback.
 */
package com.zennerel.core.media_player.afx.interfaces

import android.content.Context
import android.media.MediaPlayer

interface CrossFade {
    fun fadeIn(context: Context, mediaPlayer: MediaPlayer, callback: () -> Unit)
    fun fadeOut(context: Context, mediaPlayer: MediaPlayer, callback: () -> Unit)
}
