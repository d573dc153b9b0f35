/*
 * Builds BaseError instances whose kind is derived from a status number, each carrying a code
 * entry and a name entry that holds the internal code's name or 0.
 */
package app.codec

import app.codec.Payload.Kind
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class StatusError : BaseError {
    constructor(value: Int, status: Int, internalCode: InternalErrorCode) :
            super(
                kind = lookup(statusFor = status),
                codeKey to value,
                nameKey to internalCode.name,
            )

    constructor(value: Int, status: Int) :
            super(
                kind = lookup(status),
                codeKey to value,
                nameKey to 0,
            )

    companion object {

        private const val maxCode = 2

        private val codeKey = StringDecoder.decode("", '\u00f7', '\u0004')
        private val nameKey = StringDecoder.decode("", 'k', '\u0003')

        // Statuses above 2 map to UNKNOWN; any other status, negatives included, is appended to a
        // decoded prefix and resolved through Kind.of. For example, status 3 gives UNKNOWN, while
        // status 1 looks up the prefix followed by 1.
        private fun lookup(statusFor: Int): Kind =
            if (statusFor > maxCode) {
                Kind.UNKNOWN
            } else {
                Kind.of(StringDecoder.decode("", '\u0012', '\u0004') + statusFor)
            }
    }
}
