/*
 * Shows a list of background images from drawable resource IDs. Each cell inflates a new layout
 * and sizes its image to a sixth of the parent's width and height. It then passes the resource ID
 * to ImageManager.imageLoader, with a clear icon as the other drawable.
 */
package com.zennerel.views.listview_adapters.backgrounds

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.zennerel.activities.R
import com.zennerel.common.image_manager.ImageManager
import java.util.ArrayList

class BackgroundBuilderViewAdapter(
        private val context: Context,
        private val myBackgrounds: ArrayList<Int>)
    : BaseAdapter() {

    private var mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return myBackgrounds.size
    }

    override fun getItem(position: Int): Int {
        var retVal = 0
        // An empty list returns 0 instead of indexing, but a position out of range on a non-empty
        // list still throws.
        if (myBackgrounds.size > 0) {
            retVal = myBackgrounds[position]
        }
        return retVal
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class BackgroundViewHolder {
        var image: ImageView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: BackgroundViewHolder
        var imgResourceId: Int
        val view: View

        // convertView is not reused, so each call inflates a new view and holder.
        holder = BackgroundViewHolder()
        view = mInflater.inflate(R.layout.element_background_builder, parent, false)

        // set elements
        holder.image = view.findViewById<View>(R.id.image) as ImageView
        // With a 600 by 900 parent, the image becomes 100 wide and 151 tall.
        holder.image!!.layoutParams.width = parent.width / 6 //scales to fit parent view size
        holder.image!!.layoutParams.height = (parent.height / 6) + 1 //scales to fit parent view size
        holder.image!!.scaleType = ImageView.ScaleType.CENTER_CROP
        holder.image!!.setPadding(0, 0, 0, 0)

        //set tag
        view.tag = holder

        imgResourceId = myBackgrounds[position]

        // enable imageLoader to view the created image
        ImageManager.imageLoader(context,
                imgResourceId, holder.image!!, R.drawable.outline_clear_white_36dp)

        return view
    }
}
