/*
 * Hands out and recycles coroutine slots from a growable array, guarding every change with this
 * object's lock. Subclasses supply the slot and array factories. allocateSlot and freeSlot keep
 * _size as the count of slots in use. The file-level suppression lets this code reference the
 * internal AbstractSharedFlowSlot from kotlinx.coroutines.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.sharedflow

import kotlinx.coroutines.flow.internal.AbstractSharedFlowSlot
import kotlin.coroutines.resume

private typealias Slot = AbstractSharedFlowSlot<*>

internal abstract class SharedFlowSlots {
    private var _slots: Array<Slot?>? = null

    protected val slots: Array<Slot?>? get() = _slots

    private var _size = 0

    private var nextIndex = 0

    @Suppress("UNCHECKED_CAST")
    protected fun allocateSlot(): Slot {
        var cachedResult: Slot? = null
        synchronized(this) {
            val current = _slots
            // The array starts at 2 and doubles once every slot is in use: 2, 4, 8 and so on.
            val curSlots = if (current == null) {
                createSlotArray(2).also { _slots = it }
            } else if (_size >= current.size) {
                current.copyOf(current.size * 2).also { _slots = it }
            } else {
                current
            }

            // The search resumes where the last allocation stopped and wraps to 0. allocateLocked
            // decides whether a slot is free.
            var index = nextIndex
            while (true) {
                val slot = curSlots[index] ?: createSlot().also { curSlots[index] = it }
                index++
                if (index >= curSlots.size) index = 0
                if ((slot as AbstractSharedFlowSlot<Any>).allocateLocked(this)) {
                    cachedResult = slot
                    nextIndex = index
                    _size++
                    break
                }
            }
        }
        return cachedResult!!
    }

    @Suppress("UNCHECKED_CAST")
    protected fun freeSlot(slot: Slot) {
        val toResume = synchronized(this) {
            _size--
            if (_size == 0) nextIndex = 0
            (slot as AbstractSharedFlowSlot<Any>).freeLocked(this)
        }
        // Continuations returned by freeLocked are resumed only after the lock is released.
        for (cont in toResume) {
            if (cont != null) {
                cont.resume(Unit)
            }
        }
    }

    protected abstract fun createSlot(): Slot
    protected abstract fun createSlotArray(size: Int): Array<Slot?>
}
