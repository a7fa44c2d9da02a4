/*
 * Holds one habit freeze record for kotlinx serialization, with dates kept as plain strings.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

/**
 * Input that omits serverVersion still decodes, and the field gets its default of 0.
 */
@Serializable
data class RemoteFreezeDto(
    val id: String,
    val userId: String,
    val habitId: String,
    val frozenDate: String,
    val fundingSource: String,
    val clientUpdatedAt: String,
    val serverVersion: Long = 0
)
