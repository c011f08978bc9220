/*
 * Stand-in for com.takusemba.multisnaprecyclerview.MultiSnapHelper (library
 * com.github.takusemba:multisnaprecyclerview, which no registry serves). Written for this app from
 * its callers: MultiSnapHelper(gravity, snapCount, millisecondsPerInch).attachToRecyclerView(list).
 */
package com.takusemba.multisnaprecyclerview

import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Snaps the list so that an item lines up with [gravity] after a scroll; a fling moves
 * [snapCount] items on, scrolled at [millisecondsPerInch].
 */
class MultiSnapHelper(
    private val gravity: SnapGravity = SnapGravity.CENTER,
    private val snapCount: Int = 1,
    private val millisecondsPerInch: Float = 100f
) : androidx.recyclerview.widget.SnapHelper() {

    private var recyclerView: RecyclerView? = null

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        this.recyclerView = recyclerView
        super.attachToRecyclerView(recyclerView)
    }

    private fun helper(layoutManager: RecyclerView.LayoutManager): OrientationHelper =
        if (layoutManager.canScrollHorizontally()) OrientationHelper.createHorizontalHelper(layoutManager)
        else OrientationHelper.createVerticalHelper(layoutManager)

    /** Distance from the view's snap edge to the list's snap edge, along the scroll axis. */
    private fun distance(helper: OrientationHelper, view: View): Int = when (gravity) {
        SnapGravity.START -> helper.getDecoratedStart(view) - helper.startAfterPadding
        SnapGravity.END -> helper.getDecoratedEnd(view) - helper.endAfterPadding
        SnapGravity.CENTER -> (helper.getDecoratedStart(view) + helper.getDecoratedMeasurement(view) / 2) -
                (helper.startAfterPadding + helper.totalSpace / 2)
    }

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val out = IntArray(2)
        val d = distance(helper(layoutManager), targetView)
        if (layoutManager.canScrollHorizontally()) out[0] = d else out[1] = d
        return out
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val helper = helper(layoutManager)
        var closest: View? = null
        var closestDistance = Int.MAX_VALUE
        for (i in 0 until layoutManager.childCount) {
            val child = layoutManager.getChildAt(i) ?: continue
            val d = abs(distance(helper, child))
            if (d < closestDistance) {
                closestDistance = d
                closest = child
            }
        }
        return closest
    }

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        val itemCount = layoutManager.itemCount
        if (itemCount == 0) return RecyclerView.NO_POSITION
        val snapView = findSnapView(layoutManager) ?: return RecyclerView.NO_POSITION
        val position = layoutManager.getPosition(snapView)
        if (position == RecyclerView.NO_POSITION) return RecyclerView.NO_POSITION
        val velocity = if (layoutManager.canScrollHorizontally()) velocityX else velocityY
        val target = if (velocity > 0) position + snapCount else position - snapCount
        return target.coerceIn(0, itemCount - 1)
    }

    override fun createScroller(layoutManager: RecyclerView.LayoutManager): RecyclerView.SmoothScroller? {
        if (layoutManager !is RecyclerView.SmoothScroller.ScrollVectorProvider) return null
        val list = recyclerView ?: return null
        return object : LinearSmoothScroller(list.context) {
            override fun onTargetFound(targetView: View, state: RecyclerView.State, action: Action) {
                val snapDistance = calculateDistanceToFinalSnap(layoutManager, targetView)
                val dx = snapDistance[0]
                val dy = snapDistance[1]
                val time = calculateTimeForDeceleration(maxOf(abs(dx), abs(dy)))
                if (time > 0) action.update(dx, dy, time, mDecelerateInterpolator)
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                millisecondsPerInch / displayMetrics.densityDpi
        }
    }
}
