/*
 * Carries a cell type's name, read from the JSON key "name".
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class CellTypeDto(
    @SerializedName("name") val name: String = ""
)
