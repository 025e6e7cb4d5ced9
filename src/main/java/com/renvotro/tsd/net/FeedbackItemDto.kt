package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

/**
 * DTO models for feedback API communication.
 */

data class FeedbackItemDto(
    @SerializedName("id") val id: String = "",
    @SerializedName("type") val type: String = "bug",
    @SerializedName("text") val text: String = "",
    @SerializedName("contact_phone") val contactPhone: String = "",
    @SerializedName("contact_email") val contactEmail: String = "",
    @SerializedName("device_id") val deviceId: String = "",
    @SerializedName("user_name") val userName: String = "",
    @SerializedName("warehouse_name") val warehouseName: String = "",
    @SerializedName("app_version") val appVersion: String = "",
    @SerializedName("status") val status: String = "new",
    @SerializedName("comment") val comment: String = "",
    @SerializedName("created_at") val createdAt: Long = 0,
    @SerializedName("updated_at") val updatedAt: Long = 0,
)
