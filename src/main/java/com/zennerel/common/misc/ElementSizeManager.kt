/*
 * Computes list row heights so that a whole number of rows fills a list's visible height, choosing
 * 4, 5 or 8 rows from that height and putting the remainder into the list's bottom padding. All
 * state lives in the companion object and is shared across the process: two cached height and
 * leftover pairs, filled on first request and kept until resetListViewElementsPerScrollSize clears
 * them, which switchOrientation does for each of the four orientation constants. The tab-header
 * variant caches nothing and recomputes on every call.
 */
package com.zennerel.common.misc

import android.content.res.Configuration
import android.view.ViewGroup

class ElementSizeManager {
    companion object {
        private const val tag: String = "ListElementsSizer"
        /**
         * Null means the value has not been computed since the last reset.
         */
        private var listViewElementsHeight: Int? = null
        private var listViewElementsBigHeight: Int? = null
        private var listViewLeftoverHeight: Int? = null
        private var listViewBigLeftover: Int? = null
        private const val listViewElementsPerScrollExtraSmall: Int = 4
        private const val listViewElementsPerScrollSmall: Int = 5
        private const val listViewElementsPerScrollMedium: Int = 8
        private var deviceOrientation: Int = 1

        fun switchOrientation(orientation: Int) {
            when(orientation) {
                Configuration.ORIENTATION_PORTRAIT -> { deviceOrientation = 1; resetListViewElementsPerScrollSize() }
                Configuration.ORIENTATION_LANDSCAPE -> { deviceOrientation = 2; resetListViewElementsPerScrollSize() }
                Configuration.ORIENTATION_UNDEFINED -> { deviceOrientation = 1; resetListViewElementsPerScrollSize() }
                Configuration.ORIENTATION_SQUARE -> { deviceOrientation = 1; resetListViewElementsPerScrollSize() }
            }
        }

        fun isThereListViewElementsSizeCalculated(): Boolean {
            return listViewElementsHeight != null
        }

        fun isThereListViewElementsBigSizeCalculated(): Boolean {
            return listViewElementsBigHeight != null
        }

        /**
         * Returns the cached row height, computing it only on the first call after a reset, so a
         * later call with a different parentHeight still gets the old value. For example,
         * parentHeight 1003 gives factor 5, height 200 and leftover 3, which becomes the bottom
         * padding.
         */
        fun getListViewElementsPerScrollSize(parentHeight: Int, listView: ViewGroup): Int {
            val elementsPerScroll: Int = getScalingFactor(parentHeight)
            if(listViewElementsHeight == null)
                listViewElementsHeight = parentHeight / elementsPerScroll
            if(listViewLeftoverHeight == null)
                listViewLeftoverHeight = parentHeight % elementsPerScroll
            // Padding is set only while bottom padding is still zero, so repeated calls don't
            // overwrite it, and a zero leftover leaves padding untouched.
            if(listViewLeftoverHeight != null && listViewLeftoverHeight != 0 && listView.paddingBottom == 0)
                listView.setPadding(0, 0, 0, listViewLeftoverHeight as Int)
            return listViewElementsHeight as Int
        }

        /**
         * Same logic as the method above but with its own cache pair, so the two can hold values
         * derived from different parent heights.
         */
        fun getListViewElementsPerScrollSizeBiggerHeight(parentHeight: Int, listView: ViewGroup): Int {
            val elementsPerScroll: Int = getScalingFactor(parentHeight)
            if(listViewElementsBigHeight == null)
                listViewElementsBigHeight = parentHeight / elementsPerScroll
            if(listViewBigLeftover == null)
                listViewBigLeftover = parentHeight % elementsPerScroll
            if(listViewBigLeftover != null && listViewBigLeftover != 0 && listView.paddingBottom == 0)
                listView.setPadding(0, 0, 0, listViewBigLeftover as Int)
            return listViewElementsBigHeight as Int
        }

        fun resetListViewElementsPerScrollSize() {
            listViewElementsHeight = null
            listViewLeftoverHeight = null
            listViewElementsBigHeight = null
            listViewBigLeftover = null
        }

        /**
         * Computes height and leftover fresh on every call and caches nothing.
         */
        fun getListViewElementsPerScrollSizeWithTabHeader(parentHeight: Int, listView: ViewGroup): Int {
            val listViewElementsHeight: Int
            val elementsPerScroll: Int = getScalingFactor(parentHeight)
            listViewElementsHeight = parentHeight / elementsPerScroll
            val listViewLeftoverHeight = parentHeight % elementsPerScroll
            if(listViewLeftoverHeight != 0 && listView.paddingBottom == 0)
                listView.setPadding(0, 0, 0, listViewLeftoverHeight)
            return listViewElementsHeight
        }

        /**
         * Heights up to 825 give 4 rows, up to 1300 give 5, and larger heights give 8; for
         * example, 1300 falls in the second branch and yields 5.
         */
        private fun getScalingFactor(parentHeight: Int): Int {
            return when {
                parentHeight <= 825 -> listViewElementsPerScrollExtraSmall
                parentHeight < 1301 -> listViewElementsPerScrollSmall
                parentHeight >= 1300 -> listViewElementsPerScrollMedium
                else -> listViewElementsPerScrollMedium
            }
        }
    }
}
