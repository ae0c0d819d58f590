package errors

import core.Log

object Errors {
    val reporter = Reporter()

    /**
     * Collects keys for the next error, then writes the error with them.
     */
    class Reporter {
        private val keys = LinkedHashMap<String, String>()

        @Synchronized
        fun addKey(key: String, value: String) {
            keys[key] = value
        }

        @Synchronized
        fun log(e: Throwable) {
            Log.warn("error " + e + " " + keys)
            keys.clear()
        }
    }
}
