/*
 * Text helpers for showing tracks, kept in the companion object of an abstract class so they are
 * called without an instance. Each function stands alone with no shared state: shorten trims
 * titles at a word boundary, formatCount groups digits, formatTags joins capitalized tags with
 * bullets, and formatDuration turns seconds into clock text. Two of them take a Context only to
 * read a fallback string resource.
 */
package app.format

import android.content.Context
import com.zennerel.music_player.R
import java.text.DecimalFormat
import java.util.Locale

abstract class TrackFormatter {

    companion object {

        fun shorten(source: String?, maxLen: Int = 55): String {
            if (source == null || source.isEmpty()) return ""
            var text = source
            // Strings exactly maxLen long are cut too; e.g. with maxLen 10, "hello big world" is
            // taken as "hello big " and ends as "hello big".
            if (text.length >= maxLen) {
                text = source.take(maxLen)
                // cut at the last space; keep the truncated text if there is none
                val cutIndex = text.replace("-", "").lastIndexOf(" ", maxLen)
                if (cutIndex >= 0) {
                    text = text.substring(0, cutIndex)
                }
            }
            return text.trim()
        }

        // formats count with grouping separators
        fun formatCount(context: Context, count: Int?): String {
            if (count == null) return context.getString(R.string.not_available)
            return try {
                // Grouping follows the default locale, so 1234567 becomes "1,234,567" in a US
                // locale.
                DecimalFormat("#,###,###").format(count)
            } catch (e: Exception) {
                context.getString(R.string.not_available)
            }
        }

        // prepends the search tag, limits the number of tags and capitalizes each of them
        fun formatTags(context: Context, searchTag: String, tags: String, maxTagsCount: Int = 5): String {
            var text = tags
            if (text.isEmpty()) {
                text = searchTag.lowercase(Locale.ROOT)
            } else if (searchTag.isNotEmpty()) {
                text = searchTag.lowercase(Locale.ROOT) + "," + text
            }
            val tagsList = text.split(",")
            if (tagsList.isEmpty()) return text

            // Duplicates are removed case-sensitively before capping, so searchTag "Rock" with
            // tags "pop,rock" gives "rock,pop" and then "Rock ◦ Pop".
            var limitedTagsList = tagsList.distinct()
            if (limitedTagsList.size > maxTagsCount) {
                limitedTagsList = limitedTagsList.subList(0, maxTagsCount)
            }

            var tagList = ""
            if (limitedTagsList.isNotEmpty()) {
                limitedTagsList.forEachIndexed { index, tag ->
                    var editTag = tag
                    val dotSeparator = if (index != limitedTagsList.size - 1) " ◦ " else ""
                    if (editTag.isNotEmpty()) {
                        editTag = "${editTag[0].toString().uppercase(Locale.ROOT)}${editTag.substring(1)}"
                    }
                    tagList += editTag.trim() + dotSeparator
                }
            } else {
                context.getString(R.string.not_available)
            }
            // When both inputs are empty, the split yields one empty tag, which leaves tagList
            // empty and returns "-".
            return if (tagList.isEmpty()) "-" else tagList
        }

        fun formatDuration(duration: Float): String {
            // duration is given in sec, then converted into min:sec or hr:min:sec
            val timeDuration = duration.toInt()
            // Minutes come from the float and seconds from its truncated value, so 3725.9 gives 62
            // and 5, printed as "1:02:05"; 150 prints "02:30".
            val durationMin = (duration / 60).toInt()
            val durationSec = timeDuration % 60
            if (durationMin >= 60) {
                // More than 12 hours, i.e. 46800 seconds or more, yields an empty string.
                if (durationMin / 60 > 12) return ""
                var formattedTime = "00:00"
                try {
                    formattedTime = String.format(
                        Locale.US,
                        "%d:%02d:%02d",
                        (durationMin / 60),
                        (durationMin % 60),
                        durationSec
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return formattedTime
            }
            var formattedTime = "00:00"
            try {
                formattedTime = String.format(Locale.US, "%02d:%02d", durationMin, durationSec)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return formattedTime
        }
    }
}
