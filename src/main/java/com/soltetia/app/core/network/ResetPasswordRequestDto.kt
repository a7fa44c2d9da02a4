/*
 * Serializable payload that pairs an email and a code with the new password.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequestDto(
    val email: String,
    val code: String,
    val newPassword: String,
)
