/*
 * Runs a screen for building a user playlist from the track library. It fills a RecyclerView with
 * a SolvoLixAdapter and a sorting panel, keeps the chosen tracks in a companion-level list, and
 * wires the discard, generate and save buttons. setupRecycler has to run first, because it creates
 * that shared list and the adapter that the buttons read. The generate and save handlers both
 * write the result through the database and the playlist loader, set a pending playlist id on
 * PlaylistControlsUI, and then open the playlists tab. reset closes the database and clears the
 * selection, the adapter and the loader's user playlists.
 */
package app.solvolix

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import playlist.builder.SolvoLixAdapter
import com.zennerel.core.local_database.UserPlaylistDatabase
import com.zennerel.core.local_database.models.UserDefinedPlaylistObject
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.model.Playlist
import com.zennerel.model.Track
import com.zennerel.music_player.R
import com.zennerel.common.Commons
import com.zennerel.common.animation.Animations
import com.takusemba.multisnaprecyclerview.MultiSnapHelper
import com.takusemba.multisnaprecyclerview.SnapGravity
import app.playlist.ui.PlaylistControlsUI
import app.sort.ArtistSortSettings
import app.sort.ArtistSortSettings.ArtistSortOption
import sorting.SortView
import app.tracks.TracksListGenerator

/**
 * The playlist argument is read only in edit mode, to fill the name field and preselect its
 * tracks. The context must be an Activity, otherwise updateCounter cannot reach the counter view.
 */
class SolvoLix(private var context: Context, private val playlist: Playlist?) {
    /**
     * Used to check names, to create and update playlists, and it is closed in reset.
     */
    private val database: UserPlaylistDatabase = UserPlaylistDatabase(context)
    /**
     * Registers created or updated playlists and returns the id that is passed on to
     * PlaylistControlsUI.
     */
    private var playlistLoader: WexPlaylistLoader = WexPlaylistLoader(context)
    private var adapter: SolvoLixAdapter? = null
    private var playlistsList: RecyclerView? = null
    /**
     * Set only in edit mode, to the edited playlist's name that is shown in the locked name field.
     */
    private var playlistName: String = ""
    /**
     * Copied from setupRecycler. It lets save accept a name that already exists and makes save
     * update the playlist instead of creating one.
     */
    private var editing = false
    private var refreshPending = false

    companion object {
        // Selected tracks list
        var selectedTracks: ArrayList<Track>? = null
            private set

        /**
         * Does a linear scan by path, so a second track with the same path is ignored. For
         * example, with paths a and b selected, adding another a leaves the size at 2. It throws
         * if setupRecycler has not created the list yet.
         */
        fun add(track: Track) {
            var exists = false
            for (i in 0 until selectedTracks!!.size) {
                if (selectedTracks!![i].path == track.path) {
                    exists = true
                    break
                }
            }

            // Check for duplicates to prevent selecting same track twice
            if (!exists) {
                selectedTracks!!.add(track)
            }
        }

        /**
         * Stops at the first entry with the same path. The removal itself is done with the track
         * object passed in, not with the matched entry.
         */
        fun remove(track: Track) {
            for (i in 0 until selectedTracks!!.size) {
                if (selectedTracks!![i].path == track.path) {
                    selectedTracks!!.remove(track)
                    break
                }
            }
        }

        /**
         * Writes the selection size into the counter view of the Activity. Any exception, such as
         * a context that is not an Activity, is caught and only logged, so the counter stays as it
         * was.
         */
        fun updateCounter(context: Context) {
            try {
                val counterView = (context as Activity).findViewById<TextView>(R.id.PlaylistTracksCounter)
                if (selectedTracks != null) {
                    counterView.text = selectedTracks?.size.toString()
                }
            } catch (ignored: Exception) {
                Log.d("PlaylistsBuilderUI", "Something went wrong with setting playlist count!")
            }
        }
    }

