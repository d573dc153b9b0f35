/*
 * Wraps a mutable, possibly null value. empty() returns one shared instance, cast to whatever type
 * is requested.
 */
package app.codec

class Optional<T>(
    var value: T?,
) {

    private constructor() : this(null)

    companion object {
        private val EMPTY: Optional<Any> = Optional()

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> empty(): Optional<T> = EMPTY as Optional<T>
    }

}
