/*
 * Connects a RecyclerView of playlists to an adapter, a sort panel, a snap helper and a
 * fast-scroll handle. The selection and pending scroll/message state live in companion fields, so
 * every instance shares them. attachAdapter must run first: it moves the constructor's list into
 * the shared listView. After that, refreshListView posts an update that highlights and scrolls to
 * the loader's current playlist, uses up any pending scroll id and shows any pending message.
 * Sorting goes through SortPlaylistsAction, which reorders displayedPlaylists in place, puts the
 * default playlists back in front and asks for a refresh.
 */
package app.playlist.ui

import playlist.ui.PlaylistAdapter
import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.model.Playlist
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller
import com.zennerel.common.Commons
import com.takusemba.multisnaprecyclerview.MultiSnapHelper
import com.takusemba.multisnaprecyclerview.SnapGravity
import app.sort.AlbumSortSettings
import app.sort.SortSettings
import sorting.SortView

class PlaylistControlsUI(private val context: Context, rv: RecyclerView?, fs: RecyclerViewFastScroller?) {
    companion object {
        private const val LOG_TAG = "PlaylistControlsUI"

        /**
         * Shared list set only by attachAdapter and cleared by reset or detachList; while it is
         * null, every companion helper does nothing.
         */
        private var listView: RecyclerView? = null
        /**
         * Position in displayedPlaylists that was last highlighted, or null if none; compared with
         * the current playlist's index to decide which rows to re-notify.
         */
        var selectedIndex: Int? = null

        /**
         * Playlist id to scroll to on the next update; it is set to null once used, even when no
         * displayed playlist has that id.
         */
        var pendingScrollPlaylistId: Int? = null

        /**
         * Shown once as a toast by the next update that receives a non-null context, then cleared.
         */
        var pendingMessage: String? = null

        /**
         * Unlike detachList, this does not call cancelPendingLoads on the adapter; it only unhooks
         * the adapter and clears all shared state.
         */
        fun reset() {
            listView?.adapter = null
            listView = null
            selectedIndex = null
            pendingScrollPlaylistId = null
            pendingMessage = null
        }

        fun refreshListView(context: Context?, isSortByChanged: Boolean, source: String) {
            // The update runs later on the list's message queue; if no list is attached nothing is
            // posted and the request is dropped.
            listView?.post { updateListViewToCurrentPlaylist(source, isSortByChanged, context) }
        }

        private fun updateListViewToCurrentPlaylist(source: String,
                                                    isSortByChanged: Boolean,
                                                    context: Context?) {

            Log.d(LOG_TAG, "updateListViewToCurrentPlaylist-source: $source")

            // Checked again when the posted work runs, because detachList or reset may have
            // cleared the list or its adapter in between.
            val listView = listView ?: return
            if (listView.adapter == null)
                return

            // Only a sort change triggers a full rebind, since any row's position may have moved.
            if (isSortByChanged)
                listView.adapter?.notifyDataSetChanged()

            WexPlaylistLoader.currentPlaylist?.let { playlist ->

                // look for its index in the list
                val currentPlaylistIndex = WexPlaylistLoader.displayedPlaylists!!.indexOfFirst { it.playlistId == WexPlaylistLoader.currentPlaylist!!.playlistId }
                val oldIndex = selectedIndex

                // Acts only when the highlighted index changed. Example: selectedIndex 3 and
                // current at 5 notifies rows 3 and 5, schedules a scroll to 5 and stores 5. If the
                // current playlist is not displayed (index -1), selectedIndex becomes null without
                // re-notifying the old row.
                if (oldIndex == null || oldIndex != currentPlaylistIndex) {
                    selectedIndex =
                            if (currentPlaylistIndex >= 0) {
                                // remove old selection if exists
                                selectedIndex?.let {
                                    listView.adapter?.notifyItemChanged(it)
                                }

                                // refresh new position
                                listView.adapter?.notifyItemChanged(currentPlaylistIndex)
                                // The scroll waits 100 ms after the change notification and uses
                                // whatever list is attached when it fires.
                                listView.postDelayed({
                                                         scrollToIndex(currentPlaylistIndex)
                                                     }, 100)

                                currentPlaylistIndex
                            } else
                                null
                }
            }

            // The id is cleared before the delayed scroll runs, so each pending id is honored only
            // once; all rows are rebound first.
            pendingScrollPlaylistId?.let {pendingPlaylistId ->
            // scroll to the playlist with the pending id if any
                val index =
                        WexPlaylistLoader.displayedPlaylists!!.indexOfFirst { it.playlistId == pendingPlaylistId }
                pendingScrollPlaylistId = null
                listView.adapter?.notifyDataSetChanged()
                listView.postDelayed({
                                         scrollToHighlight(index)
                                     }, 100)
            }

            // show a String message if any
            if (pendingMessage != null && context != null) {
                Commons.showToast(context, pendingMessage!!, duration = 4000)
                pendingMessage = null
            }
        }

        private fun scrollToIndex(index: Int) {
            listView?.scrollToPosition(index)
        }

        /**
         * Same scroll as scrollToIndex; both read the shared listView when called, so they do
         * nothing if it was cleared.
         */
        private fun scrollToHighlight(index: Int) {
            listView?.scrollToPosition(index)
        }
    }

