/*
 * Shows the playlists held in WexPlaylistLoader.playlistsFiltered as RecyclerView rows. Each row
 * gets one of two layouts, chosen by its parentFolderName: user-defined playlists also get remove
 * and edit buttons. Holders size their root element through ElementSizeManager. Each bind starts a
 * LoadPlaylistViewModel whose coroutine fills the row by playlist type. Filtering writes its
 * results back into the shared filtered list, and a row click either opens SolvoLixActivity or
 * resets the history, the queue and WexTracksLoader.tracksFiltered to make that playlist active.
 */
package com.zennerel.views.listview_adapters.playlists

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Filter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView

import com.zennerel.activities.SolvoLixActivity
import com.zennerel.activities.R
import com.zennerel.common.animation.Animations
import com.zennerel.common.file_path.FilePath
import com.zennerel.common.image_manager.ImageManager
import com.zennerel.common.misc.ElementSizeManager
import com.zennerel.core.media_player.models.PlayedHistoryState
import com.zennerel.core.media_player.models.TrackQueueState
import com.zennerel.core.searching_filter.ItemsFilter
import com.zennerel.core.searching_filter.WexFilterable
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.core.tracks_playlists_manager.tracks.WexTracksLoader
import com.zennerel.model.Playlist
import com.zennerel.model.PlaylistTypeEnum
import com.zennerel.ui_handles.menu.MenuControls
import com.zennerel.ui_handles.playlists.PlaylistsUI

import java.io.File

import kotlinx.coroutines.launch

/**
 * The lint check is suppressed because updateFilteredData refreshes the whole list with
 * notifyDataSetChanged.
 */
@SuppressLint("NotifyDataSetChanged")
class PlaylistViewAdapter(val context: Context) : RecyclerView.Adapter<PlaylistViewAdapter.PlaylistViewHolder>(), WexFilterable<Playlist> {
    private val tag = "PlaylistViewAdapter"
    private val animation = Animations()
    companion object {
        // Shared by every adapter instance: while true, the USER_PLAYLIST and FOLDER_PLAYLIST
        // binds skip setting the image, so a recycled row keeps its previous picture.
        var isScrolling: Boolean = false
    }

    /**
     * Only this instance's removePlaylist call goes through this field; list reads use
     * WexPlaylistLoader's shared members.
     */
    var wexPlaylistLoader = WexPlaylistLoader(context)

    override fun getItemViewType(position: Int): Int {
        // Returns 1 when parentFolderName equals the userDefinedPlaylistConst string and 2 for
        // anything else, including a null folder name; onCreateViewHolder and the holder both
        // branch on this number.
        val playlist = WexPlaylistLoader.playlistsFiltered!![position]
        return if (playlist.copy()!!.parentFolderName.equals(context.getString(R.string.userDefinedPlaylistConst))) 1 else 2
    }

