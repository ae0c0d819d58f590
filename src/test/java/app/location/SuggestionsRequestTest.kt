/*
 * Tests SuggestionsRequest against a local JDK HTTP server that answers with the status and body
 * held in status and answer and records the decoded query in query. JUnit makes a new instance,
 * and so a new server, for each test, and runTask returns only after each request has finished.
 */
package app.location

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SuggestionsRequestTest {
    private var status = 200
    private var answer = "[]"
    private var query: String? = null
    /**
     * Port 0 lets the system pick a free port, so the URL can only be built from address.port
     * after start.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/suggest") { exchange ->
            query = URLDecoder.decode(exchange.requestURI.rawQuery, "UTF-8")
            val body = answer.toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.write(body)
            exchange.close()
        }
        start()
        System.setProperty("suggestions.url", "http://localhost:" + address.port + "/suggest")
    }

    @AfterEach
    fun stop() = server.stop(0)

    private fun suggest(text: String) = runTask(SuggestionsRequest(text))

    @Test
    fun suggestionsComeFromTheSearchServer() {
        // The body names London while the query is New York, so the result must come from the
        // server, with value rather than name as the suggestion's value.
        answer = """[{"geoname_id":"2643743","name":"London","value":"London, United Kingdom","feature_code":"PPLC"}]"""
        val suggestion = suggest("New York").getSuggestions()!!.single()
        assertEquals("q=New York", query)
        assertEquals("2643743", suggestion.getId())
        assertEquals("London, United Kingdom", suggestion.getValue())
        assertEquals("PPLC", suggestion.getFeatureCode())
    }

    @Test
    fun entriesWithoutIdAreSkippedAndMissingValuesBecomeQuestionMarks() {
        // The first entry lacks geoname_id and is dropped, leaving one.
        answer = """[{"name":"No id"},{"geoname_id":"1"}]"""
        val suggestion = suggest("x").getSuggestions()!!.single()
        assertEquals("1", suggestion.getId())
        assertEquals("?", suggestion.getValue())
        assertNull(suggestion.getFeatureCode())
    }

    @Test
    fun failedOrNonArrayAnswersLeaveNoSuggestions() {
        // An object instead of an array still succeeds but gives null, not an empty list.
        answer = """{"geoname_id":"1"}"""
        val notArray = suggest("x")
        assertTrue(notArray.isSuccess())
        assertNull(notArray.getSuggestions())

        // Status 500 fails even with the valid body [].
        status = 500
        val httpError = suggest("x")
        assertFalse(httpError.isSuccess())
        assertNull(httpError.getSuggestions())

        server.stop(0)
        val noServer = suggest("x")
        assertFalse(noServer.isSuccess())
        assertNull(noServer.getSuggestions())
    }

    @Test
    fun textKindTellsPlainAsciiFromOtherText() {
        assertEquals(1, TextKindDetector.detectKind("London"))
        assertEquals(2, TextKindDetector.detectKind("Zürich"))
        assertEquals(2, TextKindDetector.detectKind("東京"))
    }
}
