/*
 * Sets up the playlists RecyclerView with a vertical linear layout, a multi-snap helper and a
 * PlaylistViewAdapter, and links a fast scroller to it. initiate moves the view from the
 * constructor into a companion-held reference, so later static calls can reach it from anywhere.
 * Dragging the scroller handle marks the adapter as scrolling, and releasing it clears that flag
 * and asks for a delayed refresh. onDestroyWhenAppIsKilled detaches the adapter and drops the
 * shared reference.
 */
package com.zennerel.ui_handles.playlists

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zennerel.views.listview_adapters.playlists.PlaylistViewAdapter
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller
import com.takusemba.multisnaprecyclerview.MultiSnapHelper
import com.takusemba.multisnaprecyclerview.SnapGravity

/**
 * Class to handle the UI (list displaying) stuff for the playlists
 */
class PlaylistsUI(private val context: Context, private var playlistListView: RecyclerView?, private val playlistsFastScroller: RecyclerViewFastScroller) {

    private val tag: String = "PlaylistControlsUI"

    /**
     * Method to perform initialization
     */
    fun initiate() {
        // initiating the playlist list view
        playlistListViewStatic = playlistListView!!
        // The companion field becomes the only holder of the view, so a second call to initiate
        // would throw on the !! above.
        playlistListView = null

        playlistListViewStatic!!.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        playlistListViewStatic!!.setHasFixedSize(true)
        playlistListViewStatic!!.itemAnimator = null
        // snap helper for multi snapping
        MultiSnapHelper(SnapGravity.START, 1, 200F).attachToRecyclerView(playlistListViewStatic)
        playlistListViewStatic!!.adapter = PlaylistViewAdapter(context)

        playlistsFastScroller.setHandleStateListener(object : RecyclerViewFastScroller.HandleStateListener {
            override fun onEngaged() {
                super.onEngaged()
            }

            override fun onDragged(offset: Float, position: Int) {
                super.onDragged(offset, position)
                // Runs on every drag callback, so the flag stays set for the whole drag.
                PlaylistViewAdapter.setScrolling(true)
            }

            override fun onReleased() {
                PlaylistViewAdapter.setScrolling(false)
                // The flag is cleared before the refresh, so rows rebound by the refresh see
                // scrolling as false.
                refreshPlaylistsListView()
            }
        })
    }

    companion object {
        private var playlistListViewStatic: RecyclerView? = null

        /**
         * Method to refresh the playlist list view
         */
        fun refreshPlaylistsListView() {
            if (playlistListViewStatic != null)
                // The notify runs 250 ms later and reads the companion field again at that time.
                playlistListViewStatic!!.postDelayed({
                    if (playlistListViewStatic!!.adapter != null) {
                        playlistListViewStatic?.adapter?.notifyDataSetChanged() // notify the playlist adapter
                    }
                }, 250L)
        }

        /**
         * Method to dispose the static views when the app is killed
         */
        fun onDestroyWhenAppIsKilled() {
            if (playlistListViewStatic != null)
                // The adapter is detached before the reference is cleared, so the view no longer
                // holds it.
                playlistListViewStatic!!.adapter = null
            playlistListViewStatic = null
        }
    }

    fun onDestroy() {}
}
