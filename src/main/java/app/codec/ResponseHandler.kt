/*
 * Contract for handlers that receive session events. handleStatusWord returns null unless an
 * implementation overrides it.
 */
package app.codec

import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger

interface ResponseHandler {
        val session: Session2
        val context: Any
        val result: Any
        val logger: Logger
        val label: String

        fun onEvent(event: Event2)

        fun handleStatusWord(word: StatusWord): Any? = null
    }
