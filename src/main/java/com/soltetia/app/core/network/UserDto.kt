/*
 * Holds one user's profile and pro-plan fields as a serializable value for the network layer.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id and email; any other field missing from the input takes its listed
 * default.
 */
@Serializable
data class UserDto(
    val id: String,
    val email: String,
    val displayName: String = "",
    val preferredLocale: String = "en",
    val timezone: String = "UTC",
    val isPro: Boolean = false,
    val proExpiresAt: String? = null,
    val proMonthlyFreezesRemaining: Int = 0,
    val extraHabitCredits: Int = 0,
)
