package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

// Пользователь: идентификатор, имя и роль.

data class AuthUser(
    @SerializedName("user_guid")  val userGuid: String = "",
    @SerializedName("user_name")  val userName: String = "",
    @SerializedName("role")       val role:     String = "",
)
