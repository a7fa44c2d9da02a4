/*
 * Serializable request body of seven required, non-null strings: email, password, display name,
 * preferred locale, timezone, and device id and name.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class RegisterEmailRequestDto(
    val email: String,
    val password: String,
    val displayName: String,
    val preferredLocale: String,
    val timezone: String,
    val deviceId: String,
    val deviceName: String
)
