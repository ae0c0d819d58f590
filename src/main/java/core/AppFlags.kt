/*
 * Process-wide mutable switches; tests set strictChecks around single calls.
 */
package core

object AppFlags {
    var strictChecks = false
    var duplicateChecks = false
}
