package com.soltetia.app.core.network

/**
 * A failed API call: the HTTP status (401 also when no access token is stored) and the server's
 * message, which screens show to the user.
 */
class ApiException(
    val statusCode: Int,
    override val message: String,
) : Exception(message)
