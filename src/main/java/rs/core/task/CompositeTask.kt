package rs.core.task

import core.App
import rs.core.event.EventListener

/**
 * Runs the added tasks one after another, each once the one before has finished, and finishes when
 * none is left. Tasks may be added from a child's finish callback.
 */
abstract class CompositeTask : Task() {
    private val tasks = ArrayDeque<Task>()
    private val childFinishListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            value.task.onFinishSignal.unsubscribe(this)
            App.threads().post { next() }
        }
    }

    protected open fun doInit() {}

    fun add(task: Task) {
        tasks.addLast(task)
    }

    override fun doStart() {
        doInit()
        next()
    }

    private fun next() {
        val task = tasks.removeFirstOrNull() ?: return finish()
        task.onFinishSignal.subscribe(childFinishListener)
        task.start()
    }
}
