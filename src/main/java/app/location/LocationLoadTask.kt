/*
 * Loads location data in two stages. doInit queues a DbLoadTask, which reads the "location"
 * settings entry and, under ALL, every stored info row. Its finish callback, onDbLoadFinish,
 * resets the manager and rebuilds the shared LocationInfoCache from those results. The cache's
 * isInfoCacheLoading flag is raised in doInit and dropped in onDbLoadFinish once the stored
 * entries are in. After that, the repository gets the settings JSON, is marked ready, and
 * notifyLoaded is called. Under HOME a forced HomeInfoLoadTask is then queued, while ALL may add
 * built-in default locations; finishing clears the manager's active load task.
 */
package app.location

import host.Host

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

import json.JsonUtils

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import core.App
import core.Log

import errors.Errors

import rs.core.RsError
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.task.WaitTask
import rs.core.task.AbstractTask

import storage.DbHolder

/**
 * Loads location settings and, under the ALL policy, stored locations from the database on a
 * background task. Rebuilds LocationInfoCache on completion, then loads home info or adds the
 * default locations.
 */
class LocationLoadTask(private val locationManager: LocationManager) : CompositeTask() {
    /**
     * ALL reads the settings entry and every stored info row. HOME reads only the settings entry
     * and then refreshes the home location through HomeInfoLoadTask.
     */
    enum class InfoLoadPolicy {
        ALL,
        HOME
    }

    /**
     * Read in doInit, where it is copied into the DbLoadTask, and read again in onDbLoadFinish.
     * Changing it between the two would make the database stage and the apply stage follow
     * different policies.
     */
    var loadPolicy = InfoLoadPolicy.ALL
    /**
     * Written only in onDbLoadFinish, and only after the stored entries have been applied.
     */
    private var needsDefaultLocations = false

    override fun doInit() {
        // Raised before the child task is queued, so the flag stays true for the whole database
        // read and the cache rebuild that follows.
        LocationInfoCache.isInfoCacheLoading = true
        val t = DbLoadTask()
        // infoLoadPolicy is lateinit and doRun reads it. It has to be assigned before the task is
        // added, or reading it would throw.
        t.infoLoadPolicy = loadPolicy
        // All results are applied in this callback. doInit itself touches neither the cache nor
        // the manager beyond the loading flag.
        t.setOnFinishCallbackFun(::onDbLoadFinish)
        add(t)
    }

    private fun onDbLoadFinish(e: TaskEvent) {
        // Only DbLoadTask registers this callback, so the cast holds.
        val t = e.task as DbLoadTask
        locationManager.resetState()

        // The cache is cleared before the loaded entries are applied, so the city lookups in
        // applyLoadedLocations only see entries added during this load.
        LocationInfoCache.clearAll()
        if (loadPolicy == InfoLoadPolicy.ALL) {
            // Under HOME, jsonMap was never filled, so the cache stays empty here apart from what
            // is added below.
            applyLoadedLocations(t.jsonMap)
        }

        // locationJson stays null when there is no settings row or the transaction failed;
        // readJson is then skipped entirely. The flag passed is true only under ALL.
        t.locationJson?.let {
            locationManager.repository.readJson(it, loadPolicy == InfoLoadPolicy.ALL)
        }

        // Computed after the stored locations are applied but before the built-in Oxford entry is
        // added, so Oxford alone never counts as a non-empty cache. Under HOME nothing is
        // loaded, so this stays false.
        needsDefaultLocations = (loadPolicy == InfoLoadPolicy.ALL) && LocationInfoCache.all().isEmpty()
        // The loading flag is dropped only after the cache has been rebuilt from the stored
        // data. Oxford and any default locations are added after that.
        LocationInfoCache.isInfoCacheLoading = false
        // Runs under both policies. With an empty store, for example, the cache holds 0 entries
        // when needsDefaultLocations is computed (true) and 1 entry, Oxford, right after this
        // call. The defaults are still added.
        addOxfordLocation()

        if (loadPolicy == InfoLoadPolicy.HOME) {
            val homeId = locationManager.currentHomeId()
            // A missing home state counts as no pending change.
            val isHomeChangePending = locationManager.homeState()?.isChangePending ?: false
            Log.info("load home info, homeId=" + homeId + ", isHomeChangePending=" + isHomeChangePending)
            // The pending flag is cleared while the forced load runs. The callback on the next
            // task restores the value captured here, not whatever the flag holds when the load
            // ends.
            if (isHomeChangePending) locationManager.homeState()?.isChangePending = false

            val homeInfoLoadTask = HomeInfoLoadTask(homeId)
            // Forced, so the home info is loaded again even if it was loaded before.
            homeInfoLoadTask.setForced(true)
            homeInfoLoadTask.setOnFinishCallbackFun { locationManager.homeState()?.isChangePending = isHomeChangePending }
            add(homeInfoLoadTask)
        } else if (loadPolicy == InfoLoadPolicy.ALL) {
            if (needsDefaultLocations) {
                addDefaultLocations()
            }
        }

        // If any location lacks info, the repository is asked for a full save. This runs under
        // both policies, after Oxford and any defaults have been added.
        if (locationManager.repository.hasMissingInfo()) {
            locationManager.repository.requestFullSave()
        }

        // Marked ready only after the cache, the settings JSON and the built-in entries are in
        // place, and before notifyLoaded.
        locationManager.repository.setReady(true)

        locationManager.notifyLoaded()

        // wait for a write task that is still running
        val writeTask = Host.getModel().repository.writeTask
        // The wait keeps this composite task unfinished until the write task stops running.
        if (writeTask.isRunning) add(WaitTask(writeTask))
    }

