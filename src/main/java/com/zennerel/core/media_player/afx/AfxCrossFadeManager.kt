/*
 * Starts a cross-fade when a new MediaPlayer comes in: every tracked player flagged as playing is
 * faded out, then stopped, released and dropped on the main looper, while the new player fades in
 * and joins the list. The shared list is changed both by direct calls and by those posted
 * callbacks. Other methods report whether any tracked player is playing, stop and clear them all,
 * or read the stored setting.
 */
package com.zennerel.core.media_player.afx

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zennerel.core.local_database.LocalStorage
import com.zennerel.core.media_player.afx.interfaces.CrossFadeManager
import com.zennerel.core.media_player.afx.models.CrossFadeMediaPlayer

class AfxCrossFadeManager : CrossFadeManager {
    private val tag = "AfxCrossFadeManager"

    private val crossFade = AfxCrossFade()

    /**
     * Holds every player given to this manager. Entries leave only through the posted fade-out
     * callback or stopAndClearAllCrossFadeMediaPlayers.
     */
    private var listOfMediaPlayers: ArrayList<CrossFadeMediaPlayer> = arrayListOf()

    override fun getMediaPlayerAndAddAfx(context: Context, mediaPlayer: MediaPlayer, mainMediaPlayer: MediaPlayer?): MediaPlayer? {
        for (crossFadeMediaPlayer in listOfMediaPlayers) {
            // If cross-fade is off or the player has stopped, fadeOut does nothing and never calls
            // back. The entry then stays listed, still flagged as playing, until
            // stopAndClearAllCrossFadeMediaPlayers.
            if (crossFadeMediaPlayer.isCurrentlyPlaying) {
                // Stopping and removal happen later, when the fade-out ends; the timer thread posts
                // them to the main looper, where the list is read and changed, not during this loop.
                crossFade.fadeOut(context, crossFadeMediaPlayer.mediaPlayer!!) {
                    Handler(Looper.getMainLooper()).post {
                        stopCrossFadeMediaPlayer(crossFadeMediaPlayer)
                        listOfMediaPlayers.remove(crossFadeMediaPlayer)
                    }
                }
            }
        }

        val player = CrossFadeMediaPlayer(
            mediaPlayer,
            true,
            false,
            true
        )
        // This callback runs on the fade timer's thread, so the flag is cleared off the main
        // thread, and it is never cleared when the fade is skipped.
        crossFade.fadeIn(context, player.mediaPlayer!!, callback = {
            player.isInFadeInProgress = false
        })

        listOfMediaPlayers.add(player)

        // Returns the same instance that was passed in, now tracked in the list.
        return player.mediaPlayer
    }

    /**
     * Tracks a player without starting a fade-in on it.
     */
    fun addMediaPlayerToCrossFadePlayers(mediaPlayer: MediaPlayer) {
        val player = CrossFadeMediaPlayer(
            mediaPlayer,
            true,
            false,
            false
        )
        listOfMediaPlayers.add(player)
    }

    override fun areAnyCrossFadePlayersActive(): Boolean {
        return listOfMediaPlayers.any { it.isCurrentlyPlaying }
    }

    /**
     * Clears all flags, then stops and releases the player. An IllegalStateException from stop
     * skips release but is ignored, and the reference is still nulled, so later calls skip this
     * player.
     */
    override fun stopCrossFadeMediaPlayer(crossFadeMediaPlayer: CrossFadeMediaPlayer) {
        crossFadeMediaPlayer.apply {
            isCurrentlyPlaying = false
            isInFadeOutProgress = false
            isInFadeInProgress = false

            if (this.mediaPlayer != null) {
                try {
                    this.mediaPlayer!!.stop()
                    this.mediaPlayer!!.release()
                } catch (ex: IllegalStateException) {}
            }
            this.mediaPlayer = null
        }
    }

    override fun stopAndClearAllCrossFadeMediaPlayers() {
        // Entries are stopped first and the list is cleared only after the loop, because removing
        // inside the for-each would throw ConcurrentModificationException.
        for (player in listOfMediaPlayers) {
            stopCrossFadeMediaPlayer(player)
        }
        listOfMediaPlayers.clear()
    }

    /**
     * Reads the companion's LocalStorage, the same setting AfxCrossFade checks before fading.
     */
    override fun isCrossFadeEnabled(context: Context): Boolean {
        return localStorage.getCrossFadeEnabled(context)
    }

    private fun removeCrossFadeMediaPlayer(crossFadeMediaPlayer: CrossFadeMediaPlayer, listOfMediaPlayers: ArrayList<CrossFadeMediaPlayer>) {
        listOfMediaPlayers.remove(crossFadeMediaPlayer)
    }

    /**
     * Debug dump that logs, for each entry, the playing, fade-in and fade-out flags on separate
     * lines in that order.
     */
    fun logMediaPlayers() {
        Log.d(tag, "------------------------------------------")
        listOfMediaPlayers.forEachIndexed { index, crossFadeMediaPlayer ->
            Log.d(tag, "crossFadeMediaPlayer: $index: ${crossFadeMediaPlayer.isCurrentlyPlaying}")
            Log.d(tag, "crossFadeMediaPlayer: $index: ${crossFadeMediaPlayer.isInFadeInProgress}")
            Log.d(tag, "crossFadeMediaPlayer: $index: ${crossFadeMediaPlayer.isInFadeOutProgress}")
            Log.d(tag, "##################")
        }
        Log.d(tag, "------------------------------------------")
    }

    companion object {
        private val localStorage = LocalStorage()

        /**
         * Lets callers check the setting without an instance.
         */
        fun isCrossFadeEnabled(context: Context): Boolean {
            return localStorage.getCrossFadeEnabled(context)
        }
    }
}
