/*
 * Authentication request body that identifies the user by GUID alone.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class AuthRequest(
    @SerializedName("user_guid") val userGuid: String
)
