/*
 * Decodes the authentication reply: an access token with its type and lifetime, a mode string and
 * the user record.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

/**
 * Absent keys keep their defaults, and the user field falls back to AuthUser().
 */
data class AuthResponse(
    @SerializedName("access_token") val accessToken: String = "",
    @SerializedName("token_type") val tokenType: String = "",
    @SerializedName("expires_in") val expiresIn: Long = 0,

    @SerializedName("mode") val mode: String = "",

    @SerializedName("user") val user: AuthUser = AuthUser()
)
