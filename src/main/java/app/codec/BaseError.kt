/*
 * Payload holding the given key-value pairs as attributes, with no numeric attributes.
 */
package app.codec

open class BaseError(override val type: Payload.Type, vararg pairs: Pair<String, Any>) : Payload {
    override val attributes = mapOf(*pairs)

    override fun getNumericAttributes(): Map<String, Number> = mapOf()
}
