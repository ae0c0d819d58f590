package app.location

import java.util.EnumSet
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The app's location state: recent locations, home, selection, geo, IP and visited locations. It
 * is created and used on the app thread.
 */
class LocationManager {
    enum class Flag {
        GLOBAL_ADDED
    }

    class RecentEntry(val isFavorite: Boolean)

    class HomeState {
        var isChangePending = false
    }

    val repository = LocationRepository(this)
    val flags: EnumSet<Flag> = EnumSet.noneOf(Flag::class.java)
    var isLoaded = false
        private set
    private val homeState = HomeState()
    private var activeLoadTask: LocationLoadTask? = null

    var isGeoLocationEnabled = false
    var fixedHomeId: String? = null
    var selectedId: String? = null
    var geoLocation = GeoLocation()
        private set
    var ipLocation: IpLocation? = null
    var visitedLocations = VisitedLocations()
        private set
    var recentIds = ArrayList<String>()
    val recentInfos = HashMap<String, RecentEntry>()

    fun setFlag(flag: Flag) {
        flags.add(flag)
    }

    /**
     * "#home" resolves to the current home, when there is one.
     */
    fun resolveId(id: String): String = if (id == "#home") currentHomeId() ?: id else id

    fun currentHomeId(): String? = fixedHomeId

    fun homeState(): HomeState = homeState

    /**
     * Empties the state that a load applies from the database.
     */
    fun resetState() {
        recentIds = ArrayList()
        recentInfos.clear()
        fixedHomeId = null
        selectedId = null
        isGeoLocationEnabled = false
        geoLocation = GeoLocation()
        ipLocation = null
        visitedLocations = VisitedLocations()
    }

    fun notifyLoaded() {
        isLoaded = true
    }

    fun setActiveLoadTask(task: LocationLoadTask?) {
        activeLoadTask = task
    }

    /**
     * Adds the ids that are not recent yet: favorites ahead of the first non-favorite, others at the
     * end.
     */
    fun addLocations(ids: List<String>, isFavorite: Boolean) {
        for (id in ids) {
            if (recentInfos.containsKey(id)) continue
            recentInfos[id] = RecentEntry(isFavorite)
            val firstRecent = recentIds.indexOfFirst { !recentInfos.getValue(it).isFavorite }
            recentIds.add(if (isFavorite && firstRecent != -1) firstRecent else recentIds.size, id)
        }
        repository.requestFullSave()
    }
}

/**
 * The geo location state: update() takes the current object, else the last; commit() applies it.
 */
class GeoLocation {
    private var pending: JsonObject? = null
    private var json: JsonObject? = null

    fun update(current: JsonObject?, last: JsonObject?) {
        pending = current ?: last
    }

    fun commit() {
        json = pending
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        json?.let { map.putAll(it) }
    }
}

class IpLocation {
    private var json: JsonObject? = null

    fun readJson(obj: JsonObject) {
        json = obj
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        json?.let { map.putAll(it) }
    }
}

class VisitedLocations {
    private var json: JsonArray? = null

    fun readJson(array: JsonArray?) {
        json = array
    }

    fun writeJson(list: MutableList<JsonElement>) {
        json?.let { list.addAll(it) }
    }
}
