/*
 * Holds one reusable Room statement that deletes every row of the habits table, with no filter.
 */
package com.soltetia.app.core.database

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

class DeleteAllHabitsStatement(db: RoomDatabase) : SharedSQLiteStatement(db) {
    public override fun createQuery() = "DELETE FROM habits"
}
