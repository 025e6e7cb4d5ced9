package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

/**
 * Admin QR code payload.
 */
data class AdminQr(
    @SerializedName("url")
    val url: String = "",

    @SerializedName("login")
    val login: String = "",

    @SerializedName("pwd")
    val pwd: String = "",

    @SerializedName("key")
    val key: String = "",

    @SerializedName("ws_token")
    val wsToken: String = "",

    @SerializedName("proxy")
    val proxy: String = "",

    @SerializedName("base")
    val base: String = ""
)
