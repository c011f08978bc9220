/*
 * Tests the equalizer screen, opened from the player's menu, with Equalizer shadowed by
 * DeviceEqualizer. The cases cover the built-in presets, choosing a preset, saving and deleting a
 * custom one, discard and reset, name checks, and reapplying the preset when the next track
 * starts. start builds the player over two tracks, "one" and "two", and play starts a track.
 * openEqualizer shows the screen. Each result is checked twice: sliders reads the band levels
 * shown on screen, and playingLevels reads them from the equalizer made on the current player's
 * audio session.
 */
package com.zennerel.fragments

import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import app.externalaudio.ManageMediaPlayers
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.music_player.R
import com.zennerel.views.spinner.MySpinner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testsupport.AppStart
import testsupport.MediaHost

/** J9: the equalizer's presets, from the player's menu, on the playing track's audio session. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceEqualizer::class])
class EqualizerFragmentTest {
    /**
     * Band levels, in millibels, of the shadow's built-in presets, used as the expected values.
     */
    private val normal = DeviceEqualizer.PRESETS[0].second
    private val rock = DeviceEqualizer.PRESETS[1].second
    private val jazz = DeviceEqualizer.PRESETS[2].second

    @get:Rule val dir = TemporaryFolder()

    @After
    fun tearDown() = AppStart.reset()

    private fun start(): PlayMusicActivity {
        return MediaHost.toPlayer(dir.root, "one", "two").get()
    }

    private fun openEqualizer(player: PlayMusicActivity): View {
        shadowOf(player).clickMenuItem(R.id.equalizerMenu)
        // The band sliders use ids 0 to BANDS - 1, so finding id 4 means all five sliders exist.
        AppStart.runUntil { player.findViewById<SeekBar>(DeviceEqualizer.BANDS - 1) != null }
        return player.findViewById(R.id.equalizerMainLinearLayout)
    }

    /** The levels the band sliders show (progress counts from the lowest level, -1500 mB). */
    private fun sliders(view: View) = (0 until DeviceEqualizer.BANDS).map { view.findViewById<SeekBar>(it).progress - 1500 }

    /**
     * The band levels of the equalizer on the playing track's audio session, once they are the
     * expected ones or a while has passed (the player's thread attaches it and then sets the preset).
     */
    private fun playingLevels(expected: List<Int>): List<Int> {
        // The current player's audio session picks which of the made equalizers to read.
        val session = ManageMediaPlayers.companion.currentPlayer!!.audioSessionId
        // Evaluated anew on each call. It takes the latest equalizer made on the session, since a
        // new one can be made on the same session, and gives null when there is none.
        val levels = {
            DeviceEqualizer.made.lastOrNull { it.first == session }?.second
                ?.let { equalizer -> (0 until DeviceEqualizer.BANDS).map { equalizer.getBandLevel(it.toShort()).toInt() } }
        }
        // The result is not checked here; if the levels never match, the caller's assertEquals
        // reports the actual values.
        AppStart.runUntil { levels() == expected }
        // An empty list means no equalizer was ever made on the session.
        return levels() ?: emptyList()
    }

    private fun choose(spinner: MySpinner, position: Int) {
        spinner.setSelection(position)
        // Waits until the spinner reports the new position.
        AppStart.runUntil { spinner.selectedItemPosition == position }
    }

    private fun click(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        AppStart.runUntil { true }
    }

    @Test
    fun choosingSavingAndDeletingPresetsSetsTheBandLevels() {
        val player = start()
        play(player, "one")
        val view = openEqualizer(player)
        val spinner = view.findViewById<MySpinner>(R.id.equalizerPresetSpinner)
        val names = { (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() } }
        assertEquals(listOf("Normal", "Rock", "Jazz"), names())

        choose(spinner, 1)
        assertEquals(rock, sliders(view))
        assertEquals(rock, playingLevels(rock))

        // A new preset: Rock with the lowest band turned down to -6 dB, saved under a name.
        click(view, R.id.addNewCustomEqualizer)
        // Progress 900 means 900 - 1500 = -600 mB, that is -6 dB, on the lowest band.
        view.findViewById<SeekBar>(0).progress = 1500 - 600
        view.findViewById<EditText>(R.id.saveEqualizerPresetNameEditText).setText("Mine")
        click(view, R.id.saveEqualizerPresetButton)
        // The expected result is [-600, 300, -100, 300, 500], Rock with its first band replaced.
        val mine = listOf(-600) + rock.drop(1)
        assertEquals(listOf("Normal", "Rock", "Jazz", "Mine"), names())
        assertEquals("Mine", spinner.selectedItem)
        // The delete button is shown only while a custom preset is chosen.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.deleteEqualizerPresetButton).visibility)

        choose(spinner, 2)
        // Jazz is checked on the audio session only.
        assertEquals(jazz, playingLevels(jazz))
        choose(spinner, 3)
        assertEquals(mine, sliders(view))
        assertEquals(mine, playingLevels(mine))

        click(view, R.id.deleteEqualizerPresetButton)
        assertEquals(listOf("Normal", "Rock", "Jazz"), names())
        // After the deletion the selection returns to position 0, Normal, and its levels reach
        // both the sliders and the audio session.
        assertEquals(0, spinner.selectedItemPosition)
        assertEquals(normal, sliders(view))
        assertEquals(normal, playingLevels(normal))
    }

    @Test
    fun chosenPresetIsAppliedAgainWhenTheNextTrackStarts() {
        val player = start()
        play(player, "one")
        // Jazz is chosen while track "one" plays.
        choose(openEqualizer(player).findViewById(R.id.equalizerPresetSpinner), 2)

        MediaHost.ready()
        // The next track brings a new current player, so playingLevels reads the equalizer on that
        // player's session.
        player.findViewById<View>(R.id.shortNextButton).performClick()
        assertTrue(MediaHost.playing("two"))
        assertEquals(jazz, playingLevels(jazz))
    }

    @Test
    fun discardAndResetGoBackToTheChosenPreset() {
        val player = start()
        play(player, "one")
        val view = openEqualizer(player)
        choose(view.findViewById(R.id.equalizerPresetSpinner), 1)
        // Both discard and reset must restore Rock, on screen and on the audio session.
        for (button in listOf(R.id.discardEqualizerPresetButton, R.id.resetEqualizerPresetButton)) {
            click(view, R.id.addNewCustomEqualizer)
            // Progress 0 sets band 2 to -1500 mB, the lowest level.
            view.findViewById<SeekBar>(2).progress = 0
            click(view, button)
            assertEquals(rock, sliders(view))
            assertEquals(rock, playingLevels(rock))
        }
    }

    @Test
    fun aTakenNameIsRefusedAndAnEmptyOneGetsTheNextFreeName() {
        val player = start()
        play(player, "one")
        val view = openEqualizer(player)
        val spinner = view.findViewById<MySpinner>(R.id.equalizerPresetSpinner)
        click(view, R.id.addNewCustomEqualizer)
        // "Rock" is already taken by a built-in preset.
        view.findViewById<EditText>(R.id.saveEqualizerPresetNameEditText).setText("Rock")
        click(view, R.id.saveEqualizerPresetButton)
        AppStart.runUntil { player.findViewById<TextView>(R.id.snackbar_text) != null }
        assertEquals(player.getString(R.string.customEqualizerPresetNameAlreadyExists), player.findViewById<TextView>(R.id.snackbar_text).text.toString())
        // The refused save leaves the list at its three built-in presets.
        assertEquals(3, spinner.adapter.count)

        view.findViewById<EditText>(R.id.saveEqualizerPresetNameEditText).setText("")
        click(view, R.id.saveEqualizerPresetButton)
        // An empty name is replaced by the custom base name followed by " 1", the first free
        // number.
        assertEquals(player.getString(R.string.equalizerCustomName) + " 1", spinner.selectedItem)
    }
}
