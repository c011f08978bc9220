/*
 * Publishes the current track and playback state to a MediaSessionCompat, and builds the pending
 * intent that sends media actions to MediaBrowserService. setMediaSessionMetadata fills a metadata
 * builder from the track. It then either publishes at once or waits for the image loader callback.
 * setMediaPlaybackState picks the allowed transport actions and the playback speed for a given
 * state constant. The helpers keep no state of their own; the only shared value they read is
 * MediaPlayerState.currentTrack, which is used to drop artwork that arrives after the track has
 * changed.
 */
package com.zennerel.core.media_player.media_session

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import com.zennerel.activities.R
import com.zennerel.common.Commons
import com.zennerel.common.image_manager.ImageManager
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.model.Track

class MediaSessionUtils {
    companion object {
        private val tag = MediaSessionUtils::class.java.simpleName
        fun setMediaSessionMetadata(
            context: Context,
            mMediaSessionCompat: MediaSessionCompat,
            currentTrack: Track?,
            isStream: Boolean
        ) {
            // Below Lollipop the function does nothing, so the session keeps whatever metadata it
            // already had.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val builder = MediaMetadataCompat.Builder()
                // A null track leaves the builder empty, and its image is null too, so metadata
                // with no title or artist is published straight away.
                if (currentTrack != null) {
                    val title = currentTrack.title ?: context.getString(R.string.not_available)
                    // For a stream the subtitle is always the radio label, even when the track
                    // carries its own artist.
                    val artist = if (isStream)
                        context.getString(R.string.onlineRadio)
                    else
                        currentTrack.artist ?: context.getString(R.string.not_available)

                    // To provide most control over how an item is displayed set the
                    // display fields in the metadata
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist)

                    // And at minimum the title and artist for legacy support
                    builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                }
                val imageToSet = currentTrack?.image
                // With a non-blank image, metadata is published only inside the loader callback,
                // together with the art, and only if the track is still the current one. Until then
                // the session keeps its old metadata. A null or blank image publishes at once
                // without art.
                if (imageToSet != null && imageToSet.isNotBlank()) {
                    Log.d(tag, "setMediaSessionMetadata-imageToSet: $imageToSet")
                    // The callback reuses the same builder. The check uses Kotlin ==, so it relies
                    // on Track's equals, and art that loads after a skip is thrown away. If the
                    // loader never calls back, this track's metadata is never published.
                    ImageManager.imageLoaderWithCallback(context, imageToSet) { bitmap ->
                        if (currentTrack == MediaPlayerState.currentTrack) {
                            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap)
                            mMediaSessionCompat.setMetadata(builder.build())
                        }
                    }
                } else {
                    mMediaSessionCompat.setMetadata(builder.build())
                }
            }
        }

        /**
         * state should be a PlaybackStateCompat STATE_ constant. Speed starts at 0, so paused and
         * stopped report a frozen position; for example, STATE_PAUSED gives speed 0 with play,
         * play-pause, skip and stop actions.
         */
        fun setMediaPlaybackState(state: Int, mMediaSessionCompat: MediaSessionCompat) {
            var speed = 0.0f
            val playbackStateBuilder = PlaybackStateCompat.Builder()
            when (state) {
                PlaybackStateCompat.STATE_PLAYING -> {
                    playbackStateBuilder
                        .setActions(
                            PlaybackStateCompat.ACTION_PLAY_PAUSE or
                                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                                    PlaybackStateCompat.ACTION_PAUSE or
                                    PlaybackStateCompat.ACTION_STOP
                        )
                    speed = 1f
                }
                PlaybackStateCompat.STATE_PAUSED -> playbackStateBuilder
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY or
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                                PlaybackStateCompat.ACTION_STOP
                    )
                // Stopped leaves out pause and stop, so controllers can only start playback or
                // skip.
                PlaybackStateCompat.STATE_STOPPED -> playbackStateBuilder
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY or
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                                PlaybackStateCompat.ACTION_PLAY_PAUSE
                    )
                // Any other state keeps the current actions and reports normal speed
                else -> speed = 1f
            }
            // A position of -1 reports the position as unknown, so controllers get only the state
            // and speed, not a real playhead.
            playbackStateBuilder.setState(state, -1L, speed)
            mMediaSessionCompat.setPlaybackState(playbackStateBuilder.build())
        }

        /**
         * Every action uses request code 1 and the same service, so PendingIntents for different
         * actions differ only by their intent action. A null action gives an intent with no
         * action.
         */
        fun getActionIntent(context: Context, intentAction: String?): PendingIntent {
            val mediaButtonIntent = Intent(
                context, MediaBrowserService::class.java
            )
            mediaButtonIntent.action = intentAction
            return PendingIntent.getService(
                context,
                1,
                mediaButtonIntent,
                Commons.getFlagUpdateCurrent()
            )
        }
    }
}
