/*
 * Tests LocationLoadTask end to end against real database files. An empty file gets default
 * locations, stored infos are linked to their cities, recent ids without an info are dropped and
 * saved again, and the HOME policy reads only the home's info. Cache and manager assertions run on
 * the app thread through onApp, while database rows are read from the test thread after loads and
 * writes end.
 */
package app.location

import app.location.LocationLoadTask.InfoLoadPolicy
import json.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import database.Database
import rs.core.event.EventListener

class LocationLoadTaskTest {

    private fun storedRecentIds(db: Database): List<String> {
        // The state is one JSON string under the "location" property, with the recent ids in
        // recentLocations.location.
        val state = JsonUtils.parseObject(db.settingsDao().get("location")!!)
        val list = state["recentLocations"]!!.jsonObject["location"] as JsonArray
        return list.map { JsonUtils.getString(it.jsonObject, "id")!! }
    }

    @Test
    fun loadAddsDefaultsToAnEmptyDatabaseAndReadsThemBack() {
        val db = newDatabase()
        val manager = hostManager()
        load(manager)

        onApp {
            // The cache order shows that OXFORD_ID is added before the defaults, although it is
            // not a recent location.
            assertEquals(listOf(OXFORD_ID) + DEFAULT_IDS, LocationInfoCache.all().map { it.id })
            assertEquals(DEFAULT_IDS, manager.recentIds)
            assertTrue(LocationManager.Flag.GLOBAL_ADDED in manager.flags)
            assertTrue(manager.isLoaded)
        }
        assertEquals((DEFAULT_IDS + OXFORD_ID).toSet(), db.infoDao().selectAll().map { it.id }.toSet())
        assertEquals(DEFAULT_IDS, storedRecentIds(db))

        // A second load of the filled database must schedule no write and must leave the same
        // cache contents and recent list.
        assertEquals(0, countWrites { load(manager) })
        onApp {
            assertEquals((DEFAULT_IDS + OXFORD_ID).toSet(), LocationInfoCache.all().map { it.id }.toSet())
            assertEquals(DEFAULT_IDS, manager.recentIds)
        }
    }

    @Test
    fun storedInfosAreLinkedToTheirCitiesAndBrokenOnesLeftOut() {
        // "gn:1" has server id "1" and city "2", so it links to "gn:2" after normalization;
        // "{broken" fails to parse and is left out.
        newDatabase(mapOf("gn:1" to infoJson("1", "Soho", "2"), "gn:2" to infoJson("gn:2", "Westminster"), "gn:3" to "{broken"))
        load()
        onApp {
            assertSame(LocationInfoCache.findInfo("gn:2"), LocationInfoCache.findInfo("gn:1")!!.city)
            assertNull(LocationInfoCache.findInfo("gn:3"))
        }

        // An info whose city has no stored info is dropped rather than kept without a city.
        newDatabase(mapOf("gn:4" to infoJson("4", "Nowhere Street", "9")))
        load()
        onApp { assertNull(LocationInfoCache.findInfo("gn:4")) }
    }

    @Test
    fun recentIdWithoutInfoIsSkippedAndTheStateSavedAgain() {
        val db = newDatabase(mapOf("gn:1" to infoJson("1", "Soho")),
            """{"recentLocations":{"location":[{"id":"gn:1"},{"id":"gn:5"}]}}""")
        // Built apart from the host model; the finally block sets its repository not ready so that
        // it writes nothing after the test.
        val manager = onApp { LocationManager() }
        try {
            load(manager)
            onApp {
                assertEquals(listOf("gn:1"), manager.recentIds)
                assertTrue(manager.repository.hasMissingInfo())
            }
            // The pruned recent list was saved back, so the stored state no longer names "gn:5".
            assertEquals(listOf("gn:1"), storedRecentIds(db))
        } finally {
            onApp { manager.repository.setReady(false) }
        }
    }

    /** Fills a new database through an ALL load and stores the given home. */
    private fun databaseWithHome(homeId: String?): LocationManager {
        newDatabase()
        val manager = hostManager()
        load(manager)
        onApp {
            manager.fixedHomeId = homeId
            // Only this full save stores the home; awaitWrites lets the next load read it back.
            manager.repository.requestFullSave()
        }
        awaitWrites()
        return manager
    }

    @Test
    fun homePolicyReadsTheStateAndOnlyTheHomeInfo() {
        val manager = databaseWithHome("gn:2643743")
        load(manager, InfoLoadPolicy.HOME)
        onApp {
            assertEquals(setOf(OXFORD_ID, "gn:2643743"), LocationInfoCache.all().map { it.id }.toSet())
            assertEquals("London", LocationInfoCache.findInfo("gn:2643743")!!.name)
            assertEquals(DEFAULT_IDS, manager.recentIds)
            assertEquals("gn:2643743", manager.fixedHomeId)
        }
    }

    @Test
    fun homePolicyKeepsThePendingHomeChangeAndRunsWithoutHome() {
        val manager = databaseWithHome("gn:1850147")
        for (pending in listOf(true, false)) {
            val seenWhileLoading = ArrayList<Boolean>()
            val listener = object : EventListener<LocationInfo> {
                override fun onEvent(value: LocationInfo) {
                    // Records the pending flag at the moment the home's info enters the cache.
                    if (value.id == "gn:1850147") seenWhileLoading.add(manager.homeState().isChangePending)
                }
            }
            onApp {
                manager.homeState().isChangePending = pending
                LocationInfoCache.infoAdded.subscribe(listener)
            }
            load(manager, InfoLoadPolicy.HOME)
            onApp {
                LocationInfoCache.infoAdded.unsubscribe(listener)
                // The home info is added exactly once, with the pending flag cleared at that
                // moment, and the flag's earlier value is restored afterwards.
                assertEquals(listOf(false), seenWhileLoading)
                assertEquals(pending, manager.homeState().isChangePending)
            }
        }

        // A stored state with no home: the HOME load still succeeds, and only OXFORD_ID is cached.
        databaseWithHome(null)
        val task = load(manager, InfoLoadPolicy.HOME)
        assertTrue(task.isSuccess())
        onApp { assertEquals(listOf(OXFORD_ID), LocationInfoCache.all().map { it.id }) }
    }
}
