/*
 * Holds one object type record read by Gson, each field defaulting to empty.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class ObjectTypeDto(
    @b("guid") val guid: String = "",
    @b("kind") val kind: String = "",
    @b("type") val type: String = "",
    @b("name") val name: String = ""
)
