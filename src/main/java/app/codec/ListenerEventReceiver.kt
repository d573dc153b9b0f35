/*
 * Connects one listener to the shared Session2 event bus. registerReceiver stores the listener and
 * subscribes for eventClass. onEvent passes each event and the stored listener to the callback,
 * and unregisterReceiver clears the listener and unsubscribes.
 */
package app.codec

import android.content.Context

import com.assaabloy.mobilekeys.api.EventReceiver

open class ListenerEventReceiver<ListenerType>(context: Context,
                             private val eventClass: Class<*>,
                             private val callback: EventCallback<ListenerType>) : EventReceiver {

    interface EventCallback<in T> {
        fun eventReceived(listener: T, event: Any)
    }

    private var listener: ListenerType? = null
    private val eventBus: Session2 = Session2.getInstance(context.applicationContext)

    override fun onEvent(event: Any) {
        // Events that arrive while no listener is set, such as after unregisterReceiver, are
        // dropped without calling the callback.
        listener?.let {
            callback.eventReceived(it, event);
        }
    }

    open fun registerReceiver(listener: ListenerType) {
        this.listener = listener;
        eventBus.register(this, eventClass);
    }

    open fun unregisterReceiver() {
        this.listener = null;
        eventBus.unregister(this, eventClass);
    }
}
