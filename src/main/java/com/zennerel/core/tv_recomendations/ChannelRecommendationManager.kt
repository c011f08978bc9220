/*
 * Publishes the app's radio stations as a preview channel on the Android TV home screen through
 * the TV Provider. initChannelAndPrograms does the work on a background coroutine. It looks for a
 * channel whose display name equals the app name and builds the recommendation list from the
 * cached online radios. If no channel is found it creates and publishes one, and then it replaces
 * that channel's preview programs with one program per station. The channel ID and the latest list
 * live in companion state shared by every instance, and each built list is also saved through
 * RecommendationCacheDatabase.
 */
package com.zennerel.core.tv_recomendations

import android.content.ContentUris
import android.content.Context
import android.graphics.BitmapFactory
import android.media.tv.TvContract
import android.net.Uri
import android.util.Log
import com.zennerel.core.local_database.OnlineRadioCacheDataBase
import com.zennerel.core.online_radio_manager.models.OnlineRadioConst
import com.zennerel.core.online_radio_manager.models.RadioStationV2
import com.zennerel.music_player.R
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.ChannelLogoUtils
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import com.zennerel.common.file_path.FilePath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ChannelRecommendationManager(private val context: Context) {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, and Dispatchers.Default
     * keeps the content-provider queries off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val appName: String = context.getString(R.string.app_name)

    // Handles initialization
    private var initJob: Job? = null

    fun initChannelAndPrograms() {

        // Each call launches a new run and keeps only the newest Job, so cancelInitJob reaches
        // only that run.
        initJob = scope.launch {
            try {
                // Matching by display name lets a channel created in an earlier process be reused
                // instead of duplicated.
                channelId = findChannelByName(appName)
                Log.d("ChannelRecommendation", "exitingChannelId: $channelId")
                defaultRecommendations = ChannelRecommendationHelper.buildRecommendations(context)
                Log.d("ChannelRecommendation", "recommendationsList.size: ${defaultRecommendations.size}")
                if (channelId == null) {
                    // Don't have a channel yet, so create one.
                    val newChannelId = createPreviewChannel()
                    channelId = newChannelId
                    ChannelRecommendationHelper.insertOrUpdatePrograms(
                        context,
                        newChannelId,
                        defaultRecommendations
                    )
                } else {
                    // Already have a channel, update programs.
                    Log.d("ChannelRecommendation", "Existing channel, updating programs!")
                    ChannelRecommendationHelper.insertOrUpdatePrograms(
                        context,
                        channelId!!,
                        defaultRecommendations
                    )
                }
            } catch(e: Exception) {
                // Any exception is only logged, which includes the null insert result that
                // createPreviewChannel force-unwraps. channelId keeps whatever value was set
                // before the failure.
                Log.d("ChannelRecommendation", "Failed to initChannelAndPrograms!", e)
            }

        }
    }

    /**
     * The launched block has no suspension points, so cancelling stops a run only if it has not
     * started yet. A run already in progress finishes.
     */
    fun cancelInitJob() {
        initJob?.cancel()
        initJob = null
    }


    /**
     * Inserts a TYPE_PREVIEW channel row and takes its ID from the returned row URI, then stores
     * the banner bitmap as the channel logo and asks the system to make the channel browsable.
     */
    private fun createPreviewChannel(): Long {
        val builder = Channel.Builder()
        builder.setType(TvContract.Channels.TYPE_PREVIEW)
            .setDisplayName(appName)
            .setDescription(defaultChannelName)
            .setAppLinkIntentUri(defaultUri)

        // Create and get the channel from the TV Provider.
        val channelsUri: Uri = context.contentResolver.insert(
            TvContractCompat.Channels.CONTENT_URI,
            builder.build().toContentValues()
        )!!

        // ID of the newly created channel.
        val channelId = ContentUris.parseId(channelsUri)

        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.banner_radio_bg)

        // Set the logo of the channel.
        ChannelLogoUtils.storeChannelLogo(context, channelId, bitmap)

        // Publish the channel
        TvContractCompat.requestChannelBrowsable(context, channelId)

        Log.d("ChannelRecommendation", "channelId: $channelId")

        return channelId
    }

    /**
     * Reads only the ID and display-name columns of the app's channels and walks the rows in
     * order. It returns the ID of the first row whose name equals the given name, or null when the
     * cursor is null, empty or has no match.
     */
    private fun findChannelByName(name: String?): Long? {
        context.contentResolver.query(TvContractCompat.Channels.CONTENT_URI, arrayOf(TvContract.Channels._ID, TvContract.Channels.COLUMN_DISPLAY_NAME), null, null, null).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val channel: Channel = Channel.fromCursor(cursor)
                    if (name == channel.displayName) {
                        Log.d(
                            "ChannelRecommendation",
                            "Channel already exists. Returning channel " + channel.id + " from TV Provider."
                        )
                        return channel.id
                    }
                } while (cursor.moveToNext())
            }
            return null
        }
    }

    /**
     * This companion object is named ChannelRecommendationHelper, and its fields are shared by
     * every manager instance.
     */
    companion object ChannelRecommendationHelper {

        private var defaultUri: Uri = Uri.parse("content://com.zennerel.music_player.recommendation/radio/0")
        private var defaultChannelName: String = "default_channel"

        /**
         * The intent URI of the program at list index i is this prefix followed by i, so the third
         * station opens ".../radio/2".
         */
        private var uriPrefix: String = "content://com.zennerel.music_player.recommendation/radio/"

        // ID of the preview channel, null when none was found.
        var channelId: Long? = 0

        /**
         * Holds the list from the most recent init run and is replaced wholesale on each run.
         */
        var defaultRecommendations = listOf<RadioStationV2>()

        val cacheDatabase = RecommendationCacheDatabase()

        /**
         * @return a list of recommendations based on promoted online-radios,
         * according to favorites
         */
        fun buildRecommendations(context: Context): ArrayList<RadioStationV2> {
            val cachedRadios = OnlineRadioCacheDataBase().getOnlineRadios(context)
            val result = ArrayList<RadioStationV2>()

            // Promoted radios are ordered by votes, highest first, and the built-in default list
            // is used when none are promoted. distinctBy keeps the first entry of each name, which
            // is the one with the most votes.
            val promotedRadios = cachedRadios.filter { it.promoted }
                .sortedByDescending { it.votes }
                .ifEmpty { OnlineRadioConst.defaultPromotedSuggestedRecommendedOnlineRadios }
                .distinctBy { it.name }
            result.addAll(promotedRadios)

            // take(4) is applied before the duplicate check, so fewer than four favorites may be
            // added.
            cachedRadios.filter { it.isInFavorites }
                .take(4)
                .forEach {
                    if (result.firstOrNull { added -> added.name == it.name } == null) {
                        // Each favorite is inserted at index 0, so the favorites end up in reverse
                        // order ahead of the promoted ones. Favorites A, B and C give C, B, A,
                        // followed by the promoted radios.
                        result.add(0, it)
                    }
                }

            cacheDatabase.saveRecommendations(context, result)

            return result
        }

        private fun deleteProgram(context: Context, programId: Long) {
            context.contentResolver.delete(TvContractCompat.buildPreviewProgramUri(programId), null, null)
        }

        /**
         * Loads every preview program with the full projection and keeps only those whose
         * channelId matches, filtering in code rather than in the query.
         */
        private fun queryPrograms(context: Context, channelId: Long): List<PreviewProgram> {
            val programs: MutableList<PreviewProgram> = ArrayList<PreviewProgram>()
            context.contentResolver
                .query(TvContractCompat.PreviewPrograms.CONTENT_URI, PreviewProgram.PROJECTION, null, null, null).use { cursor ->
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            val program = PreviewProgram.fromCursor(cursor)
                            if (program.channelId == channelId) {
                                programs.add(program)
                            }
                        }
                    }
                }
            return programs
        }

        /**
         * Replaces the programs in the given channel.
         * All existing programs of the channel are deleted and
         * one program is added for each recommendation.
         */
        fun insertOrUpdatePrograms(context: Context, channelId: Long, recommendationsList: List<RadioStationV2>) {
            // All of the channel's old programs are deleted before the new ones are inserted. An
            // exception partway through leaves the channel with only what was deleted or inserted
            // up to that point.
            try {
                val existingPrograms = queryPrograms(context, channelId)

                Log.d("ChannelRecommendation", "existingPrograms.size: ${existingPrograms.size}")

                for (program in existingPrograms) {
                    deleteProgram(context, program.id)
                }

                for (i in recommendationsList.indices) {
                    val station = recommendationsList[i]

                    var image = station.favicon
                    // A station with an empty favicon gets the app's banner drawable as its poster
                    // art.
                    if (image.isEmpty()) {
                        image = FilePath.getDrawableUriString(context, R.drawable.banner_radio_bg)
                    }

                    // The list index i is used as weight, internal provider ID, content ID and
                    // intent suffix, so a program maps back to its station only through its
                    // position in recommendationsList.
                    val builder: PreviewProgram.Builder = PreviewProgram.Builder()
                            .setChannelId(channelId)
                        .setType(TvContract.PreviewPrograms.TYPE_TRACK)
                        .setTitle(station.name)
                        .setDescription(station.tags)
                        .setPosterArtUri(Uri.parse(image))
                        .setIntentUri(Uri.parse("$uriPrefix$i"))
                        .setInternalProviderId(i.toString())
                        .setWeight(i)
                        .setContentId(i.toString())

                    context.contentResolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues())
                }
            } catch (e:Exception){
                Log.d("ChannelRecommendation", "Failed to insertOrUpdateChannelPrograms!", e)
            }

        }
    }
}
