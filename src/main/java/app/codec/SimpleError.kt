/*
 * Builds BaseError instances of SIMPLE kind, each carrying a code entry and a name entry under
 * keys decoded once in the companion.
 */
package app.codec

import app.codec.Payload.Kind
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class SimpleError : BaseError {
    constructor(value: Int, internalCode: InternalErrorCode) :
            super(
                kind = Kind.SIMPLE,
                codeKey to value,
                nameKey to internalCode.name,

            )

    /**
     * Without an internal code, the name entry holds the integer 0 rather than a name string.
     */
    constructor(value: Int) :
            super(
                kind = Kind.SIMPLE,
                codeKey to value,
                nameKey to 0,
            )

    companion object {
        private val codeKey = StringDecoder.decode("", 'n', '\u0002')
        private val nameKey = StringDecoder.decode("", '\u000b', '\u0004')
    }
}
