package core

import rs.core.thread.ThreadController

object App {
    private val main = ThreadController("app")
    private val background = ThreadController("background")

    /**
     * The app thread, where tasks start and finish and the location state lives.
     */
    fun threads(): ThreadController = main

    /**
     * The background thread where worker tasks run.
     */
    fun dispatcher(): ThreadController = background
}
