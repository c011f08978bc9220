package testsupport

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zennerel.music_player.R
import org.robolectric.Shadows.shadowOf

/** How a user reaches the rows of a list: scrolls a row into view, reads its texts, picks a tab. */
object ListRows {
    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun texts(list: RecyclerView, textId: Int): List<String> =
        (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(textId).text.toString() }

    /** The row whose text view textId shows text. */
    fun rowWith(list: RecyclerView, textId: Int, text: String): View {
        for (i in 0 until list.adapter!!.itemCount) {
            val row = row(list, i)
            if (row.findViewById<TextView>(textId).text.toString() == text) return row
        }
        throw AssertionError("no row shows $text")
    }

    /** Taps the search item on the action bar and types the query into its search field. */
    fun search(activity: Activity, query: String) {
        AppStart.runUntil { activity.findViewById<View>(R.id.searchMenu) != null }
        activity.findViewById<View>(R.id.searchMenu).performClick()
        activity.findViewById<EditText>(androidx.appcompat.R.id.search_src_text).setText(query)
    }

    /** Picks the playlists tab and waits until its list is loaded (its sorting panel is added). */
    fun playlistsTab(player: Activity): RecyclerView {
        shadowOf(player).clickMenuItem(R.id.playlistMenu)
        AppStart.runUntil { player.findViewById<ViewGroup>(R.id.playListFragment)?.findViewById<View>(R.id.floatingSortButton) != null }
        return player.findViewById(R.id.playlistListView)
    }
}
