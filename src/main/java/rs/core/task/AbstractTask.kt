package rs.core.task

import core.App
import errors.Errors
import rs.core.RsError
import rs.core.thread.ThreadController

/**
 * Runs doRun() on the controller's thread, then finishes on the app thread.
 */
abstract class AbstractTask(private val controller: ThreadController) : Task() {

    protected abstract fun doRun()

    override fun doStart() {
        controller.post {
            try {
                doRun()
            } catch (e: Exception) {
                Errors.reporter.log(e)
                errorFinish(RsError("error", e.toString()))
            }
            App.threads().post { finish() }
        }
    }
}
