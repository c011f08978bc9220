/*
 * Turns numbers and tag lists into display text: a play time in seconds becomes minutes and
 * seconds, and a comma list of radio tags gets a capital first letter and spaced commas.
 */
package com.zennerel.common.formaters

import android.content.Context
import com.zennerel.music_player.R
import java.util.Locale

class Formatter {
    companion object{
        private const val tag = "Formatter"
        fun turnSecondsIntoMinSec(inputSeconds: Float): String {
            val minutes = (inputSeconds / 60).toInt()
            // Both parts truncate toward zero: 125.7 gives minutes 2 and seconds 125 % 60 = 5,
            // shown as "2:05".
            val seconds = inputSeconds.toInt() % 60
            return try {
                String.format(Locale.US, "%d:%02d", minutes, seconds)
            } catch (e: Exception) {
                e.printStackTrace()
                "00:00"
            }
        }

        fun formatRadioStationTags(context: Context, tags: String): String {
            // Example: "rock,pop" becomes "Rock, pop"; an empty string yields the not_available
            // string resource instead.
            return if (tags.isNotEmpty()) {
                var tagsNew = tags
                if (tagsNew.isNotEmpty()) {
                    tagsNew = StringBuilder().append(tagsNew.first()
                            .let { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
                    )
                            .append(tagsNew.substring(1)).toString()
                }
                tagsNew.replace(",", ", ")
            } else {
                context.getString(R.string.not_available)
            }
        }
    }
}
