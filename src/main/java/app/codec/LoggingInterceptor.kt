/*
 * A Resolver that returns each event unchanged, so downstream handling sees the same instance. It
 * only assembles text from a decoded prefix, the kind tag and the data.
 */
package app.codec

import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class LoggingInterceptor : Resolver {
    public val logger: Logger = LoggerFactory.getLogger(LoggingInterceptor::class.java)

    override fun resolve(event: Event): Event? {
        val kindTag = event.kind.tag
        // The message is built but not emitted.
        StringBuilder(StringDecoder.decodeString("", '\u0017', '\u0003'))
            .append(kindTag)
            .append(event.data)
        return event
    }
}
