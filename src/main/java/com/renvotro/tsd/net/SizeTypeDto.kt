/*
 * Gson-mapped size type: a guid and a name, each defaulting to empty.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class SizeTypeDto(
    @b("guid") val guid: String = "",
    @b("name") val name: String = "",
)
