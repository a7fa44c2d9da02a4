/*
 * Serializable pair of access and refresh token strings; decoding fails if either field is
 * missing.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class RefreshResponseDto(
    val accessToken: String,
    val refreshToken: String
)
