package com.zennerel.core.tracks_playlists_manager.playlists;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.playlist.ui.PlaylistControlsUI;
import app.tracks.TracksListGenerator;

import com.zennerel.core.local_database.UserPlaylistDatabase;
import com.zennerel.core.local_database.models.UserDefinedPlaylistObject;
import com.zennerel.model.Track;
import com.zennerel.music_player.R;

import kotlin.collections.ArraysKt;

import com.zennerel.common.file_path.FilePath;

import org.xml.sax.SAXException;

import playlist.M3uPlaylistParser;
import playlist.PlaylistParser;
import playlist.XspfPlaylistParser;

import kotlin.io.FilesKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import com.zennerel.common.Commons;
import playlistmodel.Playlist;

/*
 * This class manages importing of playlists
 * */
public final class PlaylistImporter {

    /**
     * Static entry point that owns the activity-result listener shared by all importers.
     */
    public static final PlaylistPickerLauncher launcher = new PlaylistPickerLauncher();
    /**
     * Offered to the picker as EXTRA_MIME_TYPES. The extensions array is the check applied after a
     * file is picked.
     */
    private static final String[] mimeTypes = {"application/xspf+xml", "audio/x-mpegurl", "audio/mpegurl",
            "application/x-mpegurl", "application/vnd.apple.mpegurl"};
    private static final String[] extensions = {"xspf", "m3u", "m3u8"};
    /**
     * Set by openPicker and dropped by clearPickerListener. While it is null, openPlaylistChooser
     * does nothing.
     */
    private static ActivityResultLauncher<Intent> pickerListener;
    private final PlaylistParser[] parsers;
    private WexPlaylistLoader loader;

    /*
     * Init playlist parsers
     * */
    public PlaylistImporter() {
        // Order matters, because parsePlaylist uses the first parser that accepts the extension.
        this.parsers = new PlaylistParser[2];
        parsers[0] = new M3uPlaylistParser();
        parsers[1] = new XspfPlaylistParser();
    }

    /*
     * Parse playlist file input to app Playlist model
     * */
    private Playlist parsePlaylist(String extension, File inputFile) throws ParserConfigurationException, SAXException {
        Playlist importedPlaylist = new Playlist();

        //Find matching parser and return here if matching parser found
        for (PlaylistParser parser : parsers) {
            // Locale.ROOT keeps lowercasing the same under every device language.
            if (parser.isSupportedExtension(extension.toLowerCase(Locale.ROOT))) {
                return parser.parse(inputFile);
            }
        }

        // An extension that no parser accepts yields an empty Playlist rather than an error.
        return importedPlaylist;
    }

    /*
     * Open file chooser and let user choose a playlist file to import
     * */
    public void openPlaylistChooser(Context context) {
        //Create intent to pass to built-in file picker
        Intent playlistPickerIntent = new Intent();
        playlistPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        playlistPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        //Strict filter to playlist files
        playlistPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // The wildcard type lets EXTRA_MIME_TYPES do the filtering. A single concrete type here
        // would hide the other playlist types.
        playlistPickerIntent.setType("*/*");
        playlistPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        Intent chooser = Intent.createChooser(playlistPickerIntent, context.getString(R.string.playlistChooseMessage));

        // Nothing opens until openPicker has registered a listener.
        if (pickerListener != null) {
            pickerListener.launch(chooser);
        }
    }

