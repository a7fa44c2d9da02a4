/*
 * Gives the one bound user id to every habit row whose user_id is NULL, and leaves rows that
 * already have any user id unchanged.
 */
package com.soltetia.app.core.database

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

class SetUserIdOnOrphanHabitsStatement(
    db: RoomDatabase,
) : SharedSQLiteStatement(db) {
    public override fun createQuery() = "UPDATE habits SET user_id = ? WHERE user_id IS NULL"
}