    private fun addOxfordLocation() {
        // Returns early if the id is already cached, so an entry loaded from the database is kept
        // rather than replaced by the built-in one.
        if (LocationInfoCache.findInfo("gn:2640729") != null) return

        // Parsed below as a single JSON object and loaded into one LocationInfo.
        val oxfordLocation = "        {\n" +
                "            \"landscape\": \"com.yowindow.village\",\n" +
                "\t\t    \"server\": {\n" +
                "                \"id\": \"gn:2640729\",\n" +
                "                \"name\": \"Oxford\",\n" +
                "                \"path\": \"2635167/6269131/2640729\",\n" +
                "                \"latitude\": \"51.75\",\n" +
                "                \"longitude\": \"-1.26\",\n" +
                "                \"e_time_zone\": \"01:00\",\n" +
                "                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
                "                \"icao\": \"EGTK\",\n" +
                "                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
                "            }\n" +
                "        }"

        val info = LocationInfo(null)
        // Unlike the default locations, a failed load here throws. The exception leaves
        // onDbLoadFinish before the repository is marked ready or notifyLoaded runs.
        if (!info.loadFrom(JsonUtils.parse(oxfordLocation).jsonObject)) throw RuntimeException("oxford data are broken")
        LocationInfoCache.add(info)
    }

    /**
     * Must run on the app thread; check() enforces it. If any location names a
     * city found neither in the cache nor among the loaded entries, the error is reported and
     * the method returns, so that location and every entry after it are left out of the cache.
     */
    private fun applyLoadedLocations(map: HashMap<String, LocationInfo>) {
        App.threads().check()

        // The cache receives the snapshot() results, not the objects from the loaded map. The
        // LinkedHashMap fixes the order of the second loop to the order in which the source
        // HashMap was iterated.
        val convertMap = LinkedHashMap<String, LocationInfo>()
        for ((id, info) in map) convertMap[id] = info.snapshot()

        // links each location to its city, taken from the cache or from the loaded locations
        for ((id, info) in convertMap) {
            // Both the entry and any city it links to get the app thread controller before they
            // are used.
            info.setThreadController(App.threads())
            val cityInfo = info.getCityInfo()
            if (cityInfo.hasCity()) {
                // The normalized id is the key for both the cache and convertMap lookups. A city
                // stored under a different form of the id is not found.
                val fullCityId = LocationIds.normalize(cityInfo.cityId())
                // The city is looked up in the cache first, then among the loaded entries. A
                // city taken from the loaded entries is added here, so when its own entry comes up
                // later, the check below skips adding it a second time.
                var city = LocationInfoCache.findInfo(fullCityId)
                city?.setThreadController(App.threads())
                // Example: entries A (city C) and C are loaded and C is not yet cached. Processing
                // A adds C from convertMap and links it. When C's own turn comes, findInfo(C) is
                // non-null, so C is not added twice.
                if (city == null) {
                    city = convertMap[fullCityId]
                    if (city == null) {
                        Errors.reporter.addKey("id", id)
                        Errors.reporter.addKey("cityId", fullCityId)
                        Errors.reporter.log(IllegalStateException("cityInfo missing"))
                        // Entries already added stay in the cache; the rest of convertMap is
                        // skipped. Oxford and any default locations are still added afterwards by
                        // onDbLoadFinish.
                        return
                    }
                    LocationInfoCache.add(city)
                }
                info.setCity(city)
            }
            // Entries whose id is already in the cache keep the existing object. The loaded one
            // still gets its city set, but it is not stored.
            if (LocationInfoCache.findInfo(id) == null) {
                // If the id was already cached, for example as a city added earlier in this loop,
                // the cached object is kept and this snapshot is dropped.
                LocationInfoCache.add(info)
            }
        }
    }

