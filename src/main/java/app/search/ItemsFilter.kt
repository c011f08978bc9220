package app.search

import android.widget.Filter
import java.util.Locale
import kotlin.reflect.full.memberProperties

class ItemsFilter<T> constructor(
  private val source : Filterable<T>,
  private val items  : Collection<T>,
  private val fields : List<String>
) : Filter() {
  private val tag = "ItemsFilter"

  private fun buildResults(list: ArrayList<T>): FilterResults {
    var result = list

    val results = FilterResults().apply {
      if (list.isEmpty()) {
        count  = 0
        result = ArrayList()
      }

      count = list.size
    }

    results.values = result
    return results
  }

  /**
   * Do filter [items] on [fields]
   *
   * @param constraint
   * @param items
   * @param fields fields name of items to work on
   * @return the items with at least one field matching the constraint
   */
  private fun filterItems(constraint: String, items: ArrayList<T>, fields: List<String>): ArrayList<T> {
    val filterList = ArrayList<T>()

    val constraintFiltered = normalize(constraint)

    items@ for (item in items) {
      for (field in fields) {
        // Items must be non-null here; a null entry throws.
        val fieldValue = getFieldValue(item!!, field)
        // A missing field or null value becomes the text "null" and is matched like any other.
        val itemFiltered = normalize(fieldValue.toString())
        // Both sides are normalized, so "Foo-Bar" becomes "foobar" and matches the constraint "o
        // b".
        if (itemFiltered.contains(constraintFiltered, true)) {
          filterList.add(item)
          // Skips the remaining fields so an item is added once even when several fields match.
          continue@items
        }
      }
    }

    return filterList
  }

  /**
   * Normalize [string] value lowercasing it and removing all non-alphanumeric characters
   *
   * @param string
   * @return the normalized value
   */
  private fun normalize(string: String): String {
    // Locale.ROOT keeps lowercasing independent of the device language.
    return string.lowercase(Locale.ROOT)
      .filter { it.isLetterOrDigit() }
  }

  /**
   * Get the value of the [field] property of the input [item]
   * Use it to get the [item] fields that mimic a DataClass
   *
   * @param item to verify for field
   * @param field name of the field to look for
   * @return the field value, or `null` if the item has no such field
   */
  private fun getFieldValue(item: Any, field: String): String? {
    for (property in item::class.memberProperties) {
      if (field == property.name) {
        // The property must be a String or null; any other type throws here.
        return property.getter.call(item) as String?
      }
    }
    return null
  }

  override fun performFiltering(constraint: CharSequence): FilterResults {
    // Copies items so the filtering loop works on a snapshot of the list.
    val srcList = ArrayList(items)

    if (constraint.isEmpty()) {
      return this.buildResults(srcList)
    }

    val filterList = this.filterItems(constraint.toString(), srcList, this.fields)

    return this.buildResults(filterList)
  }

  @Suppress("UNCHECKED_CAST")
  override fun publishResults(constraint: CharSequence, results: FilterResults) {
    val filterList = if (results.values == null) ArrayList() else results.values as ArrayList<T>
    this.source.publishResults(filterList)
  }
}
