// Uses coroutine internals of the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Runs a suspend block with a receiver as a two-step state machine that keeps the given context,
 * so interception can apply. Step 0 starts the block with this object as its continuation, and
 * step 1 passes the block's later result on to completion.
 */
internal class InterceptedCoroutine<R, P>(
    completion: Continuation<R>,
    context: CoroutineContext,
    private val block: suspend P.() -> R,
    private val receiver: P,
) : ContinuationImpl(completion as Continuation<Any?>, context) {

    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                // The label is advanced before the block runs, so a block that suspends and later
                // resumes this object lands in step 1.
                label = 1
                result.throwOnFailure()
                (block as Function2<P, Continuation<Any?>, Any?>).invoke(receiver, this)
            }
            1 -> {
                label = 2
                result.getOrThrow()
            }
            else -> error("This coroutine had already completed")
        }
}