    /*
     * Parse input playlist file
     * And add to playlist database if file successfully parsed
     * */
    private void importPlaylist(Context context, Uri rawPathUri) {
        try {

            Log.d("WexPlaylistImporter", "Playlist uri to import: " + rawPathUri.getPath());
            // The URI is resolved to a file path because the parsers read a File.
            String rawPlaylistFilePath = FilePath.Companion.resolvePath(context, rawPathUri);
            File inputPlaylistFile = new File(rawPlaylistFilePath);

            //Just show error and return here if chosen file has invalid extension
            if (!ArraysKt.contains(extensions, FilesKt.getExtension(inputPlaylistFile))) {
                Commons.Companion.showToast(
                        context,
                        context.getString(R.string.playlistFileInvalidFormat),
                        Toast.LENGTH_SHORT,
                        0
                );
                return;
            }

            //Use found parser to parse input playlist file to playlist model
            String extension = FilesKt.getExtension(inputPlaylistFile);
            Playlist importedPlaylist = parsePlaylist(extension, inputPlaylistFile);

            Log.d("WexPlaylistImporter", "importedPlaylistTracks.size: " + importedPlaylist.getTracks().size());

            //Here we go through whole tracks of parsed user playlist and find matching Track model object from tracks list loaded in cache
            ArrayList<String> tracksPaths = new ArrayList<>();
            for (Playlist.ImportedTrack importedTrack : importedPlaylist.getTracks()) {

                String path = importedTrack.getPath();
                // Only %20 is decoded. Other percent escapes stay in the path and must match as
                // written.
                String fullPath = path.replace("%20", " ");

                //Find matching track between existing tracks in device using path
                // Entries are matched by path suffix against the loaded tracks, so a shorter
                // playlist path can still match a full device path.
                Track matchingTrack = TracksListGenerator.findTrackBySuffix(
                        fullPath,
                        TracksListGenerator.getTracksCopy()
                );

                // Unmatched entries are logged and left out. The playlist is saved even if no
                // entries match.
                if (matchingTrack != null) {
                    tracksPaths.add(matchingTrack.getPath());
                } else {
                    Log.d("WexPlaylistImporter", "Failed to find track path: " + importedTrack.getPath());
                    Log.d("WexPlaylistImporter", "Failed to find track path: " + fullPath);
                }
            }

            //Add imported playlist to playlists database
            saveImportedPlaylist(context, importedPlaylist.getName(), tracksPaths);

        } catch (Exception e) {
            // Any failure, including a parse error, shows one generic failure message.
            Log.d("WexPlaylistImporter", "Failed to handleImportingOfPlaylist!", e);
            Commons.Companion.showToast(
                    context,
                    context.getString(R.string.playlistFailedToImport),
                    Toast.LENGTH_SHORT,
                    4000
            );
        }
    }

    /*
     * Save imported playlist to database
     * Update playlists UI
     * */
    private void saveImportedPlaylist(Context context, String name, ArrayList tracksPaths) {
        Integer newPlaylistId;
        UserPlaylistDatabase database = new UserPlaylistDatabase(context);
        UserDefinedPlaylistObject createdPlaylist = database.createPlaylist(
                name,
                tracksPaths
        );

        //Add created playlist using playlists loader
        WexPlaylistLoader loader = this.loader;
        // The loader is created on the first save and kept for later saves by this importer.
        if (loader == null) {
            loader = new WexPlaylistLoader(context);
            this.loader = loader;
            newPlaylistId = loader.addUserPlaylist(createdPlaylist);
        } else {
            if (loader == null) {
                newPlaylistId = null;
            } else {
                newPlaylistId = loader.addUserPlaylist(createdPlaylist);
            }
        }

        //Set pending ui message to inform user about playlist imported successfully
        //And set pending scroll playlist id to tell UI which playlist should we scroll to
        // The playlists UI reads these later to scroll to the new playlist and show the message.
        PlaylistControlsUI.Companion.setPendingScrollPlaylistId(newPlaylistId);
        PlaylistControlsUI.Companion.setPendingMessage(context.getString(R.string.playlistImportedSuccessfully));
        if (loader != null) {
            // The loader's user-playlist list is emptied after each save, so it keeps no playlists
            // between imports.
            loader.clearUserPlaylists();
        }

        //Close database
        database.close();
    }

    /*
     * Static class designed for handling importing of playlists
     * Especially when needed to import playlists using pickers
     * */
    public static final class PlaylistPickerLauncher {

        private PlaylistPickerLauncher() {

        }

        public final void clearPickerListener() {
            pickerListener = null;
        }

        /**
         * Only a successful result that carries a data URI, or the clip data of several picked
         * files, is imported. A cancelled picker or a missing URI is only logged.
         */
        private static final void onPlaylistPicked(Context context, ActivityResult result) {
            String message;

            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent intent = result.getData();
                Uri uri = intent != null ? intent.getData() : null;
                if (uri != null) {
                    // A fresh importer is made for each pick, so no loader carries over between
                    // picks.
                    new PlaylistImporter().importPlaylist(context, uri);
                    return;
                }
                ClipData clipData = intent != null ? intent.getClipData() : null;
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        new PlaylistImporter().importPlaylist(context, clipData.getItemAt(i).getUri());
                    }
                    return;
                }

                message = "Failed get path of chosen Playlist file!";

            } else {
                message = "Failed to choose playlist to import!";
            }

            Log.d("WexPlaylistImporter", message);
        }

        public final void openPicker(Context context) {
            // The context must be an AppCompatActivity, or a ClassCastException is thrown.
            // androidx also requires registerForActivityResult to run before the activity reaches
            // STARTED, or it throws IllegalStateException.
            pickerListener = ((AppCompatActivity) context)
                    .registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
                        onPlaylistPicked(context, result);
                    });
        }
    }
}
