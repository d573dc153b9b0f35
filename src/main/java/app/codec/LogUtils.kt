/*
 * Helpers that create SLF4J loggers, either one per class or one per instance, named by the
 * class's simple name and identity hash.
 */
package app.codec

import org.slf4j.Logger
import org.slf4j.LoggerFactory

inline fun <reified T : Any> T.classLogger(): Logger =
    LoggerFactory.getLogger(T::class.java)!!

inline fun <reified T : Any> T.namedLogger(): Logger =
    LoggerFactory.getLogger("${T::class.java.simpleName ?: uugugg.bКК041A041A041AКК("", '\u0097', '\u0002')}-${identityHash(this)}")

fun <T> identityHash(any: T) = System.identityHashCode(any).toPaddedHex()

/**
 * Masking to an unsigned value avoids a minus sign, so -1 becomes ffffffff and 255 becomes
 * 000000ff.
 */
fun Int.toPaddedHex(): String =
    toLong().and(0xFFFFFFFF).toString(16).padStart(8, '0')
