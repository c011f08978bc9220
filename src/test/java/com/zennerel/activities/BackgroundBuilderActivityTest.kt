/*
 * Walks from settings into BackgroundBuilderActivity, picks the third background pattern from its
 * grid and saves it. It then checks that LocalStorage keeps the pattern's resource id as a string,
 * and that the player and settings roots draw that raw resource. shownPattern finds out which
 * resource a root's background bitmap came from through Robolectric's shadow bitmap. The player is
 * paused and stopped while the builder is in front, then restarted with the intent the save
 * starts.
 */
package com.zennerel.activities

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import app.settings.SettingsScreenTest
import com.zennerel.core.local_database.LocalStorage
import com.zennerel.music_player.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.AppStart
import testsupport.MediaHost

@RunWith(RobolectricTestRunner::class)
class BackgroundBuilderActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var playerController: ActivityController<PlayMusicActivity>

    @After
    fun tearDown() = AppStart.reset()

    /**
     * The cast requires the root's background to be a BitmapDrawable; any other drawable makes it
     * throw.
     */
    private fun shownPattern(root: View) = shadowOf((root.background as BitmapDrawable).bitmap).createdFromResId

    @Test
    fun chosenPatternIsKeptAndShownOnThePlayerAndSettingsRoots() {
        playerController = AppStart.toPlayer()
        val settings = SettingsScreenTest.openSettings(playerController.get())
        // Puts the player into the background, as it would be with the builder in front, so it can
        // be restarted below.
        playerController.pause().stop()
        settings.findViewById<Button>(R.id.backgroundBuilderButton).performClick()
        val builder = Robolectric.buildActivity(BackgroundBuilderActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()

        val grid = builder.findViewById<GridView>(R.id.backgroundsGridView)
        assertEquals(4, grid.adapter.count)
        // Finds the pattern by its item rather than by position, so the grid's order does not
        // matter.
        val third = (0 until grid.adapter.count).first { grid.adapter.getItem(it) == R.raw.background_pattern_3 }
        // Position and id are the same index; no row view is passed.
        grid.performItemClick(null, third, third.toLong())
        assertEquals(R.raw.background_pattern_3, shownPattern(builder.findViewById(R.id.previewBackgroundRelativeLayout)))
        builder.findViewById<ImageButton>(R.id.saveBackgroundButton).performClick()

        // The pattern is stored as the resource id's decimal string.
        assertEquals(R.raw.background_pattern_3.toString(), LocalStorage.getBackgroundName(context))
        val started = shadowOf(context).nextStartedActivity
        assertEquals(PlayMusicActivity::class.java.name, started.component!!.className)
        // newIntent hands the started intent to the existing player before it restarts and
        // resumes.
        val player = playerController.newIntent(started).restart().resume().get()
        assertEquals(R.raw.background_pattern_3, shownPattern(player.findViewById(R.id.PlayMusicRootView)))
        val settingsAgain = SettingsScreenTest.openSettings(player)
        assertEquals(R.raw.background_pattern_3, shownPattern(settingsAgain.findViewById(R.id.SettingsRootView)))
    }
}
