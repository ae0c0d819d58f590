/*
 * The response text is stored before the status is checked, so debugData() shows an error body
 * too; only a 200 response is parsed. A parse exception propagates to AbstractTask, which reports
 * it and finishes the task with an error.
 */
package json

import core.App
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.serialization.json.JsonElement
import rs.core.RsError
import rs.core.task.AbstractTask

/**
 * GETs the address on App.dispatcher(). On HTTP 200 with a JSON body json() holds it; otherwise the
 * task finishes with an error.
 */
open class BaseRequest(private val url: String) : AbstractTask(App.dispatcher()) {
    private var json: JsonElement? = null
    private var body: String? = null

    fun json(): JsonElement? = json

    fun debugData(): String = body ?: ""

    fun url(): String = url

    override fun doRun() {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            val code = connection.responseCode
            val stream = if (code == 200) connection.inputStream else connection.errorStream
            body = stream?.bufferedReader()?.use { it.readText() }
            if (code != 200) {
                errorFinish(RsError("http", "HTTP " + code))
                return
            }
            json = JsonUtils.parse(debugData())
        } finally {
            // Runs on every path, including the early return after a non-200 code and a parse
            // failure.
            connection.disconnect()
        }
    }
}