    /**
     * Clears the selection only when asked to, and then redraws the list. The scroll back to the
     * top is posted with a 100 ms delay instead of running at once.
     */
    fun refresh(clearSelectedTracks: Boolean) {
        refreshPending = false
        if (selectedTracks != null && clearSelectedTracks) {
            selectedTracks!!.clear()
            updateCounter(context)
        }
        if (playlistsList != null && playlistsList!!.adapter != null) {
            playlistsList?.adapter?.notifyDataSetChanged()

            playlistsList?.postDelayed({
                playlistsList?.scrollToPosition(0)
            }, 100)
        }
    }

    /**
     * Fades the button in, then empties the selection and resets the counter to 0.
     */
    fun setupDiscardButton(discardButton: ImageButton) {
        discardButton.setOnClickListener {
            Animations()
                .alphaAnimation(0, 1, 350, discardButton)
            refresh(true)
        }
    }

        /**
         * Tries the placeholder with suffix 1, then 2, and so on, until the database reports no
         * playlist with that name. For example, if the names ending in 1 and 2 exist, it returns
         * the one ending in 3. The flag only chooses which placeholder string is used.
         */
        private fun generateUniqueName(
            generateRandomShufflePlaylist: Boolean

        ): String {
            // Generate unique dummy name for playlist
            var playlistName: String? = ""
            var playlistNameIsNotUnique = true
            var i = 1
            while (playlistNameIsNotUnique) {
                val playlistPlaceholderName =
                    if (generateRandomShufflePlaylist) context.getString(R.string.playlistShuffleDummyName) else context.getString(
                        R.string.playlistDummyName
                    )
                playlistName = "$playlistPlaceholderName $i"
                // Check if playlist name is unique
                val nameExists = database.playlistExists(playlistName!!)
                if (!nameExists) {
                    playlistNameIsNotUnique = false
                } else {
                    i++
                }
            }
            return playlistName!!
        }

        fun setupGenerateButton(
            generateButton: ImageButton,
            solvoLixPlaylistName: EditText
            ) {
            generateButton.setOnClickListener {
                Animations()
                    .alphaAnimation(0, 1, 350, generateButton)

                // Handle no audio files available
                if (TracksListGenerator.getTrackCount() == 0) {
                    Commons
                        .showToast(
                            context,
                            context.getString(R.string.no_audio_files_found),
                            Toast.LENGTH_SHORT
                        )
                    return@setOnClickListener
                }

                // The target is the library size capped at 50. With 30 tracks it is 30, and with
                // 200 tracks it is 50.
                val numOfSelectedTracks: Int
                numOfSelectedTracks = if (TracksListGenerator.getTrackCount() < 50) {
                    TracksListGenerator.getTrackCount()
                } else {
                    50
                }

                // Any manual selection is dropped, so the generated playlist holds only the random
                // picks.
                if (selectedTracks != null) {
                    selectedTracks!!.clear()
                }
                // add() skips paths that are already selected, so repeated draws do not count. The
                // loop runs until there are as many distinct tracks as the target, drawing from the
                // whole library once the builder's list is used up. If the adapter has no track
                // list, the loop is skipped and the selection stays empty.
                while (selectedTracks != null && adapter?.getTracks() != null
                    && (selectedTracks!!.size != numOfSelectedTracks)) {

                    // For example, if the adapter list has 10 tracks and the target is 50, picks
                    // come from the adapter until 10 distinct tracks are chosen, and after that
                    // from a copy of the whole library.
                    val track: Track? =
                        if (adapter!!.getTracks()!!.size == 0 || (selectedTracks!!.size >= adapter!!.getTracks()!!.size)) {
                                TracksListGenerator.getRandomTrack(TracksListGenerator.getTracksCopy())
                            }
                            else {
                                TracksListGenerator.getRandomTrack(adapter!!.getTracks()!!)
                            }

                    // A null draw adds nothing, and the loop simply draws again.
                    if (track != null) add(track)

                }

                val name = solvoLixPlaylistName.text.toString()

                // An empty name, or one that is already taken, becomes a unique shuffle
                // placeholder. Any other name is kept and joined to a placeholder by the escaped
                // separator, so the stored name is always new.
                val playlistName = if (name.isEmpty() || database.playlistExists(name)) {
                    generateUniqueName(true)
                } else {
                    "$name \u25e6 ${generateUniqueName(true)}"
                }

                // Save generated playlist to database
                val generatedPlaylistTracks: ArrayList<String> = ArrayList()
                // Only the track paths are stored in the database.
                for (track in selectedTracks!!) {
                    generatedPlaylistTracks.add(track.path)
                }

                // Create new wex playlist for database
                val newPlaylist: UserDefinedPlaylistObject =
                    database.createPlaylist(playlistName, generatedPlaylistTracks)

                // Update user playlists collection
                val savedPlaylistId = playlistLoader.addUserPlaylist(newPlaylist)

                // The pending playlist id and message are set before the tab opens so they are
                // already in place when it shows.
                PlaylistControlsUI.pendingScrollPlaylistId = savedPlaylistId
                PlaylistControlsUI.pendingMessage = context.getString(R.string.playlistRandomShuffleMessage)

                // Runs last, so the pending id and message are already set when the tab opens.
                Commons
                    .openPlaylistsTab(context)
            }
        }

