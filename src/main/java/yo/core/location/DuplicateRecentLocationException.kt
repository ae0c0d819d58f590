/*
 * Unchecked exception with no message or cause.
 */
package yo.core.location

class DuplicateRecentLocationException : RuntimeException()
