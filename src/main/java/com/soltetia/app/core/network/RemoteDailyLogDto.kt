package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

/**
 * Tracked daily execution record row.
 */
@Serializable
data class RemoteDailyLogDto(
    val id: String,
    val habitId: String,
    val userId: String,
    val logDate: String,
    val loggedIntensity: Int,
    val manualIntensity: Int,
    val timerIntensitySeconds: Int,
    val targetSnapshot: Int,
    val intensityLevel: Int,
    val status: String,
    val unlockSource: String = "LIVE",
    val notes: String? = null,
    val clientUpdatedAt: String,
    val serverVersion: Long = 0L
)
