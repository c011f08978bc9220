/*
 * Shows the list of playlists with a fast scroller and defers the parts that need loaded data.
 * onViewCreated wires a FastScrollManager and a PlaylistControlsUI to the recycler view, then
 * enqueues a RepeatableTasks entry whose condition is WexPlaylistLoader.loaded. When that entry
 * fires, it removes itself, moves the default playlists to the front of the displayed list, and
 * starts a main-thread poll that attaches search to PlayMusicActivity.menu once the menu exists.
 * onDestroy removes the task, and onDestroyView nulls playlistController, which ends that poll.
 */
package com.zennerel.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.model.SearchViewClassTypeEnum
import com.zennerel.music_player.R
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller
import app.menu.MenuControls
import app.monetization.AdsManager
import app.playlist.ui.PlaylistControlsUI
import misatec.RepeatableTasks
import misatec.RepeatableTasks.TaskManager.TaskToExecute
import app.ui.FastScrollManager
import java.util.UUID

class PlaylistFragment : Fragment() {

    companion object {
        fun newInstance(): PlaylistFragment {
            val args = Bundle()
            val fragment = PlaylistFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private val logTag = "PlaylistFragment"

    private var fastScrollManager: FastScrollManager? = null
    private var playlistController: PlaylistControlsUI? = null
    private var playlistMenuController: MenuControls? = null
    private var playlistFragmentFrameLayout: FrameLayout? = null
    private var playlistListView: RecyclerView? = null
    private var playlistRecyclerViewFastScroller: RecyclerViewFastScroller? = null
    /**
     * The random UUID suffix gives each fragment instance its own key, so removeTask in onDestroy
     * or in the callback only affects this instance's task.
     */
    private val loadTaskKey = "playlistsAreLoaded-${UUID.randomUUID()}"

    /**
     * Initializes the playlist controller and FastScrollManager once views are ready.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playlistFragmentFrameLayout = view.findViewById<View>(R.id.playListFragment) as FrameLayout
        playlistListView = view.findViewById<View>(R.id.playlistListView) as RecyclerView
        playlistRecyclerViewFastScroller =
            view.findViewById<View>(R.id.recyclerViewFastScrollerPlaylist) as RecyclerViewFastScroller

        // context?.let gives null without a context, and the !! below would then throw. Here
        // sortLayout is null, and hide and show speed are both 350.
        fastScrollManager = context?.let {
            FastScrollManager(
                context = it,
                baseFragmentLayout = playlistFragmentFrameLayout,
                listView = playlistListView!!,
                sortLayout = null,
                fastScroller = playlistRecyclerViewFastScroller!!,
                hideSpeed = 350L,
                showSpeed = 350L
            )
        }

        fastScrollManager!!.setup(true)

        playlistController = context?.let {
            PlaylistControlsUI(
                context = it,
                rv = playlistListView,
                fs = playlistRecyclerViewFastScroller
            )
        }

        // The adapter is attached before playlists finish loading; the queued callback below
        // refreshes the list once they have.
        playlistController!!.attachAdapter()
        playlistMenuController = MenuControls()

        // The task is enqueued with PlaylistsAreFullyLoaded as its condition; the callback's first
        // act removes this key, so the entry does not stay queued after it runs.
        RepeatableTasks.enqueue(
            TaskToExecute(
                loadTaskKey,
                PlaylistsAreFullyLoaded,
                {
                    RepeatableTasks.removeTask(loadTaskKey)
                    Log.d(logTag, "Playlist loading has finished, showing/refreshing UI now.")
                    // Removing and then re-inserting at index 0 moves the defaults to the front
                    // without duplicates. For example, displayed [A, D1, B] with defaults [D1, D2]
                    // becomes [A, B] after removeAll, then [D1, D2, A, B] after addAll. toSet
                    // makes the membership checks in removeAll hash-based, and defaultPlaylists is
                    // asserted non-null with !!.
                    WexPlaylistLoader.displayedPlaylists?.removeAll(WexPlaylistLoader.defaultPlaylists!!.toSet())
                    WexPlaylistLoader.displayedPlaylists?.addAll(0, WexPlaylistLoader.defaultPlaylists!!)
                    // release is called while playlistController stays assigned, so the null check
                    // inside setupMenuWhenReady still sees a live controller.
                    playlistController?.release()
                    // Because this runs inside the callback, menu search is attached only after
                    // the playlists are loaded.
                    setupMenuWhenReady(playlistListView)
                    fastScrollManager?.refresh()
                }

            )
        )

        // Counts this view creation toward interstitials without showing one.
        AdsManager.incrementInterstitialCounter(context)
    }

    /**
     * Reads the fragment arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments
    }

    /**
     * Inflates the playlist fragment layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_playlist, container, false)
    }

    /**
     * Notifies the playlist controller that the fragment resumed.
     */
    override fun onResume() {
        // Forwarded before super.onResume; the null-safe call skips it once onDestroyView has
        // cleared the controller.
        playlistController?.onResume()
        super.onResume()
    }

    /**
     * Cancels the pending load task and releases the fast scroll manager.
     */
    override fun onDestroy() {
        // Removing the task here keeps the load callback from staying queued for a fragment that
        // no longer exists.
        RepeatableTasks.removeTask(loadTaskKey)

        fastScrollManager?.release()
        fastScrollManager = null
        super.onDestroy()
    }

    /**
     * Clean up references to views to prevent memory leaks.
     */
    override fun onDestroyView() {
        // Nulling playlistController below is the signal that ends the setupMenuWhenReady polling
        // loop.
        playlistMenuController?.detachListView()
        playlistMenuController = null
        playlistFragmentFrameLayout = null
        // detachList receives the RecyclerView's toString() text; on a null reference Kotlin's
        // toString() yields the string "null".
        playlistController?.detachList(playlistListView.toString())
        playlistController = null
        playlistListView = null
        playlistRecyclerViewFastScroller = null
        super.onDestroyView()
    }

    /**
     * This is the condition given to the task and is true once WexPlaylistLoader reports loaded;
     * as an object, one instance serves every fragment.
     */
    private object PlaylistsAreFullyLoaded : () -> Boolean {
        override fun invoke(): Boolean = WexPlaylistLoader.loaded
    }

    /**
     * Polls on the main looper every 250 ms until PlayMusicActivity.menu is set, then attaches
     * playlist search to that menu. The first check runs synchronously through run().
     * removeCallbacksAndMessages(null) clears every pending post, but only on this handler, which
     * is created fresh for each call.
     */
    private fun setupMenuWhenReady(recyclerView: RecyclerView?) {
        val handler = Handler(Looper.getMainLooper())

        val runnable = object : Runnable {
            override fun run() {
                // onDestroyView sets playlistController to null, so this check is what ends the
                // loop once the view is gone.
                if (playlistController == null) {
                    // Fragment destroyed, stop checking
                    handler.removeCallbacksAndMessages(null)
                    return
                }

                // A null recyclerView also falls into the retry branch, so polling then continues
                // until playlistController is nulled.
                if (PlayMusicActivity.menu != null && recyclerView != null) {
                    // Stop retrying once menu is available
                    handler.removeCallbacksAndMessages(null)

                    // context is the fragment's nullable context as read at the moment of
                    // attaching, not when polling began.
                    playlistMenuController?.attachSearch(
                        context = context,
                        menu = PlayMusicActivity.menu!!,
                        listView = recyclerView,
                        classType = SearchViewClassTypeEnum.PLAYLIST_LIST
                    )
                } else {
                    // Retry later
                    handler.postDelayed(this, 250L)
                }
            }
        }

        runnable.run()
    }
}
