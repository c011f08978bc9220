/*
 * Plays tracks from a temporary folder through MediaHost and checks the media service from outside
 * the player screen. The checks cover the foreground notification's buttons and pending intents,
 * media key broadcasts to MediaButtonReceiver, audio focus changes, the becoming-noisy broadcast
 * and removal of the task. Assertions read static state (MediaPlayerState,
 * ManageMediaPlayers.companion.currentPlayer, MediaBrowserManager) and Robolectric shadows of the
 * service and system services. They poll with MediaHost.runUntil because playback changes land
 * after the triggering call. The helper getters re-read AppStart.mediaService on each access.
 */
package com.zennerel.core.media_player.media_session

import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.KeyEvent
import android.widget.TextView
import androidx.media.session.MediaButtonReceiver
import app.externalaudio.ManageMediaPlayers
import app.mediabrowser.MediaBrowserManager
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.MediaPlayerStatus
import com.zennerel.music_player.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testsupport.AppStart
import testsupport.MediaHost

@RunWith(RobolectricTestRunner::class)
class MediaSessionControllerTest {
    @get:Rule val dir = TemporaryFolder()
    private lateinit var player: ActivityController<PlayMusicActivity>
    private val app get() = RuntimeEnvironment.getApplication()
    private val service get() = AppStart.mediaService!!.get()
    /**
     * Re-read on each access, so it reflects the notification most recently passed to
     * startForeground.
     */
    private val notification get() = shadowOf(service).lastForegroundNotification
    /**
     * first throws if no action has this title, so a call also checks that the button is there.
     */
    private fun action(title: String): PendingIntent = notification.actions.first { it.title == title }.actionIntent
    private fun paused() = MediaHost.runUntil { MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.PAUSED }
    /**
     * Sends a key-down event as an explicit broadcast to MediaButtonReceiver, as a headset button
     * would.
     */
    private fun key(code: Int) = app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(ComponentName(app, MediaButtonReceiver::class.java))
        .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, code)))

    @After fun tearDown() = AppStart.reset()

    @Test
    fun notificationButtonsControlThePlayerAfterTheScreenIsLeft() {
        player = MediaHost.playFromList(dir.root, "one", "one", "two", "three")
        // While playing, the notification offers pause rather than play.
        assertTrue(MediaHost.runUntil { notification?.actions?.map { it.title } == listOf("previous", "pause", "next", "stop") })
        // Tapping the notification body opens the player activity.
        assertEquals(PlayMusicActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        MediaHost.ready()
        // Finishing and destroying the screen makes the buttons below act on the service alone.
        player.get().finish()
        player.pause().stop().destroy()
        action("pause").send()
        assertTrue(paused())
        assertTrue(MediaHost.runUntil { notification.actions.map { it.title }.contains("play") })
        action("next").send()
        assertTrue(MediaHost.playing("three"))
        action("stop").send()
        // Stop must also take the service out of the foreground.
        assertTrue(MediaHost.runUntil { MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.STOPPED && shadowOf(service).isForegroundStopped })
        // Holds when there is no current player or it is not playing.
        assertTrue(!ManageMediaPlayers.companion.currentPlayer.let { it != null && it.isPlaying })
        // A little later it is still stopped, and the player, opened again, shows the stopped display.
        MediaHost.runUntil(1500) { false }
        assertEquals(MediaPlayerStatus.STOPPED, MediaPlayerState.mediaPlayerStatus)
        AppStart.launchSplash()
        player = AppStart.followToPlayer()
        val title = player.get().findViewById<TextView>(R.id.shortNowPlayingTitle)
        assertTrue(MediaHost.runUntil { title.text.toString() == player.get().getString(R.string.playingNow) })
    }

    @Test
    fun beforeAnyTrackTheCollapsedNotificationShowsItsButtons() {
        // A new process: no notification built yet, so the service starts with the idle one.
        MediaSessionNotifier.notification = null
        player = MediaHost.toPlayer(dir.root, "one")
        assertEquals(listOf("previous", "play", "next", "stop"), notification.actions.map { it.title })
        // All four actions are shown in the collapsed view.
        assertArrayEquals(intArrayOf(0, 1, 2, 3), notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS))
    }

    @Test
    fun mediaKeysSkipAndFastForward() {
        player = MediaHost.playFromList(dir.root, "one", "one", "two", "three")
        MediaHost.ready()
        key(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertTrue(MediaHost.playing("three"))
        MediaHost.ready()
        // Position in milliseconds: dividing the difference by 1000 below gives seconds.
        val before = ManageMediaPlayers.companion.currentPlayer!!.currentPosition
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        MediaHost.runUntil(1000) { false }
        // About 15 seconds ahead, with 5 seconds of tolerance for the second of playback in
        // between.
        assertEquals(15.0, (ManageMediaPlayers.companion.currentPlayer!!.currentPosition - before) / 1000.0, 5.0)
    }

    @Test
    fun focusLossPausesUntilRegainedAndNoisyOutputPauses() {
        player = MediaHost.playFromList(dir.root, "one", "one", "two", "three")
        // Takes the listener from the last focus request, so focus changes can be delivered as the
        // system would deliver them.
        val focus = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAudioFocusRequest.audioFocusRequest.onAudioFocusChangeListener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertTrue(paused())
        // The pause must still hold after a further 2500, so a transient loss does not resume
        // playback on its own.
        MediaHost.runUntil(2500) { false }
        assertEquals(MediaPlayerStatus.PAUSED, MediaPlayerState.mediaPlayerStatus)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(MediaHost.playing("one"))
        // The system sends ACTION_AUDIO_BECOMING_NOISY when the audio output is about to switch to
        // the speaker, such as when headphones are unplugged.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        assertTrue(paused())
        MediaHost.runUntil(2500) { false }
        // Pausing keeps the current track rather than clearing it.
        assertEquals("one", MediaPlayerState.currentTrack!!.title)
        assertTrue(!ManageMediaPlayers.companion.currentPlayer!!.isPlaying)
    }

    @Test
    fun removingTheTaskReleasesEverything() {
        player = MediaHost.playFromList(dir.root, "one", "one", "two")
        val exo = ManageMediaPlayers.companion.currentPlayer!!
        // Called directly, as the system does when the app's task is removed.
        service.onTaskRemoved(Intent())
        MediaHost.runUntil { !exo.isPlaying && shadowOf(service).isStoppedBySelf }
        assertEquals(MediaPlayerStatus.NOT_INIT, MediaPlayerState.mediaPlayerStatus)
        assertNull(MediaPlayerState.currentTrack)
        assertNull(MediaBrowserManager.getController())
        assertTrue(!exo.isPlaying && shadowOf(service).isStoppedBySelf)
        // No notification of the app remains.
        assertTrue(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager).allNotifications.isEmpty())
    }
}
