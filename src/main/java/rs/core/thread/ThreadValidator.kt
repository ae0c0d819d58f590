package rs.core.thread

import core.App

/**
 * Runs fn on the app thread once for all the checks requested before it runs.
 */
class ThreadValidator(private val fn: () -> Unit, val name: String) {
    private var requested = false

    fun requestCheck() {
        if (requested) return
        requested = true
        App.threads().post {
            requested = false
            fn()
        }
    }
}
