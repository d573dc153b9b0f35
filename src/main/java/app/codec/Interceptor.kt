/*
 * Filters payloads by resolving each one and dropping those that resolve to null.
 */
package app.codec

interface Interceptor : ItemFilter {
    fun resolve(payload: Payload): Payload?

    override fun filterItems(payloads: Iterable<Payload>): List<Payload> =
        payloads.mapNotNull(::resolve)
}
