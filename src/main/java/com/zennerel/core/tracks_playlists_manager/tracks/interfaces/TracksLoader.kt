/*
 * Declares loading the device's tracks and a teardown hook.
 */
package com.zennerel.core.tracks_playlists_manager.tracks.interfaces

interface TracksLoader {
    fun loadTracksFromDevice()
    fun onDestroy()
}
