/*
 * A ReaderExecutor.Listener that ignores every callback except onEvent, where it closes the
 * event's source so it is not left open.
 */
package app.codec

class EmptyReaderCallbacks : ReaderExecutor.Listener {

    private val logger = classLogger()

    override fun onConnected() =
        Unit

    override fun onEvent(event: Event) {
        event.source().close()
    }

    override fun onEventType(eventType: Event.EventType) =
        Unit

    override fun onStatus(status: String) =
        Unit

    override fun onError(message: String, flags: Int) =
        Unit
}
