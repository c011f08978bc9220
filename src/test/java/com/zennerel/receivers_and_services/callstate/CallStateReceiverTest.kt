/*
 * Checks that a ringing phone pauses playback and that the return to idle resumes it, by playing a
 * list from a temporary folder and sending the system's phone-state broadcast with each call
 * state.
 */
package com.zennerel.receivers_and_services.callstate

import android.content.Intent
import android.telephony.TelephonyManager
import app.externalaudio.ManageMediaPlayers
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.MediaPlayerStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.AppStart
import testsupport.MediaHost

@RunWith(RobolectricTestRunner::class)
class CallStateReceiverTest {
    @get:Rule val dir = TemporaryFolder()
    /**
     * Wraps the given state in an ACTION_PHONE_STATE_CHANGED broadcast, the form in which the
     * system reports each change of call state.
     */
    private fun phone(state: String) = RuntimeEnvironment.getApplication()
        .sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))

    @After fun tearDown() = AppStart.reset()

    @Test
    fun aCallPausesThePlayerAndItsEndResumesIt() {
        MediaHost.playFromList(dir.root, "one", "one", "two")
        phone(TelephonyManager.EXTRA_STATE_RINGING)
        assertTrue(MediaHost.runUntil { MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.PAUSED })
        // The condition never holds, so this only lets about 2.5 s run on, long enough to show
        // that the paused player stays on "one" and does not move on.
        MediaHost.runUntil(2500) { false }
        assertEquals("one", MediaPlayerState.currentTrack!!.title)
        assertTrue(!ManageMediaPlayers.companion.currentPlayer!!.isPlaying)
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        assertTrue(MediaHost.playing("one"))
    }
}
