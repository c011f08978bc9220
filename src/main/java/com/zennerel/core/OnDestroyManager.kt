package com.zennerel.core

import android.content.Context
import android.util.Log

import app.mediabrowser.MediaBrowserManager
import app.menu.MenuControls
import app.playlist.ui.PlaylistControlsUI
import app.tracks.TracksListGenerator
import app.wallpaper.BackgroundBuilder
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.music_player.R
import com.zennerel.common.Commons
import com.zennerel.common.misc.ElementSizeManager
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.PlayedHistoryState
import com.zennerel.core.media_player.models.TrackQueueState
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import radio.manager.OnlineRadioManager

class OnDestroyManager {

    companion object {

        private val tag = OnDestroyManager::class.java.simpleName

        /**
         * Set only at the end of destroyEverything, after every reset has run; nothing here clears
         * it back to false.
         */
        var wasOnDestroyCalled = false

        /**
         * Disconnects the media browser first, then resets UI flags, loaders, player state, queue
         * and history, and only after all of that cancels notifications.
         */
        fun destroyEverything(context: Context) {

            Log.d(tag, "OnDestroyManager.destroyEverything!")

            // Disconnect from the media browser.
            MediaBrowserManager(context).disconnect()

            // Fast lists and flags.
            BackgroundBuilder.setCachedBitmap(null)
            ElementSizeManager.resetListViewElementsPerScrollSize()

            // UI / activity-level state.
            PlayMusicActivity.menu = null
            PlayMusicActivity.playerFragmentManager = null
            MenuControls.rememberMenuId(R.id.tracksViewMenu)

            // Managers/models that hold queues, loaders, and player-related data.
            PlaylistControlsUI.reset()
            TracksListGenerator.reset()
            WexPlaylistLoader.clearAll()
            OnlineRadioManager.reset()
            MediaPlayerState.onDestroy()
            TrackQueueState.clearTracksQueue()
            PlayedHistoryState.clearTrackHistory()

            Commons.cancelAllNotifications(context)

            wasOnDestroyCalled = true

            // Requested last, once all the references above have been dropped.
            Commons.callGc()

            Log.w(tag, "Done cleaning things in destroyEverything!")
        }
    }

}
