/*
 * Writes one HabitEntity as a new habits row through a single INSERT that names all 23 columns.
 * Room's EntityInsertionAdapter compiles createQuery once and calls bind for each entity. The
 * placeholder order in the SQL and the indexes used in bind must therefore stay in step with each
 * other and with the entity's fields.
 */
package com.soltetia.app.core.database

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement

class HabitInsertAdapter(db: RoomDatabase) : EntityInsertionAdapter<HabitEntity>(db) {
    /**
     * There is no conflict clause, so inserting an id that already exists breaks the primary key
     * and SQLite rejects the row instead of replacing it.
     */
    override fun createQuery() = "INSERT INTO `habits` (`id`,`user_id`,`desire`,`title`,`intensity_type`,`target_intensity`,`intensity_unit`,`frequency_type`,`frequency_value`,`started_on`,`consolidation_goal_days`,`consolidated_days_count`,`consolidated_at_ms`,`current_streak`,`best_streak`,`color_hex`,`is_archived`,`reminder_enabled`,`reminder_hour`,`reminder_minute`,`client_updated_at_ms`,`server_version`,`deleted_at_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(
        statement: SupportSQLiteStatement,
        entity: HabitEntity,
    ) {
        statement.bindString(1, entity.id)
        // Each nullable field is read into a local so the null check and the bind use the same
        // value; null is written as SQL NULL, not as the entity default.
        val _tmpUserId = entity.userId
        if (_tmpUserId == null) {
            statement.bindNull(2)
        } else {
            statement.bindString(2, _tmpUserId)
        }
        statement.bindString(3, entity.desire)
        statement.bindString(4, entity.title)
        statement.bindString(5, entity.intensityType)
        // SupportSQLiteStatement binds integers only as Long, so Int fields are widened, e.g. a
        // targetIntensity of 30 is bound as 30L.
        statement.bindLong(6, entity.targetIntensity.toLong())
        statement.bindString(7, entity.intensityUnit)
        statement.bindString(8, entity.frequencyType)
        statement.bindLong(9, entity.frequencyValue.toLong())
        statement.bindString(10, entity.startedOn)
        statement.bindLong(11, entity.consolidationGoalDays.toLong())
        statement.bindLong(12, entity.consolidatedDaysCount.toLong())
        val _tmpConsolidatedAtMs = entity.consolidatedAtMs
        if (_tmpConsolidatedAtMs == null) {
            statement.bindNull(13)
        } else {
            statement.bindLong(13, _tmpConsolidatedAtMs)
        }
        statement.bindLong(14, entity.currentStreak.toLong())
        statement.bindLong(15, entity.bestStreak.toLong())
        statement.bindString(16, entity.colorHex)
        // The stored Int is written as is, so any number the entity holds goes into is_archived
        // and reminder_enabled, not only 0 or 1.
        statement.bindLong(17, entity.isArchived.toLong())
        statement.bindLong(18, entity.reminderEnabled.toLong())
        val _tmpReminderHour = entity.reminderHour
        if (_tmpReminderHour == null) {
            statement.bindNull(19)
        } else {
            statement.bindLong(19, _tmpReminderHour.toLong())
        }
        val _tmpReminderMinute = entity.reminderMinute
        if (_tmpReminderMinute == null) {
            statement.bindNull(20)
        } else {
            statement.bindLong(20, _tmpReminderMinute.toLong())
        }
        // clientUpdatedAtMs and serverVersion are already Long and need no conversion.
        statement.bindLong(21, entity.clientUpdatedAtMs)
        statement.bindLong(22, entity.serverVersion)
        val _tmpDeletedAtMs = entity.deletedAtMs
        if (_tmpDeletedAtMs == null) {
            statement.bindNull(23)
        } else {
            statement.bindLong(23, _tmpDeletedAtMs)
        }
    }
}
