package com.zennerel.ui_handles.playlists_builder

import android.app.Activity
import android.content.Context
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zennerel.activities.R
import com.zennerel.common.Commons
import com.zennerel.common.animation.Animations
import com.zennerel.core.local_database.UserDefinedPlaylistDataBase
import com.zennerel.core.local_database.models.UserDefinedPlaylistObject
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.core.tracks_playlists_manager.tracks.WexTracksLoader
import com.zennerel.model.Track
import com.zennerel.ui_handles.playlists.PlaylistsUI
import com.zennerel.views.listview_adapters.playlists_builder.SolvoLixViewAdapter
import com.takusemba.multisnaprecyclerview.MultiSnapHelper
import com.takusemba.multisnaprecyclerview.SnapGravity

/**
 * Class to handle the UI and functions for the playlist builder
 */
class PlaylistsBuilderUI(var context: Context) {

    private var solvoLixTrackList: RecyclerView? = null // tracks list view
    private val animation = Animations()
    private var wexPlaylistLoader: WexPlaylistLoader = WexPlaylistLoader(context)

    private var isPlaylistSaved: Boolean = false // flag if the playlist is saved already
    private var editingPlaylist: Boolean = false // flag for editing the playlist

    private var playlistNameToEdit: String = "" // temp var for editing the playlist if needed

    companion object {
        /**
         * Method to quickly add a track to the playlist
         * @param track to add
         */
        fun addTrackToPlaylist(track: Track) {
            // check if the track is not existing already in the playlist
            var found = false
            // Duplicates are detected by path, so adding the same file twice keeps one entry. The
            // scan is linear, one pass per add.
            var i = 0
            while (i < currentPlaylistTracks!!.size) {
                if (currentPlaylistTracks!![i].path == track.path) {
                    found = true
                    break
                }
                i++
            }
            // if we haven't found the track, then we'll add it to the playlist
            if (!found) {
                currentPlaylistTracks!!.add(track)
            }
        }

        /**
         * One list is shared through the companion by the static helpers and every builder
         * instance. It is null until initiateSolvoLix runs, and the helpers dereference it
         * without a check.
         */
        var currentPlaylistTracks: ArrayList<Track>? = null // current playlist track library

        /**
         * Method to quickly remove a track from the playlist
         * @param track to remove
         */
        fun removeTrackFromPlaylist(track: Track) {
            var i = 0
            while (i < currentPlaylistTracks!!.size) {
                if (currentPlaylistTracks!![i].path == track.path) {
                    // track was found
                    currentPlaylistTracks!!.remove(track)
                    break
                }
                i++
            }
        }
    }

    /**
     * Method to init the playlist builder
     * @param playlistsListView tracks list view
     * @param isInEditMode if we are editing playlist
     * @param playlistToEdit playlist to edit
     * @param solvoLixPlaylistName playlist name text box
     */
    fun initiateSolvoLix(
        playlistsListView: RecyclerView,
        isInEditMode: Boolean,
        playlistToEdit: String?,
        solvoLixPlaylistName: EditText?
    ) {
        // Each builder session starts with a fresh list, dropping any tracks left from an earlier
        // session.
        currentPlaylistTracks = ArrayList()
        editingPlaylist = isInEditMode
        solvoLixTrackList = playlistsListView

        // setting up the list
        solvoLixTrackList!!.layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        solvoLixTrackList!!.setHasFixedSize(true)
        solvoLixTrackList!!.itemAnimator = null
        // snap helper for multi snapping
        MultiSnapHelper(SnapGravity.START, 1, 200F).attachToRecyclerView(
            solvoLixTrackList
        )
        solvoLixTrackList!!.adapter = SolvoLixViewAdapter(context)

        // when editing, lock the name box and load the playlist's tracks
        if (isInEditMode) {
            // The name box is locked in edit mode because saving updates the playlist stored under
            // playlistNameToEdit, not the typed text.
            solvoLixPlaylistName!!.isEnabled = false
            solvoLixPlaylistName.isClickable = false
            if (playlistToEdit != null) {
                // we are editing playlist
                playlistNameToEdit = playlistToEdit
                solvoLixPlaylistName.setText(playlistToEdit)
            }

            // adding tracks, just remember to pass objects not paths
            val userDefinedPlaylist = wexPlaylistLoader.getPlaylistByName(playlistToEdit!!)
            val trackArray = userDefinedPlaylist.tracks
            for (track in trackArray) {
                // Each stored path is resolved to its index in WexTracksLoader.allTracks, so the
                // list holds the library's Track objects.
                val indexOfTrackByPath = WexTracksLoader.getIndexOfTrackByPath(track.path)
                // Stored paths that repeat load only once because addTrackToPlaylist skips known
                // paths.
                addTrackToPlaylist(WexTracksLoader.allTracks[indexOfTrackByPath])
            }
            // scrolling to the first track in the selection
            scrollToFirstSelectedTrackInPlaylist(
                playlistsListView,
                WexTracksLoader.getIndexOfTrackByPath(currentPlaylistTracks!![0].path)
            )
        }
    }

