/*
 * Process-wide holder of the open database, volatile so that other threads see it.
 */
package storage

import database.Database

object DbHolder {
    @Volatile
    private var database: Database? = null

    fun open(path: String) {
        database = Database(path)
    }

    fun database(): Database = checkNotNull(database) { "Database is not open" }
}
