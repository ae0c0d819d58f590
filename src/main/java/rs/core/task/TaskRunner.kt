package rs.core.task

/**
 * Running from start() until done(). Once finished it starts again only after
 * setRestartAllowed(true).
 */
class TaskRunner : Task() {
    private var restartAllowed = false
    private var finished = false

    fun setRestartAllowed(value: Boolean) {
        restartAllowed = value
    }

    override fun start() {
        check(!finished || restartAllowed) { "TaskRunner is finished" }
        super.start()
    }

    override fun doStart() {}

    fun done() {
        finished = true
        finish()
    }
}
