// Uses coroutine internals of the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

/**
 * Runs a suspend block with a receiver as a two-step state machine for completions with an empty
 * context, so no interceptor is involved. Step 0 starts the block, and step 1 forwards its result
 * or exception.
 */
internal class UninterceptedCoroutine<R, P>(
    completion: Continuation<R>,
    private val block: suspend P.() -> R,
    private val receiver: P
) : RestrictedContinuationImpl(completion as Continuation<Any?>) {

    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                label = 1
                result.throwOnFailure()
                (block as Function2<P, Continuation<Any?>, Any?>).invoke(receiver, this)
            }
            1 -> {
                label = 2
                // Any resume after this point hits the error branch, so the object can be
                // completed only once.
                result.getOrThrow()
            }
            else -> error("This coroutine had already completed")
        }
}
