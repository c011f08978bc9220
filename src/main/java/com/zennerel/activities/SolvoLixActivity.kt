package com.zennerel.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.menu.MenuControls
import app.solvolix.SolvoLix
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.model.SearchViewClassTypeEnum
import com.zennerel.music_player.R

/**
 * The playlist builder. Opened from the playlists tab: the "create new playlist" row sends no
 * extras, the edit button of a user playlist sends "editingPlaylist" = true and "idOfPlaylist".
 */
class SolvoLixActivity : AppCompatActivity() {

    private var solvoLix: SolvoLix? = null
    private var tracksListView: RecyclerView? = null
    private var searchControls: MenuControls? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_solvo_lix)

        // The playlist to edit is looked up by id among the loaded playlists. If it is not there,
        // the builder starts a new playlist instead.
        val playlistId = intent.getIntExtra("idOfPlaylist", -1)
        val playlist = if (intent.getBooleanExtra("editingPlaylist", false)) {
            WexPlaylistLoader.allPlaylists?.firstOrNull { it.playlistId == playlistId }
        } else {
            null
        }

        val playlistName = findViewById<EditText>(R.id.solvoLixPlaylistName)
        tracksListView = findViewById(R.id.solvoLixRecyclerView)

        solvoLix = SolvoLix(this, playlist).apply {
            setupRecycler(tracksListView!!, playlist != null, playlistName)
            setupDiscardButton(findViewById<ImageButton>(R.id.solvoLixDiscardButton))
            setupGenerateButton(findViewById<ImageButton>(R.id.solvoLixGenerateButton), playlistName)
            setupSaveButton(findViewById<ImageButton>(R.id.solvoLixSaveButton), playlistName)
        }
    }

    /**
     * The player's menu with only search (over the builder's track list) and back shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.isVisible = item.itemId == R.id.searchMenu || item.itemId == R.id.backButtonMenu
        }

        searchControls = MenuControls()
        searchControls!!.attachSearch(this, menu, tracksListView!!, SearchViewClassTypeEnum.PLAYLIST_BUILDER)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return MenuControls.handleMenuItemClick(this, item.itemId, true)
    }

    override fun onDestroy() {
        searchControls?.detachListView()
        searchControls = null
        // Clears the shared selection, detaches the adapter and closes the database.
        solvoLix?.reset()
        solvoLix = null
        tracksListView = null
        super.onDestroy()
    }
}
