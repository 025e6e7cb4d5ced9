package app.scan.input

/** Поиск по коду [value]; [nomGuid] — GUID номенклатуры, если он известен. */
data class ByCode(val value: String, val nomGuid: String) : LookupKey