        fun setupSaveButton(
            saveButton: ImageButton,
            solvoLixPlaylistName: EditText
        ) {
            saveButton.setOnClickListener {
                Animations()
                    .alphaAnimation(0, 1, 350, saveButton)

                // Handle empty playlist
                if (selectedTracks!!.isEmpty()) {
                    context.apply {
                        Commons
                            .showToast(
                                this,
                                getString(R.string.solvoLixPlaylistIsEmpty),
                                Toast.LENGTH_SHORT
                            )
                    }
                    return@setOnClickListener
                }

                var name = solvoLixPlaylistName.text.toString()
                var playlistNameValid: Boolean

                // If field left empty -> generate placeholder
                if (name.isEmpty()) {
                    playlistNameValid = true
                    name = generateUniqueName(false)
                } else {
                    // Check if playlist name is unique
                    val nameExists = database.playlistExists(name)
                    // In edit mode the field is locked to the playlist's own name, which always
                    // exists, so an existing name is allowed here.
                    playlistNameValid = !nameExists || editing
                }

                if (!playlistNameValid) {
                    context.apply {
                        Commons
                            .showToast(
                                this,
                                getString(R.string.playlistNameNotUnique),
                                Toast.LENGTH_SHORT
                            )
                    }
                    return@setOnClickListener
                }

                val trackPaths = ArrayList<String>()

                for (track in selectedTracks!!) {
                    trackPaths.add(track.path)
                }

                val savedPlaylistId: Int
                if (editing) {

                    // If there is no playlist, or it has no user-defined id, the click ends
                    // silently without saving.
                    val playlistId = playlist?.userDefinedPlaylistId ?: return@setOnClickListener

                    // Only the track paths are passed, so the playlist's name stays the same.
                    val updatedPlaylist = database.updatePlaylist(playlistId, trackPaths)
                    savedPlaylistId = playlistLoader.updateUserPlaylist(updatedPlaylist)

                    PlaylistControlsUI.pendingScrollPlaylistId = savedPlaylistId

                    // Reopen updated playlist if it's the current one
                    val updatedPlaylistObj =
                        WexPlaylistLoader.allPlaylists
                            ?.firstOrNull { it.playlistId == savedPlaylistId }
                    // The playlist is reopened only when it is the one currently open and the
                    // loader's list already holds its updated version.
                    val currentPlaylist = WexPlaylistLoader.currentPlaylist
                    if (currentPlaylist != null && currentPlaylist.playlistId == savedPlaylistId && updatedPlaylistObj != null) {
                        WexPlaylistLoader.openPlaylist(context, updatedPlaylistObj, false)
                    }
                } else {
                    // Create new wex playlist for database
                    val newPlaylist: UserDefinedPlaylistObject =
                        database.createPlaylist(name, trackPaths)

                    // Update user playlists collection
                    savedPlaylistId = playlistLoader.addUserPlaylist(newPlaylist)

                    PlaylistControlsUI.pendingScrollPlaylistId = savedPlaylistId
                }

                Commons
                    .openPlaylistsTab(context)
            }
        }

