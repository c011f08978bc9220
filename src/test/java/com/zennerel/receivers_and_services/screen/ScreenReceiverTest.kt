/*
 * Checks that turning the screen off pauses playback only when the user has enabled that option.
 * One track is played from the list, then the screen is turned off and on with the system
 * broadcasts. After that the option is written to shared preferences and the screen is turned off
 * again. This time the pause must count as the user's own and must also stop the underlying
 * player.
 */
package com.zennerel.receivers_and_services.screen

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import app.externalaudio.ManageMediaPlayers
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.MediaPlayerStatus
import com.zennerel.music_player.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import testsupport.AppStart
import testsupport.MediaHost

@RunWith(RobolectricTestRunner::class)
class ScreenReceiverTest {
    @get:Rule val dir = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var player: ActivityController<PlayMusicActivity>

    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun screenTurningOffPausesPlaybackOnlyWithTheScreenOffPauseOption() {
        MediaHost.install()
        player = AppStart.toPlayer(MediaHost.audioFiles(dir.root, "Music/night"))
        val list = player.get().findViewById<RecyclerView>(R.id.tracksListView)
        // Waits for the list to show the one audio file before its row is tapped.
        MediaHost.runUntil { list?.adapter?.itemCount == 1 }
        MediaHost.tapTrack(player.get(), "night")
        assertTrue(MediaHost.runUntil { ManageMediaPlayers.companion.currentPlayer?.isPlaying == true })

        // The option is off unless set: the screen turns off and on, the music plays on.
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // A condition that never holds just runs the looper on for 500 ms, giving time for any
        // pause the two broadcasts might have caused.
        MediaHost.runUntil(500) { false }
        assertEquals(MediaPlayerStatus.PLAYING, MediaPlayerState.mediaPlayerStatus)

        // Both the preferences file and the key are named screenOffPauseEnabled. commit writes
        // synchronously, so the next broadcast already sees the option on.
        context.getSharedPreferences("screenOffPauseEnabled", 0).edit().putBoolean("screenOffPauseEnabled", true).commit()
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        assertTrue(MediaHost.runUntil { MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.PAUSED })
        assertTrue(MediaPlayerState.isPlayerPausedFromUser)
        assertTrue(ManageMediaPlayers.companion.currentPlayer?.isPlaying != true)
    }
}
