package com.zennerel.core.media_player.models

import com.zennerel.model.Track

/**
 * A shared object to contain the history of tracks played.
 */
object PlayedHistoryState {

    /**
     * The maximum number of tracks that can be kept in the history.
     */
    private const val maxTracksInHistory = 1000

    /**
     * The class instance to keep a running count of the scroll position in the history array list.
     */
    private var scrollHistoryIndex = 0

    /**
     * The dynamic list to contain the tracks played.
     */
    private val playedTracks = arrayListOf<Track>()

    /**
     * This method is used to return the scrolled history track based on the history index the user scrolled.
     * @return the track at the new history index, or null if the history is empty.
     */
    fun getTrackFromHistory(): Track? {
        // An empty history returns null before the index is touched, so an empty list never
        // reaches the wrap below.
        if(playedTracks.isEmpty())
            return null

        // The index is decremented before reading. Right after an add it points at the newest
        // track, so the first call returns the one before it. With 3 tracks and the index at 2,
        // this returns index 1.
        scrollHistoryIndex--
        if(scrollHistoryIndex < 0) {
            // Going below the oldest entry wraps around to the newest. With a single track, the
            // index goes from 0 to -1 and back to 0, so that track is returned every time.
            scrollHistoryIndex = playedTracks.size -1
        }
        return playedTracks[scrollHistoryIndex]
    }

    /**
     * This method is used to set the track to the history array list.
     * @param track the instance of the track played.
     * @param skipHistory true if we need to skip saving to the history, false otherwise.
     */
    fun setTrackToHistory(track: Track, skipHistory: Boolean) {

        // When skipping, neither the list nor the scroll index changes, so replaying a track from
        // history does not reset the scroll position.
        if(!skipHistory) {
            // If we reached the maximum history, clear all of them.
            if(playedTracks.size > maxTracksInHistory)
                // The check is strictly greater than 1000, so the list can hold 1001 tracks before
                // it is wiped. The add below then resets the index.
                clearTrackHistory()

            // Make sure we are not adding the same track as the last track.
            if(playedTracks.isEmpty() || playedTracks[playedTracks.size-1].id != track.id) {
                playedTracks.add(track)
                // A new entry resets scrolling to the newest track. A repeat of the last id is not
                // added and leaves the index where it was.
                scrollHistoryIndex = playedTracks.size -1
            }

            // Check that the first item and the last item is not the same track, to not repeat the track.
            if(playedTracks.size >= 2 &&
                playedTracks[0].id == playedTracks[playedTracks.size-1].id) {
                // The oldest entry is dropped when it matches the newest by id, so wrapping from
                // the oldest to the newest never plays the same track twice in a row.
                playedTracks.removeAt(0)
                scrollHistoryIndex = playedTracks.size -1
            }
        }
    }

    /**
     * This is an extended method to help us clear the tracks in the history list.
     */
    fun clearTrackHistory() {
        // This does not reset the scroll index. That is harmless because reads return null on an
        // empty list and the next add sets the index again.
        playedTracks.clear()
    }
}
