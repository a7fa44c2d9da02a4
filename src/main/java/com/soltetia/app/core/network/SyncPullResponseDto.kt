/*
 * Serializable pull reply with the next version, a more-pages flag, optional user profile and
 * changes.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SyncPullResponseDto(
    val nextVersion: Long,
    val hasMore: Boolean,
    val userProfile: UserDto? = null,
    val changes: SyncChangesDto,
)
