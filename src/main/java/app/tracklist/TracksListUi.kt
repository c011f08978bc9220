/*
 * Wires a RecyclerView of tracks to a sort panel, an adapter, item snapping and a fast scroller,
 * and keeps the playing track's row highlighted and scrolled into view. setUp builds all of this
 * and registers a repeating task under a per-instance handler id. release drops the adapter and
 * removes that task, so each setUp call needs a matching release. Highlight requests go through
 * postPlayingTrackUpdate, which posts highlightPlayingTrack to the list view's message queue.
 * highlightPlayingTrack compares the track's playlist index with the index held in the companion,
 * then redraws and scrolls. After the sort callback reorders the generator's list in place, it
 * requests a highlight again, because the playing track's position may have moved.
 */
package app.tracklist

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sort.ArtistSortSettings
import sorting.SortView
import app.tracks.TracksListGenerator
import app.tracks2.TracksViewAdapter
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.model.Track
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller
import com.takusemba.multisnaprecyclerview.MultiSnapHelper
import com.takusemba.multisnaprecyclerview.SnapGravity
import java.util.Comparator
import java.util.UUID
import misatec.RepeatableTasks
import misatec.RepeatableTasks.TaskManager.TaskToExecute

class TracksListUi(
    private val context: Context,
    private val tracksListView: RecyclerView,
    private val trackListFastScroller: RecyclerViewFastScroller
) {
    companion object {
        /**
         * Held in the companion, so it is shared by every TracksListUi instance. null means no
         * listed row is highlighted; release resets it to null.
         */
        private var playingTrackIndex: Int? = null
        fun getPlayingTrackIndex(): Int? {
            return playingTrackIndex
        }

        /**
         * Runs on the UI thread because it is only reached through the post in
         * postPlayingTrackUpdate.
         */
        private fun highlightPlayingTrack(tracksListUi: TracksListUi, source: String, playingTrack: Track?) {

            Log.d(tracksListUi.logTag, "updateListViewToPlayingTrack-source: $source")

            // Returning here skips clearing shouldUpdateTracksListUI, so PendingUpdateCondition
            // stays true for as long as the list has no adapter.
            if (tracksListUi.tracksListView.adapter == null) {
                return
            }

            // Stays -1 when there is no track or no path; otherwise it holds the generator's index
            // for that path, which can also be negative when the path is not listed.
            var newScrollToTrackIndex = -1
            playingTrack?.path?.let { newScrollToTrackIndex = TracksListGenerator.indexOfPathInPlaylist(it) }

            // Example: with playingTrackIndex 3 and a new index of 7, rows 3 and 7 are redrawn,
            // the list scrolls to 7 after 100 ms, and 7 is stored. With a new index of -1, only
            // row 3 is redrawn and null is stored.
            if (playingTrackIndex != newScrollToTrackIndex) {

                // Redraw the previously highlighted row, and the new one if the track is listed
                if (playingTrackIndex != null) {
                    tracksListUi.tracksListView.adapter?.notifyItemChanged(playingTrackIndex!!)
                }
                if (newScrollToTrackIndex >= 0) {
                    tracksListUi.tracksListView.adapter?.notifyItemChanged(newScrollToTrackIndex)
                    tracksListUi.tracksListView.postDelayed({
                        scrollToTrackIndex(
                            tracksListUi,
                            newScrollToTrackIndex
                        )
                    }, 100)
                }
                playingTrackIndex =
                    if (newScrollToTrackIndex >= 0) newScrollToTrackIndex else null
            }

            // The flag is cleared even when the index did not change, which turns
            // PendingUpdateCondition false until the flag is set again.
            MediaPlayerState.shouldUpdateTracksListUI = false;
        }

        private fun scrollToTrackIndex(tracksListUi: TracksListUi, newScrollToTrackIndex: Int) {

            tracksListUi.tracksListView.scrollToPosition(newScrollToTrackIndex)
        }

        private fun updatePlayingTrack(tracksListUi: TracksListUi, playingTrack: Track?, from: String) {

            tracksListUi.postPlayingTrackUpdate(playingTrack, from)
        }
    }

    private val logTag = "TracksListUI";
    /**
     * A random suffix gives each instance its own task key, so release removes only this
     * instance's task.
     */
    private val handlerId = "trackListHandler-${UUID.randomUUID()}";

    // True while a local (non-streamed) track is playing and the list still has to be refreshed
    private object PendingUpdateCondition: () -> Boolean {
        /**
         * A null currentTrack also yields a null streamUrl, so the result then depends only on the
         * flag.
         */
        override fun invoke(): Boolean = MediaPlayerState.currentTrack?.streamUrl == null && MediaPlayerState.shouldUpdateTracksListUI;
    }

    fun setUp()
    {
        // The callback runs when a sort choice is made. isEnabled picks the ascending comparator,
        // otherwise the descending one. Lists of size 0 or 1 are left untouched.
        val sortView = SortView(
            context,
            tracksListView,
            ArtistSortSettings()
        ) { sortBy ->

            if (sortBy.sortOption  === ArtistSortSettings.ArtistSortOption.TITLE) {

                sortBy.sortOption = ArtistSortSettings.ArtistSortOption.TITLE

                if (sortBy.isEnabled) {
                    // The returned list is sorted in place. The !! throws if getSortedTracks()
                    // returns null.
                    val trackList = TracksListGenerator.getSortedTracks()

                    if (trackList!!.size > 1) {
                        trackList.sortWith(TitleAscComparator())
                    }
                }
                else {
                    val trackList = TracksListGenerator.getSortedTracks()

                    if (trackList!!.size > 1) {
                        trackList.sortWith(TitleDescComparator())
                    }
                }
            }
            else if (sortBy.sortOption === ArtistSortSettings.ArtistSortOption.ARTIST) {

                sortBy.sortOption = ArtistSortSettings.ArtistSortOption.ARTIST

                if (sortBy.isEnabled) {
                    val trackList = TracksListGenerator.getSortedTracks()

                    if (trackList!!.size > 1) {
                        trackList.sortWith(ArtistAscComparator())
                    }
                }
                else {
                    val trackList = TracksListGenerator.getSortedTracks()

                    if (trackList!!.size > 1) {
                        trackList.sortWith(ArtistDescComparator())
                    }
                }
            }
            else if (sortBy.sortOption === ArtistSortSettings.ArtistSortOption.DURATION) {

                sortBy.sortOption = ArtistSortSettings.ArtistSortOption.DURATION

                if (sortBy.isEnabled) {
                    val trackList = TracksListGenerator.getSortedTracks()

                    if (trackList!!.size > 1) {
                        trackList.sortWith(DurationAscComparator())
                    }
                }
                else {
                    val trackList = TracksListGenerator.getSortedTracks()

                    if (trackList!!.size > 1) {
                        trackList.sortWith(DurationDescComparator())
                    }
                }
            }
            else if (sortBy.sortOption === ArtistSortSettings.ArtistSortOption.BITRATE) {

                sortBy.sortOption = ArtistSortSettings.ArtistSortOption.BITRATE

                if (sortBy.isEnabled) {
                    val trackList = TracksListGenerator.getSortedTracks()

                    if (trackList!!.size > 1) {
                        trackList.sortWith(BitrateAscComparator())
                    }
                }
                else {
                    val trackList = TracksListGenerator.getSortedTracks()

                    if (trackList!!.size > 1) {
                        trackList.sortWith(BitrateDescComparator())
                    }
                }
            }

            // Sorting moves rows, so the highlight is recomputed against the new order of the same
            // list.
            updatePlayingTrack(
                this,
                MediaPlayerState.currentTrack,
                "sortBy"
            )
        }
        sortView.attachSortingPanel()

        val tracksViewAdapter = TracksViewAdapter(
            context,
            sortView
        )

        val llm = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        tracksListView.layoutManager = llm;
        tracksListView.setHasFixedSize(true);
        // With no item animator, notifyItemChanged redraws a row immediately instead of running a
        // change animation.
        tracksListView.itemAnimator = null
        // Snaps a fling so that an item's start edge lines up with the list's start edge.
        MultiSnapHelper(SnapGravity.START, 1, 200.0f).attachToRecyclerView(tracksListView)
        tracksListView.adapter = tracksViewAdapter
        // Pairs PendingUpdateCondition with a highlight refresh under handlerId. This is the path
        // that reacts to MediaPlayerState setting shouldUpdateTracksListUI.
        RepeatableTasks.enqueue(
            TaskToExecute(
                handlerId,
                PendingUpdateCondition,
                {
                    updatePlayingTrack(
                        this,
                        MediaPlayerState.currentTrack,
                        "shouldUpdateTracksListUI"
                    )
                }
            )
        )

        trackListFastScroller.setHandleStateListener(object : RecyclerViewFastScroller.HandleStateListener {
            override fun onEngaged() {
                super.onEngaged()
            }

            // Marks the adapter as scrolling while the fast-scroll handle is being dragged.
            override fun onDragged(progress: Float, position: Int) {
                super.onDragged(progress, position)
                TracksViewAdapter.setScrolling(true)
            }

            // The scrolling flag is cleared first, and then every row is rebound.
            override fun onReleased() {
                TracksViewAdapter.setScrolling(false)
                tracksListView.adapter?.notifyDataSetChanged()
            }
        })
    }

    /**
     * Resetting the shared index means the next instance starts with no highlighted row. The cast
     * expects the TracksViewAdapter that setUp installs.
     */
    fun release() {
        TracksListUi.playingTrackIndex = null
        tracksListView.adapter?.run {
            (this as TracksViewAdapter).releaseResources()
            tracksListView.adapter = null
        }

        // Without this the registered task stays in RepeatableTasks after the view is gone.
        RepeatableTasks.removeTask(handlerId)
    }

    private fun postPlayingTrackUpdate(playingTrack: Track?, source: String) {
        // post defers the work to the view's thread, so calls from the sort callback or the
        // repeating task are handled the same way.
        tracksListView.post { highlightPlayingTrack(this, source, playingTrack) }
    }

    /**
     * compareValues treats null as smaller than any value, so tracks with a null title come first
     * in ascending order.
     */
    private class TitleAscComparator: Comparator<Track> {
        override fun compare(track1: Track?, track2: Track?): Int {
            return compareValues(track1?.title, track2?.title);
        }
    }

    private class ArtistAscComparator: Comparator<Track> {
        override fun compare(track1: Track?, track2: Track?): Int {
            return compareValues(track1?.artist, track2?.artist);
        }
    }

    private class DurationAscComparator: Comparator<Track> {
        override fun compare(track1: Track?, track2: Track?): Int {
            return compareValues(track1?.duration, track2?.duration);
        }
    }

    private class BitrateAscComparator: Comparator<Track> {
        override fun compare(track1: Track?, track2: Track?): Int {
            return compareValues(track1?.bitrate, track2?.bitrate);
        }
    }

    /**
     * The descending comparators swap the arguments, which reverses the order and puts null fields
     * last. Example: titles null and "A" order as "A", null.
     */
    private class TitleDescComparator: Comparator<Track> {
        override fun compare(track1: Track?, track2: Track?): Int {
            return compareValues(track2?.title, track1?.title);
        }
    }

    private class ArtistDescComparator: Comparator<Track> {
        override fun compare(track1: Track?, track2: Track?): Int {
            return compareValues(track2?.artist, track1?.artist);
        }
    }

    private class DurationDescComparator: Comparator<Track> {
        override fun compare(track1: Track?, track2: Track?): Int {
            return compareValues(track2?.duration, track1?.duration);
        }
    }

    private class BitrateDescComparator: Comparator<Track> {
        override fun compare(track1: Track?, track2: Track?): Int {
            return compareValues(track2?.bitrate, track1?.bitrate);
        }
    }
}
