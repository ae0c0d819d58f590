/*
 * Fetches location suggestions for a typed query from a search server and turns the JSON array
 * reply into Suggestion objects. The constructor builds the URL through getUrl. Once the request
 * finishes, doFinish fills suggestions, which stay null until then.
 */
package app.location

import core.AppFlags
import core.Log
import errors.Errors
import json.BaseRequest
import json.JsonUtils
import rs.core.task.TaskEvent
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.net.URLEncoder

class SuggestionsRequest: BaseRequest {

    private val query: String

    /**
     * getUrl lives in the companion so the URL can be built for the super call before any field is
     * set.
     */
    constructor(query: String) : super(getUrl(query)) {
        this.query = query
    }

    class Suggestion(
        private val id: String,
        private val value: String,
        private val name: String
    ) {

        /**
         * Null when the reply entry has no feature_code.
         */
        private var featureCode: String? = null

        fun getFeatureCode(): String? = featureCode

        fun getId(): String = id

        fun getValue(): String = value

        fun setFeatureCode(featureCode: String?) {
            this.featureCode = featureCode
        }
    }

    /**
     * Null until a successful finish that returns an array.
     */
    private var suggestions: Array<Suggestion>? = null

    fun getSuggestions(): Array<Suggestion>? = suggestions

    /**
     * A failed request or a non-array response leaves suggestions null. Entries without geoname_id
     * and entries that are not objects are skipped, and a missing value or name becomes "?".
     */
    override fun doFinish(e: TaskEvent) {
        if (!isSuccess()) return

        val array = json() as? JsonArray
        if (array == null) {
            val reporter = Errors.reporter
            reporter.addKey("debugData", debugData())
            reporter.addKey("url", url())
            // A reply that is not an array is reported with the debug data and URL, and
            // suggestions stay null.
            reporter.log(IllegalStateException("Not JsonArray"))
            return
        }

        Log.info("onSuggestionsLoadFinish: size=" + array.size)

        val list = ArrayList<Suggestion>()
        for (i in 0 until array.size) {
            try {
                // A non-object entry makes this cast throw, and the catch below handles it.
                val obj = array[i] as JsonObject
                val id = JsonUtils.getString(obj, "geoname_id") ?: continue
                val value = JsonUtils.getString(obj, "value") ?: "?"
                val featureCode = JsonUtils.getString(obj, "feature_code")
                val name = JsonUtils.getString(obj, "name") ?: "?"
                val suggestion = Suggestion(id, value, name)
                suggestion.setFeatureCode(featureCode)
                list.add(suggestion)
            } catch (t: Exception) {
                // With duplicateChecks on, a bad entry aborts with the URL attached; otherwise it
                // is skipped.
                if (AppFlags.duplicateChecks) throw IllegalStateException("searchUrl=" + url(), t)
                continue
            }
        }

        suggestions = list.toTypedArray<Suggestion>()
    }

    /**
     * The query is URL-encoded as UTF-8, so "New York" becomes "q=New+York".
     */
    companion object {
        /**
         * The search server's address comes from the system property suggestions.url.
         */
        fun getUrl(query: String): String =
            System.getProperty("suggestions.url", "http://localhost:8089/suggest") + "?q=" + URLEncoder.encode(query, "UTF-8")
    }
}
