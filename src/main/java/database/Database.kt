/*
 * Wraps one JDBC connection to an SQLite file with two key-value tables: location rows by id and
 * properties by key. Both inner DAOs build their statements through the private update and query
 * helpers, which bind every argument as a string in order. transaction() groups DAO calls into one
 * commit and runs the callbacks registered on its Transaction after success or failure.
 */
package database

import java.sql.Connection
import java.sql.DriverManager
import transaction.Transaction

/**
 * One connection to an SQLite file holding the location rows and the properties.
 */
class Database(path: String) {
    private val connection: Connection = DriverManager.getConnection("jdbc:sqlite:" + path)
    private val infoDao = InfoDao()
    private val settingsDao = SettingsDao()

    /**
     * Creating the tables only when absent lets a new or empty file be opened and loaded directly.
     */
    init {
        connection.createStatement().use {
            it.executeUpdate("CREATE TABLE IF NOT EXISTS location(id TEXT PRIMARY KEY, value TEXT NOT NULL)")
            it.executeUpdate("CREATE TABLE IF NOT EXISTS properties(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        }
    }

    class Row(val id: String, val value: String)

    inner class InfoDao {
        /**
         * INSERT OR REPLACE makes this an upsert keyed by id, so repeated saves of one location
         * keep a single row.
         */
        fun replace(id: String, value: String) = update("INSERT OR REPLACE INTO location(id, value) VALUES(?, ?)", id, value)

        fun delete(id: String) = update("DELETE FROM location WHERE id = ?", id)

        fun get(id: String): String? = query("SELECT id, value FROM location WHERE id = ?", id).firstOrNull()?.value

        fun selectAll(): List<Row> = query("SELECT id, value FROM location")
    }

    inner class SettingsDao {
        fun put(key: String, value: String) = update("INSERT OR REPLACE INTO properties(key, value) VALUES(?, ?)", key, value)

        fun get(key: String): String? = query("SELECT key, value FROM properties WHERE key = ?", key).firstOrNull()?.value
    }

    fun infoDao() = infoDao

    fun settingsDao() = settingsDao

    /**
     * Commits and calls the onFinished callbacks, or on an exception rolls back, calls the onError
     * callbacks and rethrows.
     */
    fun transaction(body: Transaction.() -> Unit) {
        val transaction = Transaction()
        // With auto-commit off, every statement in the body becomes part of one commit or one
        // rollback.
        connection.autoCommit = false
        try {
            transaction.body()
            connection.commit()
        } catch (e: Exception) {
            connection.rollback()
            transaction.failed()
            throw e
        } finally {
            connection.autoCommit = true
        }
        // This runs outside the try, so a throwing onFinished callback cannot roll back work that
        // is already committed.
        transaction.finished()
    }

    private fun update(sql: String, vararg args: String) {
        connection.prepareStatement(sql).use { statement ->
            args.forEachIndexed { i, arg -> statement.setString(i + 1, arg) }
            statement.executeUpdate()
        }
    }

    private fun query(sql: String, vararg args: String): List<Row> {
        connection.prepareStatement(sql).use { statement ->
            args.forEachIndexed { i, arg -> statement.setString(i + 1, arg) }
            statement.executeQuery().use { rs ->
                val rows = ArrayList<Row>()
                while (rs.next()) rows.add(Row(rs.getString(1), rs.getString(2)))
                return rows
            }
        }
    }
}
