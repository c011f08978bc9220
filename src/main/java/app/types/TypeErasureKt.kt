/*
 * Reduces a Kotlin classifier or type to one KClass. Classes map to themselves and type parameters
 * to the erasure of a chosen upper bound, which recurses through bounds. Any other classifier
 * throws.
 */
package app.types

import ed.e0_2
import ed.h0_2
import kd.e_2
import kd.f_2
import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter

fun KClassifier.erasureOf(): KClass<*> {
    if (this is KClass<*>) return this
    if (this !is KTypeParameter) throw h0_2("Cannot calculate JVM erasure for type: $this")

    // Prefer the first upper bound whose classifier is a real class (not an interface or annotation)
    val firstUpperBoundClass = upperBounds.firstOrNull { type ->
        val classifier = (type as e0_2).f().X0().t()
        classifier is e_2 && classifier.w() != f_2.INTERFACE && classifier.w() != f_2.ANNOTATION_CLASS
    }

    // A parameter with no bounds at all ends here with Any::class.
    val upperBound = firstUpperBoundClass ?: upperBounds.firstOrNull() ?: return Any::class

    return upperBound.erasureOfType() ?: Any::class
}

/**
 * A type with a null classifier throws.
 */
fun KType.erasureOfType(): KClass<*> =
    classifier?.erasureOf() ?: throw h0_2("Cannot calculate JVM erasure for type: $this")