        /**
         * Waits for the recycler's message queue, then redraws the stored list and scrolls it to
         * the given position after another 100 ms.
         */
        private fun scrollToPositionDelayed(recycler: RecyclerView, position: Int) {
            recycler.post {
                playlistsList?.adapter?.notifyDataSetChanged()
                playlistsList?.postDelayed({
                    playlistsList?.scrollToPosition(position)
                }, 100)
            }
        }

    /**
     * Must be called before any button is used. It replaces the shared selection with a new empty
     * list, which drops anything an earlier instance had selected.
     */
    fun setupRecycler(playlistsListView: RecyclerView, editing: Boolean, editName: EditText?) {
        selectedTracks = ArrayList()

        this.editing = editing

        // Init adapter
        adapter = SolvoLixAdapter(context)

        playlistsList = playlistsListView
        // Set up controls
        playlistsListView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        playlistsListView.setHasFixedSize(true)
        playlistsListView.itemAnimator = null
        val snapHelper = MultiSnapHelper(SnapGravity.START, 1, 200f)
        snapHelper.attachToRecyclerView(playlistsListView)
        playlistsListView.adapter = adapter

        // In edit mode the name field is disabled and dimmed to 0.4 alpha, so save always sees the
        // playlist's current name.
        if (editing) {
            editName!!.isEnabled = false
            editName.isClickable = false
            editName.isFocusable = false
            editName.isActivated = false
            editName.alpha = 0.4f
            playlistName = playlist?.folderPlaylistOrAlbumName.toString()
            editName.setText(playlistName)

            // Each playlist track is swapped for the library's own Track with the same path. The
            // index is used directly, so every path must be present in the library. This throws if
            // the playlist or its track list is null.
            for (track in playlist?.tracks!!) {
                val trackIndex = TracksListGenerator.indexOfTrackPath(track.path)
                val trackToBeSelected = TracksListGenerator.getTracksCopy()[trackIndex]
                add(trackToBeSelected)
            }
            updateCounter(context)

            // Scrolls to the first selected track's position in the library so it is in view.
            if (selectedTracks != null && selectedTracks!!.isNotEmpty()) {
                val firstTrackIndex =
                    TracksListGenerator.indexOfTrackPath(selectedTracks!![0].path)
                scrollToPositionDelayed(playlistsListView, firstTrackIndex)
            }
        }

        // Attach sorting panel for playlist builder
        SortView(
            context,
            playlistsListView,
            ArtistSortSettings()
        ) { settings ->
            val currentList = adapter?.getTracks()
            val selectedOption = settings.sortOption

            when (selectedOption) {

                ArtistSortOption.TITLE -> {
                    settings.sortOption = ArtistSortOption.TITLE
                    val isAscending = settings.isEnabled
                    if (isAscending) {
                        currentList!!.sortBy { it.title }
                    } else {
                        currentList!!.sortByDescending { it.title }
                    }
                }

                ArtistSortOption.ARTIST -> {
                    settings.sortOption = ArtistSortOption.ARTIST
                    val isAscending = settings.isEnabled
                    if (isAscending) {
                        currentList!!.sortBy { it.artist }
                    } else {
                        currentList!!.sortByDescending { it.artist }
                    }
                }

                ArtistSortOption.DURATION -> {
                    settings.sortOption = ArtistSortOption.DURATION
                    val isAscending = settings.isEnabled
                    if (isAscending) {
                        currentList!!.sortBy { it.duration }
                    } else {
                        currentList!!.sortByDescending { it.duration }
                    }
                }

                ArtistSortOption.BITRATE -> {
                    settings.sortOption = ArtistSortOption.BITRATE
                    val isAscending = settings.isEnabled
                    if (isAscending) {
                        currentList!!.sortBy { it.bitrate }
                    } else {
                        currentList!!.sortByDescending { it.bitrate }
                    }

                }
                else -> {
                }
            }
        }.attachSortingPanel()
    }

    /**
     * The selection is emptied but stays non-null, and the adapter is detached before the database
     * is closed and the loader's user playlists are cleared.
     */
    fun reset() {
        refreshPending = false
        selectedTracks?.clear()

        playlistsList?.adapter = null

        database.close()
        playlistLoader.clearUserPlaylists()
    }
}
