/*
 * Exercises the playback controls on the player screen, after first tapping one of the tracks one,
 * two or three and waiting until it plays. It covers the mini-player's play/pause, next, previous
 * and title buttons, and seeking with the progress bar, including a second tap on a spot already
 * passed. It also covers the now-playing screen, which keeps the device awake, sets the music
 * stream volume and follows changes to it, and keeps its waveform view across a seek.
 */
package app.player.controls

import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import app.externalaudio.ManageMediaPlayers
import audio.waveform.WaveformView
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.MediaPlayerStatus
import com.zennerel.music_player.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testsupport.AppStart
import testsupport.MediaHost

@RunWith(RobolectricTestRunner::class)
class PlayerControlsTest {
    @get:Rule val dir = TemporaryFolder()
    private lateinit var player: ActivityController<PlayMusicActivity>
    private fun <T : View> view(id: Int) = player.get().findViewById<T>(id)
    private fun play(title: String) {
        player = MediaHost.toPlayer(dir.root, "one", "two", "three")
        MediaHost.tapTrack(player.get(), title)
        assertTrue(MediaHost.playing(title))
        // A new command waits until the last player is 2 s old, so ready() is called before any
        // control is pressed.
        MediaHost.ready()
    }

    @After fun tearDown() = AppStart.reset()

    @Test
    fun miniPlayerPausesResumesSkipsAndOpensNowPlaying() {
        play("one")
        view<View>(R.id.shortPlayPauseButton).performClick()
        // The pause is seen first in the shared state and then confirmed on the player itself.
        assertTrue(MediaHost.runUntil { MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.PAUSED })
        assertTrue(!ManageMediaPlayers.companion.currentPlayer!!.isPlaying)
        view<View>(R.id.shortPlayPauseButton).performClick()
        assertTrue(MediaHost.playing("one"))
        view<View>(R.id.shortNextButton).performClick()
        assertTrue(MediaHost.playing("three"))
        MediaHost.ready()
        view<View>(R.id.shortPreviousButton).performClick()
        assertTrue(MediaHost.playing("one"))
        view<View>(R.id.shortNowPlayingTitle).performClick()
        // Tapping the mini-player title opens now playing, which shows once its title text names
        // the track.
        assertTrue(MediaHost.runUntil { view<TextView>(R.id.nowPlayingTitleText)?.text == "one" })
    }

    @Test
    fun seekBarSeeksWithinTheTrack() {
        play("two")
        val bar = view<SeekBar>(R.id.trackProgressSeekBar)
        val position = { ManageMediaPlayers.companion.currentPlayer!!.currentPosition }
        // The total duration has to be known before the bar is touched, or a touch on the bar
        // cannot be turned into a position.
        MediaHost.runUntil { ManageMediaPlayers.companion.lastTotalDurationValue > 0 }
        MediaHost.touch(bar, 0.5f)
        // Touching half of the bar of a track about 60 s long gives 30000 ms; the window up to
        // 31000 allows for playback running on before the check.
        assertTrue(MediaHost.runUntil { position() in 30000..31000 })
        // The bar shows the position in percent: 30 s of about 60 s is 50, and a little further
        // playback allows up to 53.
        assertTrue(MediaHost.runUntil { bar.progress in 50..53 })
        // The same spot again once the bar has moved on, to hear a passage twice (the thumb clear
        // of that spot: a tap on the thumb itself, within about 5% of it, does not move the bar).
        MediaHost.runUntil { bar.progress >= 60 }
        // By now the position is past 60% (about 36 s), so a later position between 30000 and
        // before shows that playback jumped back rather than ran on.
        val before = position()
        MediaHost.touch(bar, 0.5f)
        assertTrue(MediaHost.runUntil(2000) { position() in 30000 until before })
    }

    @Test
    fun nowPlayingKeepsAwakeSetsAndFollowsTheVolume() {
        play("two")
        shadowOf(player.get()).clickMenuItem(R.id.nowPlayingMenu)
        assertTrue(MediaHost.runUntil { view<TextView>(R.id.nowPlayingTitleText)?.text == "two" })
        view<View>(R.id.keepDeviceAwake).performClick()
        // The keep-awake toggle has to set FLAG_KEEP_SCREEN_ON on the activity window.
        assertTrue(player.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val audio = player.get().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        MediaHost.touch(view(R.id.volumeBar), 0.5f)
        // Bar progress is a percent of the stream's maximum, with integer division. For a maximum
        // of 15 and progress 50, the volume is 15 * 50 / 100 = 7.
        assertEquals(max * view<SeekBar>(R.id.volumeBar).progress / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // A volume key: the system sets the volume and reports the change of its setting.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0)
        player.get().contentResolver.notifyChange(Settings.System.getUriFor("volume_music_speaker"), null)
        // After the change notice for volume_music_speaker, the bar has to follow the stream set
        // to its maximum, which is 100 percent.
        assertTrue(MediaHost.runUntil { view<SeekBar>(R.id.volumeBar).progress == 100 })
        // The waveform appears after the screen does, so the test waits for it to be the layout's
        // first child.
        assertTrue(MediaHost.runUntil { view<ViewGroup>(R.id.waveFormLayout).getChildAt(0) is WaveformView })
        // A seek within the track: the player keeps its session, and the visualizer stays as it is.
        val wave = view<ViewGroup>(R.id.waveFormLayout).getChildAt(0)
        MediaHost.touch(view(R.id.trackProgressSeekBar), 0.5f)
        // Waits for either outcome of the seek: a raised visualizer update flag or a replaced
        // view. The two checks after it then tell which one happened.
        assertTrue(MediaHost.runUntil { MediaPlayerState.shouldUpdateVisualizer || view<ViewGroup>(R.id.waveFormLayout).getChildAt(0) !== wave })
        assertTrue(MediaHost.runUntil { !MediaPlayerState.shouldUpdateVisualizer })
        assertSame(wave, view<ViewGroup>(R.id.waveFormLayout).getChildAt(0))
    }
}
