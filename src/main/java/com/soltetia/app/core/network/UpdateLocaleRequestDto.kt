/*
 * Serializable request body carrying a single preferred locale string.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateLocaleRequestDto(
    val preferredLocale: String,
)
