/*
 * Sets up a vertically scrolling track list that snaps to items, and keeps it scrolled to the
 * current track. initiate attaches the adapter and layout, then starts a main-thread poll of
 * MediaPlayerState every second. On first launch it also scrolls to a random track. Each poll can
 * call updateListViewToPlayingTrack, which finds the track's filtered index in WexTracksLoader,
 * scrolls there and clears shouldUpdateTracksListUI. onDestroy detaches the adapter and cancels
 * the poll, which otherwise reschedules itself for as long as the handler holds it.
 */
package com.zennerel.ui_handles.tracks

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.MediaPlayerStatus
import com.zennerel.core.tracks_playlists_manager.tracks.WexTracksLoader
import com.zennerel.model.Track
import com.zennerel.views.listview_adapters.tracks.TracksViewAdapter
import com.takusemba.multisnaprecyclerview.MultiSnapHelper
import com.takusemba.multisnaprecyclerview.SnapGravity
import java.util.Random

class TracksListUI(private val context: Context, private val tracksListView: RecyclerView) {

    private val tag = "TracksListUI"

    /**
     * Runs on the main looper, so the poll may touch views, and onDestroy uses this same handler
     * to cancel it.
     */
    private val trackListHandler = Handler(Looper.getMainLooper())

    fun initiate() {
        // Initiate the container
        val listViewAdapter = TracksViewAdapter(context)

        // Set layout manager on list view
        val mLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL,false)
        tracksListView.layoutManager = mLayoutManager
        tracksListView.setHasFixedSize(true)
        tracksListView.itemAnimator = null

        // Snap to individual items with start gravity
        MultiSnapHelper(SnapGravity.START, 1, 200f).attachToRecyclerView(tracksListView)

        tracksListView.adapter = listViewAdapter

        // create a repeating task to set list to the playing track
        val runnable: Runnable = object : Runnable {
            override fun run() {
                // A null currentTrack also passes this check, because the safe call yields null,
                // and the update then only clears the flag.
                if (MediaPlayerState.currentTrack?.streamUrl == null &&
                    MediaPlayerState.shouldUpdateTracksListUI) {
                    updateListViewToPlayingTrack(MediaPlayerState.currentTrack)
                }
                // The task reposts itself on every run, so it repeats until the handler's
                // callbacks are removed.
                trackListHandler.postDelayed(this, 1000L)
            }
        }
        // The first check runs at once, on the calling thread, and later checks run one second
        // apart.
        runnable.run()

        //Helper functions
        goToRandomTrackOnStart(tracksListView, listViewAdapter)
    }

    private fun updateListViewToPlayingTrack(track: Track?) {
        // Scroll view based on a set postDelayed to an event
        tracksListView.postDelayed({
            // get the track's filtered index or -1, then scroll to position if index >= 0
            val trackId = track?.let { WexTracksLoader.getFilteredIndexOfTrackByPath(it.path) } ?: -1
            if (trackId >= 0) {
                tracksListView.scrollToPosition(trackId)
                tracksListView.adapter?.notifyDataSetChanged()
            }
            // The flag is cleared even when the index is -1, so a track that cannot be found does
            // not trigger a new attempt every second.
            MediaPlayerState.shouldUpdateTracksListUI = false
        }, 50)

    }

    private fun goToRandomTrackOnStart(trackList: RecyclerView?, adapter: TracksViewAdapter?) {
        // Scroll to a random position on first usage
        if (MediaPlayerState.mediaPlayerStatus != MediaPlayerStatus.NOT_INIT ||
                trackList == null || adapter == null ||
                WexTracksLoader.tracksFiltered == null ||
                WexTracksLoader.tracksFiltered!!.size <= 1) return
        // nextInt(size) returns 0 to size - 1, so a list of 5 gives positions 0 to 4; lists with
        // one track or none return early above.
        val randTrack = Random().nextInt(WexTracksLoader.tracksFiltered!!.size)
        trackList.postDelayed({ trackList.scrollToPosition(randTrack) }, 50)
    }

    fun onDestroy() {
        if (tracksListView.adapter != null) {
            tracksListView.adapter = null
        }
        // A null token removes every pending callback and message on this handler, which stops the
        // repeating poll.
        trackListHandler.removeCallbacksAndMessages(null)
    }
}
