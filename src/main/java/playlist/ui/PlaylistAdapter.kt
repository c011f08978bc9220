/*
 * Shows playlists in a RecyclerView, reading every row from the shared
 * WexPlaylistLoader.displayedPlaylists list, which publishResults rebuilds from filter results
 * with the default playlists put in front. getItemViewType maps each playlist type to a layout
 * code, onCreateViewHolder inflates that layout, and the holder looks up only the views that
 * layout has. onBindViewHolder hands the row to a PlaylistBinder that fills it in. Folder rows
 * start a background artwork load whose Job is stored on the holder, so the next bind of that row
 * can cancel it. Row taps and the delete and edit buttons open, remove or edit playlists through
 * WexPlaylistLoader, PlaylistImporter and SolvoLixActivity.
 */
package playlist.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Filter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.zennerel.core.artist_track_info_puller.cache.ArtistDetailsCache
import com.zennerel.common.Commons
import com.zennerel.common.animation.Animations
import app.image.ImageManager
import app.metadata.MetadataFetcher
import app.playlist.ui.PlaylistControlsUI
import app.search.Filterable
import app.search.ItemsFilter
import com.zennerel.common.misc.ElementSizeManager
import com.zennerel.activities.SolvoLixActivity
import com.zennerel.core.tracks_playlists_manager.playlists.PlaylistImporter
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.model.Playlist
import com.zennerel.model.PlaylistTypeEnum.ALL_TRACKS_PLAYLIST
import com.zennerel.model.PlaylistTypeEnum.CREATE_NEW_PLAYLIST
import com.zennerel.model.PlaylistTypeEnum.FOLDER_PLAYLIST
import com.zennerel.model.PlaylistTypeEnum.IMPORT_PLAYLIST_XSPF
import com.zennerel.model.PlaylistTypeEnum.USER_PLAYLIST
import com.zennerel.music_player.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.zennerel.common.file_path.FilePath
import sorting.SortView
import java.io.File

/**
 * sortView may be null, in which case publishResults shows filter results in the order the filter
 * produced them.
 */