    /**
     * Held only until attachAdapter hands it to the shared listView and sets this field to null.
     */
    private var rv: RecyclerView? = rv
    private var fs: RecyclerViewFastScroller? = fs
    private var sort: SortView? = null

    /**
     * Sort callback given to SortView: isEnabled picks the ascending comparator, otherwise the
     * descending one. Lists of 0 or 1 entries are left unsorted. Other options keep the order but
     * still move the defaults to the front and refresh.
     */
    private object SortPlaylistsAction: (SortSettings) -> Unit {
        override fun invoke(sortBy: SortSettings) {

            when (sortBy.sortOption) {
                AlbumSortSettings.AlbumSortOption.ALBUM_NAME -> {
                    sortBy.sortOption = AlbumSortSettings.AlbumSortOption.ALBUM_NAME

                    if (sortBy.isEnabled) {
                        if (WexPlaylistLoader.displayedPlaylists!!.size > 1)
                            WexPlaylistLoader.displayedPlaylists!!.sortWith(
                                    PlaylistNameComparator())
                    } else {
                        if (WexPlaylistLoader.displayedPlaylists!!.size > 1)
                            WexPlaylistLoader.displayedPlaylists!!.sortWith(
                                    PlaylistNameDescComparator())
                    }
                }

                AlbumSortSettings.AlbumSortOption.TRACKS_COUNT -> {
                    sortBy.sortOption = AlbumSortSettings.AlbumSortOption.TRACKS_COUNT

                    if (sortBy.isEnabled) {
                        if (WexPlaylistLoader.displayedPlaylists!!.size > 1)
                            WexPlaylistLoader.displayedPlaylists!!.sortWith(
                                    PlaylistSizeComparator())
                    } else {
                        if (WexPlaylistLoader.displayedPlaylists!!.size > 1)
                            WexPlaylistLoader.displayedPlaylists!!.sortWith(
                                    PlaylistSizeDescComparator())
                    }
                }

                AlbumSortSettings.AlbumSortOption.DURATION -> {
                    sortBy.sortOption = AlbumSortSettings.AlbumSortOption.DURATION

                    if (sortBy.isEnabled) {
                        if (WexPlaylistLoader.displayedPlaylists!!.size > 1)
                            WexPlaylistLoader.displayedPlaylists!!.sortWith(
                                    PlaylistDurationComparator())
                    } else {
                        if (WexPlaylistLoader.displayedPlaylists!!.size > 1)
                            WexPlaylistLoader.displayedPlaylists!!.sortWith(
                                    PlaylistDurationDescComparator())
                    }
                }

                else -> {}
            }

            // keep the default playlists at the top of the list
            WexPlaylistLoader.displayedPlaylists?.removeAll(WexPlaylistLoader.defaultPlaylists!!.toSet())
            // removeAll then addAll(0) puts the defaults first, in defaultPlaylists order,
            // whatever the sort. Example: [B, D1, A] sorted by name is [A, B, D1], then becomes
            // [D1, A, B].
            WexPlaylistLoader.displayedPlaylists?.addAll(0, WexPlaylistLoader.defaultPlaylists!!)
            // Passing false means this refresh does not itself call notifyDataSetChanged, and the
            // null context means no pending message is shown.
            PlaylistControlsUI.refreshListView(null, false, "sortBy")
        }

