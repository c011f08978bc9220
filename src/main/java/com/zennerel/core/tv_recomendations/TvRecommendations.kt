package com.zennerel.core.tv_recomendations

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import app.mediabrowser.MediaBrowserManager
import com.zennerel.core.media_player.media_session.MediaSessionController
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.online_radio_manager.models.OnlineRadioConst
import com.zennerel.core.online_radio_manager.models.RadioStationV2
import com.zennerel.model.Track
import misatec.RepeatableTasks
import misatec.RepeatableTasks.TaskManager.TaskToExecute

/**
 * Opens a program of the TV home-screen channel that ChannelRecommendationManager fills: the
 * program's intent URI ".../recommendation/radio/<i>" names the i-th recommended station.
 */
class TvRecommendations {

    companion object {
        private const val tag = "TvRecommendations"
        private const val authority = "com.zennerel.music_player.recommendation"
        private const val recommendationTrackToPlayKey = "recommendationTrackToPlay"

        /**
         * Only VIEW intents of a recommendation program are handled. The flag is set even when the
         * index names no station, so the request is consumed later.
         */
        fun handleViewIntent(context: Context, intent: Intent, mediaPlayerState: MediaPlayerState) {
            val uri = intent.data
            if (intent.action != Intent.ACTION_VIEW || uri == null || uri.authority != authority) return
            val segments = uri.pathSegments
            if (segments.size != 2 || segments[0] != "radio") return
            val index = segments[1].toIntOrNull() ?: return

            // The programs were built from this cached list, in this order.
            val recommendations = RecommendationCacheDatabase().getRecommendations(context)
                .ifEmpty { OnlineRadioConst.defaultPromotedSuggestedRecommendedOnlineRadios }
            val station = recommendations.getOrNull(index)
            Log.d(tag, "Recommendation $index to play: ${station?.name}")

            mediaPlayerState.recommendationTrackToPlay = station?.let { toTrack(it) }
            mediaPlayerState.recommendationTrackToPlayWasSet = true
        }

        /**
         * Plays the station that handleViewIntent set, once the media browser is connected, and
         * clears the request.
         */
        fun playRecommendationTrackIfSet(mediaPlayerState: MediaPlayerState) {
            if (!mediaPlayerState.recommendationTrackToPlayWasSet) return
            val track = mediaPlayerState.recommendationTrackToPlay
            if (track != null) {
                if (MediaBrowserManager.isConnected()) {
                    play(track)
                } else {
                    RepeatableTasks.enqueue(
                        TaskToExecute(recommendationTrackToPlayKey, { MediaBrowserManager.isConnected() }) {
                            RepeatableTasks.removeTask(recommendationTrackToPlayKey)
                            play(track)
                        }
                    )
                }
            } else {
                Log.d(tag, "No recommended station for the opened program")
            }
            mediaPlayerState.recommendationTrackToPlay = null
            mediaPlayerState.recommendationTrackToPlayWasSet = false
        }

        private fun play(track: Track) {
            val bundle = Bundle()
            bundle.putSerializable("track", track)
            MediaBrowserManager.getController()?.transportControls
                ?.sendCustomAction(MediaSessionController.getPlayAction(), bundle)
        }

        // Same mapping as the station lists use when a station is clicked.
        private fun toTrack(station: RadioStationV2): Track {
            return Track(
                0L,
                null,
                station.name,
                "",
                0,
                "N/A",
                "N/A",
                station.url,
                station.tags,
                station.country,
                station.bitrate?.toLong() ?: 0L,
                station.favicon,
            )
        }
    }
}
