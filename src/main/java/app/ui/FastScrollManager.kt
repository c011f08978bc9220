package app.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller

/**
 * Shows the fast scroller of a list (its track, handle and popup, and the sort layout if one is
 * given) when the list scrolls, and fades it out when the list comes to rest. The list itself may
 * sit inside the fast scroller, so only the scroller's other children are faded; only their alpha
 * changes, their visibility stays the scroller's own.
 */
class FastScrollManager(
    private val context: Context,
    private var baseFragmentLayout: FrameLayout?,
    private var listView: RecyclerView?,
    private var sortLayout: View?,
    private var fastScroller: RecyclerViewFastScroller?,
    private val hideSpeed: Long,
    private val showSpeed: Long
) {
    private var enabled = false
    // The scroller views start fully shown; each fade is started once per change.
    private var shown = true

    /** Any scroll, also one made by dragging the handle, shows the scroller; rest hides it. */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            show()
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) hide()
        }
    }

    /** Views that fade: the scroller's own children (not the list) and the sort layout. */
    private fun fadingViews(): List<View> {
        val views = ArrayList<View>()
        fastScroller?.let { scroller ->
            for (i in 0 until scroller.childCount) {
                val child = scroller.getChildAt(i)
                if (child !== listView) views.add(child)
            }
        }
        sortLayout?.let { views.add(it) }
        return views
    }

    fun setup(enabled: Boolean) {
        setEnabled(enabled)
    }

    /**
     * Turns fast scrolling on or off. While it is on, scrolling the list shows the scroller;
     * turning it off hides the scroller.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        fastScroller?.isFastScrollEnabled = enabled
        val list = listView ?: return
        list.removeOnScrollListener(scrollListener)
        if (enabled) {
            // A list that is not inside the scroller's layout is attached by hand.
            if (list.parent !== fastScroller) fastScroller?.attachFastScrollerToRecyclerView(list)
            list.addOnScrollListener(scrollListener)
        } else {
            hide()
        }
    }

    /**
     * After the list changed: the list's adapter is told that its data changed, then the scroller
     * shows only while fast scrolling is on and the list is taller than the layout that holds it.
     */
    fun refresh() {
        val list = listView ?: return
        list.adapter?.notifyDataSetChanged()
        list.post {
            val visibleHeight = baseFragmentLayout?.height ?: list.height
            if (enabled && list.computeVerticalScrollRange() > visibleHeight) show() else hide()
        }
    }

    fun show() {
        if (shown) return
        shown = true
        for (view in fadingViews()) {
            view.animate().alpha(1f).setDuration(showSpeed).start()
        }
    }

    fun hide() {
        if (!shown) return
        shown = false
        for (view in fadingViews()) {
            view.animate().alpha(0f).setDuration(hideSpeed).start()
        }
    }

    fun release() {
        for (view in fadingViews()) view.animate().cancel()
        listView?.removeOnScrollListener(scrollListener)
        listView = null
        fastScroller = null
        sortLayout = null
        baseFragmentLayout = null
    }
}
