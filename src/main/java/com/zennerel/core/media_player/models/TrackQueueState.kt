package com.zennerel.core.media_player.models

import com.zennerel.model.Track

/**
 * A shared object to contain the track queue played.
 */
object TrackQueueState {

    /**
     * The dynamic list to contain the tracks added to be played later.
     */
    private val tracksQueue = arrayListOf<Track>()


    /**
     * This method is used to add track to be played later once the track is finished playing.
     * @param track an instance of the track to be played later
     */
    fun addTrackToQueue(track: Track) {
        // Duplicates are allowed, and tracks come out in the order they were added.
        tracksQueue.add(track)
    }

    /**
     * This method is used to clear the entire tracks queue in one go.
     */
    fun clearTracksQueue(){
        tracksQueue.clear()
    }

    /**
     * This method is used to check if the queue is not empty
     */
    fun isQueueNotEmpty() = tracksQueue.isNotEmpty()

    /**
     * This method is used to return the current size of the queue.
     */
    fun getTracksQueueSize() = tracksQueue.size

    /**
     * This method is used to return the next track to play from the queue and then
     * return a null if no track is in queue.
     *
     * @return the next track in the list.
     */
    fun getNextTrackInQueue(): Track? {
        return if(!tracksQueue.isNullOrEmpty())
            // The head is taken and removed, so each call consumes one track and later tracks
            // shift down by one.
            tracksQueue.removeAt(0)
        else null
    }

    /**
     * This method is used to return the queue index of the current track.
     *
     * @param trackId the long id of the track to get with multiple index in case we loop.
     * @return the first index of the track plus the number of its matches, or null if it is not queued.
     */
    fun getTrackIndexInQueue(trackId: Long): Int? {
        // Loop through the list and based on the order if we have any matching track.
        var trackLoops = 0
        // -1 means no match has been seen yet, because valid indexes start at 0.
        var firstIndex = -1
        tracksQueue.forEachIndexed { index, track ->
            if(track.id == trackId) {
                // Every occurrence is counted, not just the first.
                trackLoops += 1
                // Check if we still dont have a glimpse of this index and save it
                if(firstIndex == -1)
                    firstIndex = index
            }
        }
        // The result is the first index plus the number of matches, not a plain position. For
        // matches at indexes 2 and 5 it returns 2 + 2 = 4. A single match at index 0 returns 1.
        return if(firstIndex == -1) null
        else (trackLoops + firstIndex)
    }
}
