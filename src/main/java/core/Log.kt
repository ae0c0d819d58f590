/*
 * Minimal logger writing level-prefixed lines and stack traces to standard error.
 */
package core

object Log {
    fun info(msg: String) = System.err.println("I " + msg)

    fun debug(tag: String, msg: String) = System.err.println("D " + tag + ": " + msg)

    fun warn(msg: String) = System.err.println("W " + msg)

    fun exception(e: Throwable) = e.printStackTrace()
}
