/*
 * Tests LocationRepository through the shared cache and the host model. Cache changes reach the
 * location table, a full save is restored by the next load, changes are batched into one write
 * chain, and nothing is written while the repository is not ready. The readJson tests check
 * normalization, favorite ordering, fallbacks and the cap on recent entries.
 */
package app.location

import core.App
import core.AppFlags
import json.JsonUtils
import java.util.concurrent.CountDownLatch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LocationRepositoryTest {

    /**
     * Builds an info straight from JSON; the id "7" is loaded as "gn:7".
     */
    private fun info(id: String, name: String) = LocationInfo.createFrom(infoJson(id, name))!!

    @Test
    fun cacheChangesAreWrittenToTheDatabase() {
        val db = newDatabase()
        load()
        onApp { LocationInfoCache.add(info("7", "Soho")) }
        awaitWrites()
        assertTrue(db.infoDao().get("gn:7")!!.contains("Soho"))

        // Adding the same id again replaces the info, and the stored row must be overwritten.
        onApp { LocationInfoCache.add(info("7", "Mayfair")) }
        awaitWrites()
        assertTrue(db.infoDao().get("gn:7")!!.contains("Mayfair"))

        onApp { LocationInfoCache.remove("gn:7") }
        awaitWrites()
        assertNull(db.infoDao().get("gn:7"))
    }

    @Test
    fun fullSaveStoresTheStateThatTheNextLoadRestores() {
        newDatabase()
        val manager = hostManager()
        load(manager)
        onApp {
            manager.selectedId = "gn:2643743"
            manager.fixedHomeId = "gn:1850147"
            manager.repository.requestFullSave()
        }
        awaitWrites()
        onApp { manager.selectedId = null }
        load(manager)
        onApp {
            assertEquals("gn:2643743", manager.selectedId)
            assertEquals("gn:1850147", manager.fixedHomeId)
        }
    }

    @Test
    fun changesBeforeAndDuringAWriteGoOutInOneChain() {
        val db = newDatabase()
        load()
        // Three adds in one app-thread block must go out as a single write.
        assertEquals(1, countWrites {
            onApp { for (i in 1..3) LocationInfoCache.add(info("$i", "Place $i")) }
        })
        // The length filter keeps these short ids apart from the other stored rows.
        assertEquals(setOf("gn:1", "gn:2", "gn:3"), db.infoDao().selectAll().map { it.id }.filter { it.length < 5 }.toSet())

        val writeTask = hostManager().repository.writeTask
        val gate = CountDownLatch(1)
        assertEquals(1, countWrites {
            // Blocking the background thread holds the first write in progress, so the second add
            // arrives while the write task is running.
            App.dispatcher().post { gate.await() }
            onApp { LocationInfoCache.add(info("4", "Before")) }
            onApp {
                assertTrue(writeTask.isRunning)
                LocationInfoCache.add(info("5", "During"))
            }
            gate.countDown()
        })
        assertTrue(db.infoDao().get("gn:4") != null && db.infoDao().get("gn:5") != null)
    }

    @Test
    fun nothingIsWrittenUntilReady() {
        val db = newDatabase()
        load()
        val repository = hostManager().repository
        try {
            onApp {
                repository.setReady(false)
                LocationInfoCache.add(info("8", "Queued"))
            }
            awaitWrites()
            // While the repository is not ready the add stays queued; setting it ready again must
            // flush it.
            assertNull(db.infoDao().get("gn:8"))
        } finally {
            onApp { repository.setReady(true) }
        }
        awaitWrites()
        assertTrue(db.infoDao().get("gn:8") != null)
    }

    @Test
    fun stateRoundTripsThroughJson() {
        val json = """{"geoLocationEnabled":true,"homeLocationId":"gn:2","selectedId":"#home","geoLocation":{"lat":1.5},""" +
            """"ipLocation":{"ip":"x"},"visitedLocations":[{"id":"gn:3"}],""" +
            """"recentLocations":{"location":[{"id":"gn:1","isFavorite":true},{"id":"2"}]}}"""
        onApp {
            val first = LocationManager()
            first.repository.readJson(JsonUtils.parseObject(json), false)
            val second = LocationManager()
            second.repository.readJson(JsonUtils.parseObject(first.repository.toJsonString()), false)
            // The JSON survives a write and read unchanged, except that "2" comes back as "gn:2";
            // "#home" stays the selected id.
            assertEquals(json.replace("\"2\"", "\"gn:2\""), second.repository.toJsonString())
            assertEquals(listOf("gn:1", "gn:2"), second.recentIds)
            assertTrue(second.recentInfos.getValue("gn:1").isFavorite)
        }
    }

    @Test
    fun favoritesAfterRecentsAreSortedAheadOrThrowUnderStrictChecks() {
        val json = JsonUtils.parseObject("""{"recentLocations":{"location":[""" +
            """{"id":"gn:1"},{"id":"gn:2","isFavorite":true},{"id":"gn:3"},{"id":"gn:4","isFavorite":true}]}}""")
        onApp {
            val manager = LocationManager()
            manager.repository.readJson(json, false)
            // Favorites "gn:2" and "gn:4", listed after non-favorites, move ahead of them; every
            // group keeps its own order.
            assertEquals(listOf("gn:2", "gn:4", "gn:1", "gn:3"), manager.recentIds)
            AppFlags.strictChecks = true
            try {
                // With strictChecks on, the same out-of-order list makes readJson throw
                // IllegalStateException.
                assertThrows(IllegalStateException::class.java) { LocationManager().repository.readJson(json, false) }
            } finally {
                // AppFlags is global, so it is reset here to keep the flag from leaking into later
                // tests.
                AppFlags.strictChecks = false
            }
        }
    }

    @Test
    fun selectedAndHomeIdsWithoutCachedInfoFallBack() {
        newDatabase()
        load()
        fun read(home: String, selected: String) = onApp {
            val manager = LocationManager()
            manager.repository.readJson(JsonUtils.parseObject("""{"homeLocationId":"$home","selectedId":"$selected"}"""), true)
            manager.fixedHomeId to manager.selectedId
        }
        // An uncached home becomes null, and an uncached selection falls back to "#home".
        assertEquals(null to "#home", read("gn:404", "gn:405"))
        // A cached home is kept, and an uncached selection falls back to that home's id.
        assertEquals("gn:2643743" to "gn:2643743", read("gn:2643743", "gn:405"))
    }

    @Test
    fun recentEntriesAreCappedAndBadOrRepeatedOnesSkipped() {
        // A non-object entry "5", a repeat of "gn:1" written as "1", then 81 ids from gn:10 to
        // gn:90.
        val entries = listOf("5", """{"id":"gn:1"}""", """{"id":"1"}""") + (10..90).map { """{"id":"gn:$it"}""" }
        onApp {
            val manager = LocationManager()
            manager.repository.readJson(JsonUtils.parseObject("""{"recentLocations":{"location":[${entries.joinToString(",")}]}}"""), false)
            // The bad and repeated entries are skipped, and the list stops at 68 ids: gn:1, then
            // gn:10 to gn:76.
            assertEquals(listOf("gn:1") + (10 until 77).map { "gn:$it" }, manager.recentIds)
        }
    }
}
