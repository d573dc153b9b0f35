/*
 * Builds an ERROR-kind AttributeMap with three keyed entries: an error code, an internal code (or
 * 0) and a count. The keys are decoded once when the companion object is first loaded.
 */
package app.codec

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

public class InternalErrorException : AttributeMap {
    public companion object {
        private var PACKAGE_NAME: String = ""
        private var VERSION: String = ""
        private var BUILD_DATE: String = ""

        /**
         * Each key is assigned twice, and the second assignment replaces the first result.
         */
        init {
            PACKAGE_NAME = StringDecoder.decodeString(PACKAGE_NAME, '\u00da', '\u0001')
            VERSION = StringDecoder.decodeString(VERSION, ']', '\u0005')
            BUILD_DATE = StringDecoder.decodeString(BUILD_DATE, '\u00ab', '\u0003')
            PACKAGE_NAME = StringDecoder.decodeChars("", '\r', 'S', '\u0002')
            VERSION = StringDecoder.decodeString("", '\u0005', '\u0002')
            BUILD_DATE = StringDecoder.decodeChars("", '\u00c3', '\u00cf', '\u0003')
        }
    }

    public constructor(errorCode: Int, internalCode: InternalErrorCode, count: Int) :
        super(Event.Kind.ERROR, Pair(PACKAGE_NAME, errorCode), Pair(VERSION, internalCode.name), Pair(BUILD_DATE, count))

    /**
     * Fills the internal-code entry with the integer 0 rather than an InternalErrorCode name, so
     * that value's type differs between the two constructors.
     */
    public constructor(errorCode: Int, count: Int) :
        super(Event.Kind.ERROR, Pair(PACKAGE_NAME, errorCode), Pair(VERSION, 0), Pair(BUILD_DATE, count))
}
