/*
 * Bundles email, password, device id and device name into one kotlinx-serializable object.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class LoginEmailRequestDto(
    val email: String,
    val password: String,
    val deviceId: String,
    val deviceName: String
)
