/*
 * Holds a token reply read from JSON; absent keys leave empty strings and an expires_in of 0.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class TokenResponse(
    @b("access_token") val accessToken: String = "",
    @b("token_type") val tokenType: String = "",
    @b("expires_in") val expiresIn: Long = 0L
)
