package com.renvotro.tsd.net

import J0.b

/**
 * expiresIn defaults to 0; every field has a default value.
 */
data class TokenResponse(
    @b("access_token") val accessToken: String = "",
    @b("token_type") val tokenType: String = "",
    @b("expires_in") val expiresIn: Long = 0L
)
