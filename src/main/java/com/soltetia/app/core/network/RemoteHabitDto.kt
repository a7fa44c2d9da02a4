/*
 * Carries one habit record in its network shape, with dates, timestamps and type kinds kept as
 * plain strings rather than parsed values.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

/**
 * When decoding, properties with no default, such as id, title or clientUpdatedAt, are required,
 * so a missing one fails decoding, while defaulted ones, such as serverVersion, take their listed
 * values.
 */
@Serializable
data class RemoteHabitDto(
    val id: String,
    val userId: String,
    val desire: String,
    val title: String,
    val intensityType: String,
    val targetIntensity: Int,
    val intensityUnit: String,
    val frequencyType: String,
    val frequencyValue: Int,
    val startedOn: String,
    val consolidationGoalDays: Int = 21,
    val consolidatedDaysCount: Int = 0,
    val consolidatedAt: String? = null,
    val currentStreak: Int = 0,
    val bestStreak: Int = 0,
    val colorHex: String = "#10B981",
    val isArchived: Boolean = false,
    val clientUpdatedAt: String,
    val serverVersion: Long = 0L,
    val deletedAt: String? = null,
)
