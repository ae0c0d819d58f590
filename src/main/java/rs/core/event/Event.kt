package rs.core.event

import java.util.concurrent.CopyOnWriteArrayList

open class Event

class ValueEvent(val payload: Any?) : Event()

interface EventListener<T> {
    fun onEvent(value: T)
}

/**
 * Calls its listeners in the order they subscribed. A listener may unsubscribe itself while it is
 * called.
 */
class Signal<T> {
    private val listeners = CopyOnWriteArrayList<EventListener<T>>()

    fun subscribe(listener: EventListener<T>) {
        listeners.add(listener)
    }

    fun unsubscribe(listener: EventListener<T>) {
        listeners.remove(listener)
    }

    fun dispatch(value: T) {
        for (listener in listeners) listener.onEvent(value)
    }
}
