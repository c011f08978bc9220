/*
 * Filters a list of items against a text query by reading named properties through Kotlin
 * reflection. performFiltering runs on Filter's worker thread over a copy of the source list and
 * keeps items where any listed property contains the normalized query. publishResults then hands
 * the kept items back through WexFilterable.updateFilteredData. Both the query and the property
 * values are lowercased and stripped to letters and digits before comparing.
 */
package com.zennerel.core.searching_filter

import android.widget.Filter
import kotlin.reflect.full.memberProperties
import java.util.Locale

class ItemsFilter<T>(
    private val wexFilterable: WexFilterable<T>,
    private val filterAgainstList: ArrayList<T>,
    private val filterByFields: ArrayList<String>,
) : Filter() {
    private val tag = ItemsFilter::class.java.simpleName

    override fun performFiltering(constraint: CharSequence): FilterResults {
        val filtered = ArrayList<T>()
        // Copying first leaves the caller's list untouched and gives an empty query the full list
        // as its result.
        filtered.addAll(filterAgainstList)
        if (constraint.isEmpty()) {
            return createResult(filtered)
        }
        return createResult(filterResults(constraint.toString(), filtered, filterByFields))
    }

    override fun publishResults(
        constraint: CharSequence,
        results: Filter.FilterResults,
    ) {
        // A null value is replaced by an empty list, so the consumer never receives null.
        wexFilterable.updateFilteredData(if (results.values == null) ArrayList() else results.values as ArrayList<T>)
    }

    private fun createResult(arrayList: ArrayList<T>): FilterResults {
        val filterResults = FilterResults()
        if (arrayList.isEmpty()) {
            filterResults.count = 0
            filterResults.values = ArrayList<T>()
        } else {
            filterResults.count = arrayList.size
            filterResults.values = arrayList
        }
        return filterResults
    }

    private fun preprocessSearchString(inputString: String): String {
        // Example: "Night-Train 2!" becomes "nighttrain2"; a query made only of punctuation
        // becomes empty and then matches every item.
        return inputString.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
    }

    private fun filterResults(
        searchForString: String,
        filterAgainstList: ArrayList<T>,
        filterByFields: ArrayList<String>,
    ): ArrayList<T> {
        val filtered = ArrayList<T>()
        val refactoredSearchString = preprocessSearchString(searchForString)
        filterAgainstListLabel@ for (
            listItem
            in
            filterAgainstList
        ) {
            // Fields are tried in order, and the first match adds the item and stops, so an item
            // matching several fields is added once.
            filterByFieldsLabel@ for (filterByFieldsItem in filterByFields) {
                // If no property has this name, getField returns null and the item is compared
                // against the text "null"; a null item throws here.
                val listItemString = listItem!!.getField<String>(filterByFieldsItem)
                val refactoredListItemString = preprocessSearchString(listItemString.toString())
                if (refactoredListItemString.contains(
                        refactoredSearchString,
                        ignoreCase = true,
                    )
                ) {
                    filtered.add(listItem)
                    break@filterByFieldsLabel
                }
            }
        }
        return filtered
    }

    /**
     * Looks up a member property by exact name on the runtime class and calls its getter; with T
     * reified the cast to T? is checked, so a property of another type throws ClassCastException.
     */
    @Throws(IllegalAccessException::class, ClassCastException::class)
    inline fun <reified T> Any.getField(fieldName: String): T? {
        val kclass = this::class
        return kclass.memberProperties.firstOrNull { fieldName == it.name }?.let {
            it.getter.call(this) as T?
        }
    }
}
