/*
 * Carries one user's guid, display name and role as read from JSON; any absent key becomes an
 * empty string.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class TsdUser(
    @SerializedName("user_guid") val userGuid: String = "",
    @SerializedName("user_name") val userName: String = "",
    @SerializedName("role")      val role: String = "",
)