    /**
     * Nothing extra is done on finish; the results were already applied in onDbLoadFinish.
     */
    override fun doFinish(e: TaskEvent) {}

    override fun doAfterFinish() {
        super.doAfterFinish()
        // Cleared after the base class finishes, which happens only once every queued child,
        // including any WaitTask, has finished.
        locationManager.setActiveLoadTask(null)
    }

    /**
     * Loads information stored in a database.
     */
    class DbLoadTask : AbstractTask(App.dispatcher()) {
        /**
         * Holds the parsed settings entry. It stays null when the row is absent or reading it
         * failed.
         */
        var locationJson: JsonObject? = null
            private set
        lateinit var infoLoadPolicy: InfoLoadPolicy
        /**
         * Keyed by row id. Rows for which createFrom returns null are left out, so the map can
         * hold fewer entries than the table has rows.
         */
        val jsonMap = HashMap<String, LocationInfo>()

        override fun doAfterFinish() {
            super.doAfterFinish()
            // Results are released once the task finishes. Anything that reads locationJson or
            // jsonMap after this point sees null and an empty map.
            locationJson = null
            jsonMap.clear()
        }

        override fun doRun() {
            val database = DbHolder.database()
            try {
                // Both reads happen inside one transaction. If a read fails, onError logs the
                // problem and finishes the task with an RsError.
                database.transaction {
                    onError {
                        Errors.reporter.log(IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded."))
                        // This is the only place the task finishes with an error. The catch around
                        // the transaction below only reports the exception.
                        errorFinish(RsError("error", "Error"))
                    }
                    onFinished {
                    }
                    try {
                        // setting properties
                        val settingEntry = database.settingsDao().get("location")
                        if (settingEntry != null) {
                            locationJson = JsonUtils.parseObject(settingEntry)
                        }

                        // load location info
                        if (infoLoadPolicy == InfoLoadPolicy.ALL) {
                            val list = database.infoDao().selectAll()
                            for (item in list) {
                                // Each row value is parsed on its own. One unreadable row drops
                                // only that entry.
                                val info = LocationInfo.createFrom(item.value)
                                if (info != null) {
                                    jsonMap[item.id] = info
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.exception(e)
                        // Rethrown so that the transaction sees the failure and its onError
                        // handler runs.
                        throw e
                    }
                }
            } catch (e: Exception) {
                // Exceptions escaping the transaction are reported but not rethrown, so doRun
                // returns normally.
                Errors.reporter.log(e)
            }
        }
    }

    private fun addDefaultLocations() {
        Log.info("addDefaultLocations()")
        // The flag is set before any entry is parsed, so it is set even if adding the defaults
        // stops partway.
        locationManager.setFlag(LocationManager.Flag.GLOBAL_ADDED)
        val ids = ArrayList<String>()
        val data = "{\n" +
                "\t\t\"location\" :[\n" +
                "\t\t{\n" +
                "         \"landscape\": \"com.yowindow.town\",\n" +
                "\t\t  \"demo\": \"true\",\n" +
                "         \"server\": {\n" +
                "             \"id\": \"gn:3067696\",\n" +
                "             \"name\": \"Prague\",\n" +
                "             \"path\": \"3077311/3067695/3067696\",\n" +
                "             \"latitude\": \"50.09\",\n" +
                "             \"longitude\": \"14.42\",\n" +
                "             \"e_time_zone\": \"2:00\",\n" +
                "             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n" +
                "             \"icao_id\": \"LKKB\",\n" +
                "             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n" +
                "            }\n" +
                "        },\n" +
                "        {\n" +
                "\t\t     \"demo\": \"true\",\n" +
                "            \"server\": {\n" +
                "\"icao_distance\": \"1.82548\",\n" +
                "\"id\": \"5128581\",\n" +
                "\"latitude\": \"40.71\",\n" +
                "\"longitude\": \"-74.01\",\n" +
                "\"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n" +
                "\"p\": \"8175133\",\n" +
                "\"e_digest\": \"ca0242db9123aef4dc2bb5e3f405fb13_-5:00\",\n" +
                "\"elevation\": \"57\",\n" +
                "\"e_time_zone\": \"-5:00\",\n" +
                "\"path\": \"6252001/5128638/5128581\",\n" +
                "\"landscapes\": {\n" +
                "\"l\": [\n" +
                "{\n" +
                "\"id\": \"640\",\n" +
                "\"name\": \"Empire State Building\",\n" +
                "\"v\": \"9\",\n" +
                "\"geoname_id\": \"5128581\"\n" +
                "},\n" +
                "{\n" +
                "\"id\": \"150\",\n" +
                "\"name\": \"Liberty Statue\",\n" +
                "\"geoname_id\": \"5128581\"\n" +
                "},\n" +
                "{\n" +
                "\"id\": \"203\",\n" +
                "\"name\": \"Lower Manhattan\",\n" +
                "\"geoname_id\": \"5128581\"\n" +
                "},\n" +
                "{\n" +
                "\"geoname_id\": \"5128581\",\n" +
                "\"name\": \"New York skyline\",\n" +
                "\"id\": \"204\"\n" +
                "},\n" +
                "{\n" +
                "\"id\": \"210\",\n" +
                "\"name\": \"Brooklyn Bridge\",\n" +
                "\"geoname_id\": \"5128581\"\n" +
                "},\n" +
                "{\n" +
                "\"id\": \"147\",\n" +
                "\"name\": \"Chrysler Building\",\n" +
                "\"geoname_id\": \"5128581\"\n" +
                "}\n" +
                "]\n" +
                "},\n" +
                "\"country_name\": \"United States\",\n" +
                "\"icao_name\": \"MANHATTAN/DWNTWN\",\n" +
                "\"name\": \"New York\",\n" +
                "\"icao_id\": \"KJRB\"\n" +
                "}\n" +
                "\t\t  },\n" +
                "         {\n" +
                "             \"landscape\": \"com.yowindow.valley\",\n" +
                "\t\t      \"demo\": \"true\",\n" +
                "             \"server\": {\n" +
                "                 \"id\": \"gn:2775220\",\n" +
                "                 \"name\": \"Innsbruck\",\n" +
                "                 \"path\": \"2782113/2763586/2775220\",\n" +
                "                 \"latitude\": \"47.26\",\n" +
                "                 \"longitude\": \"11.39\",\n" +
                "                 \"e_time_zone\": \"2:00\",\n" +
                "                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n" +
                "                 \"icao_id\": \"LOWI\",\n" +
                "                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n" +
                "                 \"currentProviderId\": \"metar\",\n" +
                "                 \"forecastProviderId\": \"yrno\"\n" +
                "             }\n" +
                "         },\n" +
                "\n" +
                "\n" +
                "        {\n" +
                "            \"landscape\": \"com.yowindow.oriental\",\n" +
                "\t\t     \"demo\": \"true\",\n" +
                "\t\t    \"server\": {\n" +
                "                \"id\": \"gn:1850147\",\n" +
                "                \"name\": \"Tokyo\",\n" +
                "                \"path\": \"1861060/1850144/1850147\",\n" +
                "                \"latitude\": \"35.61\",\n" +
                "                \"longitude\": \"139.58\",\n" +
                "                \"e_time_zone\": \"9:00\",\n" +
                "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
                "                \"icao\": \"RJTT\",\n" +
                "                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n" +
                "            }\n" +
                "        },\n" +
                "        {\n" +
                "            \"landscape\": \"com.yowindow.seaside\",\n" +
                "\t\t     \"demo\": \"true\",\n" +
                "\t\t    \"server\": {\n" +
                "                \"id\": \"gn:5368361\",\n" +
                "                \"name\": \"Los Angeles\",\n" +
                "                \"path\": \"6252001/5332921/5368361\",\n" +
                "                \"latitude\": \"34.05\",\n" +
                "                \"longitude\": \"-118.24\",\n" +
                "                \"e_time_zone\": \"-8:00\",\n" +
                "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
                "                \"icao\": \"KCQT\",\n" +
                "                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n" +
                "            }\n" +
                "        },\n" +
                "        {\n" +
                "  \"demo\": \"true\",\n" +
                "  \"server\": {\n" +
                "    \"id\": \"2643743\",\n" +
                "    \"name\": \"London\",\n" +
                "    \"path\": \"2635167/6269131/2643743\",\n" +
                "    \"latitude\": \"51.51\",\n" +
                "    \"longitude\": \"-0.13\",\n" +
                "    \"p\": \"7556900\",\n" +
                "    \"elevation\": \"25\",\n" +
                "    \"country_name\": \"United Kingdom\",\n" +
                "    \"e_digest\": \"9663e929e368fb4f64e43460267de3b1_01:00\",\n" +
                "    \"e_time_zone\": \"01:00\",\n" +
                "    \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n" +
                "    \"feature_code\": \"PPLC\",\n" +
                "    \"icao_id\": \"EGRB\",\n" +
                "    \"landscapes\": {\n" +
                "        \"l\": [\n" +
                "        {\n" +
                "            \"id\": \"1717\",\n" +
                "                \"v\": \"2\",\n" +
                "            \"name\": \"Shard and Bridge Tower\",\n" +
                "            \"geoname_id\": \"2643743\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"id\": \"558\",\n" +
                "                \"geoname_id\": \"2643743\",\n" +
                "            \"v\": \"3\",\n" +
                "            \"name\": \"Parliament\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"name\": \"Saint Paul Cathedral\",\n" +
                "                \"v\": \"3\",\n" +
                "            \"geoname_id\": \"2643743\",\n" +
                "            \"id\": \"504\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"geoname_id\": \"2643743\",\n" +
                "                \"v\": \"2\",\n" +
                "            \"name\": \"Ayuntamiento\",\n" +
                "            \"id\": \"1852\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"id\": \"506\",\n" +
                "                \"geoname_id\": \"2643743\",\n" +
                "            \"name\": \"Tower Bridge\",\n" +
                "            \"v\": \"3\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"id\": \"505\",\n" +
                "                \"geoname_id\": \"2643743\",\n" +
                "            \"v\": \"2\",\n" +
                "            \"name\": \"Tower\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"v\": \"2\",\n" +
                "                \"name\": \"London skyline\",\n" +
                "            \"geoname_id\": \"2643743\",\n" +
                "            \"id\": \"502\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"geoname_id\": \"2643743\",\n" +
                "                \"name\": \"Buckingham Palace\",\n" +
                "            \"v\": \"2\",\n" +
                "            \"id\": \"501\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"id\": \"1851\",\n" +
                "                \"name\": \"North Bank\",\n" +
                "            \"v\": \"2\",\n" +
                "            \"geoname_id\": \"2643743\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"name\": \"The Shard 2\",\n" +
                "                \"geoname_id\": \"2643743\",\n" +
                "            \"id\": \"2223\"\n" +
                "        }\n" +
                "]\n" +
                "    }\n" +
                "    }\n" +
                "    }\n" +
                "]\n" +
                "       }"
        // The "location" element is cast to JsonArray, and each element is loaded in array order.
        // loadFrom's result is ignored here, so an entry that fails to load is still added to the
        // cache.
        for (json in JsonUtils.getElement(JsonUtils.parse(data).jsonObject, "location") as JsonArray) {
            val info = LocationInfo(null)
            info.loadFrom(json)
            // ids keeps the array order, and that order is what addLocations receives.
            ids.add(info.id)
            LocationInfoCache.add(info)
        }
        // All default ids go to the manager in one call, after every entry is already in
        // LocationInfoCache.
        locationManager.addLocations(ids, false)
    }
}
