/*
 * Serializable, module-internal request body pairing a refresh token with a device id.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

@Serializable
internal data class RefreshTokenRequestDto(val refreshToken: String, val deviceId: String)
