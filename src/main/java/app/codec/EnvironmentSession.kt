/*
 * Creates a BaseSession over a list of environments: the default list, a single given Environment,
 * or the defaults with explicit connect, read and write timeouts. Each constructor passes its list
 * straight to the superclass constructor.
 */
package app.codec

import com.assaabloy.mobilekeys.api.tsm.Environment
import org.slf4j.LoggerFactory

class EnvironmentSession : BaseSession {

    private val logger = LoggerFactory.getLogger(EnvironmentSession::class.java)

    constructor() : super(Defaults.defaultEnvironments)
    constructor(environment: Environment) : super(listOf(environment)) {
        arrayOf(environment.displayName(), environment.url(), environment.publicKey())
    }
    constructor(connectTimeout: Int, readTimeout: Int, writeTimeout: Int) :
        super(Defaults.defaultEnvironments, connectTimeout, readTimeout, writeTimeout, false)
    companion object {
        @JvmField val TAG = StringDecoder.decodeString("", '\u008f', '\u0003')
    }
}
