/*
 * Feeds a list of drawable resource ids to an AdapterView. Each cell is inflated, sized to a sixth
 * of the parent's width and height, and its image is loaded through ImageManager with a clear icon
 * as the fallback drawable.
 */
package background.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import app.image.ImageManager
import com.zennerel.music_player.R

class BackgroundPickerAdapter(private val context: Context, private val myBackgrounds: ArrayList<Int>) :
    BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    /**
     * An empty list returns 0 instead of indexing. On a non-empty list, an out-of-range i still
     * throws.
     */
    override fun getItem(i: Int): Int = if (myBackgrounds.size > 0) myBackgrounds[i] else 0

    override fun getCount(): Int = myBackgrounds.size

    override fun getItemId(i: Int): Long = i.toLong()

    /**
     * convertView is never reused, so every call inflates a fresh cell. The holder stored in the
     * tag is not read back by this adapter.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder = BackgroundItemViewHolder()
        val view = inflater.inflate(R.layout.element_background_builder, parent, false)
        viewHolder.image = view.findViewById(R.id.image)
        viewHolder.imageRoot = view.findViewById(R.id.imageRoot)
        val imageRoot: LinearLayout = viewHolder.imageRoot
        // Integer division sets the size, so a 600x900 parent gives 100x150 cells. Both the root
        // and the image get the same size.
        imageRoot.layoutParams.width = parent.width / 6
        imageRoot.layoutParams.height = parent.height / 6
        val image = viewHolder.image
        image.layoutParams.width = parent.width / 6
        image.layoutParams.height = parent.height / 6
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        image.setPadding(0, 0, 0, 0)
        view.tag = viewHolder
        ImageManager.loadResourceInto(
            context,
            myBackgrounds[position],
            image,
            R.drawable.outline_clear_white_36dp
        )
        return view
    }

    class BackgroundItemViewHolder {
        lateinit var image: ImageView
        lateinit var imageRoot: LinearLayout
    }
}
