/*
 * Defines the Room row for a streak freeze, tied to its habit by a cascading foreign key so that
 * deleting a habit row deletes its freezes as well.
 */
package com.soltetia.app.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One freeze of a habit's streak on one date. The unique (habit_id, frozen_date) index keeps a
 * repeat freeze of the same day from adding a second row. fundingSource is "PRO_QUOTA" or
 * "REWARDED_AD"; adNonce is set only for the rewarded-ad path.
 */
@Entity(
    tableName = "streak_freeze_events",
    foreignKeys = [
        ForeignKey(
            entity = HabitEntity::class,
            parentColumns = ["id"],
            childColumns = ["habit_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index(value = ["habit_id", "frozen_date"], unique = true)],
)
/**
 * userId is null for freezes made while signed out until a claim assigns one. serverVersion starts
 * at 0 unless given, and frozenDate is stored as text.
 */
data class StreakFreezeEventEntity(
    @PrimaryKey
    val id: String,
    @ColumnInfo(name = "habit_id")
    val habitId: String,
    @ColumnInfo(name = "user_id")
    val userId: String?,
    @ColumnInfo(name = "frozen_date")
    val frozenDate: String,
    @ColumnInfo(name = "funding_source")
    val fundingSource: String,
    @ColumnInfo(name = "ad_nonce")
    val adNonce: String? = null,
    @ColumnInfo(name = "client_updated_at_ms")
    val clientUpdatedAtMs: Long,
    @ColumnInfo(name = "server_version")
    val serverVersion: Long = 0L,
)