    /**
     * Method to handle the save playlist button
     * @param saveButton save button
     * @param solvoLixPlaylistName playlist name text box
     */
    fun savePlaylist(saveButton: ImageButton, solvoLixPlaylistName: EditText) {
        saveButton.setOnClickListener {
            animation.alphaAnimationAndOn(
                0,
                1,
                400,
                saveButton
            )
            // check if the playlist is empty or not
            if (currentPlaylistTracks!!.isEmpty()) {
                Commons.showToast(
                    context,
                    context.getString(R.string.solvoLixPlaylistIsEmpty),
                    Toast.LENGTH_SHORT
                )
            } else {
                // if the name is empty then it will generate a unique name
                var playlistName =
                    solvoLixPlaylistName.text.toString()

                var isNameUnique = true
                // An empty name gets a generated one. A typed name that already exists is rejected
                // only when creating; in edit mode the name is the edited playlist's own.
                if (playlistName.isEmpty()) {
                    playlistName = generateUniquePlaylistName()
                } else if (UserDefinedPlaylistDataBase.checkIfPlaylistExists(
                        playlistName
                    ) && !editingPlaylist
                ) {
                    isNameUnique = false
                }
                if (isNameUnique) {
                    val pathsList =
                        ArrayList<String>()
                    // Paths are saved in the same order as currentPlaylistTracks, so the saved
                    // playlist keeps the selection order.
                    for (track in currentPlaylistTracks!!) {
                        pathsList.add(track.path)
                    }
                    if (editingPlaylist) {
                        // The stored paths are updated under the original name, then the loader
                        // reloads, so the tab refresh shows the change.
                        UserDefinedPlaylistDataBase.updatingPlaylist(
                            playlistNameToEdit,
                            pathsList
                        )
                        wexPlaylistLoader.updateUserDefinedPlaylists()
                        // refreshing the playlist tab
                        PlaylistsUI.refreshPlaylistsListView()
                        (context as Activity).finish()
                    } else {
                        val userDefinedPlaylistObject: UserDefinedPlaylistObject? =
                            UserDefinedPlaylistDataBase.createPlaylist(playlistName, pathsList)
                        // The refresh below is posted 250 ms later on the playlists tab's view, so
                        // finishing the activity first does not stop it.
                        wexPlaylistLoader.addPlaylist(userDefinedPlaylistObject)
                        // closing the playlist builder
                        (context as Activity).finish()
                        // refreshing the playlist tab
                        PlaylistsUI.refreshPlaylistsListView()
                    }
                } else {
                    Commons.showToast(
                        context,
                        context.getString(R.string.playlistNameNotUnique),
                        Toast.LENGTH_SHORT
                    )
                }
            }
        }
    }

    /**
     * Method to handle the discard playlist button
     * @param discardButton discard button
     */
    fun discardPlaylist(discardButton: ImageButton) {
        discardButton.setOnClickListener {
            animation.alphaAnimationAndOn(
                0,
                1,
                400,
                discardButton
            )
            // Discard clears the selection and refreshes the list but leaves the builder open.
            cleanStuffForPlaylists(true)
        }
    }

    /**
     * Method to clean stuff up
     * @param reset if we clear the current playlist tracks or not
     */
    fun cleanStuffForPlaylists(reset: Boolean) {
        isPlaylistSaved = false
        if (currentPlaylistTracks != null) {
            if (reset) currentPlaylistTracks!!.clear()
        }
        if (solvoLixTrackList != null) {
            if (solvoLixTrackList!!.adapter != null) {
                // Scrolling to the top and notifying are deferred 50 ms, after the clear has
                // already happened.
                solvoLixTrackList!!.postDelayed({
                    solvoLixTrackList!!.scrollToPosition(0)
                    // notify the adapter
                    if (solvoLixTrackList != null) solvoLixTrackList!!.adapter?.notifyDataSetChanged()
                }, 50L)
            }
        }
    }

    /**
     * Method to scroll to the position of first selected track in the selection process
     * @param playlistsListView tracks list view
     * @param trackPosition position of the track
     */
    private fun scrollToFirstSelectedTrackInPlaylist(
        playlistsListView: RecyclerView,
        trackPosition: Int
    ) {
        // This is deferred 100 ms on the list's queue, so it runs after setup returns.
        // trackPosition is an index into WexTracksLoader.allTracks and is used directly as the
        // adapter position.
        playlistsListView.postDelayed({
            if (solvoLixTrackList != null)
                solvoLixTrackList!!.scrollToPosition(
                    trackPosition
                )
            // notify the adapter
            if (solvoLixTrackList != null)
                solvoLixTrackList!!.adapter?.notifyDataSetChanged()
        }, 100L)
    }

    /**
     * Method to generate a unique playlist name
     * @return return the name of the playlist
     */
    private fun generateUniquePlaylistName(): String {
        var playlistName = ""
        var notUnique = true
        // Suffixes count up from 1, and the first unused name is returned. For example, if
        // suffixes 1 and 2 exist, suffix 3 is returned after three database checks.
        var i = 1
        while (notUnique) {
            playlistName =
                context.getString(R.string.playlistDummyName) + " " + i
            if (UserDefinedPlaylistDataBase.checkIfPlaylistExists(
                    playlistName
                )
            ) {
                i++
                notUnique = true
            } else {
                notUnique = false
            }
        }
        return playlistName
    }

    /**
     * Method to clean the stuff when the player is destroyed
     */
    fun onDestroy() {
        // The shared list is emptied rather than nulled, so the static helpers still find a list.
        // The view is kept, but its adapter is detached.
        isPlaylistSaved = false
        if (currentPlaylistTracks != null) {
            currentPlaylistTracks!!.clear()
        }
        if (solvoLixTrackList != null) {
            solvoLixTrackList!!.adapter = null
        }
    }
}
