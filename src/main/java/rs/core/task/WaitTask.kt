package rs.core.task

import rs.core.event.EventListener

/**
 * Finishes as soon as the given task is not running.
 */
class WaitTask(private val task: Task) : Task() {
    private val listener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            task.onFinishSignal.unsubscribe(this)
            finish()
        }
    }

    override fun doStart() {
        if (!task.isRunning) return finish()
        task.onFinishSignal.subscribe(listener)
    }
}