        private class PlaylistNameComparator: Comparator<Playlist> {
            /**
             * compareValues puts a null before any non-null value.
             */
            override fun compare(o1: Playlist, o2: Playlist) = compareValues(o1.folderPlaylistOrAlbumName, o2.folderPlaylistOrAlbumName)
        }

        private class PlaylistSizeComparator: Comparator<Playlist> {
            override fun compare(o1: Playlist, o2: Playlist) = compareValues(o1.size, o2.size)
        }

        private class PlaylistDurationComparator: Comparator<Playlist> {
            override fun compare(o1: Playlist, o2: Playlist) = compareValues(o1.durationSeconds, o2.durationSeconds)
        }

        /**
         * The descending comparators reverse order by swapping the arguments given to
         * compareValues.
         */
        private class PlaylistNameDescComparator: Comparator<Playlist> {
            override fun compare(o1: Playlist, o2: Playlist) = compareValues(o2.folderPlaylistOrAlbumName, o1.folderPlaylistOrAlbumName)
        }

        private class PlaylistSizeDescComparator: Comparator<Playlist> {
            override fun compare(o1: Playlist, o2: Playlist) = compareValues(o2.size, o1.size)
        }

        private class PlaylistDurationDescComparator: Comparator<Playlist> {
            override fun compare(o1: Playlist, o2: Playlist) = compareValues(o2.durationSeconds, o1.durationSeconds)
        }
    }

    /**
     * listView is shared, so the adapter cancelled here may belong to a list attached by another
     * instance. Each call builds a new SortView and adapter, a vertical layout and a start-gravity
     * snap helper that moves one item per fling.
     */
    fun attachAdapter() {
        listView?.adapter?.also {
            Log.d(LOG_TAG, "Calling onDestroy() for previous PlaylistViewAdapter!")
            (it as PlaylistAdapter).cancelPendingLoads()
        }

        // Moves ownership of the view into the shared field and clears the instance field.
        listView = rv!!.also { rv = null }
        sort = SortView(context, listView!!, AlbumSortSettings(), SortPlaylistsAction)

        listView!!.apply {
            adapter = PlaylistAdapter(this@PlaylistControlsUI.context, sort)
            layoutManager = LinearLayoutManager(this@PlaylistControlsUI.context, RecyclerView.VERTICAL, false)
            setHasFixedSize(true)
            // With no item animator, notifyItemChanged swaps the highlight without a change
            // animation.
            itemAnimator = null

            MultiSnapHelper(SnapGravity.START, 1, 200f).attachToRecyclerView(listView)
        }

        // With no fast scroller, no drag state is reported to PlaylistAdapter.
        fs?.setHandleStateListener(ScrollStateListener())
    }

    /**
     * Only calls attachSortingPanel on the SortView that attachAdapter created; does nothing
     * before attachAdapter has run.
     */
    fun release() {
        sort?.attachSortingPanel()
    }

    /**
     * Sets PlaylistAdapter.isScrolling while the fast-scroll handle is dragged and clears it on
     * release.
     */
    class ScrollStateListener: RecyclerViewFastScroller.HandleStateListener {
        override fun onDragged(progress: Float, position: Int) {
            super.onDragged(progress, position)
            PlaylistAdapter.isScrolling = true
        }

        override fun onEngaged() {
            super.onEngaged()
        }

        override fun onReleased() {
            PlaylistAdapter.isScrolling = false
            // Rebinds every row once isScrolling is false again.
            listView!!.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * The pending state is always cleared, but the list is unhooked only if its toString equals
     * the given string, so a caller can detach only the list it attached.
     */
    fun detachList(recyclerViewToDetach: String?) {
        selectedIndex = null
        pendingScrollPlaylistId = null
        pendingMessage = null

        if (listView?.toString() != recyclerViewToDetach)
            return

        rv = null
        fs = null

        listView?.apply {
            adapter?.also {
                (it as PlaylistAdapter).cancelPendingLoads()
            }

            adapter = null
        }

        listView = null
    }

    // --- app lifecycle
    fun onResume() {
        // Passes a real context, so a pending message can be shown here.
        refreshListView(context, false, "PlaylistUI-onResume")
    }
}
