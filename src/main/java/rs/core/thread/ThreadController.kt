/*
 * Each controller owns one daemon thread that drains a blocking queue in posting order. An
 * exception from a block is logged, and the loop keeps running.
 */
package rs.core.thread

import core.Log
import java.util.concurrent.LinkedBlockingQueue

/**
 * One daemon thread that runs the posted blocks in order.
 */
class ThreadController(name: String) {
    private val queue = LinkedBlockingQueue<() -> Unit>()
    private val thread = Thread({
        while (true) {
            val block = queue.take()
            try {
                block()
            } catch (e: Exception) {
                Log.exception(e)
            }
        }
    }, name)

    init {
        thread.isDaemon = true
        thread.start()
    }

    fun post(block: () -> Unit) {
        queue.put(block)
    }

    fun check() {
        // Compares thread identity; Task calls this to require the app thread.
        check(Thread.currentThread() === thread) { "Not on thread " + thread.name }
    }
}