    // Inflate item layout and return viewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewAdapter.PlaylistViewHolder {
        val view: View
        // The user-defined layout is the only one with the playlist_remove and playlist_edit
        // views, and viewType is passed on so the holder knows which ids exist.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.element_playlist_listview_user_defined, parent, false)
        } else {
            view = LayoutInflater.from(parent.context).inflate(R.layout.element_playlist_listview, parent, false)
        }
        return PlaylistViewHolder(view, parent, viewType)
    }

    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        // Initiating the Loader.
        LoadPlaylistViewModel(holder, position).apply {  }
    }

    /**
     * A null filtered list counts as empty rather than failing.
     */
    override fun getItemCount(): Int = if(WexPlaylistLoader.playlistsFiltered != null) WexPlaylistLoader.playlistsFiltered!!.size else 0

    // Filter the content
    override fun getFilter(): Filter {
        // The filter matches on the name and parentFolderName fields of a copy of the full
        // playlists list, so that list must be non-null here.
        return ItemsFilter(this, ArrayList(WexPlaylistLoader.playlists!!), arrayListOf("name", "parentFolderName"))
    }

    // Set filtered items to arraylist and notify the adapter.
    override fun updateFilteredData(resultsToPost: ArrayList<Playlist>) {
        // The old list object is emptied in place before the reference is replaced, so other code
        // still holding that object sees it empty.
        if (WexPlaylistLoader.playlistsFiltered != null) WexPlaylistLoader.playlistsFiltered!!.clear()
        WexPlaylistLoader.playlistsFiltered = resultsToPost
        notifyDataSetChanged()
    }

    // ViewHolder class for the RecyclerView
    inner class PlaylistViewHolder(view: View, parent: ViewGroup, viewType: Int) :
        RecyclerView.ViewHolder(view) {
        /**
         * These stay nullable because init sets them per viewType; removePlaylist and editPlaylist
         * remain null for type 2 holders, and the USER_PLAYLIST bind dereferences them with !!, so
         * that bind must only reach type 1 holders.
         */
        private var rootPlaylistElement: LinearLayout? = null
        var playlistImage: ImageView? = null
        var playlistParentFolderName: TextView? = null
        var playlistName: TextView? = null
        var playlistTotalTracks: TextView? = null
        // Elements for User_Defined playlists.
        var removePlaylist: AppCompatImageView? = null
        var editPlaylist: AppCompatImageView? = null

        init {
            val layoutParams: ViewGroup.LayoutParams
            // The two branches differ only in the parent-folder TextView id and the extra buttons
            // of the user-defined layout.
            if (viewType == 1) {
                rootPlaylistElement = view.findViewById(R.id.root_playlist_element) as LinearLayout
                layoutParams = rootPlaylistElement!!.layoutParams

                // Getting element height per scroll.
                if (ElementSizeManager.isThereListViewElementsSizeCalculated()) {
                    layoutParams.height = ElementSizeManager.getListViewElementsPerScrollSize(parent.height, parent)
                    rootPlaylistElement!!.layoutParams = layoutParams
                } else {
                    // Wait until the parent has been measured before sizing the element.
                    parent.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            if (parent.measuredHeight > 0 && parent.measuredWidth > 0) {
                                // Removing the listener inside its own callback makes the resize
                                // happen once; passes that report a zero size keep it registered
                                // and waiting.
                                parent.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                layoutParams.height = ElementSizeManager.getListViewElementsPerScrollSize(parent.height, parent)
                                rootPlaylistElement!!.layoutParams = layoutParams
                            }
                        }
                    })
                }

                playlistImage = view.findViewById(R.id.playlistImage) as ImageView
                playlistParentFolderName = view.findViewById(R.id.playlist_pre_name) as TextView
                playlistName = view.findViewById(R.id.playlist_name) as TextView
                playlistTotalTracks = view.findViewById(R.id.playlist_total_tracks) as TextView
                // Elements for User_Defined Playlists.
                removePlaylist = view.findViewById(R.id.playlist_remove) as AppCompatImageView
                editPlaylist = view.findViewById(R.id.playlist_edit) as AppCompatImageView
            }
            else {
                rootPlaylistElement = view.findViewById(R.id.root_playlist_element) as LinearLayout
                layoutParams = rootPlaylistElement!!.layoutParams

                // Getting element height per scroll.
                if (ElementSizeManager.isThereListViewElementsSizeCalculated()) {
                    layoutParams.height = ElementSizeManager.getListViewElementsPerScrollSize(parent.height, parent)
                    rootPlaylistElement!!.layoutParams = layoutParams
                } else {
                    // Wait until the parent has been measured before sizing the element.
                    parent.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            if (parent.measuredHeight > 0 && parent.measuredWidth > 0) {
                                parent.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                layoutParams.height = ElementSizeManager.getListViewElementsPerScrollSize(parent.height, parent)
                                rootPlaylistElement!!.layoutParams = layoutParams
                            }
                        }
                    })
                }

                playlistImage = view.findViewById(R.id.playlistImage) as ImageView
                // The folder layout uses playlist_parent_folder_name where the user-defined layout
                // uses playlist_pre_name.
                playlistParentFolderName = view.findViewById(R.id.playlist_parent_folder_name) as TextView
                playlistName = view.findViewById(R.id.playlist_name) as TextView
                playlistTotalTracks = view.findViewById(R.id.playlist_total_tracks) as TextView
            }

            // Click listeners.
            rootPlaylistElement!!.setOnClickListener {
                // First play click animation.
                animation.alphaAnimation(0, 1, 400, rootPlaylistElement!!)
                // The position is read at click time, so it follows the row after rebinds;
                // getPlaylist returns null for NO_POSITION or a stale index, and the click then
                // does nothing.
                val playlist = getPlaylist(absoluteAdapterPosition)
                if (playlist != null) {
                    // Checking to see if its to create new playlist.
                    if (playlist.name == context.getString(R.string.createNewPlaylist)) {
                        val intent = Intent(
                            context,
                            (com.zennerel.activities.SolvoLixActivity::class.java)
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } else {
                        // set current active playlist
                        setCurrentActivePlaylist(context, playlist)
                    }
                }
            }
        }
    }

    /**
     * One instance is created per bind, and its init alone does the work of filling holder for
     * viewPosition.
     */
    inner class LoadPlaylistViewModel(
        private val holder: PlaylistViewHolder, private val viewPosition: Int
    ): ViewModel() {
        private var currentPlaylist: Playlist? = null

        init {
            viewModelScope.launch {
                // The index is checked again inside the coroutine, so a list that shrank to 3
                // items leaves a bind for position 5 untouched instead of throwing.
                if(viewPosition < WexPlaylistLoader.playlistsFiltered!!.size) {
                    currentPlaylist = WexPlaylistLoader.playlistsFiltered!![viewPosition]

                    if (currentPlaylist != null) {
                        // Set child elements of View.
                        when(PlaylistTypeEnum.parentFolderNameToPlaylistTypeEnum(context, currentPlaylist!!.parentFolderName ?: "")) {
                            PlaylistTypeEnum.USER_PLAYLIST -> {
                                // Handle remove click.
                                holder.removePlaylist!!.setOnClickListener {
                                    animation.alphaAnimation(0, 1, 400, holder.removePlaylist!!)
                                    // The playlist is removed by name, and the list view is then
                                    // refreshed so the row disappears.
                                    wexPlaylistLoader.removePlaylist(currentPlaylist!!.name!!)
                                    PlaylistsUI.refreshPlaylistsListView()
                                }

                                // Handle edit click.
                                holder.editPlaylist!!.setOnClickListener {
                                    animation.alphaAnimation(0, 1, 400, holder.editPlaylist!!)
                                    val intent = Intent(
                                        context,
                                        (SolvoLixActivity::class.java)
                                    )
                                    // These extras tell SolvoLixActivity to edit rather than
                                    // create, and which playlist by name.
                                    intent.putExtra("editingPlaylist", true)
                                    intent.putExtra("nameOfPlaylist", currentPlaylist!!.name)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    context.startActivity(intent)
                                }

                                holder.playlistParentFolderName!!.text = " - "
                                holder.playlistName!!.text = currentPlaylist!!.name

                                // For a playlist of size 12 this shows the tracks label followed
                                // by " 12".
                                holder.playlistTotalTracks!!.text = "${context.getString(R.string.tracks)} ${currentPlaylist!!.size}"
                                if(!isScrolling) // setting the image.
                                    holder.playlistImage!!.setImageResource(R.drawable.baseline_person_white_48dp)
                            }

                            // The add icon is set even while scrolling, unlike the other two
                            // types.
                            PlaylistTypeEnum.CREATE_NEW_PLAYLIST -> {
                                holder.playlistParentFolderName!!.text = " - "
                                holder.playlistTotalTracks!!.text = " - "
                                holder.playlistName!!.text = currentPlaylist!!.name
                                holder.playlistImage!!.setImageResource(R.drawable.baseline_add_circle_white_48dp)
                            }

                            PlaylistTypeEnum.FOLDER_PLAYLIST -> {
                                holder.playlistParentFolderName!!.text = currentPlaylist!!.parentFolderName
                                holder.playlistName!!.text = currentPlaylist!!.name
                                holder.playlistTotalTracks!!.text = "${context.getString(R.string.tracks)} ${currentPlaylist!!.size}"
                                if(!isScrolling) { // setting the image.
                                    // A non-empty imagePath is turned into a content URI and
                                    // loaded with the album icon as placeholder; an empty path or
                                    // a null URI shows the album icon directly.
                                    if (currentPlaylist!!.imagePath.isNotEmpty()) {
                                        val imageUri = FilePath.getImageContentUri(
                                            context,
                                            File(currentPlaylist!!.imagePath)
                                        )
                                        // If no content URI is found for the image file, the row
                                        // shows the placeholder.
                                        imageUri?.let { uri ->
                                            ImageManager.imageLoader(
                                                context,
                                                uri.toString(),
                                                holder.playlistImage!!,
                                                R.drawable.baseline_album_white_48dp
                                            )
                                        } ?: holder.playlistImage!!.setImageResource(R.drawable.baseline_album_white_48dp)
                                    } else {
                                        holder.playlistImage!!.setImageResource(R.drawable.baseline_album_white_48dp)
                                    }
                                }
                            }

                            else -> {}
                        }
                    }
                }
            }
        }
    }

    // Access single items.
    private fun getPlaylist(position: Int): Playlist? {
        // Rejects -1 (RecyclerView.NO_POSITION) and any index at or past the current size.
        return if (position >= 0 && position < WexPlaylistLoader.playlistsFiltered!!.size)
            WexPlaylistLoader.playlistsFiltered!![position] else null
    }

    // Setting the current active playlist.
    private fun setCurrentActivePlaylist(context: Context, playlist: Playlist) {
        // The playback history and queue are cleared first, then tracksFiltered is emptied in
        // place and refilled, so anything holding that list sees only the new playlist's tracks.
        PlayedHistoryState.clearTrackHistory()
        TrackQueueState.clearTracksQueue()
        WexTracksLoader.tracksFiltered!!.clear()

        // Setting new InMemoryTracks
        if (playlist.name == context.getString(R.string.playlist_all_tracks_my_music)) {
            // The "all tracks" playlist is matched by name and loads the whole allTracks list
            // instead of its own tracks field.
            WexTracksLoader.tracksFiltered?.addAll(WexTracksLoader.allTracks!!)
        } else {
            WexTracksLoader.tracksFiltered?.addAll(ArrayList(playlist.tracks!!))
        }
        WexPlaylistLoader.currentlyActivePlaylist = playlist.copy()
        // The tracks view is opened last, once tracksFiltered and currentlyActivePlaylist already
        // hold the new playlist.
        MenuControls.handle(context, R.id.tracksViewMenu, true)
    }
}
