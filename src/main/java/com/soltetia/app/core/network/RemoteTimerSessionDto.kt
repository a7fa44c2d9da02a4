/*
 * Serializable timer session record, with dates and timestamps kept as plain strings that are not
 * parsed here.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

/**
 * serverVersion defaults to 0, so decoding still succeeds when that field is absent.
 */
@Serializable
data class RemoteTimerSessionDto(
    val id: String,
    val habitId: String,
    val userId: String,
    val logDate: String,
    val startedAt: String,
    val endedAt: String,
    val durationSeconds: Int,
    val clientUpdatedAt: String,
    val serverVersion: Long = 0,
)
