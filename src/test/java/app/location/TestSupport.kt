/*
 * Lets tests drive the app from the test thread: onApp posts a block to the app's threads and
 * waits up to 10 seconds for its result, and runTask, load, awaitWrites and countWrites build on
 * it. runTask sets the finish callback and starts the task in one posted block, so the callback is
 * in place before the task can finish, then waits for it. load registers a LocationLoadTask as the
 * manager's active load before running it, then polls until the repositories' write tasks stop
 * running.
 */
package app.location

import core.App
import database.Database
import host.Host
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import rs.core.event.EventListener
import rs.core.task.Task
import rs.core.task.TaskEvent
import storage.DbHolder

val DEFAULT_IDS = listOf("gn:3067696", "gn:5128581", "gn:2775220", "gn:1850147", "gn:5368361", "gn:2643743")
const val OXFORD_ID = "gn:2640729"

/** Runs the block on the app thread and returns its result or throws its exception. */
fun <T> onApp(block: () -> T): T {
    val result = CompletableFuture<T>()
    App.threads().post {
        try {
            // Catching Throwable forwards failed assertions too; otherwise the future would never
            // complete and the caller would wait out the 10 seconds.
            result.complete(block())
        } catch (e: Throwable) {
            result.completeExceptionally(e)
        }
    }
    try {
        return result.get(10, TimeUnit.SECONDS)
    } catch (e: ExecutionException) {
        // Rethrows the block's own exception instead of the ExecutionException wrapper.
        throw e.cause!!
    }
}

fun hostManager(): LocationManager = onApp { Host.getModel().locationManager }

/**
 * infoJson("a", "B") gives {"server":{"id":"a","name":"B"}}; a cityId c adds ,"city_id":"c" inside
 * server.
 */
fun infoJson(id: String, name: String, cityId: String? = null): String =
    """{"server":{"id":"$id","name":"$name"${if (cityId == null) "" else ",\"city_id\":\"$cityId\""}}}"""

/** Opens a new database file holding the given rows and "location" property. */
fun newDatabase(rows: Map<String, String> = emptyMap(), state: String? = null): Database {
    val file = Files.createTempFile("locations", ".db").toFile()
    file.deleteOnExit()
    DbHolder.open(file.path)
    val db = DbHolder.database()
    rows.forEach { (id, value) -> db.infoDao().replace(id, value) }
    if (state != null) db.settingsDao().put("location", state)
    return db
}

fun <T : Task> runTask(task: T): T {
    val finished = CompletableFuture<Unit>()
    onApp {
        task.setOnFinishCallbackFun { finished.complete(Unit) }
        task.start()
    }
    finished.get(10, TimeUnit.SECONDS)
    return task
}

/** Runs a load as the app starts one, then waits for the writes it caused. */
fun load(manager: LocationManager = hostManager(), policy: LocationLoadTask.InfoLoadPolicy = LocationLoadTask.InfoLoadPolicy.ALL): LocationLoadTask {
    val task = LocationLoadTask(manager)
    task.loadPolicy = policy
    onApp { manager.setActiveLoadTask(task) }
    runTask(task)
    awaitWrites(manager)
    return task
}

fun awaitWrites(manager: LocationManager = hostManager()) {
    val repositories = listOf(hostManager().repository, manager.repository)
    while (onApp { repositories.any { it.writeTask.isRunning } }) Thread.sleep(10)
}

/** Counts the write chains of the app's repository while the block runs. */
fun countWrites(block: () -> Unit): Int {
    val count = AtomicInteger()
    val listener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            count.incrementAndGet()
        }
    }
    // Fetched once so the same task is unsubscribed as was subscribed.
    val writeTask = onApp { Host.getModel().repository.writeTask }
    onApp { writeTask.onFinishSignal.subscribe(listener) }
    block()
    // Waiting here counts chains that finish after the block returns.
    awaitWrites()
    onApp { writeTask.onFinishSignal.unsubscribe(listener) }
    return count.get()
}
