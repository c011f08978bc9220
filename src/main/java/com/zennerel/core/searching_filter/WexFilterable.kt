/*
 * Filterable source that accepts the filtered list once filtering completes.
 */
package com.zennerel.core.searching_filter

import android.widget.Filterable

interface WexFilterable<T> : Filterable {
    fun updateFilteredData(resultsToPost: ArrayList<T>)
}
