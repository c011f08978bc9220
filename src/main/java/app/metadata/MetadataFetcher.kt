/*
 * Polls an ICY radio stream for its current title and artwork link, and builds short audio
 * descriptions for tracks. start launches an IO coroutine. Every 15 seconds while the player
 * reports PLAYING, it reads one metadata block from lastStreamUrl and parses it into key/value
 * pairs. It then stores the results in the shared currentMetadata and pushes the new title to the
 * media session. currentMetadata, lastStreamUrl and the loop flag live in the companion, so every
 * instance shares them, and the loop reads whatever URL resetMetadata last stored.
 * describeTrackAudio passes extractTrackInfo's result to formatAudioInfo to get text made of mime,
 * channels and kbps.
 */
package app.metadata

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.util.Log
import app.format.TrackFormatter
import com.zennerel.core.media_player.media_session.MediaBrowserService
import com.zennerel.core.media_player.media_session.MediaSessionNotifier
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.MediaPlayerStatus
import com.zennerel.model.Track
import com.zennerel.music_player.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.regex.Pattern

class MetadataFetcher(val context: Context) {

    private var scope = CoroutineScope(Job() + Dispatchers.IO)
    private var job: Job? = null

    companion object {
        val currentMetadata = StreamMetadata(null, null)

        /**
         * Shared across instances, so a second start on any instance returns early while a loop is
         * running.
         */
        private var loopRunning = false

        private var lastStreamUrl: String = ""

        fun resetMetadata(streamUrl: String? = null) {
            currentMetadata.streamTitle = null
            currentMetadata.streamArtwork = null

            if (streamUrl != null)
                lastStreamUrl = streamUrl
        }

        /**
         * Snaps a kbps value to a common bitrate. Neighbouring ranges share their endpoints and
         * when picks the first match, so 38 gives 32 and 130 gives 128. Values outside every
         * range, such as 500, come back unchanged.
         */
        fun roundToBitrate(bitrate: Long): Long {
            return when (bitrate) {
                in 20..38 -> 32L
                in 38..72 -> 64L
                in 72..134 -> 128L
                in 134..198 -> 192L
                in 198..262 -> 256L
                in 262..326 -> 320L

                in 750..1500 -> 1411L
                in 5044..7044 -> 6144L
                in 9200..10000 -> 9600L
                else -> bitrate
            }
        }

        /**
         * Returns null when the file has no embedded picture or when setDataSource throws.
         */
        fun extractEmbeddedArt(trackPath: String): ByteArray? {
            val retriever = MediaMetadataRetriever()
            return try {
                retriever.setDataSource(trackPath)
                val art = retriever.embeddedPicture
                retriever.release()
                art
            } catch (e: Exception) {
                null
            }
        }
    }

    data class StreamMetadata(
        var streamTitle: String?,
        var streamArtwork: String?
    )

