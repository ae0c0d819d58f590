/*
 * Thin helpers over kotlinx.serialization JSON. Typed getters return null or a default when a key
 * is absent or of the wrong kind, instead of throwing, and the put helpers skip values that need
 * not be written.
 */
package json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

object JsonUtils {
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    fun parseObject(text: String): JsonObject = parse(text).jsonObject

    fun getElement(obj: JsonObject, key: String): JsonElement? = obj[key]

    fun getObject(obj: JsonObject, key: String): JsonObject? = obj[key] as? JsonObject

    /**
     * contentOrNull gives null for a JSON null; a number or boolean comes back as its text.
     */
    fun getString(obj: JsonObject, key: String): String? = (obj[key] as? JsonPrimitive)?.contentOrNull

    fun getBoolean(obj: JsonObject, key: String, default: Boolean): Boolean =
        (obj[key] as? JsonPrimitive)?.booleanOrNull ?: default

    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value != null) map[key] = JsonPrimitive(value)
    }

    /**
     * Writes only a value that differs from its default, so putBoolean(map, "x", false, false)
     * leaves "x" out of the map.
     */
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) {
        if (value != default) map[key] = JsonPrimitive(value)
    }

    fun putJson(map: MutableMap<String, JsonElement>, key: String, value: JsonElement) {
        map[key] = value
    }

    fun toJsonString(element: JsonElement): String = element.toString()
}
