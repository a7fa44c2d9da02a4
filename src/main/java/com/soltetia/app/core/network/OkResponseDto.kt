/*
 * Serializable one-flag object; decoding input that omits ok yields true from the default.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class OkResponseDto(val ok: Boolean = true)
