// Uses coroutine internals of the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Creates an unintercepted continuation that runs this block with [receiver] when it is resumed
 * and passes the block's result to [completion].
 */
fun <R, T> (suspend R.() -> T).startCoroutineUninterceptedOrReturn(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    // probeCoroutineCreated lets the coroutine debug probes register the new coroutine; when no
    // probes are installed it returns completion unchanged.
    val probeCompletion = probeCoroutineCreated(completion)
    // Compiled suspend lambdas extend BaseContinuationImpl and can build their own fresh
    // continuation; other function objects must be wrapped.
    return if (this is BaseContinuationImpl) {
        create(receiver, probeCompletion)
    } else {
        val context = probeCompletion.context
        // The restricted base class accepts only EmptyCoroutineContext, so any other context needs
        // the intercepting wrapper.
        if (context === EmptyCoroutineContext) {
            UninterceptedCoroutine(probeCompletion, this, receiver)
        } else {
            InterceptedCoroutine(probeCompletion, context, this, receiver)
        }
    }
}

/**
 * Returns the intercepted form of this continuation, or the continuation itself
 * when it has none.
 */
fun <T> Continuation<T>.intercepted(): Continuation<T> =
    (this as? ContinuationImpl)?.intercepted() ?: this
