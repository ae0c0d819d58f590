package rs.core.task

import core.App
import rs.core.RsError
import rs.core.event.Signal

class TaskEvent(val task: Task)

/**
 * Started and finished on the app thread. On finish: doFinish, the finish callback, onFinishSignal,
 * then doAfterFinish; isRunning is false from the start of the finish.
 */
abstract class Task {
    var isRunning = false
        private set
    val onFinishSignal = Signal<TaskEvent>()
    private var name = javaClass.simpleName
    private var onFinishCallback: ((TaskEvent) -> Unit)? = null
    private var error: RsError? = null

    fun setName(name: String) {
        this.name = name
    }

    fun setOnFinishCallbackFun(callback: (TaskEvent) -> Unit) {
        onFinishCallback = callback
    }

    /**
     * The task finishes with this error once its run ends.
     */
    fun errorFinish(error: RsError) {
        this.error = error
    }

    fun isSuccess(): Boolean = error == null

    open fun start() {
        App.threads().check()
        check(!isRunning) { "$name is running" }
        isRunning = true
        doStart()
    }

    protected abstract fun doStart()

    protected open fun doFinish(e: TaskEvent) {}

    protected open fun doAfterFinish() {}

    protected fun finish() {
        App.threads().check()
        check(isRunning) { "$name is not running" }
        isRunning = false
        val e = TaskEvent(this)
        doFinish(e)
        onFinishCallback?.invoke(e)
        onFinishSignal.dispatch(e)
        doAfterFinish()
    }
}
