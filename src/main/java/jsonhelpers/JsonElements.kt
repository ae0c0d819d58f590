/*
 * Safe casts of a JSON element to an object or array, null for any other kind.
 */
package jsonhelpers

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object JsonElements {
    fun asObject(element: JsonElement): JsonObject? = element as? JsonObject

    fun asArray(element: JsonElement): JsonArray? = element as? JsonArray
}
