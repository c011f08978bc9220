package com.zennerel.core

import android.content.Context
import android.util.Log

import com.zennerel.activities.PlayMusicActivity
import com.zennerel.activities.R
import com.zennerel.common.Commons
import com.zennerel.common.misc.ElementSizeManager
import com.zennerel.core.local_database.LocalStorage
import com.zennerel.core.media_player.WexMediaBrowser
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.PlayedHistoryState
import com.zennerel.core.media_player.models.TrackQueueState
import com.zennerel.core.online_radio_manager.OnlineRadioManager
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.core.tracks_playlists_manager.tracks.WexTracksLoader
import com.zennerel.ui_handles.background_builder.BackgroundBuilderUI
import com.zennerel.ui_handles.menu.MenuControls
import com.zennerel.ui_handles.playlists.PlaylistsUI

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
         * and history, and only after all of that marks the app as properly closed and cancels
         * notifications.
         */
        fun destroyEverything(context: Context) {

            Log.d(tag, "OnDestroyManager.destroyEverything!")

            // Disconnect from the media browser.
            WexMediaBrowser.disconnect()

            // Fast lists and flags.
            BackgroundBuilderUI.currentBackgroundUrl = null
            ElementSizeManager.resetListViewElementsPerScrollSize()

            // UI / activity-level state.
            PlayMusicActivity.menu = null
            PlayMusicActivity.myFragmentManager = null
            MenuControls.lastItemFromMainMenuId = R.id.tracksViewMenu

            // Managers/models that hold queues, loaders, and player-related data.
            PlaylistsUI.onDestroyWhenAppIsKilled()
            WexTracksLoader.onDestroy()
            WexPlaylistLoader.onDestroy()
            OnlineRadioManager.onDestroy()
            MediaPlayerState.onDestroy()
            TrackQueueState.clearTracksQueue()
            PlayedHistoryState.clearTrackHistory()

            LocalStorage().setAppClosedProperly(context, true)
            Commons.cancelAllNotifications(context)

            wasOnDestroyCalled = true

            // Requested last, once all the references above have been dropped.
            Commons.callGc()

            Log.w(tag, "Done cleaning things in destroyEverything!")
        }
    }

}
