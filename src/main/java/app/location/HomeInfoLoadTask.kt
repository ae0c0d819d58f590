package app.location

import core.App
import rs.core.task.AbstractTask
import rs.core.task.TaskEvent
import storage.DbHolder

/**
 * Reads the home's info from its row and adds it to LocationInfoCache. Nothing is read when there
 * is no home, or when the task is not forced and the cache already holds the home.
 */
class HomeInfoLoadTask(private val homeId: String?) : AbstractTask(App.dispatcher()) {
    private var forced = false
    private var readId: String? = null
    private var info: LocationInfo? = null

    fun setForced(value: Boolean) {
        forced = value
    }

    override fun start() {
        readId = homeId?.takeIf { forced || LocationInfoCache.findInfo(it) == null }
        super.start()
    }

    override fun doRun() {
        val id = readId ?: return
        info = DbHolder.database().infoDao().get(id)?.let { LocationInfo.createFrom(it) }
    }

    override fun doFinish(e: TaskEvent) {
        info?.let { LocationInfoCache.add(it) }
    }
}
