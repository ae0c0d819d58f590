/*
 * Error with a short id, such as "http", and a readable message.
 */
package rs.core

class RsError(val id: String, val message: String)
