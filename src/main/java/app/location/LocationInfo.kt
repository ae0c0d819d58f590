/*
 * Wraps a location's JSON object and reads the name and city id from its nested "server" object.
 * createFrom parses text, and loadFrom accepts it only when the server object has an id, which
 * becomes the normalized "gn:" id. The city link is set separately through setCity, and snapshot
 * copies the id, JSON and city into a new instance.
 */
package app.location

import json.JsonUtils
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.thread.ThreadController

/**
 * One location: the JSON object it was loaded from, with the server's location data under "server".
 */
class LocationInfo(id: String?) {
    /**
     * Empty until loadFrom succeeds when the info is built with a null id, as createFrom does.
     */
    var id: String = id ?: ""
        private set
    private var json = JsonObject(emptyMap())
    var city: LocationInfo? = null
        private set
    private var threadController: ThreadController? = null

    val name: String?
        get() = server()?.let { JsonUtils.getString(it, "name") }

    class CityInfo(private val cityId: String?) {
        fun hasCity(): Boolean = cityId != null

        fun cityId(): String = checkNotNull(cityId)
    }

    private fun server(): JsonObject? = JsonUtils.getObject(json, "server")

    /**
     * False, with nothing loaded, when there is no server object with an id.
     */
    fun loadFrom(json: JsonElement): Boolean {
        // Both checks run before any field changes, so a rejected element leaves the info as it
        // was.
        val server = (json as? JsonObject)?.let { JsonUtils.getObject(it, "server") } ?: return false
        val serverId = JsonUtils.getString(server, "id") ?: return false
        this.json = json
        // A server id "123" becomes "gn:123"; an id that already has the prefix is kept as is.
        id = LocationIds.normalize(serverId)
        return true
    }

    fun toJsonString(): String = JsonUtils.toJsonString(json)

    /**
     * The thread controller is not carried over to the copy.
     */
    fun snapshot(): LocationInfo {
        val copy = LocationInfo(id)
        copy.json = json
        copy.city = city
        return copy
    }

    fun getCityInfo(): CityInfo = CityInfo(server()?.let { JsonUtils.getString(it, "city_id") })

    fun setCity(city: LocationInfo) {
        this.city = city
    }

    fun setThreadController(controller: ThreadController) {
        threadController = controller
    }

    companion object {
        /**
         * Null for text that does not parse or load.
         */
        fun createFrom(text: String): LocationInfo? {
            val json = try {
                JsonUtils.parse(text)
            } catch (e: SerializationException) {
                return null
            }
            val info = LocationInfo(null)
            return if (info.loadFrom(json)) info else null
        }
    }
}
