package com.zennerel.views.spinner

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner

class MySpinner : AppCompatSpinner {

    private var selectedPosition = 0

    /**
     * Only the XML-inflation constructor exists; a null context throws here.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    override fun setSelection(position: Int) {
        super.setSelection(position)
        // reselecting the current item fires no change event, so notify the listener here
        if (selectedPosition == selectedItemPosition) {
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
        }
        // Saved so the next call can detect a reselect of the same item.
        selectedPosition = position
    }
}
