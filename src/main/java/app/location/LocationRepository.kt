/*
 * Persists location data by mirroring LocationInfoCache add, change and remove events into pending
 * id lists and writing them to the database in a background transaction, together with an optional
 * full JSON snapshot of LocationManager's state and recent list. Events only mark a write as
 * pending. Once setReady(true) has been called and no write is running, validateIfReady asks the
 * validator to run validate, which builds a WriteTask from the pending lists and clears them. When
 * a task finishes, ids queued during the run start another task at once, and any other leftovers
 * reach validateIfReady when currentTask returns to null. readJson restores LocationManager from
 * the same layout that toJsonString produces.
 */
package app.location

import core.App
import core.AppFlags
import core.Log
import database.Database
import errors.Errors
import json.JsonUtils
import jsonhelpers.JsonElements
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.ValueEvent
import rs.core.task.AbstractTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.core.task.TaskRunner
import rs.core.thread.ThreadValidator
import storage.DbHolder
import transaction.Transaction
import yo.core.location.DuplicateRecentLocationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class LocationRepository(val locationManager: LocationManager) {
    /**
     * Set when anything needs saving. It stays true while a write runs and is cleared only just
     * before validateIfReady requests a check.
     */
    private var _writePending = false
    /**
     * Writes are held back until setReady(true); becoming ready with pending work triggers the
     * check at once.
     */
    private var _ready = false
    /**
     * The write in flight, or null. While it is non-null validateIfReady does nothing, so at most
     * one WriteTask runs at a time.
     */
    private var currentTask: Task? = null
    private val writeFinishListener: EventListener<TaskEvent>
    /**
     * Ids whose info must be rewritten. createWriteTask swaps in a fresh list whenever a task
     * takes them.
     */
    private var pendingAddIds = ArrayList<String>()
    /**
     * Handed to the task as the same list object and then replaced, so removals made later go into
     * the next batch.
     */
    private var pendingRemoveIds = ArrayList<String>()
    /**
     * validate is its callback, and requestCheck in validateIfReady is how a write starts when
     * nothing is running.
     */
    private val validator = ThreadValidator(::validate, "LocationRepository.validate")

    /**
     * True only while readStateJson is applying saved values to locationManager.
     */
    private var restoringFromJson = false
    /**
     * Set by readRecentLocations when a saved recent id had no cached info; it is never reset
     * here.
     */
    private var hasMissingInfo = false
    /**
     * Makes the next task also carry the full toJsonString snapshot.
     */
    private var fullSaveRequested = false

    /**
     * Public runner that spans a whole chain of write tasks. validate starts it with restart
     * allowed, and done() is called only when a task finishes with no ids queued.
     */
    val writeTask = TaskRunner()

    /**
     * Snapshot of one info as an id plus a JSON string, taken when a task is built, so later cache
     * edits cannot change what that task writes.
     */
    class LocationInfoParcel(
        val id: String,
        val json: String
    ) {

        companion object {

            fun toParcels(ids: List<String>): List<LocationInfoParcel> {
                val list = ArrayList<LocationInfoParcel>()
                for (id in ids) {
                    val json = LocationInfoCache.requireInfo(id).toJsonString()
                    list.add(LocationInfoParcel(id, json))
                }
                return list
            }
        }

        // Combines both fields as 31 * hash(id) + hash(json), matching equals, which compares
        // both.
        override fun hashCode(): Int {
            var result = id.hashCode()
            result = 31 * result + json.hashCode()
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LocationInfoParcel) return false
            if (id != other.id) return false
            if (json != other.json) return false

            return true
        }

        override fun toString(): String = "LocationInfoParcel(id=$id, json=$json)"
    }

    init {
        App.threads().check()
        LocationInfoCache.infoAdded.subscribe(object : EventListener<LocationInfo> {
            override fun onEvent(value: LocationInfo) {
                // Events fired while the cache itself is loading are ignored, so loading stored
                // infos does not queue them to be written back.
                if (LocationInfoCache.isInfoCacheLoading) return
                onInfoAdded(value)
            }
        })
        LocationInfoCache.infoRemoved.subscribe(object : EventListener<LocationInfo> {
            override fun onEvent(value: LocationInfo) {
                if (LocationInfoCache.isInfoCacheLoading) return
                onInfoRemoved(value)
            }
        })
        LocationInfoCache.deltaEvent().subscribe(object : EventListener<Event> {
            override fun onEvent(value: Event) {
                // A change delta that arrives during cache loading is treated as an invalid state
                // and throws.
                if (LocationInfoCache.isInfoCacheLoading) throw IllegalStateException("Check failed.")

                // The payload must be a Delta. Each changed id is queued like an add, so the
                // changed info is rewritten by replace.
                val delta = (value as ValueEvent).payload as LocationInfoCache.Delta
                val changes = delta.changes()
                for (change in changes) {
                    onInfoChanged(LocationInfoCache.requireInfo(change.id))
                }
            }
        })
        // Runs when a WriteTask signals finish. Ids queued during the run start another task
        // straight away. Removals or a full-save request left over are not checked here, but
        // because _writePending stayed true, setCurrentTask(null) hands them to validateIfReady.
        writeFinishListener = object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                checkThread()
                val task = checkNotNull(currentTask)

                Log.debug("LocationRepository", "LocationRepository.onWriteTaskFinish()")

                // Each task subscribes this listener once in createWriteTask, so it removes itself
                // here.
                task.onFinishSignal.unsubscribe(this)

                if (pendingAddIds.isNotEmpty()) {
                    // do one more write
                    Log.debug("LocationRepository", "restarting write task ...")
                    val writeTask = createWriteTask()
                    if (writeTask != null) {
                        pendingAddIds = ArrayList()
                        setCurrentTask(writeTask)
                        writeTask.start()
                    }
                    return
                }

                // Clearing the task re-runs validateIfReady, which picks up anything marked
                // pending during the write.
                setCurrentTask(null)
                this@LocationRepository.writeTask.done()
            }
        }
    }

    /**
     * Queues an id only once, so repeated changes to the same info before a write collapse into
     * one replace.
     */
    private fun addChangedId(id: String) {
        if (!pendingAddIds.contains(id)) pendingAddIds.add(id)
        markWritePending()
    }

    /**
     * Every change of task re-runs validateIfReady; setting the same value does nothing.
     */
    private fun setCurrentTask(task: Task?) {
        if (currentTask == task) return
        currentTask = task
        validateIfReady()
    }

    private fun setWritePending(value: Boolean) {
        if (_writePending != value) {
            _writePending = value

            validateIfReady()
        }
    }

    /**
     * Writes wait until this is true, and createWriteTask requires it.
     */
    fun setReady(value: Boolean) {
        if (_ready != value) {
            _ready = value

            validateIfReady()
        }
    }

    /**
     * All three conditions must hold. The flag is cleared before the request, so changes made
     * before validate runs set it again rather than being lost.
     */
    private fun validateIfReady() {
        if (_writePending && _ready && currentTask == null) {
            setWritePending(false)
            validator.requestCheck()
        }
    }

    /**
     * If a task started in the meantime, it re-marks the write as pending and leaves it to the
     * finish path. If createWriteTask finds nothing to do, nothing starts and the runner is left
     * alone.
     */
    private fun validate() {
        checkThread()

        if (currentTask != null) {
            Log.warn("LocationRepository, before write task start. One more save required")
            setWritePending(true)
            return
        }

        val writeTask = createWriteTask() ?: return
        this.writeTask.setRestartAllowed(true)
        this.writeTask.start()

        // The finish listener requires currentTask to be non-null, so it is set before the task
        // starts.
        setCurrentTask(writeTask)
        writeTask.start()
    }

    /**
     * geoLocation is always written, ipLocation only when one exists, and visitedLocations only
     * when it is non-empty.
     */
    private fun writeStateJson(map: MutableMap<String, JsonElement>) {
        checkThread()
        JsonUtils.putBoolean(map, "geoLocationEnabled", locationManager.isGeoLocationEnabled, false)
        JsonUtils.putString(map, "homeLocationId", locationManager.fixedHomeId)
        JsonUtils.putString(map, "selectedId", locationManager.selectedId)
        val geoLocationMap = LinkedHashMap<String, JsonElement>()
        locationManager.geoLocation.writeJson(geoLocationMap)
        map.put("geoLocation", JsonObject(geoLocationMap))
        val ipLocation = locationManager.ipLocation
        if (ipLocation != null) {
            val ipLocationMap = LinkedHashMap<String, JsonElement>()
            ipLocation.writeJson(ipLocationMap)
            map.put("ipLocation", JsonObject(ipLocationMap))
        }
        val visitedList = ArrayList<JsonElement>()
        locationManager.visitedLocations.writeJson(visitedList)
        if (visitedList.size != 0) {
            map.put("visitedLocations", JsonArray(visitedList))
        }
    }

    /**
     * Builds the "location" array of id entries in recentIds order; isFavorite is written only for
     * favorites.
     */
    private fun writeRecentLocations(map: MutableMap<String, JsonElement>) {
        Log.debug("LocationManager", "writeRecentLocationsJson: " + locationManager.recentIds.size)
        val list = ArrayList<JsonElement>()
        map.put("location", JsonArray(list))

        val idSet = ArrayList<String>()

        // favoriteEndIndex is the last favorite seen and recentStartIndex the first non-favorite,
        // and all favorites must come first. For favorite, recent, favorite, at i = 2 they are 2
        // and 1, which fails: strictChecks throws, otherwise it is reported with f_r = "2, 1" and
        // writing continues.
        var recentStartIndex = -1;
        var favoriteEndIndex = -1;

        for (i in locationManager.recentIds.indices) {
            val id = locationManager.recentIds[i]
            // Every recent id must have an entry in recentInfos; checkNotNull throws otherwise.
            val value = checkNotNull(locationManager.recentInfos.get(id))
            val entry = LinkedHashMap<String, JsonElement>()
            JsonUtils.putString(entry, "id", id)
            if (value.isFavorite) {
                favoriteEndIndex = i
            } else if (!value.isFavorite && recentStartIndex == -1) {
                recentStartIndex = i
            }
            if (favoriteEndIndex != -1 && recentStartIndex != -1) {
                if (AppFlags.strictChecks) {
                    if (!(favoriteEndIndex < recentStartIndex)) throw IllegalStateException("Recent locations must be located below favorites")
                } else if (!(favoriteEndIndex < recentStartIndex)) {
                    val reporter = Errors.reporter
                    reporter.addKey("f_r", "" + favoriteEndIndex + ", " + recentStartIndex)
                    reporter.log(RuntimeException("Recent locations must be located below favorites"))
                }
            }
            if (value.isFavorite) {
                JsonUtils.putBoolean(entry, "isFavorite", true, false)
            }

            // Duplicate ids are checked only when duplicateChecks is on, and a duplicate then
            // aborts with an exception.
            if (AppFlags.duplicateChecks) {
                if (idSet.contains(id)) {
                    throw IllegalStateException("Duplicate location $id")
                } else {
                    idSet.add(id)
                }
            }

            list.add(JsonObject(entry))
        }
    }

    /**
     * Requires _ready. Moves everything pending (deletes, info snapshots, full state) into one
     * WriteTask and resets the lists and the flag. If all of them are empty it returns null and
     * changes nothing.
     */
    private fun createWriteTask(): WriteTask? {
        if (!_ready) throw IllegalStateException("Check failed.")

        var hasJob = false
        val removeIds: List<String>
        if (pendingRemoveIds.isEmpty()) {
            removeIds = listOf()
        } else {
            removeIds = pendingRemoveIds
            hasJob = true
        }

        var infoParcels: List<LocationInfoParcel>? = null
        if (pendingAddIds.isNotEmpty()) {
            // Infos are serialized now, on this thread, rather than inside the task.
            infoParcels = LocationInfoParcel.toParcels(pendingAddIds)
            hasJob = true
        }

        var stateJson: String? = null
        if (fullSaveRequested) {
            stateJson = toJsonString()
            hasJob = true
        }

        if (!hasJob) return null

        pendingAddIds = ArrayList()
        pendingRemoveIds = ArrayList()
        fullSaveRequested = false

        val task = WriteTask(infoParcels, removeIds, stateJson)
        task.setName("LocationRepository.write")
        task.onFinishSignal.subscribe(writeFinishListener)

        return task
    }

    private fun markWritePending() {
        setWritePending(true)
    }

    private fun onInfoAdded(info: LocationInfo) {
        checkThread()
        pendingAddIds.add(info.id)
        markWritePending()
    }

    private fun onInfoChanged(info: LocationInfo) {
        checkThread()
        Log.debug("LocationRepository", "onLocationInfoChanged: " + info.id)
        addChangedId(info.id)
    }

    private fun onInfoRemoved(info: LocationInfo) {
        checkThread()

        Log.debug("LocationRepository",  "onLocationInfoRemoved: " + info.id)
        markInfoRemoved(info.id)
    }

    /**
     * With hasInfoCache false, saved ids are taken as they are; otherwise ids missing from
     * LocationInfoCache are dropped.
     */
    private fun readStateJson(content: JsonObject?, hasInfoCache: Boolean) {
        checkThread()
        if (content == null) return

        // Keeps isRestoringFromJson true while the locationManager setters below run.
        restoringFromJson = true
        locationManager.isGeoLocationEnabled = JsonUtils.getBoolean(content, "geoLocationEnabled", false)

        val geoLocationObject = JsonUtils.getElement(content, "geoLocation")?.let { JsonElements.asObject(it) }
        val lastGeoLocationObject = JsonUtils.getElement(content, "lastGeoLocation")?.let { JsonElements.asObject(it) }
        // The geo location is updated and committed when either the current or the last geo
        // location object is present.
        if (geoLocationObject != null || lastGeoLocationObject != null) {
            locationManager.geoLocation.update(geoLocationObject, lastGeoLocationObject)
            locationManager.geoLocation.commit()
        }

        val ipLocationObject = JsonUtils.getElement(content, "ipLocation")?.let { JsonElements.asObject(it) }
        if (ipLocationObject != null) {
            // An IpLocation is created and attached only when the saved JSON has one.
            val ipLocation = locationManager.ipLocation
                    ?: IpLocation().also {
                        locationManager.ipLocation = it
                    }
            ipLocation.readJson(ipLocationObject)
        }

        var newFixedHomeId: String? = JsonUtils.getString(content, "homeLocationId")
        if (newFixedHomeId != null) {
            // The home id is kept only when its info is cached or there is no cache to check;
            // otherwise it becomes null.
            if (LocationInfoCache.findInfo(newFixedHomeId) != null || !hasInfoCache) {

                try {
                    Log.info("locationManager.fixedHomeId=" + locationManager.fixedHomeId + ", homeId=" + newFixedHomeId)
                } catch (e: DuplicateRecentLocationException) {
                    Log.exception(e)
                    Errors.reporter.log(e)
                    newFixedHomeId = null
                }
            } else {
                Log.warn("home not found in LocationInfoCache, homeId=" + newFixedHomeId)
                newFixedHomeId = null
            }
        }

        var selectedId: String? = JsonUtils.getString(content, "selectedId")
        if (selectedId != null) {
            // The check uses the resolved id, but the unresolved id is what gets stored. If its
            // info is missing, the selection falls back to the kept home id, or to "#home" when
            // the home was dropped too.
            val resolvedSelectedId = locationManager.resolveId(selectedId)
            if (LocationInfoCache.findInfo(resolvedSelectedId) != null || !hasInfoCache) {

                locationManager.selectedId = selectedId
            } else {
                Log.warn("selectedId not found in LocationInfoCache, resolvedSelectedId=" + resolvedSelectedId)
                selectedId = if (newFixedHomeId == null) "#home" else newFixedHomeId
                locationManager.selectedId = selectedId
            }
        }

        // Assigned only after the selection is settled, using the value filtered above.
        locationManager.fixedHomeId = newFixedHomeId

        val visitedLocationsContent = JsonUtils.getElement(content, "visitedLocations")?.let { JsonElements.asArray(it) }
        // Called even when visitedLocations is absent, in which case it is passed null.
        locationManager.visitedLocations.readJson(visitedLocationsContent)
        restoringFromJson = false
    }

    /**
     * Rebuilds locationManager.recentIds from the "location" array. That key must hold an array,
     * otherwise the cast throws.
     */
    private fun readRecentLocations(content: JsonObject?, hasInfoCache: Boolean) {
        checkThread()

        if (content == null) return

        var recentStartIndex = -1;
        var favoriteEndIndex = -1;

        var hasAnyFavorite = false

        val childArray = JsonUtils.getElement(content, "location") as JsonArray
        // A saved list of 100 entries yields at most 70 ids.
        val childCount = childArray.size.coerceAtMost(70)
        locationManager.recentIds = ArrayList()
        for (i in 0 until childCount) {
            val child = childArray[i]
            // Entries that are not objects are reported and skipped, while an entry without an id
            // throws.
            if (child !is JsonObject) {
                val reporter = Errors.reporter
                reporter.addKey("ob", child.toString())
                reporter.log(IllegalStateException("LocationManager.readRecentLocationsJson()"))
                continue
            }

            val locationId = JsonUtils.getString(child, "id") ?: throw NullPointerException("id is null")

            val isFavorite = JsonUtils.getBoolean(child, "isFavorite", false)

            val id = LocationIds.normalize(locationId)
            // With an info cache, ids that lack info are skipped and hasMissingInfo is set.
            if (hasInfoCache && LocationInfoCache.findInfo(id) == null) {
                Log.warn("LocationManager.readRecentLocationsJson() info missing, location restore skipped, id=" + id)
                val reporter = Errors.reporter
                reporter.addKey("id", id)
                reporter.log(IllegalStateException("info missing, location restore skipped"))
                hasMissingInfo = true
                continue
            }

            // After normalize, every kept id must start with "gn:", otherwise
            // IllegalStateException aborts the read.
            check(id.startsWith("gn:")) { "gn missing, id=$id" }
            if (locationManager.recentInfos.get(id) != null) {
                // skip duplicates
                val reporter = Errors.reporter
                reporter.addKey("id", id)
                reporter.log(IllegalStateException("Location is already added"))
                continue
            }

            // Same favorites-first check as on write, but i also counts skipped entries. In
            // non-strict mode a violation is only reported, and the sort below reorders the list.
            if (isFavorite) {
                favoriteEndIndex = i
            } else if (!isFavorite && recentStartIndex == -1) {
                recentStartIndex = i
            }
            if (favoriteEndIndex != -1 && recentStartIndex != -1) {
                if (AppFlags.strictChecks) {
                    check(favoriteEndIndex < recentStartIndex) { "Recent locations must be located below favorites" }
                } else if (!(favoriteEndIndex < recentStartIndex)) {
                    val reporter = Errors.reporter
                    reporter.addKey("f_r", "" + favoriteEndIndex + ", " + recentStartIndex)
                    reporter.log(RuntimeException("Recent locations must be located below favorites"))
                }
                // Becomes true only once both a favorite and a non-favorite have been seen, which
                // is exactly when the sort can change anything.
                hasAnyFavorite = true
            }

            locationManager.recentIds.add(id)
            locationManager.recentInfos.put(id, LocationManager.RecentEntry(isFavorite))
        }

        // The sort is stable, so favorites move to the front and each group keeps its order: r1,
        // f1, r2, f2 becomes f1, f2, r1, r2.
        if (hasAnyFavorite && locationManager.recentIds.size > 1) {
            locationManager.recentIds.sortWith(object : Comparator<String> {
                override fun compare(s1: String, s2: String): Int {
                    val e1 = checkNotNull(locationManager.recentInfos.get(s1))
                    val e2 = checkNotNull(locationManager.recentInfos.get(s2))
                    return (if (e1.isFavorite) 0 else 1).compareTo(if (e2.isFavorite) 0 else 1)
                }
            })
        }
    }

    /**
     * Removal cancels a pending add, so a queued replace cannot bring the row back. An id added
     * again later is queued again, and because the task deletes before it replaces, that id ends
     * up stored.
     */
    private fun markInfoRemoved(id: String) {
        if (!pendingRemoveIds.contains(id)) pendingRemoveIds.add(id)
        pendingAddIds.remove(id)
        markWritePending()
    }

    /**
     * Runs on App.dispatcher() and applies one batch in a single transaction: deletes first, then
     * replaces, then the optional state JSON under the "location" settings key.
     */
    private inner class WriteTask : AbstractTask {
        private val stateJson: String?
        private val infos: List<LocationInfoParcel>?
        private val deleteIds: List<String>

        constructor(
            infos: List<LocationInfoParcel>?,
            deleteIds: List<String>,
            stateJson: String?
        ) : super(App.dispatcher()) {

            this.infos = infos
            this.deleteIds = deleteIds
            this.stateJson = stateJson
        }

        private fun writeTransaction(db: Database, transaction: Transaction) {
            transaction.onError {
                logTransactionError()
            }
            transaction.onFinished {
                transactionFinished()
            }

            for (deleteId in deleteIds) {
                db.infoDao().delete(deleteId)
            }

            if (infos != null) {
                for (info in infos) {
                    // A failing replace is reported and skipped so the rest of the batch is still
                    // written; deletes have no such guard.
                    try {
                        db.infoDao().replace(info.id, info.json)
                    } catch (e: Exception) {
                        Errors.reporter.log(e)
                    }
                }
            }

            if (stateJson != null) {
                db.settingsDao().put("location", stateJson)
            }
        }

        private fun logTransactionError() {
            Errors.reporter
                    .log(IllegalStateException("LocationRepository transaction error, LocationManager state was not saved."))
        }

        private fun transactionFinished() {
        }

        override fun doRun() {
            val db = DbHolder.database()

            db.transaction { writeTransaction(db, this) }
        }
    }

    private fun checkThread() {
        App.threads().check()
    }

    val isRestoringFromJson: Boolean
        get() = restoringFromJson

    fun hasMissingInfo(): Boolean = hasMissingInfo

    /**
     * Produces the layout readJson reads: state keys at the top level plus "recentLocations"
     * holding the "location" array. It is also the full-save payload in createWriteTask.
     */
    fun toJsonString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeStateJson(map)

        val recentMap = LinkedHashMap<String, JsonElement>()
        writeRecentLocations(recentMap)

        JsonUtils.putJson(map, "recentLocations", JsonObject(recentMap))

        return JsonUtils.toJsonString(JsonObject(map))
    }

    /**
     * Recent locations are read from the nested object, and the state keys from parent itself.
     */
    fun readJson(parent: JsonObject, hasInfoCache: Boolean) {
        val recentContent = JsonUtils.getObject(parent, "recentLocations")
        readRecentLocations(recentContent, hasInfoCache)

        readStateJson(parent, hasInfoCache)
    }

    /**
     * Forces the next write to include the full snapshot even when no infos changed.
     */
    fun requestFullSave() {
        fullSaveRequested = true
        markWritePending()
    }

}
