package app.location

import rs.core.event.Event
import rs.core.event.Signal
import rs.core.event.ValueEvent

/**
 * The location infos by id, used on the app thread.
 */
object LocationInfoCache {
    class Delta(private val changes: List<LocationInfo>) {
        fun changes(): List<LocationInfo> = changes
    }

    private val infos = LinkedHashMap<String, LocationInfo>()
    private val delta = Signal<Event>()
    val infoAdded = Signal<LocationInfo>()
    val infoRemoved = Signal<LocationInfo>()
    var isInfoCacheLoading = false

    fun deltaEvent(): Signal<Event> = delta

    fun findInfo(id: String): LocationInfo? = infos[id]

    fun requireInfo(id: String): LocationInfo = checkNotNull(infos[id]) { "info missing, id=" + id }

    fun all(): Collection<LocationInfo> = infos.values

    /**
     * Sends no events.
     */
    fun clearAll() = infos.clear()

    /**
     * A new id dispatches infoAdded; an info replacing one with the same id dispatches a Delta.
     */
    fun add(info: LocationInfo) {
        if (infos.put(info.id, info) == null) {
            infoAdded.dispatch(info)
        } else {
            delta.dispatch(ValueEvent(Delta(listOf(info))))
        }
    }

    fun remove(id: String) {
        val info = infos.remove(id) ?: return
        infoRemoved.dispatch(info)
    }
}
