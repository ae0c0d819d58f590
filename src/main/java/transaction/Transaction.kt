package transaction

/**
 * Callbacks of one database transaction: onFinished after the commit, onError after a rollback.
 */
class Transaction {
    private val errorCallbacks = ArrayList<() -> Unit>()
    private val finishedCallbacks = ArrayList<() -> Unit>()

    fun onError(callback: () -> Unit) {
        errorCallbacks.add(callback)
    }

    fun onFinished(callback: () -> Unit) {
        finishedCallbacks.add(callback)
    }

    internal fun failed() = errorCallbacks.forEach { it() }

    internal fun finished() = finishedCallbacks.forEach { it() }
}
