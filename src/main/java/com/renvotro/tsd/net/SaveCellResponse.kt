/*
 * Gson-mapped reply to a cell save, giving the cell's guid, name and status string.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class SaveCellResponse(
    @b("cell_guid") val cellGuid: String = "",
    @b("cell_name") val cellName: String = "",
    @b("status") val status: String = ""
)