    fun start() {
        if (loopRunning) return // avoid running multiple loops
        job = scope.launch {
            // Runs until the job is cancelled; cancellation takes effect at the delay call.
            while (true) {
                loopRunning = true

                if (MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.PLAYING) {
                    try {
                        val map = parseIcyMetadata(readIcyStreamTitle(lastStreamUrl))

                        val streamTitle = map["StreamTitle"]
                        // "~" in titles becomes " - ". A blank result is stored as null so
                        // getDisplayTitle falls back to the track title.
                        currentMetadata.streamTitle = TrackFormatter.shorten(streamTitle).replace("~", " - ").ifBlank { null }
                        currentMetadata.streamArtwork = map["StreamUrl"]?.toString()

                        Log.d("MetadataFetcher", "currentStreamMetadata.streamTitle: ${currentMetadata.streamTitle}")

                        // A missing media session or current track throws here and is logged by
                        // the catch below, so the loop keeps running.
                        MediaSessionNotifier.updateStreamTitle(context, MediaBrowserService.getMediaSession()!!, MediaPlayerState.currentTrack!!, getDisplayTitle(MediaPlayerState.currentTrack!!))
                    } catch (e: Exception) {
                        Log.e("MetadataFetcher", "Icy metadata failed!", e)
                    }
                }

                delay(15000)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        loopRunning = false
    }

    fun release() {
        job?.cancel()
        loopRunning = false
        // Clears title and artwork but keeps lastStreamUrl, since no URL is passed.
        resetMetadata()
    }

    fun getDisplayTitle(track: Track): String {
        // Prefers the live stream title, then the track's own title, then the localized
        // not-available text.
        return currentMetadata.streamTitle ?: track.title ?: context.getString(R.string.not_available)
    }

    fun describeTrackAudio(context: Context, track: Track, isStream: Boolean): String {
        return formatAudioInfo(context, extractTrackInfo(context, track, isStream))
    }

    /**
     * Example: "StreamTitle='A - B';StreamUrl='x';" splits into three pieces. The trailing empty
     * piece is skipped, as is any piece not shaped key='value', which gives {StreamTitle=A - B,
     * StreamUrl=x}.
     */
    private fun parseIcyMetadata(metadata: String): HashMap<String, String> {
        val result = HashMap<String, String>()
        val pairs = metadata.split(";")
        val pattern = Pattern.compile("^([a-zA-Z]+)='([^']*)'$")

        for (pair in pairs) {
            val matcher = pattern.matcher(pair)
            if (matcher.find()) {
                result[matcher.group(1)!!] = matcher.group(2)!!
            }
        }

        return result
    }

    private fun formatAudioInfo(context: Context, audioMetadata: Array<String>): String {
        val unknown = context.getString(R.string.not_available)

        // A one-element array is what extractTrackInfo returns when it fails.
        if (audioMetadata.size <= 1) {
            return "$unknown ${context.getString(R.string.audioMetadata)}"
        }

        // Only the first three entries are used, so the fourth entry of the stream array is not
        // shown.
        return "${audioMetadata[0]} ◦ ${audioMetadata[1]} ${context.getString(R.string.channels)} ◦ ${audioMetadata[2]} Kbps"
    }

    private fun readIcyStreamTitle(streamUrl: String): String {
        val connection = URL(streamUrl).openConnection()
        connection.setRequestProperty("Icy-MetaData", "1")
        connection.setRequestProperty("Connection", "close")
        connection.setRequestProperty("Accept", null)
        connection.connect()

        val headers = connection.headerFields
        val input: InputStream = connection.getInputStream()

        // icy-metaint gives the number of audio bytes that come before each metadata block;
        // without it there is no metadata to read.
        val metaDataOffset: Int = if (headers.containsKey("icy-metaint")) {
            headers["icy-metaint"]!![0].toInt()
        } else {
            0 // Error: Headers did not include expected icy-metaint header
        }

        if (metaDataOffset == 0) {
            input.close()
            return ""
        }

        val stringBuilder = StringBuilder()
        var b: Int = -1
        var count = 0
        // 4080 is 255 × 16, the largest length a single length byte can announce, and it is used
        // until that byte is read.
        var metaDataLength = 4080

        while (input.read().also { b = it } != -1) {
            count++

            if (count == metaDataOffset + 1)
                metaDataLength = b * 16

            val inData = count > metaDataOffset + 1 && count <= metaDataOffset + 1 + metaDataLength
            if (inData && b != 0) {
                stringBuilder.append(b.toChar())
            }

            // Stops after the first metadata block, so each poll reads only one title.
            if (count > metaDataOffset + metaDataLength)
                break
        }

        input.close()
        return stringBuilder.toString()
    }

    private fun extractTrackInfo(context: Context, currentTrack: Track, isStream: Boolean): Array<String> {
        var notAvailable = context.getString(R.string.not_available)

        try {
            if (isStream) {
                // Streams are not probed: the channel count is fixed and the bitrate comes from
                // the track's stored value.
                return arrayOf(context.getString(R.string.stream), "2", currentTrack.bitrate.toString(), "44.1")
            }

            var extractor = MediaExtractor()
            try {
                extractor.setDataSource(currentTrack.path)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // Track 0 is taken as the audio track.
            val mediaFormat = extractor.getTrackFormat(0)
            Log.d("MetadataFetcher", "mediaFormat: $mediaFormat")

            val mime = "${mediaFormat.getString(MediaFormat.KEY_MIME)}"
            val channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val channels = channelCount.toString()

            var bitRate = 0

            try {
                // KEY_BIT_RATE is in bits per second. A missing key throws, which leaves 0 and
                // triggers the fallback below.
                bitRate = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE)
            } catch (e: Exception) {
            }

            val bitrate: String
            if (bitRate == 0) {
                var bitsPerSample = 0
                try {
                    bitsPerSample = mediaFormat.getInteger("bits-per-raw-sample")
                } catch (e: Exception) {
                    try {
                        bitsPerSample = mediaFormat.getInteger("bits-per-sample")
                    } catch (e: Exception) {
                    }
                }

                // When no bit rate is given, it is derived as bits per sample × kHz × channels: 16
                // × 44.1 × 2 gives 1411 kbps.
                bitrate = if (bitsPerSample != 0) {
                    ((bitsPerSample
                            * (mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) / 1e3F)
                            * channelCount).toInt()).toString()
                } else {
                    currentTrack.bitrate.toInt().toString()
                }
            } else {
                bitrate = (bitRate / 1000).toString()
            }

            return arrayOf(mime, channels, bitrate)

        } catch (e: Exception) {
            Log.d("MetadataFetcher", "Failed to get track audioMetadata!", e)
        }

        // Any exception, such as a missing channel count, ends here with a one-element array.
        return arrayOf(notAvailable)
    }
}
