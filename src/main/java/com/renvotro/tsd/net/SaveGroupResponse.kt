/*
 * Gson-mapped reply to a group save, where error and errorText are nullable and default to null.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Each field has a default, so the class also has a no-argument constructor.
 */
data class SaveGroupResponse(
    @b("group_guid") val groupGuid: String = "",
    @b("name") val name: String = "",
    @b("level") val level: Int = 0,
    @b("status") val status: String = "",
    @b("error") val error: String? = null,
    @b("error_text") val errorText: String? = null
)
