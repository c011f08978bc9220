package app.search

/**
 * A list adapter whose filter hands its results back through publishResults.
 */
interface Filterable<T> : android.widget.Filterable {
  fun publishResults(resultsToPost: ArrayList<T>)
}
