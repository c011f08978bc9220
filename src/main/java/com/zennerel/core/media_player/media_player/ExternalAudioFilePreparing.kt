package com.zennerel.core.media_player.media_player

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log

import com.zennerel.core.media_player.WexMediaBrowser
import com.zennerel.core.media_player.media_session.MediaSessionCallback
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.tracks_playlists_manager.tracks.WexTracksLoader
import com.zennerel.model.Track

import java.io.Serializable

class ExternalAudioFilePreparing {
    companion object{
        private val tag: String = "ExternalAudioFile"

         /**
          * Takes the audio file sent with a view intent (e.g. when the user opens an audio file from a file manager
          * or share menu) and stores its track in the media player state as the external track to play.
         */
        fun getAndSetExternalAudioFile(intent: Intent, mediaPlayerState: MediaPlayerState)  {
            // Any other intent action leaves the state untouched.
            if (Intent.ACTION_VIEW == intent.action) {
                // The non-null assertions throw if a view intent has no data or its URI has no
                // path.
                val dataUri =  intent.data!!
                val audioFileToBePlayedPath = dataUri.path!!

                Log.d(tag, "Should play file from external! File: $audioFileToBePlayedPath")
                // Only a media store URI ends in a media store id; any other is looked up by its path.
                val track = if (dataUri.authority == MediaStore.AUTHORITY) handleFilePath(audioFileToBePlayedPath)
                        else WexTracksLoader.getTrackForExternalAudioFile(audioFileToBePlayedPath)

                mediaPlayerState.externalTrackToPlay = track
            }
        }

        /**
         * Function used to trigger the playing of the external audio files. If an external track is waiting to be played,
         * it is sent to the media session with the custom play action and then cleared from the state.
         */
        fun checkAndPlayExternalAudioFile(mediaPlayerState: MediaPlayerState) {
            if (mediaPlayerState.externalTrackToPlay != null) {
                val bundle: Bundle = Bundle()
                // The track is stored under the "track" key and cast so it fits putSerializable.
                bundle.putSerializable("track", mediaPlayerState.externalTrackToPlay as Serializable?)

                WexMediaBrowser.mediaController?.transportControls
                       ?.sendCustomAction(MediaSessionCallback.ACTION_PLAY, bundle)

                // It is cleared after sending so a later check does not play the same file again.
                mediaPlayerState.externalTrackToPlay = null
            }
        }

        /**
         * Extract audioFileId  to try get track data from media store. If fails to extract audioFileId
         * then probably path of the file it's given, so try get track data with it.
         */
        private fun handleFilePath(path: String): Track? {
            // This stays null when the last path segment is not a number, which selects the
            // path-based lookup.
            var audioFileId: Long? = null
            try {
                // "/external/audio/media/42" yields "42", so the id is 42. "/storage/song.mp3"
                // yields "song.mp3", which fails to parse.
                val audioFileIdText = path.substring(path.lastIndexOf('/') + 1, path.length)
                Log.d(tag, "audioFileId: $audioFileIdText")
                audioFileId = audioFileIdText.toLong()
            } catch (nfe: NumberFormatException) {
                Log.d(tag, "Seems like external audio file to play is a file path. Path: $path")
            }

            return if (audioFileId == null) {
                Log.d(tag, "Seems like external audio file is a path.")
                WexTracksLoader.getTrackForExternalAudioFile(path)
            } else {
                WexTracksLoader.getTrackByMediaStoreId(audioFileId)
            }
        }

    }
}
