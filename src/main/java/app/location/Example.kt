/*
 * Opens the database file named by the first argument, then on the app thread runs a
 * LocationLoadTask for the host model's location manager. When the load finishes, it prints each
 * recent id with its cached name, a star for favorites, and the selected and home ids. With a
 * second argument it also prints the text's kind and the suggestions, or the request URL on
 * failure.
 */
package app.location

import core.App
import host.Host
import java.util.concurrent.CountDownLatch
import rs.core.task.WaitTask
import storage.DbHolder

/**
 * Loads the locations stored in a database file, prints them and, with a search text, its kind and
 * the search server's suggestions. Arguments: <database file> [search text]
 */
fun main(args: Array<String>) {
    DbHolder.open(args[0])
    val done = CountDownLatch(1)
    // Task.start() checks that it runs on the app thread, so the whole load is posted there rather
    // than run on main.
    App.threads().post {
        val manager = Host.getModel().locationManager
        val task = LocationLoadTask(manager)
        manager.setActiveLoadTask(task)
        task.setOnFinishCallbackFun {
            for (id in manager.recentIds) {
                val mark = if (manager.recentInfos.getValue(id).isFavorite) " *" else ""
                println(id + " " + LocationInfoCache.findInfo(id)?.name + mark)
            }
            println("selected: " + manager.selectedId + ", home: " + manager.fixedHomeId)
            val writeWait = WaitTask(Host.getModel().repository.writeTask)
            writeWait.setOnFinishCallbackFun { done.countDown() }
            if (args.size < 2) {
                writeWait.start()
            } else {
                println("kind: " + TextKindDetector.detectKind(args[1]))
                val request = SuggestionsRequest(args[1])
                request.setOnFinishCallbackFun {
                    val suggestions = request.getSuggestions()
                    if (suggestions == null) println("suggestions request failed: " + request.url())
                    suggestions?.forEach { println(it.getId() + " " + it.getValue() + " " + it.getFeatureCode()) }
                    writeWait.start()
                }
                request.start()
            }
        }
        task.start()
    }
    // Both ThreadController threads are daemons, so without this wait the JVM would exit before
    // anything is printed or written.
    done.await()
}
