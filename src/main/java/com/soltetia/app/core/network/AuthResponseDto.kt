package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

/**
 * Authentication response — contains the authenticated user
 * together with an access token and a refresh token.
 */
@Serializable
data class AuthResponseDto(
    val user: UserDto,
    val accessToken: String,
    val refreshToken: String
)
