package app.pool

/**
 * A pool with the maximum number of elements as passed in constructor param
 */
class BoundedObjectPool(maxSize: Int) : Pool {
  init {
    require(maxSize > 0) { "The max pool size must be > 0" }
  }

  /**
   * Storage for the pool objects. The [size] field specifies the current number of valid objects
   * in the pool.
   */
  private val elements: Array<Any?> = arrayOfNulls(maxSize)
  // Index of the first free element in the pool. This is equal to the number of values currently
  // in the pool, up to a maximum of [elements.size].
  private var size: Int = 0

  private fun contains(o: Any): Boolean {
    for (i in 0 until size) {
      if (elements[i] === o) return true
    }
    return false
  }

  /**
   * Add an element to the the pool if there is an available spot. Otherwise does nothing.
   *
   * @param instance the element to add
   *
   * @return `true` if the element was added and `false` otherwise
   */
  override fun release(instance: Any): Boolean {
    // Identity check over the stored objects; releasing an instance already pooled throws instead
    // of storing it twice, which would let two acquire calls return it.
    check(!contains(instance)) { "Already in the pool!" }
    return if (size < elements.size) {
      elements[size] = instance
      size++
      true
    } else {
      false
    }
  }

  /**
   * Acquire an instance from the pool
   *
   * @return the element that was acquired or `null`
   */
  override fun acquire(): Any? {
    return if (size > 0) {
      size--
      val instance: Any? = elements[size]
      // Clearing the slot keeps the pool from holding a reference to an object now in use.
      elements[size] = null
      instance
    } else {
      null
    }
  }
}
