/*
 * Keeps a media session and its playback notification in step with the player: each public entry
 * point launches a coroutine on the main dispatcher that rebuilds the session's metadata and
 * playback state and, where allowed, the notification. All paths share one companion-held metadata
 * snapshot, which later calls read to reuse artwork or compare titles, so the order in which
 * updates finish decides what is shown. updatePlaybackState resolves artwork first and then hands
 * off to setSessionAndNotification, which publishes state and metadata, stores the notification
 * and starts the foreground service; the stream-title, progress and artwork updates each patch
 * only their own part. A handle to the latest job of each kind is kept so clearJobs can cancel
 * pending work.
 */
package com.zennerel.core.media_player.media_session

import android.Manifest
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.externalaudio.ManageMediaPlayers
import app.image.ImageManager
import app.metadata.MetadataFetcher
import app.notification.MediaNotificationBuilder
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.model.Track
import com.zennerel.music_player.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.zennerel.common.file_path.FilePath

abstract class MediaSessionNotifier {

    companion object Companion {

        /**
         * SupervisorJob keeps one failed update from cancelling the scope or its sibling updates,
         * and the Main dispatcher runs every launched body on the main thread.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val notificationBuilder: MediaNotificationBuilder = MediaNotificationBuilder()

        /**
         * Last metadata built by buildMetadata, null until the first build; updateStreamTitle
         * reads its title and artwork, and setSessionAndNotification reads its artist and title to
         * decide whether to reuse its artwork.
         */
        private var metadata: MediaMetadataCompat? = null
        /**
         * Assigned only by setSessionAndNotification; the stream-title and artwork paths post
         * their notification directly and never store it here.
         */
        var notification: Notification? = null

        /**
         * Each field holds only the most recent launch of its kind; relaunching overwrites the
         * reference without cancelling the earlier job, so clearJobs reaches only the latest one.
         */
        private var titleJob: Job? = null
        private var progressJob: Job? = null
        private var artworkJob: Job? = null
        private var playbackStateJob: Job? = null

        /**
         * Does nothing when the stream title equals the stored title: with stored title "A", a new
         * title "A" is skipped and "B" rebuilds. The comparison holds because buildMetadata puts a
         * non-null stream name into the title key. The previous artwork is carried over so a title
         * change needs no image reload.
         */
        fun updateStreamTitle(context: Context, mediaSession: MediaSessionCompat, currentTrack: Track, currentStreamPlayingTrack: String) {
            titleJob = scope.launch {
                val prevTitle = metadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                if (currentStreamPlayingTrack != prevTitle) {
                    Log.d("MediaSessionAndNotificationService", "Updating media session track title!")
                    try {
                        val artwork = metadata?.getBitmap(MediaMetadataCompat.METADATA_KEY_ART)
                        // The session metadata is replaced before the permission check, so the
                        // session still gets the new title when notifications may not be posted.
                        metadata = buildMetadata(context, mediaSession, currentTrack, true, artwork, currentStreamPlayingTrack)

                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            Log.d("MediaSessionAndNotificationService", "No permission to post notification update!")
                        } else {
                            val notification = notificationBuilder.buildTrackNotification(context, mediaSession.sessionToken, currentTrack, true, true, artwork, currentStreamPlayingTrack)
                            NotificationManagerCompat.from(context).notify(666, notification)
                        }
                        // Set after the session update whether or not a notification was posted.
                        MediaPlayerState.shouldUpdateTrackDetailsUI = true
                    } catch (e: Exception) {
                        Log.d("MediaSessionAndNotificationService", "Error while updateMediaSessionStreamTrackTitle for track: $currentTrack", e)
                    }
                }
            }
        }

        /**
         * A job cancelled before it is dispatched to the main thread never runs its body.
         */
        fun clearJobs() {
            playbackStateJob?.cancel()
            artworkJob?.cancel()
            progressJob?.cancel()
            titleJob?.cancel()
        }

        /**
         * Republishes the session's own current state with a fresh position, so the state and
         * actions stay as they were and only the position moves.
         */
        fun updateProgress(mediaSession: MediaSessionCompat?, currentTrack: Track?, currentFilePosition: Long) {
            progressJob = scope.launch {
                Log.d("MediaSessionAndNotificationService", "Updating media session track progress!")
                if (mediaSession == null || currentTrack == null) {
                    Log.d("MediaSessionAndNotificationService", "mediaSession or currentTrack was/were null!")
                } else {
                    try {
                        // If the session has no playback state yet, dereferencing it throws, and
                        // the catch below logs it.
                        val playbackState = mediaSession.controller.playbackState.state
                        // For example, a stored paused state with position 42000 republishes as
                        // paused at 42000; a stopped state always publishes position -1.
                        applyPlaybackState(playbackState, mediaSession, currentFilePosition)
                    } catch (e: Exception) {
                        Log.d("MediaSessionAndNotificationService", "Error while updateMediaSessionArtwork for track: $currentTrack", e)
                    }
                }
            }
        }

