/*
 * Describes one entity change with its operation, client update time and fields kept as an untyped
 * JSON object.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SyncMutationDto(
    val mutationId: String,
    val entityType: String,
    val entityId: String,
    val operation: String,
    val clientUpdatedAt: String,
    val payload: JsonObject,
)
