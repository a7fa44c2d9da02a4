/*
 * Serializable push request pairing a device id with its list of mutations.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SyncPushRequestDto(
    val deviceId: String,
    val mutations: List<SyncMutationDto>,
)