        fun updateArtwork(context: Context, mediaSession: MediaSessionCompat, currentTrack: Track, isPlaying: Boolean, isStreamPlayer: Boolean, artworkBitmap: Bitmap?) {
            artworkJob = scope.launch {
                // A late update for a track that is no longer the current one (another track has
                // started, or the player was released) leaves the session and notification alone.
                if (currentTrack != MediaPlayerState.currentTrack) return@launch
                Log.d("MediaSessionAndNotificationService", "Updating media session artwork!")
                try {
                    // The stream title comes from MetadataFetcher rather than the stored metadata,
                    // so a stream keeps the latest title fetched for it.
                    val resizedArtwork = ImageManager.getArtworkBitmap(context, artworkBitmap)
                    metadata = buildMetadata(context, mediaSession, currentTrack, isStreamPlayer, resizedArtwork, MetadataFetcher.currentMetadata.streamTitle)

                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("MediaSessionAndNotificationService", "No permission to post notification update!")
                    } else {
                        val notification = notificationBuilder.buildTrackNotification(context, mediaSession.sessionToken, currentTrack, isPlaying, isStreamPlayer, resizedArtwork, MetadataFetcher.currentMetadata.streamTitle)
                        NotificationManagerCompat.from(context).notify(666, notification)
                    }
                } catch (e: Exception) {
                    Log.d("MediaSessionAndNotificationService", "Error while updateMediaSessionArtwork for track: $currentTrack", e)
                }
            }
        }

        /**
         * Picks the artwork source (the stream image URL for online streams, otherwise an image
         * path searched across all loaded playlists) and publishes the full session and
         * notification once that artwork is available.
         */
        fun updatePlaybackState(context: Context, mediaSession: MediaSessionCompat, mediaBrowserService: MediaBrowserService, currentTrack: Track?, playbackState: Int, isUnknownTrackPosition: Boolean) {
            playbackStateJob = scope.launch {
                // With a null track nothing is published and the session keeps its previous state.
                currentTrack?.let { track ->
                    val isOnlineStream = track.streamUrl != null

                    // Decide where to fetch artwork from
                    val artworkUrl = if (isOnlineStream) {
                        track.streamImageUrl
                    } else {
                        FilePath.findImagePathForTrackInPlaylists(context, track, WexPlaylistLoader.allPlaylists!!)
                    }

                    // If we have a URL then load the artwork from the url, else the fallback.
                    if (!artworkUrl.isNullOrBlank()) {
                        // Success and failure both end in setSessionAndNotification, the failure
                        // passing null artwork, so the session and notification are published
                        // either way.
                        ImageManager.loadAlbumArtLarge(context, artworkUrl,
                            callback = { artwork -> setSessionAndNotification(context, mediaSession, mediaBrowserService, track, isOnlineStream, playbackState, artwork, isUnknownTrackPosition)},
                            callbackFailed = { setSessionAndNotification(context, mediaSession, mediaBrowserService, track, isOnlineStream, playbackState, null, isUnknownTrackPosition)}
                        )
                    }
                    // Fallback
                    else {
                        setSessionAndNotification(context, mediaSession, mediaBrowserService, track, isOnlineStream, playbackState, null, isUnknownTrackPosition)
                    }
                }
            }
        }

        private fun setSessionAndNotification(context: Context, mediaSession: MediaSessionCompat, mediaBrowserService: MediaBrowserService, track: Track, isOnlineStream: Boolean, playbackState: Int, artwork: Bitmap?, isUnknownTrackPosition: Boolean) {
            // An artwork load that ends after another track has started, or after the player was
            // released, must not publish its older track.
            if (track != MediaPlayerState.currentTrack) return
            try {
                Log.d("MediaSessionAndNotificationService", "Creating new media session metadata and notification for track: ${track.title}")
                // For a stream, the stored artwork is reused when the stored artist or title
                // contains the track title, ignoring case. Since buildMetadata writes a named
                // stream's artist as "<station label> ~ <track title>", a track titled "jazz fm"
                // after an artist "<station label> ~ Jazz FM" keeps the old bitmap; otherwise the
                // newly loaded artwork goes through getArtworkBitmap.
                val updatedArtwork = if (isOnlineStream) {
                    if (track.title == null) {
                        ImageManager.getArtworkBitmap(context, artwork)
                    } else if (metadata?.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)?.contains(track.title!!, ignoreCase = true) == true
                            || metadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE)?.contains(track.title!!, ignoreCase = true) == true ) {
                        metadata?.getBitmap(MediaMetadataCompat.METADATA_KEY_ART)
                    } else {
                        ImageManager.getArtworkBitmap(context, artwork)
                    }
                } else if (track.artist != null && metadata?.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)?.contains(track.artist!!, ignoreCase = true) == true) {
                    metadata?.getBitmap(MediaMetadataCompat.METADATA_KEY_ART)
                } else {
                    ImageManager.getArtworkBitmap(context, artwork)
                }

                // Position -1 is published when the position is unknown; the playback state is set
                // on the session before the metadata.
                applyPlaybackState(playbackState, mediaSession, if (isUnknownTrackPosition) -1 else ManageMediaPlayers.getLastPosition())
                metadata = buildMetadata(context, mediaSession, track, isOnlineStream, updatedArtwork, MetadataFetcher.currentMetadata.streamTitle)

                // The skipping states count as playing, the same grouping applyPlaybackState uses
                // to publish them as playing.
                val isPlaying = playbackState == PlaybackStateCompat.STATE_PLAYING || playbackState == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS || playbackState == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT
                // Stored in the companion field instead of being posted through
                // NotificationManagerCompat, and the notification permission is not checked on
                // this path.
                notification = notificationBuilder.buildTrackNotification(context, mediaSession.sessionToken, track, isPlaying, isOnlineStream, updatedArtwork, MetadataFetcher.currentMetadata.streamTitle)
                // The service itself serves as the context, and the intent targets its own class.
                ContextCompat.startForegroundService(mediaBrowserService, Intent(mediaBrowserService, MediaBrowserService::class.java))
            } catch (e: Exception) {
                Log.d("MediaSessionAndNotificationService", "Something went wrong setMediaSessionAndNotification!", e)
            }
        }

        /**
         * Builds the metadata, sets it on the session as a side effect and returns it for callers
         * to keep. A stream with a name shows that name as title and "<station label> ~ <track
         * title>" as artist; a stream without one shows the track title over the station label; a
         * local file shows its own title and artist. A missing title or artist falls back to the
         * not-available string.
         */
        private fun buildMetadata(context: Context, mediaSession: MediaSessionCompat, currentTrack: Track, isOnlineStream: Boolean, artwork: Bitmap?, streamName: String?): MediaMetadataCompat {
            val title: String
            val artist: String
            val duration: Long

            if (isOnlineStream) {
                if (streamName != null) {
                    val onlineRadioStation = context.getString(R.string.onlineRadioStation)
                    val trackTitle = currentTrack.title ?: context.getString(R.string.not_available)
                    title = streamName
                    artist = "$onlineRadioStation ~ $trackTitle"
                } else {
                    title = currentTrack.title ?: context.getString(R.string.not_available)
                    artist = context.getString(R.string.onlineRadioStation)
                }
                // Streams always publish duration -1.
                duration = -1L
            } else {
                title = currentTrack.title ?: context.getString(R.string.not_available)
                artist = currentTrack.artist ?: context.getString(R.string.not_available)
                // A local track with a null duration throws here; each caller wraps the call in a
                // try block that logs the exception.
                duration = currentTrack.duration!!.toLong()
            }

            // The same bitmap, possibly null, fills both the art and the display-icon keys.
            val meta = MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, artwork)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration).build()

            mediaSession.apply { setMetadata(meta) }
            return meta
        }

        /**
         * Collapses the incoming state into four published states, each with its own action set.
         * Playing offers pause but not play, paused offers play but not pause, stopped drops both
         * pause and stop and resets the position to -1, and any other code, such as buffering,
         * becomes STATE_NONE with only play and play-pause offered.
         */
        private fun applyPlaybackState(playbackState: Int, mediaSession: MediaSessionCompat, currentFilePosition: Long) {
            val pbStateBuilder = PlaybackStateCompat.Builder()

            val state: Int
            val position: Long
            when (playbackState) {
                PlaybackStateCompat.STATE_PLAYING, // 3
                PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS, // 9
                PlaybackStateCompat.STATE_SKIPPING_TO_NEXT -> { // 10
                    state = PlaybackStateCompat.STATE_PLAYING
                    position = currentFilePosition
                    pbStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                            or PlaybackStateCompat.ACTION_SEEK_TO
                            or PlaybackStateCompat.ACTION_FAST_FORWARD
                            or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                            or PlaybackStateCompat.ACTION_REWIND
                            or PlaybackStateCompat.ACTION_PAUSE
                            or PlaybackStateCompat.ACTION_STOP)
                }
                PlaybackStateCompat.STATE_PAUSED -> { // 2
                    state = PlaybackStateCompat.STATE_PAUSED
                    position = currentFilePosition
                    pbStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                            or PlaybackStateCompat.ACTION_SEEK_TO
                            or PlaybackStateCompat.ACTION_FAST_FORWARD
                            or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                            or PlaybackStateCompat.ACTION_REWIND
                            or PlaybackStateCompat.ACTION_PLAY
                            or PlaybackStateCompat.ACTION_STOP)
                }
                PlaybackStateCompat.STATE_STOPPED -> { // 1
                    state = PlaybackStateCompat.STATE_STOPPED
                    position = -1
                    pbStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                            or PlaybackStateCompat.ACTION_SEEK_TO
                            or PlaybackStateCompat.ACTION_FAST_FORWARD
                            or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                            or PlaybackStateCompat.ACTION_REWIND
                            or PlaybackStateCompat.ACTION_PLAY)
                }
                else -> {
                    state = PlaybackStateCompat.STATE_NONE
                    position = -1
                    pbStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                            or PlaybackStateCompat.ACTION_PLAY)
                }
            }
            // Playback speed is 1.0 for every published state, the paused and stopped states
            // included.
            pbStateBuilder.setState(state, position, 1.0f)
            mediaSession.setPlaybackState(pbStateBuilder.build())
        }
    }
}
