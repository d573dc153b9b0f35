/*
 * Joins the items with the given separator after converting each with transform, which defaults to
 * toString.
 */
package app.codec

@JvmOverloads
fun <T> joinWithTransform(
    sequence: CharSequence,
    iterable: Iterable<T>,
    transform: ((T) -> String)? = { it.toString() }
): String = iterable.joinToString(
    separator = sequence,
    transform = transform
)