@Suppress("PrivatePropertyName")
class PlaylistAdapter(private val context: Context, private val sortView: SortView?)
    : RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder>(), Filterable<Playlist> {

    /**
     * Holds only the most recently launched artwork load, because each launchArtworkLoad call
     * overwrites it; the binder copies it into the holder right after launching.
     */
    private var loadJob: Job? = null
    private val logTag = "PlaylistViewAdapter"
    /**
     * Artwork loads run here, off the main thread, and switch to Dispatchers.Main only to write
     * into views.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Default)
    private val artistPuller = ArtistDetailsCache()
    /**
     * Used for clearUserPlaylists and deleteUserPlaylist; the rest of the playlist state is read
     * through WexPlaylistLoader's static members.
     */
    private val loader = WexPlaylistLoader(context)

    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        // The binder does all its work in its init block, so constructing it is the whole bind,
        // and no reference to it is kept.
        PlaylistBinder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder {
        // The codes come from getItemViewType: 1 for the create, import and all-tracks rows, 2 for
        // user playlists, and anything else (3, folders) gets the folder layout.
        val view = when (viewType) {
            1 -> LayoutInflater.from(parent.context).inflate(R.layout.element_playlist_listview_metadata,
                parent, false)
            2 -> LayoutInflater.from(parent.context).inflate(R.layout.element_playlist_listview_user_defined,
                parent, false)
            else -> LayoutInflater.from(parent.context).inflate(R.layout.element_playlist_listview_folder,
                parent, false)
        }

        // viewType is passed on so the holder looks up only the views that exist in the inflated
        // layout.
        return PlaylistViewHolder(view, parent, viewType)
    }

    fun cancelPendingLoads() {
        // Cancel any pending artwork loads
        loadJob?.cancel()
        loadJob = null
        loader.clearUserPlaylists()
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun publishResults(resultsToPost: ArrayList<Playlist>) {

        // The old list object is emptied before the field is pointed at resultsToPost.
        WexPlaylistLoader.displayedPlaylists?.clear()
        WexPlaylistLoader.displayedPlaylists = resultsToPost
        // The defaults go in at index 0, so they always lead the list whatever the filter matched;
        // resultsToPost itself now contains them.
        WexPlaylistLoader.displayedPlaylists?.addAll(0, WexPlaylistLoader.defaultPlaylists!!)

        // Sorting runs after the defaults are inserted, so it sees the full displayed list.
        sortView?.applySort()

        // A full refresh is used because both the contents and the length of the list may have
        // changed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // Returns 0 until a list has been published, so the RecyclerView shows nothing rather than
        // failing.
        return if(WexPlaylistLoader.displayedPlaylists != null) {
            WexPlaylistLoader.displayedPlaylists!!.size
        } else {
            0
        }
    }

    override fun getFilter(): Filter {
            // The filter works on a copy of all playlists with the defaults removed, so a search
            // never hides or duplicates them; publishResults adds them back at the top.
            val items = ArrayList(WexPlaylistLoader.allPlaylists!!)
            items.removeAll(WexPlaylistLoader.defaultPlaylists!!.toSet())

            // Names of the Playlist properties the filter matches the query text against.
            val params = arrayListOf("folderPlaylistOrAlbumName", "parentFolderOrArtist")
            return ItemsFilter(this, items, params)
    }

    override fun getItemViewType(position: Int): Int {

        // The when covers every playlist type without an else, so adding a new type forces a new
        // case here.
        return when (WexPlaylistLoader.displayedPlaylists!![position].playlistType) {
            FOLDER_PLAYLIST -> 3
            CREATE_NEW_PLAYLIST, IMPORT_PLAYLIST_XSPF, ALL_TRACKS_PLAYLIST -> 1
            USER_PLAYLIST -> 2
        }
    }

    // Loads the playlist artwork: folder image first, then artist artwork, then the first track's embedded picture
    private fun launchArtworkLoad(context: Context, playlist: Playlist?, view: ImageView?) {
        // If either argument is null, nothing is launched and loadJob keeps its previous value.
        if (playlist != null && view != null) {
            loadJob = scope.launch {
                try {
                    // Step one searches the playlist's root folder for an image; an empty path
                    // means none was found.
                    val artworkPath = FilePath.findFirstImagePath(playlist.rootPathOfPlaylist)
                    if (artworkPath.isNotEmpty()) {
                        val uri = FilePath.getImageContentUri(context, File(artworkPath))
                        withContext(Dispatchers.Main) {
                            // A content URI is preferred, and the raw file path is used when no
                            // URI could be resolved for the file.
                            if (uri != null) {
                                ImageManager.loadImageInto(context, uri.toString(), null, view,
                                    R.drawable.baseline_album_white_48dp)
                            } else {
                                ImageManager.loadImageInto(context, artworkPath, null, view,
                                    R.drawable.baseline_album_white_48dp)
                            }
                            // Each successful path fades the image in over 350 ms and then
                            // returns, so later fallbacks are skipped.
                            Animations().alphaAnimation(0, 1, 350L, view)
                        }
                        return@launch
                    }

                    // Step two looks up artwork for the first track's artist; a playlist with no
                    // tracks skips straight to step three.
                    val artist = if (playlist.tracks.size > 0) playlist.tracks[0].artist else null
                    if (artist != null) {
                        val details = artistPuller.getArtistDetails(context, artist)
                        val artworkAsUrl = details?.artworkAsUrl
                        if (artworkAsUrl!!.isNotEmpty()) {
                            // The artist artwork is decoded at 88 by 88, with the note icon used
                            // if it cannot be loaded.
                            val bitmap = ImageManager.loadSizedBitmap(context, artworkAsUrl,
                                R.drawable.twotone_music_note_white_24dp, 88, 88)
                            withContext(Dispatchers.Main) {
                                view.setImageBitmap(bitmap)
                                view.contentDescription = artist
                                Animations().alphaAnimation(0, 1, 350L, view)
                            }
                            return@launch
                        }
                    }

                    val track = if (playlist.tracks.size > 0) playlist.tracks[0] else null
                    // Step three reads the picture embedded in the first track's file; with no
                    // tracks or no picture, the default album icon is shown.
                    val embeddedArt = if (track != null) MetadataFetcher.extractEmbeddedArt(track.path) else null
                    if (embeddedArt == null) {
                        withContext(Dispatchers.Main) {
                            // With no tracks the description becomes null.
                            view.contentDescription = track?.title
                            view.setImageResource(R.drawable.baseline_album_white_48dp)
                        }
                        return@launch
                    }

                    // The embedded bytes are decoded to full size and then scaled to 88 by 88, the
                    // same size as the artist artwork.
                    val bitmap = ImageManager.resizeBitmap(88, 88,
                        BitmapFactory.decodeByteArray(embeddedArt, 0, embeddedArt.size))
                    withContext(Dispatchers.Main) {
                        view.setImageBitmap(bitmap)
                        view.contentDescription = track?.title
                        Animations().alphaAnimation(0, 1, 350L, view)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Created once per bind; it is a ViewModel only for its viewModelScope, in which the whole
     * bind runs as one coroutine.
     */
    inner class PlaylistBinder(private val holder: PlaylistViewHolder, private val position: Int) : ViewModel() {
        private var playlist: Playlist? = null

        init {
            viewModelScope.launch {
                // A load started for this row's earlier playlist must not write into it now.
                holder.artworkJob?.cancel()
                // The position is checked against the current list length, because the list may
                // have been replaced between scheduling and running.
                if (position < WexPlaylistLoader.displayedPlaylists!!.size) {
                    playlist = WexPlaylistLoader.displayedPlaylists!![position]

                    if (playlist != null) {
                        when (playlist!!.playlistType) {
                            FOLDER_PLAYLIST -> {

                                holder.parentFolderView!!.text = playlist!!.parentFolderOrArtist
                                holder.nameView!!.text = playlist!!.folderPlaylistOrAlbumName

                                // While scrolling only the names are written, and counts, duration
                                // and artwork keep whatever the recycled view held.
                                if (!isScrolling) {
                                    holder.totalTracksView!!.text = String.format("%s %s", context.getString(R.string.tracks), playlist!!.size)
                                    // The number shown is two less than the adapter position; for
                                    // example, position 5 shows 3.
                                    holder.positionCountView!!.text = (position - 2).toString()
                                    val duration = WexPlaylistLoader.getDurationText(playlist)
                                    holder.durationView!!.text = if(duration.isNotEmpty()) String.format("%s %s", context.getString(R.string.duration), duration) else ""
                                    // The artwork load is started only for folder rows; the other
                                    // types set a fixed icon.
                                    launchArtworkLoad(context, playlist, holder.imageView!!)
                                    // This reads the job that launchArtworkLoad has just stored,
                                    // so the row can cancel it on its next bind.
                                    holder.artworkJob = loadJob
                                }
                            }
                            USER_PLAYLIST -> {
                                holder.parentFolderView!!.text = " - "
                                holder.nameView!!.text = playlist!!.folderPlaylistOrAlbumName
                                if (!isScrolling) {
                                    // The click listeners are attached only when not scrolling; a
                                    // row bound during a scroll keeps the listeners from its
                                    // previous bind, which point at that bind's playlist.
                                    holder.removeButton!!.setOnClickListener { onDeleteClick(it) }
                                    holder.editButton!!.setOnClickListener { onEditClick(it) }
                                    holder.totalTracksView!!.text = String.format("%s %s", context.getString(R.string.tracks), playlist!!.size)
                                    holder.positionCountView!!.text = (position - 2).toString()
                                    val duration = WexPlaylistLoader.getDurationText(playlist)
                                    holder.durationView!!.text = if(duration.isNotEmpty()) String.format("%s %s", context.getString(R.string.duration), duration) else ""
                                    // User playlists always show the person icon; no artwork is
                                    // loaded for them.
                                    holder.imageView!!.setImageResource(R.drawable.baseline_person_white_48dp)
                                }
                            }
                            CREATE_NEW_PLAYLIST -> {
                                holder.parentFolderView!!.text = playlist!!.parentFolderOrArtist
                                holder.nameView!!.text = playlist!!.folderPlaylistOrAlbumName

                                holder.imageView!!.setImageResource(R.drawable.baseline_add_circle_white_48dp)
                            }
                            IMPORT_PLAYLIST_XSPF -> {
                                holder.parentFolderView!!.text = playlist!!.parentFolderOrArtist
                                holder.nameView!!.text = playlist!!.folderPlaylistOrAlbumName

                                holder.imageView!!.setImageResource(R.drawable.ic_baseline_import_export_24)
                            }
                            ALL_TRACKS_PLAYLIST -> {
                                // For example, it shows the parent text, a bullet, and then the
                                // tracks label followed by the size.
                                holder.parentFolderView!!.text = String.format("%s ◦ %s %s", playlist!!.parentFolderOrArtist,
                                    context.getString(R.string.tracks), playlist!!.size)
                                holder.nameView!!.text = playlist!!.folderPlaylistOrAlbumName

                                holder.imageView!!.setImageResource(R.drawable.baseline_album_white_48dp)
                            }
                        }

                        // Set the background color based on selection state
                        val selection = PlaylistControlsUI.selectedIndex
                        // Only the row whose position equals selectedIndex is tinted; every other
                        // row, and every row when nothing is selected, is cleared to transparent,
                        // so recycled views do not keep an old highlight.
                        if (selection == null || selection != position) {
                            holder.mainLayout?.setBackgroundColor(Color.TRANSPARENT)
                        } else {
                            holder.mainLayout?.setBackgroundColor(ContextCompat.getColor(context, R.color.playlist_builder_selected_track_color))
                        }
                    }
                }
            }
        }

        private fun onDeleteClick(view: View) {
            Animations().alphaAnimation(0, 1, 350L, holder.removeButton!!)
            // The deletion uses the playlist captured at bind time, not the current adapter
            // position; a playlist without a user-defined id is not deleted.
            val userDefinedPlaylistId = playlist?.userDefinedPlaylistId
            if(userDefinedPlaylistId != null) {
                loader.deleteUserPlaylist(userDefinedPlaylistId)
            }

            val currentPlaylist = WexPlaylistLoader.currentPlaylist
            // The current playlist is matched by playlistId, not by object identity.
            val currentWasDeleted = currentPlaylist != null && currentPlaylist.playlistId == playlist!!.playlistId

            // The deleted playlist was the current one: open a default playlist instead
            if(currentWasDeleted) {
                val allTracksPlaylist = WexPlaylistLoader.defaultPlaylists?.get(2)
                // Index 2 of the default playlists is opened as a copy, with false as the third
                // argument, where a normal row tap passes true.
                WexPlaylistLoader.openPlaylist(context, allTracksPlaylist!!.copy(), false)
            }

            // we've deleted the playlist, nothing left to highlight!
            PlaylistControlsUI.selectedIndex = null
            // The refresh runs after the deletion and the selection reset, so the rebuilt list no
            // longer contains the playlist and has nothing highlighted.
            PlaylistControlsUI.refreshListView(context, true, "onDeletePlaylist")
        }

        private fun onEditClick(view: View) {

            Animations().alphaAnimation(0, 1, 350L, holder.editButton!!)

            // Start SolvoLixActivity with the intent to edit this playlist
            val intent = Intent(context, SolvoLixActivity::class.java)
            intent.putExtra("editingPlaylist", true)
            // SolvoLixActivity receives the editing flag and the playlist id under these keys; the
            // create row starts it without either extra.
            intent.putExtra("idOfPlaylist", playlist!!.playlistId)
            // The flag is set because the adapter's context need not be an Activity, and Android
            // requires a new task to start an activity from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Commons.startActivity(context, intent, false)
        }
    }

    /**
     * The view fields are null whenever the inflated layout lacks them; for example, type 1 rows
     * have no count, duration or buttons, and the binder only touches those fields for the folder
     * and user types.
     */
    inner class PlaylistViewHolder(itemView: View, parent: ViewGroup, viewType: Int) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Kept private, and reached by HeightLayoutListener through the holder, to apply the
         * computed row height.
         */
        private var rootLayout: LinearLayout? = null
        var mainLayout: LinearLayout? = null
            private set
        var imageView: ImageView? = null
            private set
        var parentFolderView: TextView? = null
            private set
        var positionCountView: TextView? = null
            private set
        var nameView: TextView? = null
            private set
        var totalTracksView: TextView? = null
            private set
        var durationView: TextView? = null
            private set
        var removeButton: AppCompatImageView? = null
            private set
        var editButton: AppCompatImageView? = null
            private set
        /** The artwork load started by this row's latest bind. */
        var artworkJob: Job? = null

        init {
            rootLayout = itemView.findViewById(R.id.root_playlist_element)
            mainLayout = itemView.findViewById(R.id.playlistElementMainLayout)

            // Row height comes from ElementSizeManager; until it has calculated a size, the height
            // is set by a layout listener once the parent has been measured.
            val layoutParams = rootLayout!!.layoutParams

            if (!ElementSizeManager.isThereListViewElementsSizeCalculated()) {
                parent.viewTreeObserver.addOnGlobalLayoutListener(
                    HeightLayoutListener(parent, layoutParams, parent, this)
                )
            } else {
                // The size is already known, so the height is applied right away from the parent's
                // current height.
                layoutParams.height = ElementSizeManager.getListViewElementsPerScrollSize(parent.height, parent)
                rootLayout!!.layoutParams = layoutParams
            }

            // The codes match onCreateViewHolder: 1 for the metadata layout, 2 for the
            // user-defined layout, and anything else for the folder layout.
            when (viewType) {

                // Metadata Playlist view
                1 -> {
                    imageView = itemView.findViewById(R.id.playlistImage)
                    parentFolderView = itemView.findViewById(R.id.playlist_parent_folder_name)
                    nameView = itemView.findViewById(R.id.playlist_name)
                }
                // User Defined Playlist view
                2 -> {
                    imageView = itemView.findViewById(R.id.playlistImage)
                    positionCountView = itemView.findViewById(R.id.playlist_position_count)
                    parentFolderView = itemView.findViewById(R.id.playlist_pre_name)
                    nameView = itemView.findViewById(R.id.playlist_name)
                    totalTracksView = itemView.findViewById(R.id.playlist_total_tracks)
                    durationView = itemView.findViewById(R.id.playlist_total_tracks_duration)
                    removeButton = itemView.findViewById(R.id.playlist_remove)
                    editButton = itemView.findViewById(R.id.playlist_edit)
                }
                // Default: Folder Playlist view
                else -> {
                    imageView = itemView.findViewById(R.id.playlistImage)
                    parentFolderView = itemView.findViewById(R.id.playlist_parent_folder_name)
                    positionCountView = itemView.findViewById(R.id.playlist_position_count)
                    nameView = itemView.findViewById(R.id.playlist_name)
                    totalTracksView = itemView.findViewById(R.id.playlist_total_tracks)
                    durationView = itemView.findViewById(R.id.playlist_total_tracks_duration)
                }
            }

            // Item's click listener
            rootLayout!!.setOnClickListener { onItemClick(it) }
        }

        private fun onItemClick(view: View) {
            Animations().alphaAnimation(0, 1, 350L, rootLayout!!)

            // Reads from the shared list at click time, so the click acts on whatever currently
            // sits at this position. While the list is being redrawn the row has no position, and
            // the click does nothing.
            val playlist = WexPlaylistLoader.displayedPlaylists!!.getOrNull(adapterPosition) ?: return
            when (playlist.playlistType) {
                CREATE_NEW_PLAYLIST -> {
                    val intent = Intent(context, SolvoLixActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    Commons.startActivity(context, intent, false)
                }
                IMPORT_PLAYLIST_XSPF -> {
                    // The import row only opens the file chooser; the import itself happens in
                    // PlaylistImporter.
                    PlaylistImporter().openPlaylistChooser(context)
                }
                else -> {
                    // Folder, user and all-tracks rows all open their playlist directly.
                    WexPlaylistLoader.openPlaylist(context, playlist, true)
                }
            }
        }

        /**
         * A one-shot listener: view and group are both the parent, and params are the row's layout
         * params.
         */
        inner class HeightLayoutListener(
            private val view: ViewGroup,
            private val params: ViewGroup.LayoutParams,
            private val group: ViewGroup,
            private val holder: PlaylistViewHolder
        ) :
            ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                // Global layout can fire before the parent has a size, so the listener waits until
                // both dimensions are positive and then removes itself, so the height is set only
                // once.
                if(view.measuredHeight > 0 && view.measuredWidth > 0) {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    params.height = ElementSizeManager.getListViewElementsPerScrollSize(group.height, group)
                    holder.rootLayout!!.layoutParams = params
                }
            }
        }
    }

    companion object {
        /**
         * Shared by every adapter instance and read at bind time; rows bound while it is true keep
         * stale counts, durations and artwork until they are bound again.
         */
        var isScrolling = false
    }
}
