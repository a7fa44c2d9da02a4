package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

/**
 * Request body for a forgot-password call, carrying the account e-mail.
 */
@Serializable
data class ForgotPasswordRequestDto(
    val email: String
)
