/*
 * Decoded result of verifying a subscription; no field has a default, so a response missing any
 * field fails to deserialize.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class VerifySubscriptionResponseDto(
    val isPro: Boolean,
    val productId: String,
    val basePlanId: String,
    val priceUsd: Double,
    val discountPercent: Int,
    val proExpiresAt: String,
    val proMonthlyFreezesRemaining: Int
)
