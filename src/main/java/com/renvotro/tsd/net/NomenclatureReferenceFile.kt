/*
 * Wraps a whole reference payload: schema version, build time, base and warehouse strings, plus
 * the list of NomenclatureRefDto entries.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Absent keys fall back to these defaults, such as schemaVersion 0 and an empty items list.
 */
data class NomenclatureReferenceFile(
    @field:b("schema_version") val schemaVersion: Int = 0,
    @field:b("built_at") val builtAt: String = "",
    @field:b("base") val base: String = "",
    @field:b("warehouse") val warehouse: String = "",
    @field:b("items") val items: List<NomenclatureRefDto> = emptyList(),
)
