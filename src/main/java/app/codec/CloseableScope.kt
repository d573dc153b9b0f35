/*
 * Collects the Closeables registered inside the scope and closes them in reverse registration
 * order. Every close is attempted, and the first failure met is rethrown at the end.
 */
package app.codec

import java.io.Closeable

class CloseableScope : Closeable {
    private val closeables: MutableList<Closeable> = mutableListOf()

    fun <T : Closeable> T.register() = apply(closeables::add)

    override fun close() {
        var thrown: Throwable? = null
        closeables.asReversed().forEach {
            try {
                it.close()
            } catch (t: Throwable) {
                t.apply { thrown = thrown ?: this }
            }
        }
        thrown?.let { throw it }
    }
}
