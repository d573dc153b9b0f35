/*
 * Unchecked RuntimeException that carries only a message string.
 */
package app.codec

class SessionException2(message: String) : RuntimeException(message)
