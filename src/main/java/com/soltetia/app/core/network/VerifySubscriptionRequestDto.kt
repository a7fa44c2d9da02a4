/*
 * Serializable request carrying a purchase token and its base plan; productId defaults to
 * soltetia_pro when omitted.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class VerifySubscriptionRequestDto(
    val productId: String = "soltetia_pro",
    val basePlanId: String,
    val purchaseToken: String
)
