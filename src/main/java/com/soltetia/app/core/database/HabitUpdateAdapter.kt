/*
 * Overwrites an existing habits row with every field of a HabitEntity through one UPDATE keyed on
 * id. Room's EntityDeletionOrUpdateAdapter calls bind for each entity. Indexes 1 to 23 fill the
 * SET list in the entity's field order, and index 24 fills the WHERE clause.
 */
package com.soltetia.app.core.database

import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement

class HabitUpdateAdapter(db: RoomDatabase) : EntityDeletionOrUpdateAdapter<HabitEntity>(db) {
    /**
     * All 23 columns are rewritten, so fields left at their defaults in the entity replace what
     * was stored, e.g. a reminderHour of null erases a saved hour.
     */
    override fun createQuery() = "UPDATE `habits` SET `id` = ?,`user_id` = ?,`desire` = ?,`title` = ?,`intensity_type` = ?,`target_intensity` = ?,`intensity_unit` = ?,`frequency_type` = ?,`frequency_value` = ?,`started_on` = ?,`consolidation_goal_days` = ?,`consolidated_days_count` = ?,`consolidated_at_ms` = ?,`current_streak` = ?,`best_streak` = ?,`color_hex` = ?,`is_archived` = ?,`reminder_enabled` = ?,`reminder_hour` = ?,`reminder_minute` = ?,`client_updated_at_ms` = ?,`server_version` = ?,`deleted_at_ms` = ? WHERE `id` = ?"

    override fun bind(
        statement: SupportSQLiteStatement,
        entity: HabitEntity,
    ) {
        // The SET value for id comes from the same entity.id as the WHERE key at index 24, so this
        // adapter never changes a row's primary key.
        statement.bindString(1, entity.id)
        // A null userId writes NULL, which removes any user id the row had before.
        val _tmpUserId = entity.userId
        if (_tmpUserId == null) {
            statement.bindNull(2)
        } else {
            statement.bindString(2, _tmpUserId)
        }
        statement.bindString(3, entity.desire)
        statement.bindString(4, entity.title)
        statement.bindString(5, entity.intensityType)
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
        statement.bindLong(21, entity.clientUpdatedAtMs)
        statement.bindLong(22, entity.serverVersion)
        // A null deletedAtMs writes NULL over any deletion time already stored for the row.
        val _tmpDeletedAtMs = entity.deletedAtMs
        if (_tmpDeletedAtMs == null) {
            statement.bindNull(23)
        } else {
            statement.bindLong(23, _tmpDeletedAtMs)
        }
        // If no row has this id, the WHERE clause matches nothing and the call changes no data; it
        // does not insert a row.
        statement.bindString(24, entity.id)
    }
}
