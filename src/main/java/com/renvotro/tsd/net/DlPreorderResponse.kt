/*
 * Answer to a preorder request, with the order's guid, number, track number, barcode and state,
 * plus flags for a written comment and an issued task.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

/**
 * Both flags default to false and every string to empty.
 */
data class DlPreorderResponse(
    @SerializedName("order_guid") val orderGuid: String = "",
    @SerializedName("order_number") val orderNumber: String = "",
    @SerializedName("track_number") val trackNumber: String = "",
    @SerializedName("barcode") val barcode: String = "",
    @SerializedName("state") val state: String = "",
    @SerializedName("comment_written") val commentWritten: Boolean = false,
    @SerializedName("task_issued") val taskIssued: Boolean = false,
    @SerializedName("task_guid") val taskGuid: String = ""
)
