/*
 * Serializable reply holding the acknowledged mutation IDs and the server's current version
 * number.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SyncPushResponseDto(
    val ackedMutationIds: List<String>,
    val currentServerVersion: Long,
)
